/*
 * Plays a recorded audio file through one AudioTrack shared by every instance, pacing decoded
 * frames against the wall clock. initParams reads the output format and attaches to the shared
 * track, creating it on first use. onFrameAvailable sleeps until each frame is due, writes it
 * unless paused and records its pts for getAudioPts. Pause and resume go through setRunStatus and
 * onLoopRepeat with mPauseLock, as in the music task. release detaches by flushing and pausing the
 * shared track rather than releasing it, and end of stream does not seek back.
 */
package com.cytelix.core.mediacodec

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.cytelix.core.extractor.AudioExtractor

/** 录音解码任务，负责将录音解码后发送到AudioTrack播放。 */
class RecordDecodeTask(
    val recordPath: String,
    listener: BaseMediaCodecDecodeTask.MediaCodecDecodeTaskListener? = null
) : BaseMediaCodecDecodeTask(recordPath, AudioExtractor(), listener) {

    private var mChannels = 1
    private var mSampleRate = -1
    private var mPCMEncodeBit = AudioFormat.ENCODING_PCM_16BIT

    private var mAudioTrack: AudioTrack? = null

    /**
     * Pts in microseconds of the last frame handled, updated even while paused; read through
     * getAudioPts.
     */
    private var mCurrentAudioPts: Long = 0
    /**
     * Wall-clock milliseconds matching presentation time zero; -1 means the next frame re-anchors.
     */
    private var mStartTimeForSync = -1L//同步时间戳

    private var mIsPause = false
    private val mPauseLock = Object()
    /**
     * Start of the current pause, used on resume to shift the sync anchor.
     */
    private var mPausedStartTimeMills: Long = 0L

    private var mAudioOutTempBuf: ShortArray? = null

    override fun enableLog(): Boolean = false

    override fun initParams(mediaFormat: MediaFormat?) {
        super.initParams(mediaFormat)
        mediaFormat?.apply {
            mChannels = getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            mSampleRate = getInteger(MediaFormat.KEY_SAMPLE_RATE)
            mPCMEncodeBit = if (containsKey(MediaFormat.KEY_PCM_ENCODING)) getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
        }
        val channelConfig = if (mChannels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfig, mPCMEncodeBit)
        Log.e("Audio","video audio - channels = ${mChannels} , sampleRate = ${mSampleRate} , minBufferSize = ${minBufferSize} , pcmEncodingBit = ${mPCMEncodeBit}")
        // minBufferSize is in bytes, so halving it gives the number of 16-bit samples.
        mAudioOutTempBuf = ShortArray(minBufferSize / 2)
        // The shared track keeps the format of whichever task created it; later calls only restart
        // playback.
        mAudioTrack = attach(mSampleRate, channelConfig, mPCMEncodeBit, minBufferSize)
    }

    override fun onFrameAvailable(
        bufferInfo: MediaCodec.BufferInfo,
        mediaCodec: MediaCodec,
        outputBufferIndex: Int,
    ) {
        // First frame at pts 1,000,000 us and wall time 5,000 ms gives an anchor of 4,000 ms.
        if (mStartTimeForSync == -1L) {
            mStartTimeForSync = System.currentTimeMillis() - bufferInfo.presentationTimeUs / 1000
        }
        avSyncSleep(bufferInfo.presentationTimeUs)
        log("record av sync audio pts = ${bufferInfo.presentationTimeUs}")
        val outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex)
        // Grows the scratch buffer when a frame holds more samples than it can take; it is never
        // shrunk.
        if (mAudioOutTempBuf!!.size < (bufferInfo.size / 2)) {
            mAudioOutTempBuf = ShortArray((bufferInfo.size / 2))
        }
        // Rewind so the short view covers the frame from its first byte.
        outputBuffer?.position(0)
        outputBuffer?.asShortBuffer()?.get(mAudioOutTempBuf!!, 0, (bufferInfo.size / 2))
        // Paused frames are decoded and paced but not written, so they are dropped.
        if (!mIsPause) {
            // Safe-call because release clears mAudioTrack while the decoding thread may still be
            // running.
            mAudioTrack?.write(mAudioOutTempBuf!!, 0, bufferInfo.size / 2)
        }
        mCurrentAudioPts = bufferInfo.presentationTimeUs
        log("data write , offset = ${bufferInfo.offset} , size =${bufferInfo.size} , ,pts = ${bufferInfo.presentationTimeUs}")
    }

    fun getAudioPts(): Long{
        return mCurrentAudioPts
    }

    private fun avSyncSleep(audioFramePts: Long) {
        val nowMs = System.currentTimeMillis() - mStartTimeForSync
        // Anchor 4,000 ms, frame pts 1,400,000 us, wall time 5,250 ms gives nowMs 1,250 and a 150
        // ms sleep.
        val audioDelayTime = audioFramePts / 1000 - nowMs
        if (audioDelayTime > 0) {
            Thread.sleep(audioDelayTime)
        }
        log("avSyncSleep = $audioDelayTime")
    }

    override fun seekTo(seekTime: Long) {
        super.seekTo(seekTime)
    }

    override fun prepareSeeking(realSeekPts: Long) {
        super.prepareSeeking(realSeekPts)
        // Forces re-anchoring on the first frame after the seek so pacing restarts from the new
        // position.
        mStartTimeForSync = -1L
        log("prepareSeeking = $realSeekPts")
    }

    fun setRunStatus(pause: Boolean) {
        if(pause == mIsPause){
            return
        }
        mIsPause = pause
        if (pause) {
            mPausedStartTimeMills = System.currentTimeMillis()
        } else {
            synchronized(mPauseLock) {
                mPauseLock.notifyAll()
                val pauseUsed = System.currentTimeMillis() - mPausedStartTimeMills
                if (mStartTimeForSync != -1L) {
                    // Only shifts an existing anchor; if none is set yet, the next frame anchors
                    // fresh.
                    mStartTimeForSync += pauseUsed
                }
            }
        }
    }

    override fun release() {
        // Dropping the reference first stops this task from writing to the shared track after it
        // has been detached.
        mAudioTrack = null
        detach()
        super.release()
        synchronized(mPauseLock) {
            mPauseLock.notifyAll()
        }
    }

    override fun onLoopRepeat() {
        super.onLoopRepeat()
        if (mIsPause) {
            synchronized(mPauseLock) {
                // Holds the decoding thread while paused; a resume or release wakes it, and a
                // stopped task leaves the loop.
                while (mIsPause && isTaskRunning()) mPauseLock.wait()
            }
        }
    }

    override fun onFrameEOS(): Boolean {
        log("eos")
        // Unlike the music task, it does not seek back, so decoding of the recording ends at end
        // of stream.
        return true
    }

    override fun run() {
        super.run()
    }

    companion object {
        // 所有录音解码任务共用同一个AudioTrack
        private var audioTrack: AudioTrack? = null

        /**
         * Creates the shared track only when none exists and calls play on every attach, so a
         * track paused by detach resumes.
         */
        fun attach(sampleRate: Int, channel: Int, encodeBit: Int, minBufferSize: Int): AudioTrack? {
            if(audioTrack == null){
                audioTrack = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, encodeBit, minBufferSize, AudioTrack.MODE_STREAM)
            }
            audioTrack?.apply {
                this.play()
            }
            return audioTrack
        }

        fun detach(){
            try {
                // Flushing drops queued samples so that they do not play when the next task
                // attaches; errors are ignored.
                audioTrack?.flush()
                audioTrack?.pause()
            }catch (e:Exception){
            }
        }

    }

}
