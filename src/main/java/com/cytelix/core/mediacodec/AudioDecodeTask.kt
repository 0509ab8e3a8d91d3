/*
 * Decodes the audio track of a video on the decode thread and plays the PCM through an AudioTrack,
 * pacing output against the wall clock. The base class calls initParams whenever it builds a
 * codec; initParams reads channel count, sample rate and PCM encoding, sizes a short buffer and
 * starts a streaming AudioTrack. Each decoded buffer passes through onFrameAvailable, which
 * anchors a start time on the first frame and sleeps until the frame's pts is due. It then copies
 * the samples, scales them by a volume chosen from the recording flags and writes them unless
 * paused. Pausing shifts the anchor by the paused duration, and a seek clears it so the next frame
 * sets it again.
 */
package com.cytelix.core.mediacodec

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.extractor.AudioExtractor
import com.cytelix.core.util.VideoInfo
import com.cytelix.core.util.VideoUitls
import java.nio.ByteBuffer

/**
 * @comment PCM解码线程
 */
class AudioDecodeTask(videoInfo: VideoInfo, private val editSettings: EditSettings) : BaseMediaCodecDecodeTask(videoInfo.videoPath, AudioExtractor()) {

    private var isRecording: Boolean = false
    private var isPlayingRecordVoice: Boolean = false
    private var mAudioTrack: AudioTrack? = null
    private var mAudioOutTempBuf: ShortArray? = null
    /**
     * Pts in microseconds of the last decoded frame, or the seek target right after
     * prepareSeeking.
     */
    private var mCurrentAudioPts: Long = 0
    private var mCurrentVideoPts: Long = 0
    private var mIsPause: Boolean = false
    /**
     * Wall-clock milliseconds when the pause began; resuming adds the elapsed pause to the sync
     * anchor.
     */
    private var mPausedStartTimeMills: Long = 0

