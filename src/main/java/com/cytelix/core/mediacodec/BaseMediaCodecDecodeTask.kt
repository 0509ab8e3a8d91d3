/*
 * Runs a MediaCodec decode loop on its own thread, feeding samples from an IExtractor and passing
 * decoded output buffers to subclasses. run opens the source and builds a decoder from the
 * extractor's format, then loops: the onLoopRepeat hook, a pending seek, one input buffer fed and
 * one output buffer dequeued, each with a 1 ms timeout. Other threads request seeks through
 * volatile fields that the loop consumes, and prepareSeeking rebuilds the codec and repositions
 * the extractor. Frames before the seek target are released without being delivered. The loop ends
 * when release clears mRunning or onFrameEOS returns true, and then the codec and extractor are
 * torn down.
 */
package com.cytelix.core.mediacodec

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.cytelix.core.extractor.IExtractor
import java.nio.ByteBuffer

/**
 * The listener hears once whether setup succeeded, and is dropped when the thread exits.
 */
abstract class BaseMediaCodecDecodeTask(private val mediaPath: String, private val extractor: IExtractor, var mediaCodecDecodeTaskListener: MediaCodecDecodeTaskListener? = null) :
    Thread("MediaCodecDecodeTask") {

    val TAG: String = javaClass.simpleName
    @Volatile
    private var mSeekingPts: Long = 0L
    @Volatile
    var mSeeking: Boolean = false
        private set
    /**
     * Output frames with a pts below this value are released without reaching onFrameAvailable.
     */
    @Volatile
    private var mStartPts: Long = 0L
    private var loopSeekStartTime: Long = 0
    private var extractorSeekStartTime: Long = 0
    private var mMediaCodec: MediaCodec? = null
    private var mBufferInfo = MediaCodec.BufferInfo()
    @Volatile
    private var mRunning: Boolean = true
    /**
     * Once end of stream has been queued, no more input is fed until a seek or internalLoop clears
     * this flag.
     */
    private var mSawEOS: Boolean = false
    /**
     * False until the first frame after setup or a seek has been delivered, so onDecodePrepared
     * fires once per seek.
     */
    private var mPrepared: Boolean = false

    /**
     * The first init rethrows so run can report failure; re-inits for a seek or loop only print
     * the error and the loop carries on.
     */
    private fun initCodec(isFirstInit: Boolean = true) {
        try {
            val mediaFormat: MediaFormat? = extractor.getFormat()
            // The subclass sees the format before the decoder exists, so its own setup runs on
            // every rebuild.
            initParams(mediaFormat)
            if (mMediaCodec != null) {
                try {
                    mMediaCodec!!.stop()
                } catch (e: Throwable) {
                }

                mMediaCodec!!.release()
            }
            mMediaCodec =
                MediaCodec.createDecoderByType(mediaFormat?.getString(MediaFormat.KEY_MIME)!!).apply {
                    configure(mediaFormat, null, null, 0)
                    start()
                }
        } catch (e: Throwable) {
            if (isFirstInit) {
                throw e
            } else {
                e.printStackTrace()
            }
        }
    }

    open fun onLoopRepeat() {}

    override fun run() {
        Log.e(TAG, "thread name = ${Thread.currentThread().name}")
        // Setup errors are caught so that the listener is told and cleanup still runs.
        var initException: Throwable? = null
        try {
            extractor.setDataSource(mediaPath)
            initCodec()
        } catch (e: Throwable) {
            initException = e
        }
        if (initException == null) {
            mediaCodecDecodeTaskListener?.onMediaCodecDecodeInit(true)
            while (mRunning) {
                onLoopRepeat()
                if (mSeeking) {
                    // Cleared before preparing, so a seek requested meanwhile is kept for the next iteration.
                    mSeeking = false
                    loopSeekStartTime = System.currentTimeMillis()
                    prepareSeeking(mSeekingPts)
                }
                if (!mSawEOS) {
                    pushBufferToDecoder()
                }

                val outputIndex = try {
                    // Waits up to 1000 us, and a decoder error counts as no output this iteration.
                    mMediaCodec!!.dequeueOutputBuffer(mBufferInfo, 1000)
                } catch (e: Throwable) {
                    -1
                }

                if (outputIndex >= 0) {

                    // Flags are compared for equality, so only a buffer whose flags are exactly
                    // end-of-stream takes this branch.
                    if (mBufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        if (onFrameEOS()) {
                            break
                        }
                    } else if (mBufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        val pts = mBufferInfo.presentationTimeUs
                        // After a seek to 5,000 ms, mStartPts is 5,000,000. Frames decoded from
                        // the earlier sync frame up to that pts are released unseen.
                        if (mStartPts <= pts && mRunning) {
                            onFrameAvailable(mBufferInfo, mMediaCodec!!, outputIndex)
                            if (!mPrepared) {
                                log("seekCost seek complete ----------- , decode cost = ${(System.currentTimeMillis() - extractorSeekStartTime)} , total cost = ${(System.currentTimeMillis() - loopSeekStartTime)} , pts = $pts")
                                mPrepared = true
                                onDecodePrepared(pts)
                            }
                        }
                        // Released without rendering, after the subclass has consumed the data.
                        mMediaCodec!!.releaseOutputBuffer(
                            outputIndex,
                            false
                        )
                    }
                }
            }
        }
        initException?.let {
            it.printStackTrace()
            mediaCodecDecodeTaskListener?.onMediaCodecDecodeInit(false, initException)
        }
        log("thread exit!")
        // Teardown errors are swallowed, including the case where no codec was ever created.
        try {
            mRunning = false
            mMediaCodec!!.stop()
            mMediaCodec!!.release()
            mediaCodecDecodeTaskListener = null
            extractor.stop()
        } catch (e: Throwable) {
        }
    }

    fun log(message: String?) {
        if (enableLog()) {
            Log.e(TAG, message.toString())
        }
    }

    fun log(tag: String, message: String) {
        if (enableLog()) {
            Log.e(tag, message)
        }
    }

    open fun enableLog(): Boolean {
        return false
    }

    abstract fun onFrameAvailable(
        bufferInfo: MediaCodec.BufferInfo, mediaCodec: MediaCodec, outputBufferIndex: Int
    )

    private fun pushBufferToDecoder() {
        // An error yields -2, which skips feeding for this iteration.
        val inputBufferIndex = try {
            mMediaCodec!!.dequeueInputBuffer(1000)
        } catch (e: Throwable) {
            -2
        }
        if (inputBufferIndex >= 0) {
            val inputBuffer: ByteBuffer = mMediaCodec!!.getInputBuffer(inputBufferIndex)!!
            val sampleSize = extractor.readBuffer(inputBuffer)
            // A negative size means the extractor has no more samples.
            if (sampleSize < 0) {
                // 如果已经没有数据，则 传入数据长度传0，数据时间戳传0，数据标识传输结束 BUFFER_FLAG_END_OF_STREAM
                mSawEOS = true
                mMediaCodec!!.queueInputBuffer(
                    inputBufferIndex, 0, 0, 0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                )
            } else {
                mMediaCodec!!.queueInputBuffer(
                    inputBufferIndex, 0, sampleSize, extractor.getCurrentTimestamp(), 0
                )
            }
        }
    }

    /**
     * Takes milliseconds and stores microseconds, so 5000 becomes 5,000,000; the decode loop
     * applies it on its next pass.
     */
    open fun seekTo(seekTime: Long) {
        mSeeking = true
        mSeekingPts = seekTime * 1000
        log("seekCost seek to $mSeekingPts , isRunning = $mRunning")
    }

    /**
     * Runs on the decode thread: it resets the per-seek state, then rebuilds the codec so no
     * frames from before the seek remain. Only after that does it move the extractor.
     */
    open fun prepareSeeking(realSeekPts: Long) {
        mStartPts = realSeekPts
        mSawEOS = false
        mPrepared = false
        val codecInitStartTime = System.currentTimeMillis()
        initCodec(false)
        log("seekCost codecInitStartTime = ${System.currentTimeMillis() - codecInitStartTime}")
        extractorSeekStartTime = System.currentTimeMillis()
        val seekTime = extractor.seekTo(realSeekPts, 0)
        log("seekCost prepareSeeking to $realSeekPts , seek to pre sync frame pts = $seekTime , deltaTime = ${(realSeekPts - seekTime) / 1000}")
        // A fresh BufferInfo keeps values from the old codec from carrying over.
        mBufferInfo = MediaCodec.BufferInfo()
    }

    /**
     * Restarts playback from the beginning, accepting every pts from 0 again.
     */
    internal fun internalLoop() {
        initCodec(false)
        mSawEOS = false
        mStartPts = 0L
        extractor.seekTo(0, 0)
    }

    open fun onDecodePrepared(pts: Long) {

    }

    open fun onFrameEOS(): Boolean {
        return true
    }

    open fun initParams(mediaFormat: MediaFormat?) {}

    /**
     * Only clears the flag; the loop stops after its current iteration, and run then releases the
     * resources.
     */
    open fun release() {
        mRunning = false
    }

    fun isTaskRunning(): Boolean {
        return mRunning
    }

    interface MediaCodecDecodeTaskListener {
        fun onMediaCodecDecodeInit(isSuccess: Boolean, throwable: Throwable? = null)
    }
}
