/*
 * Runs an export on its own thread. After checking the explain data, it runs the video and audio
 * export tasks in parallel on a shared pool and waits for both outputs. FFmpeg then muxes the
 * video stream of one output with the audio stream of the other into a new MP4 by copying the
 * streams. Results and errors go to the listener, and only the video task gets this object as its
 * progress listener. cancel sets a flag, drops the listener and stops both tasks and any running
 * FFmpeg job.
 */
package com.cytelix.core.export

import android.content.Context
import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.export.listener.ExportListener
import com.cytelix.core.export.task.base.BaseExportTask
import com.cytelix.core.ffmpeg.AVCmdList
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.VideoUitls
import com.cytelix.core.util.thread.GlobalThreadPool
import java.io.File
import java.util.concurrent.FutureTask
import kotlin.math.max

class Exporter(private val context: Context, private val videoExportTask: BaseExportTask, private val audioExportTask: BaseExportTask, private var exportListener: ExportListener?, private val explainData: ExplainData, private val exportMode: ExportMode) : Thread(),BaseExportTask.ProgressListener {
    private val TAG: String = javaClass.simpleName
    /**
     * Checked once both tasks return; when it is set, their outputs are deleted and no merge
     * happens.
     */
    private var cancel: Boolean = false
    /**
     * Stays -1 until FFmpeg starts, so cancel() calls FFmpeg.cancel only once an id exists.
     */
    private var ffmpegExecuteId: Long = -1;

    override fun run() {
        super.run()
        try {
            if (explainData.mediaSections.isEmpty()) {
                throw IllegalStateException("合成素材为空")
            }
            if(exportMode == ExportMode.Part && !explainData.availableExport()){
                throw IllegalStateException("没有添加录音，无法合成")
            }
            videoExportTask.progressListener = this
            val futureTaskV: FutureTask<String> = FutureTask<String>(videoExportTask)
            val futureTaskA: FutureTask<String> = FutureTask<String>(audioExportTask)
            GlobalThreadPool.submit(futureTaskV)
            GlobalThreadPool.submit(futureTaskA)
            // get() blocks until each task finishes. A task failure surfaces as an
            // ExecutionException, which the catch below handles.
            val outputAudioPath = futureTaskA.get()
            val outputVideoPath = futureTaskV.get()
            Log.e(TAG, "cancel = ${cancel} , outputVideoPath = ${outputVideoPath} ")
            if (cancel) {
                FileUtils.deleteFile(outputAudioPath)
                FileUtils.deleteFile(outputVideoPath)
                return
            }
            val completeVideoPath = FileUtils.getExportOutputDirectory(context) + File.separator + "video_av_merged_" + System.currentTimeMillis() + ".mp4";

            val outputVideoPathDuration = VideoUitls.getDuration(outputVideoPath)
            val outputAudioPathDuration = VideoUitls.getDuration(outputAudioPath)
            // -t takes seconds, so the longer duration is divided by 1,000,000 with its fraction.
            // For example, 12,500,000 gives -t 12.5.
            val complete = max(outputVideoPathDuration, outputAudioPathDuration)

            Log.e(TAG, "complete duration = ${complete/1000}ms , outputAudioPath = ${outputAudioPath} ,outputVideoPath = ${outputVideoPath} ,completeVideoPath = ${completeVideoPath}")

            // Take the video stream from the first input and the audio stream from the second, without re-encoding
            val arrayList = AVCmdList()
            arrayList.append("-i")
                .append(outputVideoPath)
                .append("-i")
                .append(outputAudioPath)
                .append("-map")
                .append("0:v")
                .append("-map")
                .append("1:a")
                .append("-c:v")
                .append("copy")
                .append("-c:a")
                .append("copy")
                .append("-t")
                .append((complete / 1000000.0).toString())
                .append("-y")
                .append(completeVideoPath)

            val cmd = arrayList.toTypedArray()
            // executeAsync returns at once, so run() ends before the merge does; the callback
            // reports the outcome when FFmpeg finishes.
            ffmpegExecuteId = FFmpeg.executeAsync(cmd) { _, returnCode ->
                when (returnCode) {
                    RETURN_CODE_SUCCESS -> {
                        exportListener?.onComplete(completeVideoPath)
                    }
                    // A cancelled run maps to an error message, but cancel() clears the listener
                    // before cancelling FFmpeg, so nothing is delivered.
                    RETURN_CODE_CANCEL -> {
                        exportListener?.onError("合成出了小差错，请重试")
                    }
                    else -> {
                        exportListener?.onError("export executeId = $ffmpegExecuteId , returnCode = $returnCode");
                        Config.printLastCommandOutput(Log.ERROR);
                    }
                }
            }
        } catch (throwable: Throwable) {
            Log.e(TAG, "error !! ${throwable.message}")
            throwable.printStackTrace()
            // The cause's message is preferred, since FutureTask.get wraps task failures in
            // ExecutionException.
            exportListener?.onError((throwable.cause?.message ?: throwable.message).toString())
            // This calls cancel on both tasks and clears the listener, so this error is the last
            // message the listener receives.
            cancel()
        }
    }

    override fun onProgress(progress: Int) {
        // Zero and negative values are raised to 1, so the listener never sees progress below 1.
        exportListener?.onProgress(progress.coerceAtLeast(1))
    }

    fun cancel() {
        Log.e(TAG, "cancel")
        cancel = true;
        // The listener is cleared before the tasks and FFmpeg are stopped, so their callbacks
        // reach no one.
        exportListener = null;
        videoExportTask.cancel()
        audioExportTask.cancel()
        if (ffmpegExecuteId >= 0) {
            FFmpeg.cancel(ffmpegExecuteId)
        }
    }
}
