/*
 * Plays a background music file at real-time speed by pacing decoded PCM frames against the wall
 * clock, scaling their volume and writing them to an AudioTrack it owns. initParams builds and
 * starts the track from the decoder's output format. Each decoded frame then passes through
 * onFrameAvailable, which sleeps until its presentation time is due and writes the samples unless
 * paused. Pause state is shared between setRunStatus on the caller's thread and onLoopRepeat on
 * the decoding thread through mPauseLock. Reaching end of stream seeks back to the clip start, and
 * run stops and releases the track once decoding ends.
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
import com.cytelix.core.util.VideoUitls

/** 背景音乐解码任务，负责将音频解码后发送到AudioTrack播放。 */
class MusicDecodeTask(
    val musicPath: String,
    private val editSettings: EditSettings
) : BaseMediaCodecDecodeTask(musicPath, AudioExtractor(), null) {

    private var mChannels = 1
    private var mSampleRate = -1
    private var mPCMEncodeBit = AudioFormat.ENCODING_PCM_16BIT

    private var mAudioTrack: AudioTrack? = null

    private var mCurrentVideoPts: Long = 0
    /**
     * Wall-clock milliseconds that match presentation time zero; -1 means not yet anchored, so the
     * next frame sets it.
     */
    private var mStartTimeForSync = -1L//同步时间戳

    private var mIsPause = false
    private val mPauseLock = Object()
    /**
     * Read on resume to push the sync anchor forward by the time spent paused.
     */
    private var mPausedStartTimeMills: Long = 0L

    private var mAudioOutTempBuf: ShortArray? = null

    /**
     * Set through setMusicClipStartMs and used as the seek target each time the stream ends.
     */
    private var musicClipStartMs = 0L

    override fun enableLog(): Boolean = false

    override fun initParams(mediaFormat: MediaFormat?) {
        super.initParams(mediaFormat)
        mediaFormat?.apply {
            mChannels = getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            mSampleRate= getInteger(MediaFormat.KEY_SAMPLE_RATE)
            mPCMEncodeBit = if (containsKey(MediaFormat.KEY_PCM_ENCODING)) getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
        }
        val channelConfig = if (mChannels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfig, mPCMEncodeBit)
        Log.e("Audio","video audio - channels = ${mChannels} , sampleRate = ${mSampleRate} , minBufferSize = ${minBufferSize} , pcmEncodingBit = ${mPCMEncodeBit}")
        // minBufferSize is in bytes and each 16-bit sample takes two, so 3528 bytes gives a
        // 1764-short buffer.
        mAudioOutTempBuf = ShortArray(minBufferSize / 2)
        mAudioTrack = AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelConfig, mPCMEncodeBit, minBufferSize, AudioTrack.MODE_STREAM)
        mAudioTrack?.play()
    }

    override fun onFrameAvailable(
        bufferInfo: MediaCodec.BufferInfo,
        mediaCodec: MediaCodec,
        outputBufferIndex: Int,
    ) {
        // Anchor the clock on the first frame after start or a seek: a frame with pts 2,000,000 us
        // arriving at wall time 10,000 ms gives an anchor of 8,000.
        if (mStartTimeForSync == -1L) {
            mStartTimeForSync = System.currentTimeMillis() - bufferInfo.presentationTimeUs / 1000
        }
        avSyncSleep(bufferInfo.presentationTimeUs)
        log("audio pts = ${bufferInfo.presentationTimeUs}")

        val outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex)
        // bufferInfo.size is in bytes, so the short count is half of it; the buffer only ever
        // grows.
        if (mAudioOutTempBuf!!.size < (bufferInfo.size / 2)) {
            mAudioOutTempBuf = ShortArray((bufferInfo.size / 2))
        }
        // asShortBuffer starts at the current position, so it is reset to read the frame from its
        // start.
        outputBuffer?.position(0)
        outputBuffer?.asShortBuffer()?.get(mAudioOutTempBuf!!, 0, (bufferInfo.size / 2))
        // A setting of 50 gives a factor of 0.5; it is read on every frame, so changes apply to
        // the next frame.
        val volumeSetting = editSettings.volumeSetting.backgroundMusicVolume / 100f
        VideoUitls.adjustmentVolume(
            mAudioOutTempBuf!!,
            mAudioOutTempBuf!!.size,
            volumeSetting
        )
        // While paused, frames are still decoded and paced but dropped instead of played.
        if (!mIsPause) {
            mAudioTrack!!.write(mAudioOutTempBuf!!, 0, bufferInfo.size / 2)
        }
        log("data write , offset = ${bufferInfo.offset} , size =${bufferInfo.size} , ,pts = ${bufferInfo.presentationTimeUs}")
    }

    private fun avSyncSleep(audioFramePts: Long) {
        // With the anchor at 8,000 ms, a frame with pts 2,500,000 us at wall time 10,300 ms gives
        // nowMs 2,300 and a delay of 200 ms; late frames give a negative delay and play at once.
        val nowMs = System.currentTimeMillis() - mStartTimeForSync
        val audioDelayTime = audioFramePts / 1000 - nowMs
        // mCurrentVideoPts is only read here, to print the audio-video delta.
        Log.e("avSyncSleep", "${audioDelayTime} , videoPts = ${mCurrentVideoPts} audioPts = ${audioFramePts} , avDelta = ${(audioFramePts - mCurrentVideoPts) / 1000}")
        if (audioDelayTime > 0) {
            Thread.sleep(audioDelayTime)
        }
    }

    override fun seekTo(seekTime: Long) {
        super.seekTo(seekTime)
    }

    override fun prepareSeeking(realSeekPts: Long) {
        super.prepareSeeking(realSeekPts)
        // Clearing the anchor makes the first frame after the seek re-anchor the clock; otherwise
        // a backward seek would give negative delays and burst frames out unpaced.
        mStartTimeForSync = -1L
    }

    fun setRunStatus(pause: Boolean) {
        if (pause == mIsPause) {
            return
        }
        mIsPause = pause
        if (pause) {
            mPausedStartTimeMills = System.currentTimeMillis()
        } else {
            synchronized(mPauseLock) {
                mPauseLock.notifyAll()
                // Paused for 3,000 ms moves the anchor 3,000 ms later, so frames keep their
                // spacing instead of catching up.
                val pauseUsed = System.currentTimeMillis() - mPausedStartTimeMills
                if (mStartTimeForSync != -1L) {
                    mStartTimeForSync += pauseUsed
                }
            }
        }
    }

    /**
     * Waking waiters lets a decoding thread blocked in onLoopRepeat see that the task has stopped.
     */
    override fun release() {
        super.release()
        synchronized(mPauseLock) {
            mPauseLock.notifyAll()
        }
    }

    override fun onLoopRepeat() {
        super.onLoopRepeat()
        if (mIsPause) {
            synchronized(mPauseLock) {
                // Blocks the decoding thread until a resume or release notifies; isTaskRunning
                // lets it leave once the task stops.
                while (mIsPause && isTaskRunning()) mPauseLock.wait()
            }
        }
    }

    override fun onFrameEOS(): Boolean {
        // Seeking to the clip start on end of stream repeats the music from that point.
        seekTo(musicClipStartMs)
        return false
    }

    override fun run() {
        super.run()
        // Stop and release failures are swallowed so that one failing does not skip the other.
        runCatching {
            mAudioTrack?.stop()
        }
        runCatching {
            mAudioTrack?.release()
        }
    }

    fun setMusicClipStartMs(musicClipStartMs: Int) {
        this.musicClipStartMs = musicClipStartMs.toLong()
        // Seeks straight away so that playback starts from the new clip start.
        seekTo(this.musicClipStartMs)
    }

}
