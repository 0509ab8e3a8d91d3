package com.cytelix.core.jni

/**
 * @describe 用途：PCM 编码为 MP3，内部由原生库 mp3lame-native（LAME）实现。
 * The encoder lives from construction until release(); encode and flush return null after that.
 */
class MP3lameJni(inSampleRate: Int, channels: Int, outSampleRate: Int, bitRate: Int, quality: Int) {
    companion object {
        init {
            System.loadLibrary("mp3lame-native")
        }
    }

    private var handle = nativeInit(inSampleRate, channels, outSampleRate, bitRate, quality)

    /** Encodes 16-bit PCM (interleaved when stereo); returns the MP3 bytes ready so far, possibly none. */
    fun encode(pcm: ShortArray?): ByteArray? = if (pcm == null || handle == 0L) null else nativeEncode(handle, pcm)

    /** Returns the last MP3 frames still held by the encoder. */
    fun flush(): ByteArray? = if (handle == 0L) null else nativeFlush(handle)

    fun release() {
        if (handle != 0L) nativeRelease(handle)
        handle = 0L
    }

    private external fun nativeInit(inSampleRate: Int, channels: Int, outSampleRate: Int, bitRate: Int, quality: Int): Long
    private external fun nativeEncode(handle: Long, pcm: ShortArray): ByteArray?
    private external fun nativeFlush(handle: Long): ByteArray?
    private external fun nativeRelease(handle: Long)
}
