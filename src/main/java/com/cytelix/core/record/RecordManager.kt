/*
 * Process-wide recording controller reached through get(), built once on the app context and kept
 * until the companion release. startRecord creates a 16 kHz mono 16-bit AudioRecord, starts it and
 * hands it to an AudioCaptureTask on GlobalThreadPool. The task writes a time-named MP3 into the
 * app cache record directory and streams the PCM to the shared NuiManager. stopRecording releases
 * the recorder, ends the task and returns the MP3 path, while NuiManager results pass through
 * onNuiResult to the listener attached last.
 */
package com.cytelix.core.record

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.nui.NuiManager
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.thread.GlobalThreadPool
import com.cytelix.core.util.toast
import com.cytelix.module_base.AppContext
import org.json.JSONException
import java.io.File

@SuppressLint("StaticFieldLeak")
class RecordManager(private val context: Context) : NuiManager.NuiResultListener {

    companion object {
        private var recordManager: RecordManager? = null
        const val audioSource = MediaRecorder.AudioSource.MIC
        const val sampleRateInHz = 16000
        const val channelConfig = AudioFormat.CHANNEL_IN_MONO
        const val audioFormat = AudioFormat.ENCODING_PCM_16BIT

        /**
         * The first call builds the instance; later calls return it until release sets it back to
         * null.
         */
        fun get(): RecordManager {
            if (recordManager == null) {
                recordManager = RecordManager(AppContext.instance())
            }
            return recordManager!!
        }

        fun isRecording(): Boolean {
            return recordManager?.isRecording() ?: false
        }

        fun release() {
            recordManager?.release()
            recordManager = null
        }
    }

    /**
     * Size in bytes for the 16 kHz mono 16-bit setup, shared by every capture task this manager
     * starts.
     */
    private val minBufferSize =
        AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)

    private var recordOutputDirectory = FileUtils.getDirectoryAppCache(context, "record")

    private var isRecording = false

    private var audioRecord: AudioRecord? = null

    private var audioCaptureTask: AudioCaptureTask? = null

    private val nuiManager = NuiManager(context, this)

    private var nuiResultListener: NuiManager.NuiResultListener? = null

    fun setRecording(recording: Boolean) {
        isRecording = recording
    }

    fun isRecording(): Boolean {
        return isRecording
    }

    init {
        if (!recordOutputDirectory.exists()) {
            recordOutputDirectory.mkdirs()
        }
    }

    fun startRecord(): Boolean {
        // Frees a recorder and stops a capture task left over from an earlier start before new
        // ones are created.
        releaseAudioRecord()
        audioCaptureTask?.release()
        try {
            val startTime = System.currentTimeMillis()
            requestAudioFocus()
            // File names are the current time in milliseconds with an .mp3 suffix, so each start
            // writes a new file.
            val audioOutputPath =
                recordOutputDirectory.absolutePath + File.separator + System.currentTimeMillis() + ".mp3"
            val currentAudioRecord =
                AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, minBufferSize)
            currentAudioRecord.startRecording()
            val audioCaptureTask = AudioCaptureTask(
                currentAudioRecord,
                audioOutputPath,
                nuiManager,
                minBufferSize
            )
            GlobalThreadPool.submit(audioCaptureTask)
            // The task, recording flag and recorder are set only after the recorder has started
            // and the task was submitted; a throw before that returns false and leaves isRecording
            // as it was.
            this.audioCaptureTask = audioCaptureTask
            Log.e("startRecord", "audioRecord init cost = ${System.currentTimeMillis() - startTime}")
            setRecording(true)
            audioRecord = currentAudioRecord
            return true
        } catch (e: Throwable) {
            e.printStackTrace()
            toast(context, "开启录音失败")
        }
        return false
    }

    /**
     * 监听录音结果
     */
    fun attachNuiResultListener(nuiResultListener: NuiManager.NuiResultListener) {
        this.nuiResultListener = nuiResultListener
    }

    /**
     * Forwards each result unchanged; a JSONException from the attached listener passes through to
     * the caller.
     */
    @Throws(JSONException::class)
    override fun onNuiResult(nuiResult: NuiManager.NuiResult) {
        nuiResultListener?.onNuiResult(nuiResult)
    }

    fun setRecordingSection(recordingSection: RecordSection?) {
        nuiManager.setRecordingSection(recordingSection)
    }

    fun stopRecording(): String {
        isRecording = false
        // The recorder is freed before the task. The task's release then waits for any encode in
        // progress before freeing the encoder and returning the path; if no task was ever started,
        // the result is an empty string.
        audioRecord?.release()
        var path = ""
        audioCaptureTask?.let {
            path = it.release()
        }
        return path
    }

    private fun requestAudioFocus() {
        val audioManager =
            (context.applicationContext.getSystemService(Context.AUDIO_SERVICE)) as? AudioManager?
        audioManager?.let {
            // Focus is requested only from O on; on older versions nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.requestAudioFocus(
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build()
                )
            }
        }
    }

    private fun releaseAudioRecord() {
        try {
            audioRecord?.release()
        } catch (e: Throwable) {
            //忽略释放时的异常
        }
    }

    fun release() {
        // Unlike stopRecording, this also releases NuiManager and drops the listener; the
        // companion release then clears the singleton.
        releaseAudioRecord()
        audioCaptureTask?.release()
        nuiManager.release()
        nuiResultListener = null
    }
}
