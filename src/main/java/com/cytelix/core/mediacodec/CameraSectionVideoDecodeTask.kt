/*
 * A background thread decodes the recorded section videos one file at a time with MediaCodec and
 * passes each decoded frame to the dispatcher's frame cache. If a YUV frame for that pts is
 * already on disk it is touched; otherwise the frame is converted to I420 and cached. seekTo,
 * called from another thread, only sets volatile fields and clears the cache. The run loop then
 * picks up the request, asks the cache which file and pts still need decoding, opens that file and
 * seeks its extractor. At end of stream, decoding moves to the next section, or the task idles
 * after the last one.
 */
package com.cytelix.core.mediacodec

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import com.cytelix.core.bean.CameraCaptureVideo
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.dispatcher.preview.PreviewCameraDispatcher
import com.cytelix.core.extractor.VideoExtractor
import com.cytelix.core.jni.YuvJni
import java.nio.ByteBuffer

class CameraSectionVideoDecodeTask(
    private val cameraPreviewCameraDispatcher: PreviewCameraDispatcher
) : Thread("CameraSectionVideoDecodeTask") {

    @Volatile
    private var mRunning: Boolean = true

    /**
     * Read once when the task is built; lookup by video path and the next-section order both
     * follow the order of this list.
     */
    private var mediaSections = cameraPreviewCameraDispatcher.recordSections

    private val TAG = "CameraDecode"

    private var mBufferInfo = MediaCodec.BufferInfo()

    private var mVideoCodec: MediaCodec? = null

    /**
     * Frames whose presentation time is below this value are decoded but not handed to
     * onFrameAvailable. It is reset to 0 when decoding moves on to the next file.
     */
    @Volatile
    private var mStartPts = 0L // seek的目标时间戳

    @Volatile
    private var mSeekingPts = 0L  // seek 的时间戳

    /**
     * Once set, no more input is queued, but output is still drained until the codec returns its
     * end-of-stream buffer.
     */
    private var mSawEOS = false // 是否解码到文件末尾

    private var videoExtractor: VideoExtractor? = null // 当前所解码的视频文件

    private val STATUS_DECODING = 1
    private val STATUS_IDLE = 2

    private var status = STATUS_IDLE // 状态位，标志当前当个视频是否解码完毕

    private var currentCaptureVideo: CameraCaptureVideo? = null // 当前所解码的视频文件对象

    /**
     * Set by seekTo and cleared by the run loop before it handles the seek, so several seekTo
     * calls made before the loop wakes collapse into one seek.
     */
    @Volatile
    private var mSeeking = false

    var videoSeekListener: CameraVideoSeekListener? = null

    override fun run() {
        super.run()

        while (mRunning) {
            // Seeks are handled even while idle, which is the only way an idle task starts
            // decoding again.
            if (mSeeking) {
                mSeeking = false
                prepareSeeking(mSeekingPts)
            }
            // While idle, the loop only polls for seek requests, every 10 ms.
            if (status != STATUS_DECODING) {
                Thread.sleep(10)
                continue
            }
            if (!mSawEOS) {
                pushBufferToDecoder()
            }

            // A dequeue failure gives -2 and a missing codec gives -1; both are negative, so the
            // frame step is skipped and the loop runs again.
            val outputBufferIndex = runCatching {
                mVideoCodec?.dequeueOutputBuffer(mBufferInfo, 1000) ?: -1
            }.apply {
                this.exceptionOrNull()?.apply {
                    Log.e(TAG, "dequeueOutputBuffer , $message")
                }
            }.getOrDefault(-2)

            if (outputBufferIndex >= 0) {
                Log.e(
                    TAG,
                    "decode outputBufferIndex = $outputBufferIndex , flags = ${mBufferInfo.flags} , pts = ${mBufferInfo.presentationTimeUs}, startPts = $mStartPts"
                )
                // Flags are compared for equality, so this branch matches only a buffer whose
                // flags are exactly end of stream; the next section's file is then opened with a
                // fresh codec and played from its start.
                if (mBufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    val nextCaptureVideo = findNextCaptureVideo()
                    if (nextCaptureVideo != null) {
                        startDecodeCameraVideo(nextCaptureVideo)
                        mStartPts = 0
                        mSawEOS = false
                    } else {
                        status = STATUS_IDLE
                    }
                    continue
                } else if (mBufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    continue
                }

                // Frames decoded between the extractor's seek point and the target pts are
                // released without being cached.
                if (mBufferInfo.presentationTimeUs >= mStartPts && mRunning) {
                    mVideoCodec?.apply {
                        Log.e(TAG, "onFrameAvailable before")
                        onFrameAvailable(mBufferInfo, this, outputBufferIndex)
                        Log.e(TAG, "onFrameAvailable after------")
                    }
                    Log.e(TAG, "pts = ${mBufferInfo.presentationTimeUs} , videoPath = ${currentCaptureVideo?.videoPath}")
                }

                mVideoCodec?.releaseOutputBuffer(outputBufferIndex, false)
            }
        }
        // Cached frames are dropped and the codec and extractor released when the thread exits.
        mRunning = false
        runCatching { mVideoCodec?.stop() }
        mVideoCodec?.release()
        videoExtractor?.stop()
        cameraPreviewCameraDispatcher.frameCacheManager.clearAllCachedFrame()
        Log.e(TAG, "thread invoke finish ============")
    }

    /**
     * The old codec is stopped and released before a decoder for the file's mime type is created
     * and started without a surface, so output buffers hold raw bytes. A failure after the release
     * leaves mVideoCodec null, which turns the loop's codec calls into no-ops.
     */
    private fun initCodec(extractor: VideoExtractor) {
        runCatching {
            val format = extractor.getFormat()!!
            runCatching {
                mVideoCodec?.stop()
            }

            mVideoCodec?.release()
            mVideoCodec = null
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            mVideoCodec = MediaCodec.createDecoderByType(mime).apply {
                configure(format, null, null, 0)
                start()
            }
        }.exceptionOrNull()?.apply {
            Log.e(TAG, "init codec error , $message")
            printStackTrace()
        }
    }

    /**
     * Stops decoding without releasing anything; the loop then only sleeps and polls for a seek.
     */
    fun markIdle() {
        status = STATUS_IDLE
    }

    /**
     * Only clears the flag; the loop finishes its current iteration and then frees the codec on
     * the decode thread.
     */
    fun release() {
        mRunning = false
    }

    /**
     * The lock only serialises concurrent seekTo callers; the decode thread never takes it and
     * sees the request through the volatile fields.
     */
    fun seekTo(seekingPts: Long) {
        synchronized(this) {
            Log.e(
                TAG,
                "seekTo = $seekingPts , isRunning = $mRunning , size = ${cameraPreviewCameraDispatcher.frameCacheManager.size()} "
            )
            mSeeking = true
            mSeekingPts = seekingPts
            cameraPreviewCameraDispatcher.frameCacheManager.cancelPrepare()
            cameraPreviewCameraDispatcher.frameCacheManager.clearAllCachedFrame()
        }
    }

    /**
     * A canceled result, a targetPts of -1 or an empty path leaves the task idle. Otherwise
     * decoding restarts in the named file at the extractor's previous-sync seek point. For
     * example, with targetPts 2 000 000, a frame at 1 966 666 is decoded but not cached.
     */
    private fun prepareSeeking(seekingPts: Long) {
        cameraPreviewCameraDispatcher.frameCacheManager.clearAllCachedFrame()
        val seekCacheResult = cameraPreviewCameraDispatcher.frameCacheManager.prepareSnapshots(seekingPts)
        Log.e(TAG, "seekCacheResult = $seekCacheResult")
        if (!seekCacheResult.canceled) {
            // The listener is told as soon as preparation is not canceled, even when nothing needs
            // decoding.
            videoSeekListener?.onSeekSnapshotPrepared()
            if (seekCacheResult.targetPts != -1L && seekCacheResult.videoPath.isNotEmpty()) {
                mStartPts = seekCacheResult.targetPts
                mSawEOS = false
                findCaptureVideo(seekCacheResult.videoPath)?.apply {
                    startDecodeCameraVideo(this)
                    val extractorSeekResultPts = videoExtractor?.seekTo(mStartPts, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    Log.e(TAG, "seek , mStartPts = $mStartPts , extractorSeekResultPts = $extractorSeekResultPts")
                    status = STATUS_DECODING
                } ?: run {
                    status = STATUS_IDLE
                }
            } else {
                Log.e(
                    TAG,
                    "全部缓存可用，targetPts = ${seekCacheResult.targetPts} , videoPath = ${seekCacheResult.videoPath}"
                )
                status = STATUS_IDLE
            }
        } else {
            status = STATUS_IDLE
        }
    }

    /**
     * Callers must reset mStartPts and mSawEOS themselves; this only swaps the extractor and
     * rebuilds the codec from its format.
     */
    private fun startDecodeCameraVideo(cameraCaptureVideo: CameraCaptureVideo) {
        videoExtractor?.stop()
        videoExtractor = VideoExtractor().apply {
            setDataSource(cameraCaptureVideo.videoPath)
            initCodec(this)
        }
        currentCaptureVideo = cameraCaptureVideo
        Log.e(TAG, "startDecodeCameraVideo ,  ${Thread.currentThread().name} , start new extractor ~~~~ ")
    }

    private fun findCaptureVideo(videoPath: String): CameraCaptureVideo? {
        var section = mediaSections.find { it.cameraCaptureVideo.videoPath == videoPath }
        return section?.cameraCaptureVideo
    }

    /**
     * With three sections, a current file at index 0 gives index 1; a current file at index 2
     * (lastIndex), or one not found, gives null.
     */
    private fun findNextCaptureVideo(): CameraCaptureVideo? {
        var index = mediaSections.indexOfFirst {
            it.cameraCaptureVideo.videoPath == currentCaptureVideo?.videoPath
        }
        return if (index < 0 || index >= mediaSections.lastIndex) {
            null
        } else mediaSections[++index].cameraCaptureVideo
    }

    /**
     * Feeds at most one sample per call, waiting up to 1 ms for an input buffer. A negative read
     * size queues an empty end-of-stream buffer; otherwise the sample is queued with the
     * extractor's current timestamp, or 0 when there is no extractor.
     */
    private fun pushBufferToDecoder() {
        val inputBufferIndex = runCatching {
            mVideoCodec?.dequeueInputBuffer(1000) ?: -1
        }.apply {
            this.exceptionOrNull()?.apply {
                Log.e(TAG, "dequeueInputBuffer error , $message")
            }
        }.getOrDefault(-2)

        if (inputBufferIndex >= 0) {
            val inputBuffer = mVideoCodec?.getInputBuffer(inputBufferIndex)
            inputBuffer?.apply {
                val bufferSize = videoExtractor?.readBuffer(inputBuffer) ?: 0
                if (bufferSize < 0) { // 表明解码到缓冲区的尾部
                    mSawEOS = true
                    mVideoCodec?.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                } else {
                    mVideoCodec?.queueInputBuffer(inputBufferIndex, 0, bufferSize, videoExtractor?.getCurrentTimestamp() ?: 0, 0)
                }
            }
        }
    }

    /**
     * The snapshot for this pts is looked up in the file's queue and registered before the disk
     * check. The output is copied and converted only when no YUV frame for that snapshot's pts
     * exists on disk.
     */
    private fun onFrameAvailable(bufferInfo: MediaCodec.BufferInfo, mediaCodec: MediaCodec, outputBufferIndex: Int) {
        val captureVideo = currentCaptureVideo ?: return
        val pts = bufferInfo.presentationTimeUs
        val blockingQueue = cameraPreviewCameraDispatcher.frameCacheManager.getFrameSnapshots(captureVideo.videoPath)
        val frameSnapshot = cameraPreviewCameraDispatcher.frameCacheManager.getFrameSnapShotOfPts(blockingQueue, pts)
        cameraPreviewCameraDispatcher.frameCacheManager.putBlockingQueueIfNecessary(frameSnapshot)

        if (cameraPreviewCameraDispatcher.frameCacheManager.isYuvFrameCacheAvailableFromFile(
                captureVideo.videoPath,
                frameSnapshot.pts
            )
        ) {
            cameraPreviewCameraDispatcher.frameCacheManager.touchYuvDiskFrame(
                captureVideo.videoPath,
                frameSnapshot.pts
            )
        } else {
            val outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex)
            outputBuffer?.apply {
                val outputByteArray = ByteArray(bufferInfo.size)
                outputBuffer.get(outputByteArray)

                val outputMediaFormat = mediaCodec.getOutputFormat(outputBufferIndex)

                val dstWidth = captureVideo.videoWidth
                val dstHeight = captureVideo.videoHeight

                // I420 is a full-size Y plane plus two quarter-size chroma planes, so 1280x720
                // needs 1 382 400 bytes.
                val dst = ByteArray(dstWidth * dstHeight * 3 / 2)

                val convertResult = YuvJni.yuvToI420AndRotateAndScale(
                    outputByteArray,
                    outputMediaFormat,
                    0,
                    dst,
                    dstWidth,
                    dstHeight
                )
                // A negative result means the conversion failed, and the frame is not cached.
                if (convertResult >= 0) {
                    cameraPreviewCameraDispatcher.frameCacheManager.cacheCapturedFrame(
                        captureVideo.videoPath,
                        pts,
                        dst
                    )
                }
            }
        }
    }

    /**
     * Called on the decode thread once a seek's snapshot preparation completes without being
     * canceled.
     */
    interface CameraVideoSeekListener {
        fun onSeekSnapshotPrepared()
    }
}
