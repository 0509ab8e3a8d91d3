/*
 * Encodes 16-bit PCM into an MP3 file through native libraries. init must run first: it resets the
 * shared Ticker, opens the output stream and builds the LAME encoder, a slice buffer and WebRTC
 * processors. encode and release do nothing until init has succeeded. encode(ShortArray) pushes
 * samples into the slice buffer, and each slice handed to the listener is volume-adjusted,
 * noise-suppressed, MP3-encoded and appended to the file. release writes LAME's buffered tail
 * frames, then closes and clears the native objects and the stream.
 */
package com.cytelix.core.record.encode

import android.util.Log
import com.cytelix.core.jni.MP3lameJni
import com.cytelix.core.jni.UtilsJni
import com.cytelix.core.jni.WebRtcJni
import com.cytelix.core.util.BufferSlice
import com.cytelix.core.util.Ticker
import com.cytelix.core.util.VideoUitls
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class NativeMP3Encoder : IMP3Encoder {
    private val TAG = javaClass.simpleName
    private var isTestPCM = false
    var isInit = false
    var mMP3lameJni: MP3lameJni? = null
    var mNs: WebRtcJni.WebRtcNs? = null
    var mAgc: WebRtcJni.WebRtcAgc? = null
    var mSampleRate = 16 * 1000
    /**
     * Gate for encode and release; it is set true only at the end of a successful init and cleared
     * by release.
     */
    var mInitSuccess = false
    var file: FileOutputStream? = null
    private var oldPcm: FileOutputStream? = null
    private var newPcm: FileOutputStream? = null
    var bufferSlice: BufferSlice? = null
    val PCM_SLICE_MS = 20 //The slice_ms per pcm cut, unit(ms)
    val PCM_UTILS = UtilsJni()
    var vad = WebRtcJni.WebRtcVad(2)
    var micLevelIn = 0
    /**
     * Returns 1 on success and -1 when the output file can't be opened; other exceptions escape.
     * mMP3lameJni is built before the try, so it stays set after a failure while mInitSuccess
     * stays false.
     */
    override fun init(outPath: String, sampleRate: Int, channels: Int, bitRate: Int): Int {
        micLevelIn = 0
        isInit = true
        mSampleRate = sampleRate
        mMP3lameJni = MP3lameJni(sampleRate, channels, sampleRate, bitRate, 0)
        var result = 0
        try {
            Ticker.Instance().resetTime()
            file = FileOutputStream(outPath)
            if (isTestPCM) {
                val path = outPath.substring(0, outPath.lastIndexOf(File.separator))
                val oldP = path + File.separator + "old.pcm"
                val newP = path + File.separator + "new.pcm"
                oldPcm = FileOutputStream(oldP)
                newPcm = FileOutputStream(newP)
            }
            // Samples per slice: at 16000 Hz, 16000 * 20 / 1000 = 320.
            bufferSlice = BufferSlice(sampleRate * PCM_SLICE_MS / 1000) //20 = PCM_SLICE_MS
            mNs = WebRtcJni.WebRtcNs(sampleRate, 1)
            mAgc = WebRtcJni.WebRtcAgc(0, 255, 2, sampleRate)
            mAgc?.setConfig(3, 20, true)
            mInitSuccess = true
            result = 1
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return if (result == 0) -1 else 1
    }

    /**
     * The level comes from native code over the whole array and does not depend on init.
     */
    override fun getDB(byteArray: ByteArray): Int {
        return PCM_UTILS.getPcmDB_bytes(byteArray, byteArray.size)
    }

    override fun getDB(shortArray: ShortArray): Int {
        return PCM_UTILS.getPcmDB_shorts(shortArray, shortArray.size)
    }

    override fun encode(byteArray: ByteArray) {
        if (mInitSuccess) {
            try {
                VideoUitls.bytesToShorts(byteArray)
            } catch (e: Exception) {
                e.message?.let { Log.d(TAG, it) }
            }
        }
    }

    override fun encode(shortArray: ShortArray) {
        if (mInitSuccess) {
            // Time elapsed since the Ticker reset in init, truncated to Int and passed as this
            // chunk's timestamp.
            val currentTime = Ticker.Instance().elapsedTime()
            // The fourth argument is the chunk duration in ms by integer division: 1600 samples at
            // 16000 Hz give 1600 * 1000 / 16000 = 100.
            bufferSlice?.input(shortArray, shortArray.size, currentTime.toInt(),
                    shortArray.size * 1000 / mSampleRate,
                    BufferSlice.OnSliceRangeListener { f, size ->
                        val slice_copy = ShortArray(f.size)
                        // The VAD gets its own copy of the slice, so its input is kept apart from
                        // f, which the volume and noise steps below are given.
                        System.arraycopy(f, 0, slice_copy, 0, f.size)
                        // The VAD result is only logged; it does not decide whether the slice is
                        // encoded.
                        var enable = vad.process(mSampleRate, slice_copy, false)
                        Log.d(TAG, "是否有声音 = $enable${slice_copy.size}")
                        Log.d(TAG, "初始化 micLevelIn=$micLevelIn $size")
                        PCM_UTILS.adjustmentVolume(f, f.size, 8f)
                        if (isTestPCM) {
                            oldPcm?.write(VideoUitls.shortsToBytes(f))
                        }
                        // Noise suppression is told the slice length in ms, which matches the
                        // slice size set in init; its output, not f, is what gets encoded.
                        val newDatas = mNs?.process(f, PCM_SLICE_MS)
                        if (isTestPCM) {
                            newPcm?.write(VideoUitls.shortsToBytes(newDatas))
                        }
                        val result = mMP3lameJni?.encode(newDatas)
                        // If LAME returns null, nothing is written for this slice; a failed write
                        // is only printed, and later slices keep encoding.
                        if (result != null) {
                            try {
                                Log.d(TAG, "onAudioCaptured audioData size: " + shortArray.size + " micLevelIn:" + micLevelIn + " slice_copy size:" + slice_copy.size + "  \"是否有声音 = " + enable + " newDatas=" + newDatas)
                                file?.write(result)
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    })
        }
    }

    override fun release() {
        // Order matters: the flushed tail frames must be written while the encoder and the file
        // are both still open, before they are released and closed.
        if (mInitSuccess) {
            val lastFrames = mMP3lameJni?.flush()
            if (lastFrames != null) {
                file?.write(lastFrames)
            }
            mMP3lameJni?.release()
            file?.flush()
            file?.close()
            file = null
            mMP3lameJni = null
            // Clearing the flag turns a second release, or a later encode, into a no-op until init
            // runs again.
            mInitSuccess = false
            mAgc?.release()
            mNs?.release()
            bufferSlice?.clear()
            mAgc = null
            mNs = null
            if (isTestPCM) {
                oldPcm?.flush()
                oldPcm?.close()
                newPcm?.flush()
                newPcm?.close()
            }
            this.micLevelIn = 0
        }
    }
}
