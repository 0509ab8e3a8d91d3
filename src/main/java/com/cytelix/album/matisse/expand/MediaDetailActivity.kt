/*
 * Shows a single media item full screen, playing it with GSYVideoPlayer if it is a video or
 * drawing it with Glide otherwise, and lets the user toggle its selection or move on. The item is
 * passed through a companion-object field rather than the Intent, so launchActivity must set it
 * before the activity starts, and onCreate finishes at once if it is null. Selection state is read
 * from and written to the shared MediaSelectionSpec, and setSelectedStatus redraws the counter
 * badge and next-step button after each change. Player lifecycle is forwarded to GSYVideoManager
 * on pause, resume, back and next.
 */
package com.cytelix.album.matisse.expand

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.cytelix.album.R
import com.cytelix.album.matisse.expand.bean.MediaItemEntity
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import kotlinx.android.synthetic.main.activity_media_detail.*

class MediaDetailActivity : AppCompatActivity() {

    companion object {

        //launchActivity传入的待展示媒体
        var sMediaItemEntity: MediaItemEntity? = null

        /**
         * Stores the item in the static field first, since onCreate reads it from there once the
         * new activity is created.
         */
        fun launchActivity(context: Context, mediaItemEntity: MediaItemEntity) {
            sMediaItemEntity = mediaItemEntity
            context.startActivity(Intent(context, MediaDetailActivity::class.java))
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_detail)
        // Guards against being started without launchActivity, where there is nothing to show.
        if (sMediaItemEntity == null) {
            finish()
            return
        }
        setSelectedStatus(sMediaItemEntity!!)

        if (sMediaItemEntity!!.isVideo()) {
            local_video_player.visibility = View.VISIBLE
            val gsyVideoOption = GSYVideoOptionBuilder()
            gsyVideoOption.setUrl("file:/" + sMediaItemEntity!!.path)
                .setIsTouchWiget(false)
                .setIsTouchWigetFull(false)
                .setCacheWithPlay(false)
                .setRotateViewAuto(false)
                .setStartAfterPrepared(true)
                .build(local_video_player)
            local_video_player.showProgressTime(false)
            local_video_player.setCover(sMediaItemEntity!!.path)
            local_video_player.startPlayLogic()
        } else {
            image_view.visibility = View.VISIBLE
            //加载图片
            Glide.with(this).load(sMediaItemEntity!!.path).asBitmap().fitCenter()
                .into(image_view)
        }

        back_image.setOnClickListener {
            onBackPressed()
        }
    }

    // Handles taps by view id: the counter toggles selection and refreshes the badge, while next
    // step closes this screen, releases every player and calls the shared next listener if one is
    // set.
    fun onClick(view: View) {
        val id: Int = view.id
        if (id == R.id.edit_media_count_container) {
            if (sMediaItemEntity != null) {
                if (MediaSelectionSpec
                        .isSelected(sMediaItemEntity!!)
                ) {
                    MediaSelectionSpec.unSelectMedia(sMediaItemEntity!!)
                } else {
                    MediaSelectionSpec.selectMedia(sMediaItemEntity!!, false)
                }
                setSelectedStatus(sMediaItemEntity!!)
            }
        } else if (id == R.id.next_step) {
            finish()
            GSYVideoManager.releaseAllVideos();
            MediaSelectionSpec.mediaNextListener?.onNext()
        }
    }

    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume()
    }

    // Releases players after the default back handling so playback does not outlive the screen.
    override fun onBackPressed() {
        super.onBackPressed()
        GSYVideoManager.releaseAllVideos();
    }

    private fun setSelectedStatus(item: MediaItemEntity) {
        if (MediaSelectionSpec.isSelected(item)) {
            next_step.visibility = View.VISIBLE
            edit_media_count_text
                .setBackgroundResource(R.drawable.video_create_media_select_num)
            edit_media_count_text
                .setText(MediaSelectionSpec.checkedNumOf(item).toString())
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            next_step.visibility = View.INVISIBLE
            edit_media_count_text
                .setBackgroundResource(R.drawable.video_create_media_select)
            edit_media_count_text.text = ""
        }
    }

}
