/*
 * Drives preview playback of one media section: it runs a video and an audio decode task and
 * renders cached YUV frames onto the surface view. onPrepare starts a frame-loading thread and
 * both decode tasks, then asks for a seek to 0. A seek is posted to the seek handler, and any
 * frame already in the cache is shown at once. When the decoder reports the seek snapshot ready,
 * onSeekSnapshotPrepared lines audio up with that frame and starts the MSG_WHAT_RENDER loop, in
 * which onRenderFrame shows the current snapshot, takes the next one and reschedules itself by the
 * pts gap. seekRequests and isSeekPreparing link these paths so that outdated seek callbacks are
 * dropped.
 */
package com.cytelix.core.dispatcher.preview

import android.content.Context
import android.media.MediaCodec
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RecordOperation
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.dispatcher.FrameCacheManager
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher.Companion.Status
import com.cytelix.core.mediacodec.AudioDecodeTask
import com.cytelix.core.mediacodec.BaseMediaCodecDecodeTask
import com.cytelix.core.mediacodec.FrameSnapshot
import com.cytelix.core.mediacodec.VideoDecodeTask
import com.cytelix.core.util.Rotation
import com.cytelix.core.util.VideoInfo
import com.cytelix.core.util.VideoUitls
import com.cytelix.core.util.thread.GlobalThreadPool
import com.cytelix.core.util.toast
import com.cytelix.core.widget.surface.ExplainSurfaceView
import kotlin.math.abs

/**
 * 视频预览分发器：驱动音视频解码并按帧渲染
 */
