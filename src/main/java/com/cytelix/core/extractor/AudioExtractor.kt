/*
 * Implements IExtractor for audio by forwarding every call to one private MMExtractor instance.
 * Only getFormat chooses an audio-specific method, getAudioFormat. Positions, flags, timestamps
 * and read counts come back from the wrapped object unchanged, and so does the null that the
 * interface allows for the format.
 */
package com.cytelix.core.extractor

import android.media.MediaFormat

import java.nio.ByteBuffer

/**
 * Description: 音频提取器
 */

class AudioExtractor : IExtractor {

    private val mMediaExtractor = MMExtractor()

    override fun setDataSource(path: String) {
        mMediaExtractor.setDataSource(path)
    }

    override fun getFormat(): MediaFormat? {
        return mMediaExtractor.getAudioFormat()
    }

    override fun advance(): Boolean {
        return mMediaExtractor.advance()
    }

    override fun readBuffer(byteBuffer: ByteBuffer): Int {
        return mMediaExtractor.readBuffer(byteBuffer)
    }

    override fun getCurrentTimestamp(): Long {
        return mMediaExtractor.getCurrentTimestamp()
    }

    override fun getSampleFlag(): Int {
        return mMediaExtractor.getSampleFlag()
    }

    override fun seek(pos: Long): Long {
        return mMediaExtractor.seek(pos)
    }

    /**
     * Both seek variants reach the wrapped extractor's seek. This one passes the mode through
     * unchanged, while seek(pos) uses the one-argument form.
     */
    override fun seekTo(pos: Long, mode: Int): Long {
        return mMediaExtractor.seek(pos, mode)
    }

    override fun setStartPos(pos: Long) {
        mMediaExtractor.setStartPos(pos)
    }

    override fun stop() {
        mMediaExtractor.stop()
    }

}
