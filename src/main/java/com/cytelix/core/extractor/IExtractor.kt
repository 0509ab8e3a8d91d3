package com.cytelix.core.extractor

import android.media.MediaFormat

import java.nio.ByteBuffer

/**
 * Description: 数据提取接口
 */

interface IExtractor {

    fun setDataSource(path: String)

    /**
     * The contract allows null: a file without the wanted track has no format.
     */
    fun getFormat(): MediaFormat?

    fun advance(): Boolean

    fun getSampleFlag(): Int

    fun readBuffer(byteBuffer: ByteBuffer): Int

    fun getCurrentTimestamp(): Long

    fun seek(pos: Long): Long

    fun seekTo(pos: Long, mode: Int): Long

    fun setStartPos(pos: Long)

    fun stop()

}
