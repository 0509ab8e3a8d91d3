/*
 * Base fragment for one page of the editor. It reads a media section, edit settings and page
 * position from its arguments and shows a thumbnail on the explain surface. When the page is
 * selected, it asks the subclass for a preview dispatcher, wires that dispatcher to the bottom
 * operation view, timeline and surface, then starts preparing it. The dispatcher stays in
 * previewDispatcher until onPageUnSelect or release clears it, and the control methods reach it
 * through null-safe calls, so they do nothing outside that window. Dispatcher callbacks for state,
 * frame time and camera switching move the timeline and toggle the bottom and side controls,
 * partly through the host activity when it implements EditActivityCallbackListener.
 */
package com.cytelix.core.edit.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.cytelix.core.R
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher
import com.cytelix.core.dispatcher.preview.PreviewCameraDispatcher
import com.cytelix.core.dispatcher.preview.PreviewImageDispatcher
import com.cytelix.core.dispatcher.preview.PreviewVideoDispatcher
import com.cytelix.core.edit.EditActivityCallbackListener
import com.cytelix.core.widget.BottomOperationView
import com.cytelix.core.widget.surface.ExplainSurfaceClickListener
import com.cytelix.core.widget.surface.ExplainSurfaceView
import com.cytelix.core.widget.timeline.TimeLineView
import com.cytelix.module_base.base.BaseFragment

import org.jetbrains.anko.runOnUiThread

/**
 * description:基于BaseFragment封装的编辑基类
 *
 */