    override fun initParams(mediaFormat: MediaFormat?) {
        super.initParams(mediaFormat)
        if (mediaFormat != null) {
            mChannels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            mSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // When the format has no PCM encoding key, 16-bit PCM is assumed.
            mPCMEncodeBit = if (mediaFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                mediaFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
            } else {
                AudioFormat.ENCODING_PCM_16BIT
            }
        }

        // Any channel count other than 1 is configured as stereo.
        val channelConfig =
            if (mChannels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO

        val minBufferSize =
            AudioTrack.getMinBufferSize(mSampleRate, channelConfig, mPCMEncodeBit)
        Log.e(
            "Audio",
            "video audio - channels = " + mChannels + " , sampleRate = " + mSampleRate + " , minBufferSize = " + minBufferSize + " , pcmEncodingBit = " + mPCMEncodeBit
        )
        // The minimum size is in bytes and the buffer holds 16-bit shorts, so 3528 bytes gives
        // 1764 shorts.
        mAudioOutTempBuf = ShortArray(minBufferSize / 2)
        val mAudioTrack =
            AudioTrack(
                AudioManager.STREAM_MUSIC,
                mSampleRate,
                channelConfig,
                mPCMEncodeBit,
                minBufferSize,
                AudioTrack.MODE_STREAM
            )
        mAudioTrack.play()
        this.mAudioTrack = mAudioTrack
    }

    private var mPCMEncodeBit: Int = AudioFormat.ENCODING_PCM_16BIT
    private val mPauseLock = Object()
    /**
     * Wall-clock milliseconds that correspond to pts 0; -1 means no frame has set it yet.
     */
    private var mStartTimeForSync: Long = -1
    private var mSampleRate: Int = -1
    private var mChannels: Int = 1

    override fun onFrameAvailable(
        bufferInfo: MediaCodec.BufferInfo,
        mediaCodec: MediaCodec,
        outputBufferIndex: Int
    ) {
        if (mStartTimeForSync == -1L) {
            // A first frame at pts 2,000,000 us arriving at clock 10,000 ms gives an anchor of
            // 8,000.
            mStartTimeForSync = System.currentTimeMillis() - (bufferInfo.presentationTimeUs / 1000)
        }
        avSyncSleep(bufferInfo.presentationTimeUs)
        log("audio pts = ${bufferInfo.presentationTimeUs}")
        val outputBuffer: ByteBuffer? =
            mediaCodec.getOutputBuffer(outputBufferIndex)     //拿到输出Buffer

        // Grows the buffer when the decoder emits more samples than it can hold; it never shrinks.
        if (mAudioOutTempBuf!!.size < bufferInfo.size / 2) {
            mAudioOutTempBuf =
                ShortArray(bufferInfo.size / 2)
        }
        outputBuffer?.position(0)
        outputBuffer?.asShortBuffer()?.get(mAudioOutTempBuf!!, 0, bufferInfo.size / 2)

        // Recording mutes playback, and the settings are percentages, so 80 becomes a gain of 0.8.
        val volume = if (isRecording) {
            0F
        } else if (isPlayingRecordVoice) {
            editSettings.volumeSetting.getVideoVolumeWithRecord() / 100F
        } else {
            editSettings.volumeSetting.videoVolumeWithoutRecord / 100F
        }
        VideoUitls.adjustmentVolume(mAudioOutTempBuf!!, mAudioOutTempBuf!!.size, volume)

        // While paused, frames are still decoded and the pts advances, but nothing reaches the
        // AudioTrack.
        if (!mIsPause) {
            mAudioTrack!!.write(mAudioOutTempBuf!!, 0, bufferInfo.size / 2)
        }
        mCurrentAudioPts = bufferInfo.presentationTimeUs
        log("data write , offset = ${bufferInfo.offset} , size =${bufferInfo.size} , ,pts = ${bufferInfo.presentationTimeUs}")
    }

    fun setVideoPts(currentVideoPts: Long) {
        mCurrentVideoPts = currentVideoPts
    }

    fun getAudioPts(): Long {
        return mCurrentAudioPts
    }

    private fun avSyncSleep(audioFramePts: Long) {
        // With an anchor of 8,000, a pts of 2,500,000 us is due at 2,500 ms; at clock 10,300 the
        // elapsed time is 2,300, so the thread sleeps 200 ms.
        val sleep = audioFramePts / 1000 - (System.currentTimeMillis() - mStartTimeForSync)
        val avDelta = (audioFramePts - mCurrentVideoPts) / 1000
        Log.e(
            "avSyncSleep",
            "$sleep , videoPts = $mCurrentVideoPts audioPts = $audioFramePts , avDelta = $avDelta"
        )
        if (sleep > 0) {
            Thread.sleep(sleep)
        }
    }

    override fun seekTo(seekTime: Long) {
        super.seekTo(seekTime)
    }

    override fun prepareSeeking(realSeekPts: Long) {
        super.prepareSeeking(realSeekPts)
        mCurrentAudioPts = realSeekPts
        // Clearing the anchor makes the first frame after the seek set it again, so the sleep is
        // not measured from the old position.
        mStartTimeForSync = -1L
    }

    /**
     * Resuming wakes the decode thread blocked in onLoopRepeat. It also moves the anchor forward
     * by the pause length: a 3,000 ms pause adds 3,000, so later frames are not treated as late.
     */
    fun setRunStatus(pause: Boolean) {
        mIsPause = pause
        if (pause) {
            mPausedStartTimeMills = System.currentTimeMillis()
        } else {
            synchronized(mPauseLock) {
                mPauseLock.notifyAll()
                val deltaTime = System.currentTimeMillis() - mPausedStartTimeMills
                if (mStartTimeForSync != -1L) {
                    mStartTimeForSync += deltaTime
                }
            }
        }
    }

    fun setRecording(isRecording: Boolean) {
        this.isRecording = isRecording
    }

    fun setIsPlayingRecordVoice(isPlayingRecordVoice: Boolean) {
        this.isPlayingRecordVoice = isPlayingRecordVoice
    }

    override fun release() {
        super.release()
        // Wakes a paused decode thread so it sees that the task stopped and leaves the loop.
        synchronized(mPauseLock) {
            mPauseLock.notifyAll()
        }
    }

    override fun onLoopRepeat() {
        super.onLoopRepeat()
        if (mIsPause) {
            synchronized(mPauseLock) {
                // The loop re-checks its condition after each wake-up and also exits once release
                // has cleared the running flag.
                while (mIsPause && isTaskRunning()) mPauseLock.wait()
            }
        }
    }

    override fun run() {
        // Once the base loop has finished, the AudioTrack is stopped and released, and any errors
        // are ignored.
        super.run()
        try {
            mAudioTrack?.stop()
        } catch (e: Throwable) {
        }
        try {
            mAudioTrack?.release()
        } catch (e: Throwable) {
        }
    }

    override fun onFrameEOS(): Boolean {
        // Pauses instead of ending, and returning false keeps the thread alive for a later seek or
        // resume.
        setRunStatus(true)
        return false
    }

    override fun enableLog(): Boolean {
        return false
    }
}
