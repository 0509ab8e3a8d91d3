package com.cytelix.core.jni

/**
 * @describe 用途：WebRTC 降噪、自动增益与语音检测，内部由原生库 webrtc-native 实现。
 * Each object holds one native processor working on 10 ms frames of 16-bit mono PCM.
 */
object WebRtcJni {
    init {
        System.loadLibrary("webrtc-native")
    }

    /** mode 0..3: low to very high suppression. */
    class WebRtcNs(private val sampleRate: Int, mode: Int) {
        private var handle = nsCreate(mode)

        /** Returns the suppressed copy of data, which holds frameMs of audio. */
        fun process(data: ShortArray, frameMs: Int): ShortArray? = if (handle == 0L) null else nsProcess(handle, sampleRate, data)

        fun release() {
            if (handle != 0L) free(handle)
            handle = 0L
        }
    }

    /** agcMode as WebRTC's C API numbers it: 1 adaptive analog, 2 adaptive digital, 3 fixed digital. */
    class WebRtcAgc(minLevel: Int, maxLevel: Int, agcMode: Int, sampleRate: Int) {
        private var handle = agcCreate(minLevel, maxLevel, agcMode)

        fun setConfig(targetLevelDbfs: Int, compressionGainDb: Int, limiterEnable: Boolean): Int =
                agcSetConfig(handle, targetLevelDbfs, compressionGainDb, limiterEnable)

        fun release() {
            if (handle != 0L) free(handle)
            handle = 0L
        }
    }

    /** mode 0..3: from very low to high likelihood of speech before voice is reported. */
    class WebRtcVad(mode: Int) {
        private val handle = vadCreate(mode)

        /** Whether data holds voice; the last argument is not used. */
        fun process(sampleRate: Int, data: ShortArray, unused: Boolean): Boolean = vadProcess(handle, sampleRate, data)
    }

    private external fun nsCreate(mode: Int): Long
    private external fun nsProcess(handle: Long, sampleRate: Int, data: ShortArray): ShortArray
    private external fun agcCreate(minLevel: Int, maxLevel: Int, mode: Int): Long
    private external fun agcSetConfig(handle: Long, targetLevelDbfs: Int, compressionGainDb: Int, limiter: Boolean): Int
    private external fun vadCreate(mode: Int): Long
    private external fun vadProcess(handle: Long, sampleRate: Int, data: ShortArray): Boolean
    private external fun free(handle: Long)
}
