/*
 * Wraps one Android MediaExtractor to find a video or audio track, select it and pull its encoded
 * samples one at a time. Callers set the data source, then ask for a format, which also picks and
 * selects the track. They then call readBuffer until it returns -1, and can call seek to move the
 * read position. The timestamp and flags of the last sample read or sought are kept in fields for
 * the getters. Cached frames are taken from the front of a list, oldest first.
 */
package com.cytelix.core.extractor

import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

class MMExtractor {
    private val TAG = "MMExtractor"
    private var mAudioTrack = -1
    private var mVideoTrack = -1
    private var mExtractor: MediaExtractor? = MediaExtractor()
    private var mSeekTime: Long = 0
    private var mStartPos: Long = 0

    /**
     * Both are updated by readBuffer and seek, so they describe the last sample consumed rather
     * than the extractor's current position.
     */
    private var mCurSampleTime: Long = 0
    private var mCurSampleFlag = 0

    private var seekCachedFrames: ArrayList<CacheFrame> = arrayListOf()

    /**
     * Holds one sample apart from the extractor; toString leaves out the buffer so logging does
     * not dump its bytes.
     */
    data class CacheFrame(val framePts: Long, val byteBuffer: ByteBuffer, val frameSize: Int) {
        override fun toString(): String {
            return "CacheFrame(framePts=$framePts, frameSize=$frameSize)"
        }

    }

    fun setDataSource(path: String) {
        Log.e(TAG, "setDataSource videoPath = $path , fileExist = ${File(path).exists()}"
        )

        try {
            mExtractor?.setDataSource(path)
        } catch (e: Throwable) {
            Log.e(TAG, "setDataSource= error videoPath = $path " + "errorMessage=${e.message}"
            )
        }
    }

    /**
     * Uses the first track whose MIME type starts with "video/". If there is none, or any call
     * throws, it logs the error and returns null.
     */
    fun getVideoFormat(): MediaFormat? {
        var mediaFormat: MediaFormat? = null
        try {
            val trackCount = mExtractor!!.trackCount

            for (index in 0 until trackCount) {
                val trackFormat = mExtractor!!.getTrackFormat(index)
                val mime = trackFormat.getString(MediaFormat.KEY_MIME)
                if (mime.startsWith("video/")) {
                    mVideoTrack = index
                    break
                }
            }

            if (mVideoTrack >= 0) {
                selectSourceTrack()
                mediaFormat = mExtractor!!.getTrackFormat(mVideoTrack)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "getVideoFormat=${e.message}")
        }
        return mediaFormat
    }

    /**
     * Unlike getVideoFormat, this has no try block, so extractor exceptions reach the caller.
     */
    fun getAudioFormat(): MediaFormat? {
        var mediaFormat: MediaFormat? = null
        val trackCount = mExtractor!!.trackCount
        for (index in 0 until trackCount) {
            val trackFormat = mExtractor!!.getTrackFormat(index)
            val mime = trackFormat.getString(MediaFormat.KEY_MIME)
            if (mime.startsWith("audio/")) {
                mAudioTrack = index
                break
            }
        }

        if (mAudioTrack >= 0) {
            selectSourceTrack()
            mediaFormat = mExtractor!!.getTrackFormat(mAudioTrack)
        }
        return mediaFormat
    }

    /**
     * Time and flags are saved before advance(), so they belong to the sample just copied, not the
     * next one. For example, after reading the sample at 33366 µs, getCurrentTimestamp returns
     * 33366 even though the extractor has moved on.
     */
    fun readBuffer(byteBuffer: ByteBuffer): Int {
        byteBuffer.clear()
        val readSampleSize = mExtractor!!.readSampleData(byteBuffer, 0)
        // readSampleData returns a negative size at end of stream, and this is reported as -1.
        if (readSampleSize < 0) return -1

        mCurSampleTime = mExtractor!!.sampleTime
        mCurSampleFlag = mExtractor!!.sampleFlags
        advance()
        return readSampleSize
    }

    fun advance(): Boolean = mExtractor!!.advance()

    /**
     * A known video track is selected first, and the audio track only when no video track has been
     * found.
     */
    private fun selectSourceTrack() {
        if (mVideoTrack >= 0) {
            try {
                mExtractor!!.selectTrack(mVideoTrack)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (mAudioTrack >= 0) {
            try {
                mExtractor!!.selectTrack(mAudioTrack)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads the current sample without advancing, so repeated calls return the same sample.
     * sampleSize is -1 when no sample is left, and ByteBuffer.allocate then throws.
     */
    fun generateCurrentCacheFrame(): CacheFrame {
        val allocate = ByteBuffer.allocate(mExtractor!!.sampleSize.toInt())
        val frameSize = mExtractor!!.readSampleData(allocate, 0)
        val framePts = mExtractor!!.sampleTime
        return CacheFrame(framePts, allocate, frameSize)
    }

    fun getCurrentCacheFrame(): CacheFrame? {
        if (seekCachedFrames.isNotEmpty()) {
            return seekCachedFrames.removeAt(0)
        }
        return null
    }

    /**
     * Mode 0 is MediaExtractor.SEEK_TO_PREVIOUS_SYNC, so the result is the time of the sync sample
     * at or before pos. If the seek throws, the result is 0.
     */
    fun seek(pos: Long, mode: Int = 0): Long {
        val startTime = System.currentTimeMillis()
        var seekResultTime = 0L

        var error: Exception? = null
        try {
            mExtractor?.seekTo(pos, mode)
            seekResultTime = mExtractor!!.sampleTime

            try {
                Log.e(TAG, "seek=$pos seekResultTime=$seekResultTime")
                mCurSampleTime = mExtractor?.sampleTime ?: 0
            } catch (e: Exception) {
                error = e
            }
        } catch (e: Exception) {
            error = e
        }

        if (error != null) {
            Log.e(TAG, "startTime error=$startTime e=${error.message}")
            error.printStackTrace()
        }

        try {
            // This is -1 only when no extractor is held.
            mCurSampleFlag = mExtractor?.sampleFlags ?: -1
        } catch (e: Throwable) {
            // failure to read the sample flags is ignored
        }

        return seekResultTime
    }


    /**
     * Releases the native extractor, after which this instance cannot read again.
     */
    fun stop() {
        mExtractor?.release()
    }

    fun getVideoTrack() = mVideoTrack

    fun getAudioTrack() = mAudioTrack

    fun setStartPos(pos: Long) {
        mStartPos = pos
    }

    fun getCurrentTimestamp(): Long = mCurSampleTime
    fun getSampleFlag(): Int = mCurSampleFlag
}
