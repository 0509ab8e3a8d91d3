/*
 * Runs the editor preview for camera sections: it shows live camera frames once the timeline is
 * past the last recorded section, and replays cached frames for recorded sections in sync with the
 * voice track. onPrepare must run first: it requests the camera, starts the camera-frame and
 * image-frame threads, and starts the decode task at 0. Incoming camera frames are handled on the
 * camera thread, where they advance currentPts and fill frameCacheManager while recording. During
 * playback, onSeekSnapshotPrepared and onRenderFrame draw queued FrameSnapshot entries and
 * reschedule MSG_WHAT_RENDER on renderControlHandler. updateRecordSections packs sections end to
 * start under recordSectionsLock, leaving a getCameraPartOffsetPts gap between them.
 */
package com.cytelix.core.dispatcher.preview

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_ADD
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_CACHE_READY
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_CREATE
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_DURATION
import com.cytelix.core.bean.CameraCaptureImage
import com.cytelix.core.bean.CameraCaptureThumbnailOperation
import com.cytelix.core.bean.CaptureThumbnailImage
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher.Companion.Status
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RecordOperation
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.camera.CameraInstance
import com.cytelix.core.camera.recorder.CameraVideoRecorder
import com.cytelix.core.dispatcher.CameraFrameCacheManager
import com.cytelix.core.mediacodec.CameraSectionVideoDecodeTask
import com.cytelix.core.mediacodec.FrameSnapshot
import com.cytelix.core.util.VideoUitls
import com.cytelix.core.widget.surface.ExplainSurfaceView
import kotlin.math.abs

/**
 * Also acts as the listener for camera frames, recorder completion and decode seeks. Camera-frame
 * and seek work is posted onto handlers rather than done inside those callbacks.
 */
