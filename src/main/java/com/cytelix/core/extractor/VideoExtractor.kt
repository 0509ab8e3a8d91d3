/*
 * Exposes MMExtractor's video-track path through the IExtractor interface by delegating each call.
 * Asking for the format is what finds and selects the video track. It must therefore come after
 * setDataSource and before any reads.
 */
package com.cytelix.core.extractor

import android.media.MediaFormat
import java.nio.ByteBuffer

class VideoExtractor : IExtractor {
    private val mMediaExtractor: MMExtractor = MMExtractor()

    override fun setDataSource(path: String) = mMediaExtractor.setDataSource(path)
    override fun advance() = mMediaExtractor.advance()
    /**
     * Returns null when the source has no video track.
     */
    override fun getFormat(): MediaFormat? = mMediaExtractor.getVideoFormat()

    override fun readBuffer(byteBuffer: ByteBuffer): Int = getBuffer(byteBuffer)

    private fun getBuffer(byteBuffer: ByteBuffer) = mMediaExtractor.readBuffer(byteBuffer)

    fun getCachedFrame(): MMExtractor.CacheFrame? = mMediaExtractor.getCurrentCacheFrame()

    override fun getCurrentTimestamp() = mMediaExtractor.getCurrentTimestamp()
    override fun getSampleFlag() = mMediaExtractor.getSampleFlag()
    /**
     * Uses the default mode 0, so the position lands on the previous sync sample.
     */
    override fun seek(pos: Long): Long = mMediaExtractor.seek(pos)
    override fun seekTo(pos: Long, mode: Int): Long = mMediaExtractor.seek(pos, mode)

    override fun setStartPos(pos: Long) {
        mMediaExtractor.setStartPos(pos)
    }

    override fun stop() {
        mMediaExtractor.stop()
    }

}
