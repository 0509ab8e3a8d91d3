/*
 * Lets the user pick images and videos from the device albums and hands the usable ones to
 * ExplainEditActivity. The selection lives in the shared MediaSelectionSpec state, and this
 * activity registers itself for its change and next events. Pressing next either goes straight to
 * onComplete or first shows FrameSnapshotsPreparingWindow. That window calls onComplete through
 * the listener interface once the video frame snapshots are prepared. onComplete turns the
 * selection into MediaSection entries, reports the material types and launches the editor. The
 * selection is released after a successful launch, or in onStop once the activity is finishing.
 */
package com.cytelix.explain.feature

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.cytelix.album.matisse.expand.MediaSelectionSpec
import com.cytelix.album.matisse.expand.VideoCreateAlbumView
import com.cytelix.album.matisse.expand.bean.MediaItemEntity
import com.cytelix.album.matisse.internal.entity.Album
import com.cytelix.album.matisse.internal.ui.widget.AlbumTopWindow
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.extractor.ExtractorUtil
import com.cytelix.core.widget.window.FrameSnapshotsPreparingWindow
import com.cytelix.explain.R
import com.cytelix.explain.util.ToastUtil
import com.cytelix.module.http.bean.BizTypeAndObjectType
import com.cytelix.module.http.bean.bizTypeAndObjectTypeReport
import com.cytelix.module_base.extends_.clickWithTrigger

class MediaChooseActivity : AppCompatActivity(),
    AlbumTopWindow.Companion.OnAlbumSelectedListener,
    MediaSelectionSpec.OnMediaNextListener,
    MediaSelectionSpec.MediaSelectChangeListener,
    FrameSnapshotsPreparingWindow.FrameSnapshotsPreparingListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_choose)
        // Tapping the album header toggles AlbumTopWindow and flips the arrow to match; onDismiss
        // also resets the arrow when the popup closes some other way.
        findViewById<ConstraintLayout>(R.id.album_container).setOnClickListener {
            if (AlbumTopWindow.window?.isShow == true) {
                AlbumTopWindow.dismiss()
                findViewById<ImageView>(R.id.album_arrow_image).setImageResource(R.mipmap.select_material_down)
            } else {
                // This activity is both the host and the OnAlbumSelectedListener; the album list
                // and the current selection come from the media grid so the popup can mark the
                // active album.
                AlbumTopWindow.showWindow(
                    this,
                    findViewById<ConstraintLayout>(R.id.album_container),
                    findViewById<VideoCreateAlbumView>(R.id.album_media_view).mAlbumList,
                    this,
                    findViewById<VideoCreateAlbumView>(R.id.album_media_view).mAlbumCollection.currentSelection,
                    540
                )
                findViewById<ImageView>(R.id.album_arrow_image).setImageResource(R.mipmap.select_material_up)
            }
        }
        findViewById<ImageView>(R.id.back_image).setOnClickListener {
            onBackPressed()
        }
        findViewById<VideoCreateAlbumView>(R.id.album_media_view).setPageInstance(this)
        findViewById<VideoCreateAlbumView>(R.id.album_media_view).setDefaultMediaType(VideoCreateAlbumView.ALBUM_MEDIA_TYPE_ALL)
        // These registrations route selection changes to onChanged and next requests to onNext.
        MediaSelectionSpec.setMediaSelectChangeListener(this)
        MediaSelectionSpec.setOnMediaNextListener(this)
        findViewById<TextView>(R.id.next_step).clickWithTrigger(1000) {
            if (MediaSelectionSpec.selectedCount() == 0) {
                ToastUtil.showToast("请选择素材")
            } else {
                // Only video paths are gathered, since only videos go through snapshot
                // preparation.
                val videoPaths = mutableListOf<String>()
                MediaSelectionSpec.selectedMediasCopy.forEach {
                    if (it.isVideo) {
                        videoPaths.add(it.path)
                    }
                }
                // Videos need their frame snapshots extracted before editing can start
                if (videoPaths.isNotEmpty() && ExtractorUtil.needPrepared(videoPaths))
                    // The window reports back through this activity's
                    // FrameSnapshotsPreparingListener, so onComplete runs only after preparation.
                    FrameSnapshotsPreparingWindow.show(this, videoPaths, this)
                else
                    onComplete()
            }
        }
    }

    /**
     * Works in selection order. For example, with video A that has snapshots, video B with none,
     * and image C, the sections are [A, C], B is unselected, and reqParams is ["video", "video",
     * "image"].
     */
    override fun onComplete() {
        val selectSections = arrayListOf<MediaSection>()
        val reqParams = mutableListOf<String>()
        MediaSelectionSpec.selectedMediasCopy.forEach {
            if (it.isVideo) {
                if (ExtractorUtil.getFrameSnapshots(it.path).isNotEmpty()) {
                    selectSections.add(MediaSection(it.path, MediaSection.MediaType.Video))
                } else {
                    MediaSelectionSpec.unSelectMedia(it)
                }
            } else if (it.isImage) {
                selectSections.add(MediaSection(it.path, MediaSection.MediaType.Image))
            }
            // This runs for every selected item, including videos just unselected above; anything
            // that is not a video is reported as "image".
            reqParams.add(if (it.isVideo) "video" else "image")
        }
        bizTypeAndObjectTypeReport(
            BizTypeAndObjectType("addMaterialSuccess", "pageView"),
            "speekPage",
            mapOf("materialTypeList" to reqParams)
        )
        // If nothing usable remains, the activity stays open with a toast and the remaining
        // selection kept.
        if (selectSections.isNotEmpty()) {
            ExplainEditActivity.launchActivity(
                this,
                selectSections
            )
            // finish() makes isFinishing true, so onStop will call release again afterwards.
            MediaSelectionSpec.release()
            finish()
        } else {
            ToastUtil.showToast("无可用素材")
        }
    }

    override fun onStop() {
        super.onStop()
        // Releasing only when finishing keeps the selection while the activity is merely in the
        // background.
        if (isFinishing) {
            MediaSelectionSpec.release()
        }
    }

    override fun onAlbumItemSelected(album: Album, position: Int) {
        val albumName = album.getDisplayName(this);
        findViewById<TextView>(R.id.album_name_text).text = albumName
        // The grid reloads its contents for the chosen album.
        findViewById<VideoCreateAlbumView>(R.id.album_media_view).onAlbumItemSelected(album, position)
    }

    override fun onDismiss() {
        super.onDismiss()
        findViewById<ImageView>(R.id.album_arrow_image).setImageResource(R.mipmap.select_material_down)
    }

    override fun onChanged(updatedItem: MediaItemEntity, selected: Boolean) {
        // The background depends only on the total selected count, not on which item changed.
        findViewById<TextView>(R.id.next_step).setBackgroundResource(
            if (MediaSelectionSpec.selectedCount() > 0) 
                R.drawable.record_normal 
            else 
                R.drawable.record_active
        )
    }

    override fun onNext() {
        // Routing through the button keeps the empty-selection check and video preparation in one
        // place.
        findViewById<TextView>(R.id.next_step).performClick()
    }
}
