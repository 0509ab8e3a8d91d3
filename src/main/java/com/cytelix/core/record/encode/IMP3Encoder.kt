/*
 * Contract for an MP3 encoder: initialise with an output path and format, feed byte or short
 * samples, then release.
 */
package com.cytelix.core.record.encode

interface IMP3Encoder {
    fun init(outPath: String, sampleRate: Int, channels: Int, bitRate: Int): Int
    fun getDB(byteArray: ByteArray): Int
    fun getDB(shortArray: ShortArray): Int
    fun encode(byteArray: ByteArray)
    fun encode(shortArray: ShortArray)
    fun release()
}
