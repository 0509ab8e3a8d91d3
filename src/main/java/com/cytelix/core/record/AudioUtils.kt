/*
 * Decides whether the app can record audio. On the listed brands from Android M on, and on every
 * device before M, it really opens a 44100 Hz mono 16-bit AudioRecord, starts it and reports
 * whether it reached the recording state. The record is stopped and released on each of those
 * paths. On other devices it asks the permission system through ActivityCompat, and an exception
 * escaping either path gives false.
 */
package com.cytelix.core.record

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat

object AudioUtils {

    /**
     * 检测录音权限，特殊设备通过实际开启录音检测
     */
    fun checkAudioPermission(context: Context): Boolean {
        try {
            return if (isSpecialDevice()) {
                val minBuffer = AudioRecord.getMinBufferSize(
                    44100,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                val audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBuffer
                )
                try {
                    audioRecord.startRecording()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    // Whether start threw or not, the answer is read from the recording state
                    // before the record is stopped and released.
                    val recordingState = audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING
                    audioRecord.stop()
                    audioRecord.release()
                    return recordingState
                } catch (e: Throwable) {
                    val recordingState = audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING
                    audioRecord.stop()
                    audioRecord.release()
                    return recordingState
                }
                val recordingState = audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING
                audioRecord.stop()
                audioRecord.release()
                return recordingState
            } else {
                hasPermission(context, Manifest.permission.RECORD_AUDIO)
            }
        } catch (e: Exception) {
            // Errors from building the AudioRecord or from stopping it land here, and the method
            // then returns false.
            e.printStackTrace()
        }
        return false
    }

    /**
     * 判断当前手机是否需要通过实际录音检测录音权限
     */
    private fun isSpecialDevice(): Boolean {
        Log.e("permission", "Build.BRAND:" + Build.BRAND)
        // Below M the method returns true, so every such device is probed by a real start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val arrayBrand =
                arrayListOf("smartisan", "xiaomi", "oppo", "vivo", "lenovo", "meizu")
            val brand = Build.BRAND.toLowerCase()
            // The match is exact after lowercasing: a brand reported in capitals still matches,
            // but a name not in the list does not.
            return arrayBrand.any { it == brand }
        }
        return true
    }

    /**
     * 检测是否有相应权限
     */
    private fun hasPermission(context: Context, permissionCode: String): Boolean {
        var result = false
        Log.e("permission", "permissionCode:$permissionCode")
        try {
            Log.e(
                "permission",
                "checkSelfPermission:" + (ActivityCompat.checkSelfPermission(
                    context,
                    permissionCode
                ) == PackageManager.PERMISSION_GRANTED).toString() + ""
            )

            // Any exception from the check leaves result false.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    permissionCode
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                result = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
