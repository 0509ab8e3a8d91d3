/*
 * Decodes a preview video section and passes each decoded frame to the dispatcher's frame cache
 * manager, which maps decoder times to frame snapshots and stores frames on disk. A seek clears
 * the cache and asks the manager to prepare snapshots for the target. It then notifies the
 * VideoSeekListener with the start play time, and only after that lets the base class seek to the
 * manager's target time. For each output frame the task does one of three things, depending on the
 * manager: it touches an existing YUV disk entry, converts and stores a scaled I420 frame, or
 * stores the raw decoder bytes. When run ends, the cache is cleared and the seek listener is
 * dropped.
 */
package com.cytelix.core.mediacodec

import android.media.MediaCodec
import android.util.Log

import com.cytelix.core.bean.VideoFrameInfo
import com.cytelix.core.dispatcher.preview.PreviewVideoDispatcher
import com.cytelix.core.extractor.VideoExtractor
import com.cytelix.core.jni.YuvJni
import com.cytelix.core.util.VideoUitls
import kotlin.math.roundToInt

class VideoDecodeTask(
    private val previewDispatcher: PreviewVideoDispatcher,
    mediaCodecDecodeTaskListener: BaseMediaCodecDecodeTask.MediaCodecDecodeTaskListener?
) : BaseMediaCodecDecodeTask(
    previewDispatcher.mediaSection.mediaPath,
    VideoExtractor(),
    mediaCodecDecodeTaskListener
) {

    /**
     * Cleared when run finishes, so it has to be set again for any later run.
     */
    var videoSeekListener: VideoSeekListener? = null

    /**
     * Read once from the media path at construction; its width and height size every YUV
     * conversion, whatever size the decoder's output format reports.
     */
    private val videoInfo =
        VideoUitls.getVideoInfo(previewDispatcher.mediaSection.mediaPath)

    /**
     * Clean-up happens only after the base run returns, so frames cached during decoding are
     * dropped and no seek callback reaches the old listener.
     */
    override fun run() {
        super.run()
        previewDispatcher.frameCacheManager.clearAllCachedFrame()
        videoSeekListener = null
    }

    override fun seekTo(seekTime: Long) {
        // Locked on the task so the base seek, cancelling snapshot preparation and clearing the
        // cache act as one step against other callers synchronized on this task.
        synchronized(this) {
            super.seekTo(seekTime)
            previewDispatcher.frameCacheManager.cancelPrepare()
            previewDispatcher.frameCacheManager.clearAllCachedFrame()
        }
    }

    override fun prepareSeeking(realSeekPts: Long) {
        val start = System.currentTimeMillis()
        // Snapshots are always rebuilt from an empty cache.
        previewDispatcher.frameCacheManager.clearAllCachedFrame()
        val snapResult = previewDispatcher.frameCacheManager.prepareSnapshots(realSeekPts)
        // A canceled preparation, such as one cancelled by seekTo, stops here: neither the
        // listener nor the base seek runs for this target.
        if (!snapResult.canceled) {
            videoSeekListener?.onSeekSnapshotPrepared(snapResult.startPlayPts)
            log("seekCost  prepareSnapshots cost = ${System.currentTimeMillis() - start}")
            // The base seeks to the manager's targetPts, which can differ from the requested
            // realSeekPts.
            super.prepareSeeking(snapResult.targetPts)
        }
    }

    /**
     * End time of the previous callback; the next callback logs the gap since then. It stays -1
     * until the first frame finishes, so the first logged gap is not a real interval.
     */
    var lastFrameStartTime = -1L

    override fun onFrameAvailable(
        bufferInfo: MediaCodec.BufferInfo,
        mediaCodec: MediaCodec,
        outputBufferIndex: Int
    ) {
        val realPts = bufferInfo.presentationTimeUs
        val start = System.currentTimeMillis()
        // A null snapshot means the manager has no frame for this decoder time, and the frame is
        // dropped.
        val frame = previewDispatcher.frameCacheManager.getFrameSnapShotFromRealPts(realPts)
        log(
            "onFrameAvailable ", "decode frame cost = " +
                    (System.currentTimeMillis() - lastFrameStartTime) + " , realPts = $realPts , pts = ${frame?.pts}"
        )
        if (frame == null) {
            log("onFrameAvailable ", "drop pts = ${bufferInfo.presentationTimeUs}")
        } else {
            previewDispatcher.frameCacheManager.putBlockingQueueIfNecessary(frame)
            val yuvCacheAvailable =
                previewDispatcher.frameCacheManager.isYuvFrameCacheAvailableFromFile(frame.pts)
            Log.e(
                "onFrameAvailable",
                "isYuvFrameCacheAvailable = ${System.currentTimeMillis() - start}"
            )
            // A frame already stored on disk as YUV is only touched, which skips the buffer copy
            // and the conversion.
            if (yuvCacheAvailable) {
                previewDispatcher.frameCacheManager.touchYuvDiskFrame(frame.pts)
                log(
                    "onFrameAvailable",
                    " realPts = $realPts , pts = ${frame.pts} ,  yuv disk cache available"
                )
            } else {
                // If getOutputBuffer throws, the result is treated like a null buffer, so the
                // frame is skipped instead of the exception propagating.
                val outputBuffer = kotlin.runCatching {
                    mediaCodec.getOutputBuffer(outputBufferIndex)
                }.getOrNull()
                if (outputBuffer != null) {
                    // Sized from bufferInfo.size; get copies that many bytes from the buffer's
                    // current position.
                    val outBuffer = ByteArray(bufferInfo.size)
                    //这里把outputBuffer传入到目标缓冲区中
                    outputBuffer.get(outBuffer)
                    val outputFormat = mediaCodec.getOutputFormat(outputBufferIndex)
                    val videoWidth = videoInfo.videoWidth
                    val videoHeight = videoInfo.videoHeight
                    previewDispatcher.frameCacheManager.putVideoFrameInfo(
                        VideoFrameInfo(
                            videoWidth,
                            videoHeight,
                            outputFormat
                        )
                    )
                    if (previewDispatcher.frameCacheManager.handleYuvImmediately()) {
                        // If either side is 1280 or more, both sides are halved, which keeps the
                        // aspect ratio.
                        val isLargeYuvSize = videoWidth >= 1280 || videoHeight >= 1280
                        val yuvWidth = if (isLargeYuvSize) videoWidth / 2 else videoWidth
                        val yuvHeight = if (isLargeYuvSize) videoHeight / 2 else videoHeight
                        // round width and height down to multiples of 16
                        val newWidth = ((yuvWidth / 16).toFloat().roundToInt()) * 16
                        val newHeight = ((yuvHeight / 16).toFloat().roundToInt()) * 16
                        // I420 holds a full Y plane plus two quarter-size chroma planes, so 960 *
                        // 528 * 3 / 2 = 760320 bytes.
                        val yuvBuffer = ByteArray(newWidth * newHeight * 3 / 2)
                        val convertStart = System.currentTimeMillis()
                        val ret = YuvJni.yuvToI420AndRotateAndScale(
                            outBuffer,
                            outputFormat,
                            0,
                            yuvBuffer,
                            newWidth,
                            newHeight
                        )
                        Log.e(
                            "宽高对比",
                            "java video_width=$videoWidth video_height=$videoHeight \n" +
                                    " \"耗时\"=${System.currentTimeMillis() - convertStart}"
                        )
                        log(
                            "onFrameAvailable",
                            "handle yuv-frame ret = $ret , cost =${System.currentTimeMillis() - start} "
                        )
                        // On a negative result nothing is cached and the YUV size is not recorded.
                        if (ret >= 0) {
                            val yuvFrame = YuvFrame(yuvBuffer, newWidth, newHeight, frame.pts, frame.flags)
                            // The recorded size is the rounded one, not the video's width and
                            // height.
                            previewDispatcher.frameCacheManager.setYuvWidthAndHeight(
                                yuvFrame.yuvWidth,
                                yuvFrame.yuvHeight
                            )
                            previewDispatcher.frameCacheManager.cacheFrameToDisk(yuvFrame)
                        }
                    } else {
                        // Without immediate YUV handling, the raw decoder bytes are stored under
                        // the snapshot pts in the decoder's own layout.
                        previewDispatcher.frameCacheManager.cacheOriginFrameInfoToDisk(frame.pts, outBuffer)
                    }
                    log(
                        "onFrameAvailable",
                        "total cost = ${System.currentTimeMillis() - start} ."
                    )
                }
            }
        }
        // Set on every path, including dropped frames and frames served from the disk cache.
        lastFrameStartTime = System.currentTimeMillis()
        log("onFrameAvailable", "-----------------------\n\n")
    }

    override fun onFrameEOS(): Boolean {
        // Hands end of stream to internalLoop and returns false instead of the base onFrameEOS
        // result.
        internalLoop()
        return false
    }

    override fun enableLog() = true

    /**
     * Called from prepareSeeking with the snapshot's startPlayPts, before the base seek is
     * prepared; it is not called for canceled preparations.
     */
    interface VideoSeekListener {
        fun onSeekSnapshotPrepared(startPts: Long)
    }
}
