/*
 * Runs an export for the ExplainData and ExportMode passed in its arguments and shows its
 * progress, failure or resulting video. Each start builds an Exporter from a video and an audio
 * export task and receives its ExportListener callbacks. Every progress callback rearms a 5-second
 * watchdog that restarts the export if the status is still Exporting. Completion and error are
 * posted to a handler, and setExportStatus then switches which container is visible. In All mode a
 * completed file is also submitted for upload. A host activity implementing ExportModeListener is
 * asked whether the page is resumed and is told the elapsed time.
 */
package com.cytelix.core.export.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.cytelix.core.R
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.export.ExportMode
import com.cytelix.core.export.ExportStatus
import com.cytelix.core.export.Exporter
import com.cytelix.core.export.listener.ExportListener
import com.cytelix.core.export.task.AudioExportTask
import com.cytelix.core.export.task.VideoExportTask
import com.cytelix.core.upload.VideoUploadTask
import com.cytelix.core.util.VideoUitls
import com.cytelix.core.util.thread.GlobalThreadPool
import com.cytelix.module.http.bean.BizTypeAndObjectType
import com.cytelix.module.http.bean.bizTypeAndObjectTypeReport
import com.cytelix.module_base.base.BaseFragment
import com.cytelix.module_base.extends_.clickWithTrigger
import com.cytelix.module_base.player.SimpleLocalVideoPlayer
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * 发布合成界面
 */
@SuppressLint("CheckResult")
class ExportModeFragment : BaseFragment(), ExportListener {

    /**
     * Stays empty unless onCreate finds a parcel in the arguments; with no media sections, no
     * cover is loaded.
     */
    private var explainData: ExplainData = ExplainData()

    // 合成任务
    private var exporter: Exporter? = null

    // 当前导出状态
    var exportStatus: ExportStatus = ExportStatus.Prepared
        private set

    /**
     * Reset on every start, so the reported cost covers only the last attempt, not earlier stalled
     * ones.
     */
    private var exportStartTime: Long = 0

    // 导出完成的视频地址
    var completeOutputPath = ""
        private set

    private var exportMode = ExportMode.Part

    /**
     * Handler() binds to the looper of the thread constructing the fragment; export callbacks post
     * here before touching views.
     */
    private val handler = Handler()
    /**
     * Highest percentage shown so far; it only rises within an attempt.
     */
    private var lastProgress = 0

    // 探测进度变化，防止导出停滞
    private val exportNoProgressDetector = Handler()

