/*
 * Decodes the video track of a file with MediaCodec straight onto a given Surface, taking
 * compressed samples from a VideoExtractor. The constructor reads the track format, creates a
 * decoder for its MIME type and starts it. seekToAndStartDecode blocks its calling thread while it
 * seeks, restarts the codec and loops. It feeds input and drains output, renders frames at or
 * after startTime and hands each timestamp to the callback. It stops when the callback returns
 * true, or at end of stream or stopTime, which are signalled with -1. release then stops the codec
 * and the extractor.
 */
package com.cytelix.core.export.decode

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import com.cytelix.core.extractor.VideoExtractor

/**
 * 视频解码器（基于 [VideoExtractor]）
 * 通过回调通知上层，基于mediaCodec
 */
class VideoDecode(val path: String, val surface: Surface) {

    private val TAG = "VideoDecode"
    private var mFrameRate = 25
    private var sawEOS = false
    var mExtractor: VideoExtractor = VideoExtractor()

    var mCodec: MediaCodec
    private var mBufferInfo = MediaCodec.BufferInfo()
    private var isExit = false

    init {
        mExtractor.setDataSource(path)
        val type = mExtractor.getFormat()!!.getString(MediaFormat.KEY_MIME)
        // MediaFormat.getInteger throws if the track format has no frame rate entry, so
        // construction fails for such files.
        mFrameRate = mExtractor.getFormat()!!.getInteger(MediaFormat.KEY_FRAME_RATE)
        mCodec = MediaCodec.createDecoderByType(type)
        codecInit()
    }

    private var drainLastFramePts = Long.MAX_VALUE

    private fun codecInit() {
        val mediaFormat = mExtractor.getFormat()
        // Passing the surface makes releaseOutputBuffer(id, true) render frames there; a null
        // crypto and flags 0 configure a decoder.
        mCodec.configure(mediaFormat, surface, null, 0)
        mCodec.start()
        isExit = false
        // Cleared so a fresh pass after a seek feeds input again.
        sawEOS = false
    }

    fun getFrameRate() = mFrameRate

    fun currentDecodePath() = path

    private fun seekTo(startTime: Long) {
        mExtractor.seekTo(startTime, 0)
        // reset returns the codec to its unconfigured state and drops buffers from the previous
        // pass, which is why codecInit must configure and start it again.
        mCodec.reset()
        codecInit()
    }

    /**
     * 定位到指定位置后，开始等下一帧解码出来进行渲染
     * [doDraw] 返回 true 时停止解码，解码结束时以 -1 回调
     */
    fun seekToAndStartDecode(
        startTime: Long,
        stopTime: Long = Long.MAX_VALUE,
        doDraw: (Long) -> Boolean
    ) {
        Log.d(TAG, "seekToAndStartDecode = $startTime - $stopTime")
        seekTo(startTime)
        mBufferInfo = MediaCodec.BufferInfo()
        while (true) {
            if (!sawEOS) {
                // 解码帧
                val inputBufferId = mCodec.dequeueInputBuffer(1000)
                if (inputBufferId >= 0) {
                    val inputBuffer = mCodec.getInputBuffer(inputBufferId)
                    val sampleSize = mExtractor.readBuffer(inputBuffer!!)
                    // A negative size from readBuffer means no samples remain, so an empty
                    // end-of-stream buffer is queued and input feeding stops.
                    if (sampleSize < 0) {//解码完结
                        sawEOS = true
                        mCodec.queueInputBuffer(inputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        mCodec.queueInputBuffer(
                            inputBufferId,
                            0,
                            sampleSize,
                            mExtractor.getCurrentTimestamp(),
                            0
                        )
                    }
                }
            }
            //获取解码后的视频帧索引
            var outputBufferId = mCodec.dequeueOutputBuffer(mBufferInfo, 1000)
            // A format change carries no frame. A try-again result is negative too, so it skips
            // the inner loop and the outer loop polls again.
            if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                continue
            }
            while (outputBufferId >= 0) {
                val ts = mBufferInfo.presentationTimeUs
                // Frames decoded before startTime are released without rendering; the end-of-stream
                // buffer, whatever its timestamp, ends decoding below.
                if (ts < startTime && (mBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    mCodec.releaseOutputBuffer(outputBufferId, false)
                } else {
                    // With stopTime = 5_000_000, a frame stamped 5_000_000 is not rendered; the
                    // callback gets -1 and decoding ends.
                    if ((mBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || ts >= stopTime) {
                        Log.d(TAG, "------全部解码完成----")
                        //呈现完毕，发送尾帧
                        doDraw(-1L)
                        return
                    } else {
                        // The frame is sent to the surface before the callback so the caller sees
                        // it as already presented.
                        mCodec.releaseOutputBuffer(outputBufferId, true)
                        val isStop = doDraw(mBufferInfo.presentationTimeUs)
                        if (isStop) return
                    }
                }
                // Drains every ready output before feeding more input.
                outputBufferId = mCodec.dequeueOutputBuffer(mBufferInfo, 1000)
            }
        }

    }

    fun release() {
        // Exceptions are swallowed, and one thrown by stop skips the later release calls.
        runCatching {
            mCodec.stop()
            mCodec.release()
            mExtractor.stop()
        }

    }

}