class PreviewCameraDispatcher constructor(
    mediaSection: MediaSection,
    private val context: Context,
    private val explainSurfaceView: ExplainSurfaceView,
    private val preViewListener: BasePreviewDispatcher.PreViewListener,
    editSetting: EditSettings
) : BasePreviewDispatcher(
    mediaSection,
    context,
    explainSurfaceView,
    preViewListener,
    editSetting
), CameraInstance.CameraListener, CameraVideoRecorder.CameraVideoRecorderListener,
    CameraSectionVideoDecodeTask.CameraVideoSeekListener {
    /**
     * Told on every camera frame whether switching camera is allowed; set to null in release.
     */
    var cameraPreviewListener: CameraPreviewListener? = null

    /**
     * Thread and handler that process incoming camera frames. Both are null before onPrepare and
     * after release, so a frame delivered then is dropped by the safe-call post.
     */
    var cameraPreviewHandlerThread: HandlerThread? = null
    var cameraPreviewFrameHandler: Handler? = null

    /**
     * Created in onPrepare with this class as its seek listener. It is marked idle when recording
     * starts and released in release.
     */
    private var cameraSectionVideoDecodeTask: CameraSectionVideoDecodeTask? = null

    /**
     * Kotlin runs initializers in source order, so this runs while frameCacheManager below is
     * still unassigned; nothing reached from recoveryFromData may rely on that field.
     */
    init {
        recoveryFromData()
    }

    /**
     * Holds frames keyed by capture video path and a pts relative to the section start. It also
     * queues FrameSnapshot entries that the render loop consumes through first, getFrameSnapshot
     * and isBlockingQueueAvailable.
     */
    val frameCacheManager = CameraFrameCacheManager(mediaSection.recordSections)

    /**
     * Snapshot to draw on the next onRenderFrame pass; set to null on seek so a frame from before
     * the seek is not shown.
     */
    private var currentFrameSnapshot: FrameSnapshot? = null


    /**
     * Thread and handler that read cached frame bytes off the render handler. onRenderFrame
     * removes pending posts before adding one, so only the newest read runs.
     */
    var imageFrameHandler: Handler? = null
    var handlerThread: HandlerThread? = null

    private var lastFrameTime: Long = -1L//记录上次帧的时间戳

    /**
     * The camera open request is sent before the handlers exist, so frames arriving before the
     * camera thread's handler is set are ignored. The elapsed milliseconds are logged under
     * prepareCost.
     */
    override fun onPrepare() {
        val start = System.currentTimeMillis()

        openCamera()

        handlerThread = HandlerThread("image frame handler").also {
            it.start()
            imageFrameHandler = Handler(it.looper)
        }

        cameraPreviewHandlerThread = HandlerThread("cameraPreviewHandlerThread").also {
            it.start()

            cameraPreviewFrameHandler = Handler(it.looper)

        }


        // Seeking to 0 before start makes decoding begin at the timeline origin.
        cameraSectionVideoDecodeTask = CameraSectionVideoDecodeTask(this).also {
            it.videoSeekListener = this
            it.seekTo(0)
            it.start()
        }

        val end = System.currentTimeMillis()
        Log.e("prepareCost", "camera , ${end - start}")

    }

    /**
     * Pending callbacks are removed before the threads quit. The handlers are set to null so
     * callbacks arriving later post nothing. Then the decode task is idled and released, the
     * camera detached, cached frames dropped, and pts and playing state reset.
     */
    override fun release() {
        super.release()


        imageFrameHandler?.removeCallbacksAndMessages(null)
        imageFrameHandler = null
        cameraPreviewFrameHandler?.removeCallbacksAndMessages(null)
        cameraPreviewFrameHandler = null


        handlerThread?.quitSafely()
        handlerThread = null
        cameraPreviewHandlerThread?.quitSafely()
        cameraPreviewHandlerThread = null



        cameraSectionVideoDecodeTask?.markIdle()
        cameraSectionVideoDecodeTask?.release()


        CameraInstance.get(context).detachCamera()
        frameCacheManager.clearAllCachedFrame()

        cameraPreviewListener = null
        currentPts = 0L
        playingStatus = false

    }

    /**
     * Only re-sends the open request; whether an already open camera is affected depends on
     * CameraInstance.
     */
    fun openCameraIfNecessaryWhenResume() {
        openCamera()
    }

    /**
     * Returns the state before the call, so on a closed camera the first call returns false even
     * though opening has begun.
     */
    override fun isRecordPrepared(): Boolean {
        //相机未打开时直接打开相机，返回调用时相机是否已打开
        val isOpened = CameraInstance.get(context).isOpened()
        if (!isOpened) {
            CameraInstance.get(context).openCamera(this)
        }
        return isOpened
    }

    fun switchCamera() {
        CameraInstance.get(context).switchCamera()
    }

    private fun openCamera() {
        CameraInstance.get(context).openCamera(this)
    }

    /**
     * Work is posted to the camera thread. While recording, each frame advances currentPts,
     * updates the capture video's size, rotation and duration, announces the new duration and
     * caches the I420 bytes. The frame is drawn only while recording or in the live area.
     */
    override fun onCaptureImageAvailable(cameraCaptureImage: CameraCaptureImage) {
        cameraPreviewFrameHandler?.post {
            // Elapsed capture time at this frame, in µs. For example, a delta of 33333 µs at
            // frameIndex 30 gives 999990.
            val duration = (cameraCaptureImage.frameDeltaTimeUs * cameraCaptureImage.frameIndex).toLong()

            if (isRecording) {
                // The timeline advances by one frame delta per captured frame, not by wall-clock
                // time.
                currentPts += cameraCaptureImage.frameDeltaTimeUs.toLong()
                lastFrameTime = System.currentTimeMillis()
                recordingSection?.cameraCaptureVideo?.also { cameraCaptureVideo ->
                    cameraCaptureVideo.totalDurationUs = duration
                    cameraCaptureVideo.videoWidth = cameraCaptureImage.width
                    cameraCaptureVideo.videoHeight = cameraCaptureImage.height
                    cameraCaptureVideo.ratation = cameraCaptureImage.rotation

                    //摄像区视频路径赋值在 onStartRecording 方法中
                    timeLineListener?.onCameraCaptureThumbnailOperation(
                        CameraCaptureThumbnailOperation(
                            CAMERA_CAPTURE_THUMBNAIL_OPERATION_DURATION,
                            cameraCaptureVideo
                        )
                    )


                    // The key matches later lookups: onSeekTo and onRenderFrame fetch by the same
                    // videoPath and a pts measured from the section start.
                    frameCacheManager.cacheCapturedFrame(
                        cameraCaptureVideo.videoPath,
                        duration,
                        cameraCaptureImage.i420bytes
                    )
                }
                timeLineListener?.setCurrentPts(currentPts)
            }


            // Outside recording, live frames are drawn only past the last section; otherwise
            // cached or decoded frames own the surface.
            if (isRecording || isShowCameraPreview(currentPts)) {
                explainSurfaceView.videoFrameYuvFilter?.setYUVData(
                    cameraCaptureImage.width,
                    cameraCaptureImage.height,
                    cameraCaptureImage.i420bytes,
                    cameraCaptureImage.rotation
                )
                explainSurfaceView.requestRender()
                explainSurfaceView.hidePlayIcon()

            }

            // Sent on every frame, so the listener sees the flag change as soon as recording or
            // the pts changes.
            cameraPreviewListener?.onPreviewSwitchCameraAvailable(switchCameraAvailable())

        }
    }

    /**
     * Allowed only when idle in the live area past the last section.
     */
    fun switchCameraAvailable(): Boolean {
        return !isRecording && isShowCameraPreview(currentPts)
    }

    /**
     * The decode task is idled for the recording. The output path and startPts are stored on the
     * section before the recorder starts, so captured frames are cached under that path. Listeners
     * get a CREATE thumbnail operation.
     */
    override fun onStartRecording(recordingSection: RecordSection) {
        super.onStartRecording(recordingSection)


        cameraSectionVideoDecodeTask?.markIdle()

        val recordPath = CameraVideoRecorder.createFile(context, "mp4.0").absolutePath
        recordingSection.cameraCaptureVideo.videoPath = recordPath
        recordingSection.cameraCaptureVideo.startPts = recordingSection.startPts
        timeLineListener?.onCameraCaptureThumbnailOperation(
            CameraCaptureThumbnailOperation(
                CAMERA_CAPTURE_THUMBNAIL_OPERATION_CREATE,
                recordingSection.cameraCaptureVideo
            )
        )
        CameraInstance.get(context).startRecord(recordPath)
    }


    /**
     * The recorder's completion arrives later in onCameraVideoRecorderComplete. After stopping,
     * the pts is placed after this section. For the last section that is endPts plus the offset,
     * with the timeline sent Long.MAX_VALUE. For an inserted section, the sections are packed
     * first and the pts becomes endPts plus half the offset; with endPts 3000000 and offset 200000
     * that is 3100000. A section not in the list leaves currentPts unchanged.
     */
    override fun onStopRecord(recordSection: RecordSection, recordOutputAvailable: Boolean) {
        super.onStopRecord(recordSection, recordOutputAvailable)
        val videoRecordPath = recordSection.cameraCaptureVideo.videoPath
        //视频、录像操作控制在 停止录制的时候才有回调
        CameraInstance.get(context).stopRecord(this)


        Log.e("dispatcher", "voice recordPath = ${recordSection.recordOutputPath} , videoRecordPath = $videoRecordPath")
        Log.e(
            "dispatcher", "camera capture record , totalDurationUs = ${recordSection.cameraCaptureVideo.totalDurationUs / 1000}ms , " + " file duration = ${VideoUitls.getDuration(videoRecordPath) / 1000} ms"
        )

        val recordingSectionIndex = recordSections.indexOf(recordSection)
        Log.e("dispatcher", "recordingSectionIndex = $recordingSectionIndex")
        //根据 recordingSectionIndex 取当前 pts
        if (recordingSectionIndex != -1) {
            if (recordingSectionIndex == recordSections.lastIndex) {
                currentPts = recordSection.endPts + getCameraPartOffsetPts()
                timeLineListener?.setCurrentPts(Long.MAX_VALUE)
            } else {
                updateRecordSections()
                //当前录制的不是最新的，则需要修正开始位置 和 结束位置
                currentPts = recordSection.endPts + getCameraPartOffsetPts() / 2
                timeLineListener?.adjustScrollDistance(currentPts)
                timeLineListener?.setCurrentPts(currentPts)
                Log.e(
                    "insertRecord", "recordEndPts = ${recordSection.endPts} ,expectPts = ${recordSection.endPts + getCameraPartOffsetPts() / 2}" + ", currentPts = ${currentPts} , ptsInTimeline = ${timeLineListener?.getCurrentPtsInTimeLine()}"
                )
            }
        }
        findCurrentRecordSection(currentPts)
    }

    /**
     * Finds the section by capture path and only logs its expected and actual durations.
     */
    override fun onCameraVideoRecorderComplete(captureVideoPath: String) {
        //检测摄像区时长是否符合预期
        val recordSection = recordSections.firstOrNull {
            it.cameraCaptureVideo.videoPath == captureVideoPath
        }
        recordSection?.also {
            Log.e(
                "dispatcher",
                "onCameraVideoRecorderComplete , record-duration = ${it.endPts - it.startPts} , cameraCaptureVideo.totalDurationUs = ${it.cameraCaptureVideo.totalDurationUs} ," + "file duration = ${VideoUitls.getDuration(captureVideoPath) / 1000} ms"
            )


        }
    }


    /**
     * Gap placed between consecutive sections, in µs. Without a timeline listener it defaults to
     * 200000, which is 200 ms.
     */
    private fun getCameraPartOffsetPts(): Long {
        return timeLineListener?.getCameraPartOffsetPts() ?: 200000L
    }


    /**
     * seekTime is in ms and is turned into µs. Pending render work and the old snapshot are
     * discarded. On the render thread the cached frame at the seek point is drawn and the decode
     * task repositioned. A seek into the live area returns early and does not seek the decode
     * task.
     */
    override fun onSeekTo(seekTime: Long) {
        super.onSeekTo(seekTime)
        currentFrameSnapshot = null
        renderControlHandler?.removeCallbacksAndMessages(null)

        renderControlHandler?.post {
            currentPts = seekTime * 1000

            if (isShowCameraPreview(currentPts)) {
                return@post
            }
            val cameraCaptureVideo = currentExistRecordSection?.cameraCaptureVideo
            if (cameraCaptureVideo != null) {
                // Offset inside the section. A seek to 1500 ms in a section starting at 1000000 µs
                // gives 500000.
                val pts = currentPts - (currentExistRecordSection?.startPts ?: currentPts)
                val frame = frameCacheManager.getFrame(cameraCaptureVideo.videoPath, pts)
                if (frame != null) {
                    explainSurfaceView.videoFrameYuvFilter?.setYUVData(
                        cameraCaptureVideo.videoWidth,
                        cameraCaptureVideo.videoHeight,
                        frame,
                        cameraCaptureVideo.ratation
                    )

                    explainSurfaceView.requestRender()
                }
            }


            cameraSectionVideoDecodeTask?.seekTo(currentPts)
        }
    }


    fun isCurrentShowCameraPreview(): Boolean {
        return isShowCameraPreview(currentPts)
    }

    //判断是否显示摄像区视频预览，还是解码预览
    private fun isShowCameraPreview(pts: Long): Boolean {
        // A pts equal to the last endPts still counts as recorded. With endPts 5000000, a pts of
        // 5000000 plays back and 5000001 shows the live camera.
        return recordSections.isEmpty() || pts > recordSections.last().endPts
    }

    /**
     * Thumbnails are refused when no section is recording; otherwise the capture video decides.
     */
    override fun acceptThumbnail(pts: Long): Boolean {
        return recordingSection?.cameraCaptureVideo?.acceptThumbnail(pts) ?: false

    }

    /**
     * Thumbnails are unique by pts: a match gets the new cacheKey and rotation, otherwise the
     * image is appended. The ADD operation is sent in both cases, with a null video if nothing is
     * recording.
     */
    override fun onCaptureThumbnailAvailable(captureThumbnailImage: CaptureThumbnailImage) {
        Log.e("captureThumbnailImage", "updateRecordingDurationUs ${captureThumbnailImage.cacheKey}" + " , pts = ${captureThumbnailImage.pts}")
        var captureThumbnailImageInTimeLine = false
        recordingSection?.cameraCaptureVideo?.captureThumbnailImages?.apply {
            val existingThumbnail = firstOrNull { it.pts == captureThumbnailImage.pts }
            if (existingThumbnail != null) {
                existingThumbnail.cacheKey = captureThumbnailImage.cacheKey
                existingThumbnail.rotation = captureThumbnailImage.rotation
                captureThumbnailImageInTimeLine = true
            }
        }

        //没有相同 pts 的缩略图时直接追加
        if (!captureThumbnailImageInTimeLine) {
            recordingSection?.cameraCaptureVideo?.captureThumbnailImages?.add(captureThumbnailImage)
        }

        timeLineListener?.onCameraCaptureThumbnailOperation(
            CameraCaptureThumbnailOperation(
                CAMERA_CAPTURE_THUMBNAIL_OPERATION_ADD,
                recordingSection?.cameraCaptureVideo
            )
        )
    }

    /**
     * Listeners get a CACHE_READY operation for the section being recorded.
     */
    override fun onCaptureThumbnailCacheReady(cacheKey: String) {
        timeLineListener?.onCameraCaptureThumbnailOperation(
            CameraCaptureThumbnailOperation(
                CAMERA_CAPTURE_THUMBNAIL_OPERATION_CACHE_READY,
                recordingSection?.cameraCaptureVideo
            )
        )
    }

    /**
     * After undo, the sections are packed and the timeline listener recomputes the pts; without a
     * listener the old pts is kept.
     */
    override fun onUndoRecord(recordOperation: RecordOperation) {
        super.onUndoRecord(recordOperation)
        updateRecordSections()
        val calculateCameraTimelinePts = timeLineListener?.calculateCameraTimelinePts(
            currentPts, recordSections
        )

        currentPts = calculateCameraTimelinePts ?: currentPts
        findCurrentRecordSection(currentPts)


    }

    /**
     * Sorts by start and packs the sections. Each section moves to the previous end plus the
     * offset, keeping its length, and its subtitles shift by the same delta. With offset 200000,
     * [0,1000000] stays and [1500000,2000000] gets delta 300000, becoming [1200000,1700000]. The
     * listener is notified after the lock is released.
     */
    private fun updateRecordSections() {
        synchronized(recordSectionsLock) {
            if (recordSections.size > 1) {
                recordSections.sortWith { o1, o2 ->
                    o1.startPts.compareTo(o2.startPts)
                }
            }
            // The first section is always moved to start at 0.
            var lastRecordEndPts = 0L
            recordSections.forEach {
                val startPts = it.startPts
                val endPts = it.endPts

                val deltaPts = startPts - lastRecordEndPts
                it.startPts = lastRecordEndPts
                it.endPts = endPts - deltaPts

                it.recordSubtitles.forEach {
                    it.startPts = it.startPts - deltaPts
                    it.endPts = it.endPts - deltaPts
                }

                it.cameraCaptureVideo.startPts = lastRecordEndPts

                lastRecordEndPts = it.endPts + getCameraPartOffsetPts()
            }
        }
        timeLineListener?.onCameraTimeLineDataUpdate(recordSections)
    }

    /**
     * If sections remain after the removed index, or none remain, they are re-sorted and the pts
     * recomputed. If the last section was removed, the pts moves to the live area past the new
     * last section. For example, with three sections, removing index 2 leaves lastIndex 1 and
     * takes the else branch. The empty check keeps last() from running on an empty list.
     */
    override fun onDeleteRecordSection(removedIndex: Int) {
        super.onDeleteRecordSection(removedIndex)
        updateRecordSections()


        if (recordSections.isEmpty() || removedIndex <= recordSections.lastIndex) {
            deletedRecordSectionResort()


            val calculateCameraTimelinePts = timeLineListener?.calculateCameraTimelinePts(
                currentPts, recordSections
            )
            currentPts = calculateCameraTimelinePts ?: currentPts
            findCurrentRecordSection(currentPts)
        } else {
            timeLineListener?.setCurrentPts(Long.MAX_VALUE)
            currentPts = recordSections.last().endPts + getCameraPartOffsetPts()
        }


    }


    /**
     * The pause icon is hidden and playback is refused while in the live area.
     */
    override fun hidePauseIcon(): Boolean {
        return isShowCameraPreview(currentPts)
    }

    override fun availablePlay(): Boolean {
        return !isShowCameraPreview(currentPts)
    }


    /**
     * Ignored while recording. Otherwise pending render work is cleared, and on the render thread
     * the head snapshot becomes current and a render is sent at once. If the queue is empty,
     * nothing is scheduled until the next call.
     */
    override fun onSeekSnapshotPrepared() {
        Log.e(
            "dispatcher", "onRenderFrame onSeekSnapshotPrepared = ${currentFrameSnapshot?.pts}" + " , isRecording = ${isRecording} , isBlockingQueueAvailable = ${frameCacheManager.isBlockingQueueAvailable()}"
        )

        if (isRecording) {
            return
        }

        renderControlHandler?.removeCallbacksAndMessages(null)

        renderControlHandler?.post {

            if (frameCacheManager.isBlockingQueueAvailable()) {
                currentFrameSnapshot = frameCacheManager.getFrameSnapshot()
                renderControlHandler?.removeMessages(MSG_WHAT_RENDER)
                Log.e(
                    "dispatcher", "onRenderFrame onSeekSnapshotPrepared = ${currentFrameSnapshot?.pts}" + " , send render message" + " , prepared first frame " + "pts = ${frameCacheManager.getFrameSnapshotPtsOfTimeLine(currentFrameSnapshot)} , but current pts = $currentPts"
                )

                renderControlHandler?.sendEmptyMessage(MSG_WHAT_RENDER)
            } else {
                Log.e("dispatcher", "onRenderFrame onSeekSnapshotPrepared = blockingQueue is empty ...")
            }
        }
    }

    /**
     * One step of the playback loop. It draws the snapshot saved by the previous pass or by
     * onSeekSnapshotPrepared, then takes the next snapshot and, while Playing, schedules the next
     * pass after a computed delay. It does nothing while recording.
     */
    override fun onRenderFrame() {

        super.onRenderFrame()
        if (isRecording) {
            return
        }

        val videoFrameYuvFilter = explainSurfaceView.videoFrameYuvFilter
        if (videoFrameYuvFilter != null) {
            val start = System.currentTimeMillis()
            // With no snapshot, a non-playing pass ends without rescheduling; a playing pass goes
            // on to the queue check below.
            if (currentFrameSnapshot == null) {
                Log.e("dispatcher", "onRenderFrame currentFrameSnapshot = null")

                if (status != Status.Playing) {
                    Log.e("dispatcher", "没有取到帧数据，onSeekSnapshotPrepared 说明还没准备好，直接重发渲染消息")
                    return
                }

            } else {
                val attachedRecordSection = attachRecordSectionIfNecessary(currentPts)
                if (attachedRecordSection == null) {
                    Log.e("dispatcher", "onRenderFrame attachedRecordSection is null ")
                    if (status == Status.Playing) {
                        pause()
                        return
                    }
                } else {

                    // The frame belongs to the attached section, so the timeline pts becomes
                    // section start plus frame pts. For example, 1200000 plus 400000 gives
                    // 1600000.
                    if (isAvailableFrameInRecordSection(currentFrameSnapshot!!, attachedRecordSection)) {
                        Log.e(
                            "onRenderFrame",
                            "currentPts = $currentPts , newPts = ${attachedRecordSection.startPts + currentFrameSnapshot!!.pts}"
                        )

                        currentPts = attachedRecordSection.startPts + currentFrameSnapshot!!.pts

                        // Packing puts the first section at 0, so this matches only the first
                        // frame of the first section.
                        if (currentPts == 0L) {
                            onFirstFrameRender()
                        }
                        // The snapshot is copied to a local because currentFrameSnapshot is
                        // replaced near the end of this pass, before the image-thread post runs.
                        if (frameCacheManager.isYuvFrameCacheAvailableFromFile(
                                attachedRecordSection.cameraCaptureVideo.videoPath, currentFrameSnapshot!!.pts
                            )
                        ) {
                            //在 image frame 线程读取帧数据并更新 surface
                            val renderFrameSnapshot = currentFrameSnapshot!!
                            imageFrameHandler?.removeCallbacksAndMessages(null)
                            imageFrameHandler?.post {
                                val frame = frameCacheManager.getFrame(
                                    attachedRecordSection.cameraCaptureVideo.videoPath,
                                    renderFrameSnapshot.pts
                                )
                                if (frame != null) {
                                    videoFrameYuvFilter.setYUVData(
                                        attachedRecordSection.cameraCaptureVideo.videoWidth,
                                        attachedRecordSection.cameraCaptureVideo.videoHeight,
                                        frame,
                                        attachedRecordSection.cameraCaptureVideo.ratation
                                    )
                                }

                                explainSurfaceView.requestRender()

                            }
                        } else {
                            Log.e("dispatcher", "onRenderFrame , not YuvFrameCacheAvailableFromFile , status = ${status.desc}")
                            // When paused and the frame is not yet cached, this retries in 5 ms
                            // without consuming the queue. When playing, nothing is drawn for this
                            // frame and the loop continues.
                            if (status == Status.Pause) {
                                renderControlHandler?.sendEmptyMessageDelayed(
                                    MSG_WHAT_RENDER, 5
                                )
                                return
                            }
                        }

                        // The timeline and current section follow the frame only during playback.
                        if (status == Status.Playing) {
                            this.timeLineListener?.setCurrentPts(currentPts)

                            findCurrentRecordSection(currentPts)
                        }


                    } else {
                        Log.e("dispatcher", "onRenderFrame 视频帧和当前录音的视频不是同一个了 , status = ${status.desc}")
                        //视频帧和当前录音的视频不是同一个了
                        if (status == Status.Playing) {
                            //领先当前时间轴帧对应的播放时长，进行修正
                            val attachRecordSectionIndex = recordSections.indexOfFirst {
                                attachedRecordSection.recordOutputPath == it.recordOutputPath
                            }

                            val cameraFrameRecordSectionIndex = recordSections.indexOfFirst {
                                currentFrameSnapshot!!.videoPath == it.cameraCaptureVideo.videoPath
                            }
                            Log.e(
                                "dispatcher",
                                "onRenderFrame , attachRecordSectionIndex = ${attachRecordSectionIndex}" + " , cameraFrameRecordSectionIndex = $cameraFrameRecordSectionIndex"
                            )

                            // The queue has run ahead of the attached section. Snapshots are
                            // dropped until one from the first section starting after the attached
                            // section's end is at the head, then playback jumps to that section.
                            // If no such section exists, nothing is dropped. An index of -1 for
                            // the frame's path makes this false.
                            if (attachRecordSectionIndex < cameraFrameRecordSectionIndex) {
                                //在帧缓存中没有找到 attachedRecordSection 对应的帧缓存
                                //重新修正 attach RecordSection 位置

                                //在 recordSections 中找到当前之后的第一个录制区域，从它开始播放

                                val recordSection = recordSections.firstOrNull {
                                    it.startPts > attachedRecordSection.endPts
                                }

                                var currentFrameSnapshotTemp = frameCacheManager.first()
                                if (recordSection != null) {
                                    while (currentFrameSnapshotTemp != null) {
                                        if (currentFrameSnapshotTemp.videoPath == recordSection.cameraCaptureVideo.videoPath) {
                                            break
                                        } else {
                                            frameCacheManager.getFrameSnapshot()
                                            currentFrameSnapshotTemp = frameCacheManager.first()
                                        }
                                    }
                                    resetCurrentRecordSection(recordSection)
                                }

                            }
                        }

                    }
                }
            }


            // An empty queue during playback means the cached frames are used up, so playback
            // pauses and may snap to the end.
            if (!frameCacheManager.isBlockingQueueAvailable() && status == Status.Playing) {
                pause()
                Log.e("dispatcher", "onRenderFrame frame blockingQueue is empty")

                checkCameraVideoPlayComplete()
                return
            }


            // Delay in ms until the next frame. It is the frame's pts minus the pts inside the
            // section, nudged 5 ms by audio drift, minus this pass's cost, and floored at 0. For
            // example, 433333 minus 400000 gives 33 ms; audio ahead makes it 28; a 3 ms pass
            // leaves 25.
            var ptsDelay = 0L
            var videoAudioDeltaTimeMs = 0L
            val attachedRecordSection = attachRecordSectionIfNecessary(currentPts)

            if (attachedRecordSection != null) {
                // Removes the head of the queue; the same call is used above to drop snapshots.
                val firstFrameSnapshot = frameCacheManager.getFrameSnapshot()


                val end = System.currentTimeMillis()
                val invokeCost = end - start
                val timeLinePtsOfFrameSnapshot = currentPts - attachedRecordSection.startPts
                if (isAvailableFrameInRecordSection(firstFrameSnapshot, attachedRecordSection)) {
                    if (isAvailableFrameInRecordSection(
                            firstFrameSnapshot, attachedRecordSection
                        ) && firstFrameSnapshot.pts != 0L
                    ) {
                        ptsDelay = firstFrameSnapshot.pts -
                            timeLinePtsOfFrameSnapshot
                    }
                    // Integer division truncates, so 33333 µs becomes 33 ms.
                    ptsDelay /= 1000 //视频帧时间戳都是微秒，只留下毫秒

                    val recordDecodeTask = recordDecodeTask
                    val currentExistRecordSection = currentExistRecordSection
                    if (recordDecodeTask != null && currentExistRecordSection != null) {
                        // Audio pts is section-relative, so the section start is added before
                        // comparing. A positive value means audio is ahead, and the next frame is
                        // drawn 5 ms sooner.
                        videoAudioDeltaTimeMs = ((recordDecodeTask.getAudioPts() + currentExistRecordSection.startPts - currentPts) / 1000)

                        if (videoAudioDeltaTimeMs > 0) {
                            ptsDelay += -5L
                        } else {
                            ptsDelay += 5L
                        }
                    }

                    ptsDelay -= invokeCost
                    ptsDelay = ptsDelay.coerceAtLeast(0)

                }

                Log.e(
                    "dispatcher",
                    "onRenderFrame invokeCost = ${invokeCost}" + " ,  videoAudioDeltaTimeMs = $videoAudioDeltaTimeMs , ptsDelay = ${ptsDelay}" + " , size = ${frameCacheManager.size()} , framePts = ${firstFrameSnapshot.pts}"
                )
                // Only playback reschedules; a paused pass still keeps the snapshot for later.
                if (status == Status.Playing) {
                    renderControlHandler?.removeMessages(MSG_WHAT_RENDER)
                    renderControlHandler?.sendEmptyMessageDelayed(
                        MSG_WHAT_RENDER, ptsDelay
                    )
                }


                //缓存当前帧，下次进入渲染时使用
                currentFrameSnapshot = firstFrameSnapshot
            } else {
                Log.e("dispatcher", "onRenderFrame attachedRecordSection is null ")
                if (status == Status.Playing) {
                    pause()
                    checkCameraVideoPlayComplete()
                }
            }

        } else {
            Log.e("dispatcher", "onRenderFrame videoFrameYuvFilter = null")
            // The surface filter is not ready yet, so this retries in 5 ms whatever the status.
            renderControlHandler?.sendEmptyMessageDelayed(MSG_WHAT_RENDER, 5)
        }
    }

    /**
     * A pts within 200000 µs of the last section's end counts as finished. With end 5000000, pts
     * 4900000 and offset 200000, currentPts becomes 5200000 and the timeline is sent 5400000.
     */
    private fun checkCameraVideoPlayComplete() {
        val lastRecordSectionEndPts = if (recordSections.isNotEmpty()) {
            recordSections.last().endPts
        } else null

        if (lastRecordSectionEndPts != null) {
            if (abs(lastRecordSectionEndPts - currentPts) < 200000L) {
                currentPts = lastRecordSectionEndPts + getCameraPartOffsetPts()
                timeLineListener?.setCurrentPts(currentPts + getCameraPartOffsetPts())
                findCurrentRecordSection(currentPts)
            }
            Log.e(
                "dispatcher",
                "currentPts = $currentPts , ptsInTimeLine = ${timeLineListener?.getCurrentPtsInTimeLine()}" + " ,  lastRecordSectionEndPts = ${lastRecordSectionEndPts}"
            )

        }
    }

    /**
     * When not playing, the current section is returned even if the pts lies outside it. When
     * playing, it is kept while start ≤ pts ≤ end. Otherwise the first finished section starting
     * at or after pts is chosen and playback jumps to its start. The result is null past the last
     * section.
     */
    private fun attachRecordSectionIfNecessary(pts: Long): RecordSection? {
        if (status != Status.Playing) {
            return currentExistRecordSection
        }
        val currentExistRecordSection = currentExistRecordSection
        if (currentExistRecordSection != null && currentExistRecordSection.startPts <= pts && currentExistRecordSection.endPts >= pts) {
            return this.currentExistRecordSection
        }

        val findRecordSection = recordSections.firstOrNull {
            it.startPts >= pts && it.finished
        }
        if (findRecordSection != null) {
            resetCurrentRecordSection(findRecordSection)
        }

        return findRecordSection

    }

    /**
     * Moves the pts to the section start, scrolls the timeline there and refreshes the current
     * section.
     */
    private fun resetCurrentRecordSection(recordSection: RecordSection) {
        currentPts = recordSection.startPts
        timeLineListener?.adjustScrollDistance(currentPts)
        findCurrentRecordSection(currentPts)

        Log.e("dispatcher", "currentPts = $currentPts , ptsInTimeLine = ${timeLineListener?.getCurrentPtsInTimeLine()}")
    }

    /**
     * Frames are tied to sections only by capture video path.
     */
    private fun isAvailableFrameInRecordSection(frameSnapshot: FrameSnapshot, recordSection: RecordSection) =
        frameSnapshot.videoPath == recordSection.cameraCaptureVideo.videoPath


    /**
     * A new recording starts one offset after the last section ending before currentPts, or at 0
     * if there is none. With ends at 1000000 and 1700000 and currentPts 1500000, it starts at
     * 1200000. Because that section is not the last, currentPts also moves there.
     */
    override fun getRecordStartPts(): Long {
        //找到最近的一个摄像区时长
        val beforeRecordSection = recordSections.lastOrNull {
            currentPts > it.endPts
        } ?: return 0
        val pts = beforeRecordSection.endPts + getCameraPartOffsetPts()

        val beforeRecordSectionIndex = recordSections.indexOf(beforeRecordSection)
        Log.e("insertIndex", "beforeRecordSectionIndex = ${beforeRecordSectionIndex}")
        if (beforeRecordSectionIndex != recordSections.lastIndex) {
            currentPts = pts
            timeLineListener?.setCurrentPts(currentPts)
        }

        return pts
    }

    override fun startRecordInsertByOrder(): Boolean {
        return true
    }

    /**
     * While recording, the end is the start plus the captured duration, which each camera frame
     * updates. Otherwise the base class decides.
     */
    override fun getRecordEndPts(isAbort: Boolean): Long {
        val recordingSection = recordingSection
        return if (recordingSection != null) {
            recordingSection.startPts + recordingSection.cameraCaptureVideo.totalDurationUs
        } else super.getRecordEndPts(isAbort)

    }

    interface CameraPreviewListener {
        //当前摄像区的时候，能否切换相机
        fun onPreviewSwitchCameraAvailable(enable: Boolean)
    }
}
