/*
 * Runnable that reads 16-bit PCM from an AudioRecord the caller has already started, encodes each
 * read into an MP3 file at outputPath and passes the same samples as bytes to NuiManager. run
 * opens the dialog first, loops until release clears isRunning, then stops the record. releaseLock
 * makes release wait for a read and encode in progress before the encoder is freed.
 */
package com.cytelix.core.record

import android.media.AudioRecord
import android.util.Log
import com.cytelix.core.nui.NuiManager
import com.cytelix.core.record.encode.NativeMP3Encoder
import com.cytelix.core.util.VideoUitls

class AudioCaptureTask(
    private val audioRecord: AudioRecord,
    private val outputPath: String,
    private val nuiManager: NuiManager,
    private val minBufferSize: Int
) : Runnable {

    private val TAG = "AudioCaptureTask"

    private var isRunning: Boolean = true

    private var mp3Encoder: NativeMP3Encoder = NativeMP3Encoder()

    private val releaseLock = Object()

    override fun run() {
        nuiManager.startDialog()
        while (isRunning) {
            // minBufferSize is in bytes and each sample takes two, so 1280 bytes gives 640 shorts.
            val shortBuffer = ShortArray(minBufferSize / 2)
            synchronized(releaseLock) {
                val shortBufferSize = audioRecord.read(shortBuffer, 0, minBufferSize / 2)
                // read returns zero or a negative error code when nothing was read; such passes
                // skip encoding and forwarding.
                if (shortBufferSize > 0) {
                    if (!mp3Encoder.isInit) {
                        mp3Encoder.init(outputPath, RecordManager.sampleRateInHz, 1, 128)
                    }
                    mp3Encoder.encode(shortBuffer)
                    val shortBytes = VideoUitls.shortsToBytes(shortBuffer)
                    Log.e(
                        TAG,
                        "capture audio = shortBytes size = $shortBufferSize , bytes size = ${shortBytes.size}"
                    )
                    nuiManager.enqueueRecordBytes(shortBytes)
                }
            }
        }
        nuiManager.stopRecord()
        Log.e(TAG, "audio capture task finish")
    }

    fun release(): String {
        isRunning = false
        synchronized(releaseLock) {
            mp3Encoder.release()
        }
        val duration = VideoUitls.getDuration(outputPath)
        Log.e(TAG, "record path = $outputPath , duration = ${duration / 1000}")
        return outputPath
    }
}