abstract class EditBaseFragment : BaseFragment(), BottomOperationView.BottomOperationListener,
    BasePreviewDispatcher.PreViewListener, ExplainSurfaceClickListener,
    PreviewCameraDispatcher.CameraPreviewListener {

    lateinit var mediaSection: MediaSection
    lateinit var editSettings: EditSettings

    var position: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to an empty MediaSection and EditSettings, so both lateinit
        // properties are set once onCreate returns.
        mediaSection = arguments?.getParcelable("mediaSection") ?: MediaSection()
        editSettings = arguments?.getParcelable("editSettings") ?: EditSettings()

        // A missing key or null arguments both give position 0.
        position = arguments?.getInt("position") ?: 0
        Log.e("editFragment", "create mediaSection = ${mediaSection.mediaPath}")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Camera pages take the thumbnail from the first recorded section's video, and set no
        // thumbnail when nothing has been recorded.
        if (this is EditCameraFragment) {
            if (mediaSection.recordSections.isNotEmpty()) {
                requireView().findViewById<ExplainSurfaceView>(R.id.explain_surface_view)
                    .setThumbnail(mediaSection.recordSections.first().cameraCaptureVideo.videoPath)
            }

        } else {
            requireView().findViewById<ExplainSurfaceView>(R.id.explain_surface_view)
                .setThumbnail(mediaSection.mediaPath)
        }
        // The activity decides whether this page starts its preview as soon as its view exists,
        // instead of waiting for an outside call to onPageSelected.
        editActivityCallbackListener()?.let {
            if (it.needPreparedWhenFragmentViewCreated(position)) {
                onPageSelected()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_edit_base
    }

    /**
     *  定义一个通用方式用于创建PreviewDispatcher
     *  由子类去提供
     */
    abstract fun generatePreviewDispatcher(): BasePreviewDispatcher

    /**
     * Null until onPageSelected runs, and null again after release.
     */
    var previewDispatcher: BasePreviewDispatcher? = null
    /**
     *  是否正在录制人声
     */
    fun isRecording(): Boolean {
        return previewDispatcher?.isRecording ?: false
    }

    /**
     * 是否允许播放音乐，除去录音阶段
     */
    fun isMusicEnablePlay(): Boolean {
        // True only while the dispatcher is Playing and not recording voice; false when there is
        // no dispatcher.
        return previewDispatcher?.let { it.status == BasePreviewDispatcher.Companion.Status.Playing && !isRecording() }
            ?: false
    }

    fun pause() {
        previewDispatcher?.pause()
    }

    fun resume() {
        previewDispatcher?.resume()
    }

    /**
     *  必要时更新录音的数据源
     */
    fun updateRecordVoiceIfNecessary() {
        previewDispatcher?.updateRecordVoiceIfNecessary()
    }

    /**
     * Stops the timeline's scroll, resets it and the record-section lookup to time 0, then pauses
     * and releases the dispatcher, so the next selection starts from a fresh one.
     */
    fun onPageUnSelect() {
        requireView().findViewById<TimeLineView>(R.id.time_line_view).apply {
            stopRecyclerViewScroll()
            setPlayTime(0)
        }
        previewDispatcher?.findCurrentRecordSection(0)
        previewDispatcher?.pause()
        previewDispatcher?.playingStatus = false
        // release sets the field to null, so the dispatcher calls above must come first.
        release()
    }

    fun onPageSelected() {
        // Each selection builds a new dispatcher from the subclass.
        val dispatcher = generatePreviewDispatcher()
        requireView().findViewById<BottomOperationView>(R.id.bottom_operation_view)
            .setBottomOperationListener(this)
        requireView().findViewById<BottomOperationView>(R.id.bottom_operation_view)
            .setPreviewDispatcher(dispatcher)
        // The casts assume each subclass returns the dispatcher type matching its fragment type; a
        // mismatch throws ClassCastException.
        if (this is EditVideoFragment) {
            requireView().findViewById<TimeLineView>(R.id.time_line_view)
                .init(dispatcher as PreviewVideoDispatcher)
        } else if (this is EditImageFragment) {
            requireView().findViewById<TimeLineView>(R.id.time_line_view)
                .initByImageSection(dispatcher as PreviewImageDispatcher)
        } else if (this is EditCameraFragment) {
            requireView().findViewById<TimeLineView>(R.id.time_line_view)
                .initByCameraSection((dispatcher as PreviewCameraDispatcher)
                    .apply { cameraPreviewListener = this@EditBaseFragment })
        }

        // Assigned after the widgets are wired and before startPrepare, so callbacks fired during
        // preparation already see the field set.
        previewDispatcher = dispatcher

        requireView().findViewById<ExplainSurfaceView>(R.id.explain_surface_view)
            .apply { setExplainSurfaceListener(this@EditBaseFragment) }

        previewDispatcher?.startPrepare()
    }

    override fun onFrameRender(pts: Long) {
        // Uses a safe call, so a frame that arrives after the view is gone does nothing.
        view?.findViewById<TimeLineView>(R.id.time_line_view)?.setPlayTime(pts)
    }

    /**
     * 是否展示摄像头按钮，默认不展示
     */
    open fun showSwitchCamera(): Boolean {
        return false
    }

    private fun editActivityCallbackListener(): EditActivityCallbackListener? {
        return activity as? EditActivityCallbackListener
    }

    /**
     * 设置解说显示的setting
     */
    fun updateSubtitleDisplay() {
        requireView().findViewById<ExplainSurfaceView>(R.id.explain_surface_view)
            .setSubtitleSetting(editSettings.subtitleSetting)
    }

    override fun onStateChanged(status: BasePreviewDispatcher.Companion.Status) {
        // The activity is told on the calling thread, while the view changes are posted to the UI
        // thread.
        editActivityCallbackListener()?.onPreviewStatusChange(status)
        context?.runOnUiThread {
            when (status) {
                // While playing, the bottom bar shows only during voice recording and the side
                // operations are hidden; Pause, Seeking and Complete all show both.
                BasePreviewDispatcher.Companion.Status.Playing -> {
                    requireView().findViewById<TimeLineView>(R.id.time_line_view)
                        .stopRecyclerViewScroll()
                    if (previewDispatcher?.isRecording == true) {
                        requireView().findViewById<BottomOperationView>(R.id.bottom_operation_view).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<BottomOperationView>(R.id.bottom_operation_view).visibility =
                            View.INVISIBLE
                    }
                    editActivityCallbackListener()?.let { it.onSideOperationVisible(View.INVISIBLE) }
                }
                BasePreviewDispatcher.Companion.Status.Pause -> {
                    requireView().findViewById<BottomOperationView>(R.id.bottom_operation_view).visibility =
                        View.VISIBLE
                    editActivityCallbackListener()?.let { it.onSideOperationVisible(View.VISIBLE) }
                }
                BasePreviewDispatcher.Companion.Status.Seeking -> {
                    requireView().findViewById<BottomOperationView>(R.id.bottom_operation_view).visibility =
                        View.VISIBLE
                    editActivityCallbackListener()?.let { it.onSideOperationVisible(View.VISIBLE) }
                }
                BasePreviewDispatcher.Companion.Status.Complete -> {
                    requireView().findViewById<BottomOperationView>(R.id.bottom_operation_view).visibility =
                        View.VISIBLE
                    editActivityCallbackListener()?.let { it.onSideOperationVisible(View.VISIBLE) }
                }
                else -> {
                }

            }
        }
    }

    override fun onBottomOpRecordPreparing() {
        requireView().findViewById<TimeLineView>(R.id.time_line_view).stopRecyclerViewScroll()
    }

    override fun onSurfaceClick() {
        previewDispatcher?.doPauseLogic()
    }

    override fun onSurfaceDoubleClick() {

    }

    /**
     * Pauses first, then hands the current subtitle text (empty if none) to the activity. The
     * callback writes the edited text into whatever dispatcher is current at the time it runs.
     */
    override fun onSubtitleClick() {
        previewDispatcher?.pause()
        editActivityCallbackListener()?.let {
            it.onSubtitleClick(
                previewDispatcher?.currentSubtitleText ?: ""
            ) { text ->
                previewDispatcher?.updateCurrentSubtitleText(text)
            }
        }
    }

    /**
     * After this, the forwarding methods are no-ops until the next onPageSelected.
     */
    fun release() {
        previewDispatcher?.release()
        previewDispatcher = null
    }

    override fun onPreviewSwitchCameraAvailable(enable: Boolean) {
        context?.runOnUiThread {
            // The layout may lack the switch button. When it is present, the button is shown only
            // if enable is true and the activity does not report a window shown; with no host
            // listener, enable alone decides.
            if (view?.findViewById<ImageView>(R.id.switch_camera) != null) {
                requireView().findViewById<ImageView>(R.id.switch_camera).visibility =
                    if (enable && editActivityCallbackListener()?.isWindowShown() != true) View.VISIBLE else View.GONE
            }
        }
    }
}