    // 是否开启进度停滞检测
    private val enableProgressDetect = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getParcelable<ExplainData>("explainData")?.let {
            explainData = it
        }
        // Mirrors getInstance, which stores the ordinal; without arguments the Part ordinal is
        // used.
        exportMode = ExportMode.get(arguments?.getInt("exportModeValue") ?: ExportMode.Part.ordinal)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 展示第一段视频的封面图片
        if (explainData.mediaSections.isNotEmpty()) {
            // Deferred until the image view is laid out, then looked up again through the
            // fragment's current view.
            view.findViewById<ImageView>(R.id.cover_image).post {
                Glide.with(context)
                    .load(explainData.mediaSections[0].mediaPath)
                    .asBitmap()
                    .into(this@ExportModeFragment.view?.findViewById<ImageView>(R.id.cover_image))
            }
        }
        // 点击重试按钮
        view.findViewById<TextView>(R.id.export_fail_retry).clickWithTrigger {
            startExport()
        }
        // 开始导出
        startExport()
    }

    /**
     * 当前发布页是否已经打开
     */
    private fun isPageResume() = ((activity as? ExportModeListener)?.isPageResume(exportMode)
        ?: false)

    private fun startExport() {
        // The previous exporter is cancelled first so a retry or watchdog restart does not leave
        // two exports running.
        exporter?.cancel()
        context?.let { ctx ->
            // 创建合成任务
            val newExport = Exporter(
                ctx,
                VideoExportTask(ctx, explainData, exportMode),
                AudioExportTask(ctx, explainData, exportMode),
                this,
                explainData,
                exportMode
            )
            bizTypeAndObjectTypeReport(BizTypeAndObjectType("startCompose"), "composePage")
            exportStartTime = System.currentTimeMillis()
            newExport.start()
            detectProgressChanged()
            exporter = newExport
            setExportStatus(ExportStatus.Exporting)
        }
    }

    /**
     * 进度重复监听
     * 5s未更新进度，自动重新开始合成
     */
    private fun detectProgressChanged() {
        if (enableProgressDetect.not()) return
        // Clearing pending callbacks keeps one watchdog at a time, so each call pushes the
        // deadline 5 s further out.
        cancelDetectProgressChanged()
        exportNoProgressDetector.postDelayed({
            // If progress last arrives at 12 s and nothing follows, at 17 s the export restarts;
            // after Complete or Fail this check fails.
            if (exportStatus == ExportStatus.Exporting && hasViewCreated()) {
                startExport()
            }
        }, 5000)
    }

    private fun cancelDetectProgressChanged() {
        // A null token removes every callback and message queued on this handler.
        exportNoProgressDetector.removeCallbacksAndMessages(null)
    }

    override fun getLayoutId() = R.layout.fragment_export_mode

    override fun onProgress(progress: Int) {
        if (hasViewCreated().not()) return
        // Even a repeated or lower value counts as activity and rearms the watchdog.
        detectProgressChanged()
        // After 40, a report of 38 is ignored, so the bar never moves backward.
        if (progress > lastProgress) {
            lastProgress = progress
            handler.post {
                // Failures are swallowed, covering a view that is gone by the time the post runs.
                runCatching {
                    view!!.findViewById<TextView>(R.id.progress_text).text = "$progress%"
                    view!!.findViewById<ProgressBar>(R.id.progress_bar)
                        .setProgress(progress)
                }
            }
        }
    }

    override fun onComplete(outputPath: String) {
        Log.e("onComplete", outputPath)
        bizTypeAndObjectTypeReport(BizTypeAndObjectType("composeSuccess"), "composePage")
        cancelDetectProgressChanged()
        // Status, path and views change on the handler's thread, not the caller's.
        handler.post {
            setExportStatus(ExportStatus.Complete)
            completeOutputPath = outputPath
            // The view is gone when the page was left or rebuilt meanwhile.
            if (hasViewCreated()) prepareVideo(outputPath)
            (activity as? ExportModeListener)?.onComplete(
                exportMode,
                System.currentTimeMillis() - exportStartTime
            )
            view?.findViewById<TextView>(R.id.export_hint_text)?.visibility = View.GONE
            // 上传合成成功的视频
            if (exportMode == ExportMode.All) {
                bizTypeAndObjectTypeReport(
                    BizTypeAndObjectType(
                        "", "uploadVideo"
                    ), "composePage"
                )
                // The upload runs on a pool thread and only for the All mode.
                GlobalThreadPool.submit(VideoUploadTask(outputPath))
            }
        }
    }

    override fun onError(message: String) {
        cancelDetectProgressChanged()
        handler.post {
            setExportStatus(ExportStatus.Fail)
            if (hasViewCreated()) {
                runCatching {
                    // Shown in the failure container that setExportStatus(Fail) just made visible.
                    view!!.findViewById<TextView>(R.id.export_fail_text).text = message
                }
            }
        }
    }

    /**
     * 设置导出结果
     */
    private fun setExportStatus(status: ExportStatus) {
        // Stored even without a view, so the watchdog and outside readers still see the status.
        exportStatus = status
        if (hasViewCreated()) {
            runCatching {
                // Statuses other than these three leave the views untouched.
                when (exportStatus) {
                    ExportStatus.Exporting -> {
                        view!!.findViewById<RelativeLayout>(R.id.progress_container).visibility =
                            View.VISIBLE
                        view!!.findViewById<ConstraintLayout>(R.id.export_fail_container).visibility =
                            View.GONE
                        view!!.findViewById<SimpleLocalVideoPlayer>(R.id.local_video_player).visibility = View.GONE
                        view!!.findViewById<TextView>(R.id.progress_text).text = ""
                        view!!.findViewById<ProgressBar>(R.id.progress_bar).setProgress(0)
                        // Without this reset a retry would drop early values: after reaching 70, a
                        // new report of 5 would be ignored.
                        lastProgress = 0
                    }
                    ExportStatus.Complete -> {
                        view!!.findViewById<RelativeLayout>(R.id.progress_container).visibility = View.GONE
                        view!!.findViewById<ConstraintLayout>(R.id.export_fail_container).visibility = View.GONE
                        view!!.findViewById<SimpleLocalVideoPlayer>(R.id.local_video_player).visibility = View.VISIBLE
                    }
                    ExportStatus.Fail -> {
                        view!!.findViewById<RelativeLayout>(R.id.progress_container).visibility = View.GONE
                        view!!.findViewById<ConstraintLayout>(R.id.export_fail_container).visibility =
                            View.VISIBLE
                        view!!.findViewById<SimpleLocalVideoPlayer>(R.id.local_video_player).visibility = View.GONE
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun prepareVideo(outputPath: String) {
        view!!.findViewById<SimpleLocalVideoPlayer>(R.id.local_video_player).apply {
            visibility = View.VISIBLE
        }

        val videoUrl = "file:/$outputPath"
        val gsyVideoOption = GSYVideoOptionBuilder()
        gsyVideoOption.setUrl(videoUrl)
            .setIsTouchWiget(false)
            .setIsTouchWigetFull(false)
            .setCacheWithPlay(false)
            .setRotateViewAuto(false)
            .setStartAfterPrepared(true)
            .build(view!!.findViewById<StandardGSYVideoPlayer>(R.id.local_video_player))
        // 设置封面图片
        view!!.findViewById<SimpleLocalVideoPlayer>(R.id.local_video_player).setCover(outputPath)
        view!!.findViewById<SimpleLocalVideoPlayer>(R.id.local_video_player)
            .setVideoDuration(VideoUitls.getDuration(outputPath) / 1000)
        view!!.findViewById<ImageView>(R.id.cover_image).visibility = View.GONE

        // Playback starts only if the host reports this mode's page as resumed; a host without
        // ExportModeListener counts as not resumed.
        if (isPageResume()) {
            view!!.findViewById<SimpleLocalVideoPlayer>(R.id.local_video_player).startPlayLogic()
        }
    }

    fun cancel() {
        // The watchdog stops first so it cannot restart the export being cancelled.
        cancelDetectProgressChanged()
        exporter?.cancel()
    }

    companion object {

        /**
         * Creates the fragment with the arguments onCreate reads back; the mode travels as its
         * ordinal.
         */
        fun getInstance(explainData: ExplainData, exportMode: ExportMode) =
            ExportModeFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("explainData", explainData)
                    putInt("exportModeValue", exportMode.ordinal)
                }
            }

    }

}
