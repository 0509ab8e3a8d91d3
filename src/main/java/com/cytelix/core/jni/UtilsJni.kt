package com.cytelix.core.jni

/**
 * @describe 用途：16 位 PCM 的分贝计算与音量调节，内部由原生库 utils-native 实现。
 */
class UtilsJni {
    companion object {
        init {
            System.loadLibrary("utils-native")
        }
    }

    /** Loudness in dB (20·log10 of the RMS amplitude) of len bytes of little-endian 16-bit PCM. */
    external fun getPcmDB_bytes(pcm: ByteArray, len: Int): Int

    external fun getPcmDB_shorts(pcm: ShortArray, len: Int): Int

    /** Multiplies the first len samples by volume in place, clipping to 16 bits. */
    external fun adjustmentVolume(pcm: ShortArray, len: Int, volume: Float): Int
}