class PreviewVideoDispatcher(
    mediaSection: MediaSection,
    context: Context,
    private val explainSurfaceView: ExplainSurfaceView,
    private val preViewListener: BasePreviewDispatcher.PreViewListener,
    private val editSetting: EditSettings
) : BasePreviewDispatcher(mediaSection, context, explainSurfaceView, preViewListener, editSetting),
    BaseMediaCodecDecodeTask.MediaCodecDecodeTaskListener,
    VideoDecodeTask.VideoSeekListener {

    /**
     * Read once at construction from mediaSection.mediaPath; its rotation is applied to every
     * frame upload and it is the input that builds frameCacheManager.
     */
    val videoInfo: VideoInfo = VideoUitls.getVideoInfo(mediaSection.mediaPath)
    private var audioDecodeTask: AudioDecodeTask? = null
    private var videoDecodeTask: VideoDecodeTask? = null
    /**
     * Frame that the next onRenderFrame shows; while it is null and playback is not Playing, the
     * render loop retries every 5 ms.
     */
    private var currentFrameSnapshot: FrameSnapshot? = null

    /**
     * 从缓存文件读取帧并提交渲染
     */
    var imageFrameHandler: Handler? = null
    /**
     * Owns the looper behind imageFrameHandler, so reading cached frames from file runs off the
     * render handler; it is quit in release.
     */
    var handlerThread: HandlerThread? = null
    /**
     * Set from construction and from each onSeekTo until the matching snapshot callback runs;
     * while it is set, onResume gives audio the same run status that onPause does.
     */
    private var isSeekPreparing = false
    // Counted on every seek, so a snapshot callback that a newer seek has overtaken steps aside.
    @Volatile
    private var seekRequests = 0

    val frameCacheManager = FrameCacheManager(videoInfo)

    init {
        recoveryFromData()
        // Set after recoveryFromData so that a resume before the first seek snapshot arrives
        // leaves audio in its paused run status.
        isSeekPreparing = true
    }

    /**
     * 初始化解码器的任务
     */
    override fun onPrepare() {
        handlerThread = HandlerThread("image frame handler").apply {
            start()

            imageFrameHandler = Handler(this.looper)
        }
        videoDecodeTask = VideoDecodeTask(this, this)
        audioDecodeTask = AudioDecodeTask(videoInfo, editSetting)
        // Both tasks run on GlobalThreadPool; the seek listener is attached after they start, and
        // the seek to 0 leads to the first onSeekSnapshotPrepared callback.
        GlobalThreadPool.execute(videoDecodeTask!!)
        GlobalThreadPool.execute(audioDecodeTask!!)
        audioDecodeTask?.setRunStatus(true)
        videoDecodeTask?.videoSeekListener = this
        scrollSeekTo(0)
    }

    override fun release() {
        super.release()
        val startTime = System.currentTimeMillis()
        // Queued frame loads are dropped before the thread quits so they do not run; the cached
        // frames are then cleared and both decoders released.
        imageFrameHandler?.removeCallbacksAndMessages(null)
        imageFrameHandler = null
        handlerThread?.quitSafely()
        handlerThread = null
        frameCacheManager.clearAllCachedFrame()
        videoDecodeTask?.release()
        audioDecodeTask?.release()
        Log.e("releaseCost", "video , " + (System.currentTimeMillis() - startTime))
    }

    override fun onPause() {
        super.onPause()
        audioDecodeTask?.setRunStatus(true)
    }

    override fun onResume() {
        super.onResume()
        if (isSeekPreparing) {
            audioDecodeTask?.setRunStatus(true)
        } else {
            audioDecodeTask?.setRunStatus(false)
        }
    }

    override fun onReplay() {
        super.onReplay()
        videoDecodeTask?.seekTo(0)
    }

    /**
     * 先让解码器 seek，若缓存中已有对应帧则直接渲染
     */
    override fun onSeekTo(seekTime: Long) {
        super.onSeekTo(seekTime)
        // Incremented before anything is posted, so a snapshot callback that captured an older
        // count compares unequal and is skipped.
        seekRequests++
        Log.e("dispatcher", "scroll seek to =" + seekTime * 1000)
        // Clearing the snapshot sends a non-playing render loop into its 5 ms retry until the new
        // snapshot arrives.
        currentFrameSnapshot = null
        isSeekPreparing = true
        seekControlHandler.post {
            videoDecodeTask?.seekTo(seekTime)
            // seekTime is in ms and cache pts in µs, so 1500 ms looks up pts 1,500,000; a cache
            // hit shows the frame without waiting for the decoder.
            val snapshot = frameCacheManager.getFrame(seekTime * 1000)
            if (snapshot != null) {
                Log.e("seekDebug", "seekTime = $seekTime , render pts = ${snapshot.pts}")
                explainSurfaceView.videoFrameYuvFilter?.apply {
                    setYUVData(
                        snapshot.yuvWidth,
                        snapshot.yuvHeight,
                        snapshot.yuvData,
                        Rotation.fromInt(videoInfo.rotation)
                    )
                }
                explainSurfaceView.requestRender()
            }
        }
    }

    override fun onSeekSnapshotPrepared(seekTime: Long) {
        // Drops queued render messages so frames from before the seek stop advancing while this
        // post waits its turn.
        renderControlHandler?.removeMessages(MSG_WHAT_RENDER)
        Log.e("seekDebug", "onSeekSnapshotPrepared from decode callback ")
        val requests = seekRequests
        renderControlHandler?.post {
            // A newer seek has been asked for since (and may have cleared the queue); its own callback follows.
            if (requests != seekRequests || videoDecodeTask?.mSeeking == true) return@post
            isSeekPreparing = false
            val frameSnapshot = frameCacheManager.getFrameSnapshot()
            // Audio seeks in ms, so a snapshot at 2,000,000 µs seeks audio to 2000 ms.
            audioDecodeTask?.seekTo(frameSnapshot.pts / 1000)
            // Audio gets run status false only when Playing, the same rule onResume uses.
            if (status == Status.Playing) audioDecodeTask?.setRunStatus(false)
            else audioDecodeTask?.setRunStatus(true)
            currentFrameSnapshot = frameSnapshot
            Log.e(
                "dispatcher",
                "onSeekSnapshotPrepared pts = ${currentFrameSnapshot?.pts} , realPts = ${currentFrameSnapshot?.realPts} , yuvFrame = ${
                    frameCacheManager.getYuvFrame(
                        currentFrameSnapshot?.pts
                    )
                } , scrollPts = ${timeLineListener?.getCurrentPtsInTimeLine()}"
            )

            renderControlHandler?.removeMessages(MSG_WHAT_RENDER)
            renderControlHandler?.sendEmptyMessage(MSG_WHAT_RENDER)
        }
    }

    override fun onRenderFrame() {
        super.onRenderFrame()
        explainSurfaceView.videoFrameYuvFilter?.let { yuvFilter ->
            val startTime = System.currentTimeMillis()
            // Local copy, so the checks and the posted lambda all work on one snapshot even if
            // currentFrameSnapshot is replaced meanwhile.
            val renderingSnapshot = currentFrameSnapshot
            renderingSnapshot?.let {
                currentPts = it.pts
                // pts 0 marks the first frame, which triggers onFirstFrameRender.
                if (currentPts == 0L) onFirstFrameRender()
                if (frameCacheManager.isYuvFrameCacheAvailableFromFile(it.pts)) {
                    // Only the latest frame load is kept; earlier pending loads are removed so the
                    // image thread does not upload stale frames.
                    imageFrameHandler?.removeCallbacksAndMessages(null)
                    imageFrameHandler?.post {
                        frameCacheManager.getFrame(it.pts)?.apply {
                            yuvFilter.setYUVData(
                                this.yuvWidth,
                                this.yuvHeight,
                                this.yuvData,
                                Rotation.fromInt(videoInfo.rotation)
                            )
                        }
                        explainSurfaceView.requestRender()
                    }
                } else if (status == Status.Pause) {
                    // While paused and the frame is not yet in the file cache, the loop retries in
                    // 5 ms without advancing to the next snapshot.
                    renderControlHandler?.sendEmptyMessageDelayed(MSG_WHAT_RENDER, 5L)
                    return
                }

                if (status == Status.Playing) {
                    preViewListener.onFrameRender(it.pts)
                    findCurrentRecordSection(it.pts)

                    //将录制的视频点pts赋值给临时录制片段用以更新进度条等显示
                    if (isRecording) {
                        recordingSection?.endPts = it.pts
                        timeLineListener?.onTimeLineRecordChanged(recordSections)

                        synchronized(recordSectionsLock) {
                            if (currentExistRecordSection != null) {
                                deleteCurrentRecordSection()
                            }
                        }
                    }
                }

                // An end-of-stream snapshot ends the loop: audio is stopped, status becomes
                // Complete and no further render message is scheduled.
                if (it.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    Log.e("dispatcher", "render eos")
                    Log.e("subtitleDebug", "play eos and complete")

                    if (isRecording) {
                        recordAbortListener?.onProgressOnEnd(true)
                    }
                    audioDecodeTask?.setRunStatus(true)
                    explainSurfaceView.setPlayingStatus(false, hidePauseIcon())
                    status = Status.Complete
                    releaseRecordDecodeTask()
                    explainSurfaceView.clearSubtitleText()
                    return
                }
            }

            if (renderingSnapshot == null && status != Status.Playing) {
                Log.e("dispatcher", "\u6ca1\u6709\u53d6\u5230\u5e27\u6570\u636e\uff0conSeekSnapshotPrepared \u8bf4\u660e\u8fd8\u6ca1\u51c6\u5907\u597d\uff0c\u76f4\u63a5\u91cd\u53d1\u6e32\u67d3\u6d88\u606f")
                renderControlHandler?.sendEmptyMessageDelayed(MSG_WHAT_RENDER, 5L)
                return
            }

            val blockingQueueStartTime = System.currentTimeMillis()
            // While playing, an empty cache means decoding has fallen behind; playback pauses and
            // an active recording is ended with false instead of waiting.
            if (!frameCacheManager.isBlockingQueueAvailable()) {
                if (status == Status.Playing) {
                    Log.e("dispatcher", "\u963b\u585e\u961f\u5217\u4e2d\u7684frameSnapshot\u5df2\u7ecf\u6d88\u8017\u5b8c\u6bd5\uff0c\u4f46\u662f\u6b64\u65f6\u89e3\u7801\u8fd8\u6ca1\u8ddf\u4e0a\u6765\uff01\uff01\uff01\uff01\uff01")
                    pause()
                    if (isRecording) recordAbortListener?.onProgressOnEnd(false)
                    return
                }
            }

            val snapshot = frameCacheManager.getFrameSnapshot()
            val blockingQueueTime = System.currentTimeMillis() - startTime
            // Delay is the pts gap in ms minus the time spent so far, floored at 0; a next pts of
            // 1,040,000 after 1,000,000 with 8 ms spent gives 40 − 8 = 32 ms.
            val videoDelayTimeMs =
                ((snapshot.pts - currentPts) / 1000 - blockingQueueTime).coerceAtLeast(0)
            // vaDelta only feeds the log line below.
            val vaDelta = ((audioDecodeTask?.getAudioPts() ?: 0L) - snapshot.pts) / 1000

            Log.e(
                "dispatcher",
                "syncDelay = $videoDelayTimeMs , cacheSize = ${frameCacheManager.size()} , remain = ${frameCacheManager.remainingCapacity()} , total_cost =$blockingQueueTime , blockingQueue take cost = ${System.currentTimeMillis() - blockingQueueStartTime} , videoPts = ${snapshot.pts} , audioPts = ${audioDecodeTask?.getAudioPts()} , vaDelta= $vaDelta"
            )
            // Only Playing reschedules; in other states the loop stops after storing the next
            // snapshot.
            if (status == Status.Playing) {
                renderControlHandler?.removeMessages(MSG_WHAT_RENDER)
                renderControlHandler?.sendEmptyMessageDelayed(MSG_WHAT_RENDER, videoDelayTimeMs)
            }
            currentFrameSnapshot = snapshot
        } ?: run {
            // With no YUV filter on the surface yet, rendering retries in 5 ms.
            renderControlHandler?.sendEmptyMessageDelayed(MSG_WHAT_RENDER, 5L)
        }
    }

    override fun onPlayingRecordVoice() {
        super.onPlayingRecordVoice()
        var isPlayingRecordVoice = currentExistRecordSection != null
        if (currentExistRecordSection == null) {
            // Finds the last section that ended before currentPts; if the next section starts
            // within 500,000 µs, record voice counts as still playing, e.g. an end at 3,000,000
            // and a start at 3,400,000 give 400,000, so true.
            val index = recordSections.indexOfLast { currentPts > it.endPts }
            if (index != -1 && index + 1 < recordSections.size) {
                val nearRecordSectionTimeDelta =
                    recordSections[index + 1].startPts - recordSections[index].endPts
                Log.e(
                    "IsPlayingRecordVoice",
                    "nearRecordSectionTimeDelta = $nearRecordSectionTimeDelta"
                )
                isPlayingRecordVoice = nearRecordSectionTimeDelta < 500000
            }
        }
        audioDecodeTask?.setIsPlayingRecordVoice(isPlayingRecordVoice)
    }

    override fun onStartRecording(recordingSection: RecordSection) {
        super.onStartRecording(recordingSection)
        // The base call updates isRecording first, so the audio task receives the new flag.
        audioDecodeTask?.setRecording(isRecording)
    }

    override fun onStopRecord(recordSection: RecordSection, recordOutputAvailable: Boolean) {
        super.onStopRecord(recordSection, recordOutputAvailable)
        audioDecodeTask?.setRecording(isRecording)
    }

    override fun isRecordPrepared(): Boolean {
        when (status) {
            Status.Complete -> toast("\u89c6\u9891\u5df2\u7ecf\u5f55\u5236\u5230\u5934\u4e86\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5f55\u5236\u8d77\u70b9\uff5e"); Status.Seeking -> toast("\u7f13\u51b2\u4e2d\uff0c\u8bf7\u7a0d\u7b49"); Status.Playing -> toast(
            "\u64ad\u653e\u4e2d\u4e0d\u5141\u8bb8\u5f00\u59cb\u5f55\u5236\uff0c\u9519\u8bef\u72b6\u6001\uff01\u8bf7\u8054\u7cfb\u5f00\u53d1"
        )
            else -> {}
        }
        // Recording may start only from Pause; the other listed states show a toast and return
        // false.
        return status == Status.Pause
    }

    /**
     * 处理录制撤销时的时光倒流逻辑
     */
    override fun onUndoRecord(recordOperation: RecordOperation) {
        super.onUndoRecord(recordOperation)
        // Moves the timeline to the undone operation's pts and recomputes the current record
        // section for that position.
        timeLineListener?.setCurrentPts(recordOperation.pts)
        findCurrentRecordSection(recordOperation.pts)
    }

    override fun getRecordEndPts(isAbort: Boolean): Long {
        val eofFrameSnapShot = frameCacheManager.getEosFrameSnapShot()
        // A current pts of 9,850,000 with EOS at 10,000,000 gives a delta of 150,000 µs, which is
        // below 200 ms, so the EOS pts is returned.
        val deltaTime = abs(eofFrameSnapShot.pts - this.currentPts)

        /**
         * 距离结尾帧不足200ms时以结尾帧作为录制终点
         */
        return if (deltaTime >= 200 * 1000) {
            super.getRecordEndPts(isAbort)
        } else {
            eofFrameSnapShot.pts
        }
    }

    /**
     * The decoder init result is ignored.
     */
    override fun onMediaCodecDecodeInit(success: Boolean, exception: Throwable?) {

    }
}
