/*
 * Makes an MP4 whose audio is the background music looped over the edit's full length, using three
 * FFmpeg runs. First it cuts the music from the start offset to its end as MP3. Next it makes a
 * black placeholder video with silent stereo audio. Last it mixes the looped clip onto that
 * silence. Any failed run returns an empty string.
 */
package com.cytelix.core.export.task.extract

import android.content.Context

import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.core.ffmpeg.AVCmdList
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.VideoUitls

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.Callable

/**
 * 提取背景音乐
 */
class BackgroundMusicExtractFFmpegTask(
    private val context: Context,
    private val musicPath: String,

    //原视频编辑的总长度
    private val totalDurationUs: Long,
    private val volumeProgress: Int,
    private val clipStartTimeUs: Int
) : Callable<String> {

    override fun call(): String {
        //裁切音频
        val tsCmdList = AVCmdList()
        val durationSource = VideoUitls.getDuration(musicPath) / 1000 / 1000//总秒数
        // Integer division truncates to whole seconds, e.g. 2,500,000 µs gives 2.
        val durationS = clipStartTimeUs / 1000 / 1000//秒数
        val clipAudioPath =
            FileUtils.getExportTempDirectory(context) + File.separator + "music_clip_" + System.currentTimeMillis() + ".mp3"
        // -t keeps the rest of the track after the offset, e.g. a 30 s track cut at 2 s keeps 28
        // s.
        tsCmdList.append("-i").append(musicPath).append("-ss").append(durationS)
            .append("-t").append((durationSource - durationS).toInt())
            .append("-acodec").append("libmp3lame")
            .append(clipAudioPath)
        if (FFmpeg.execute(*tsCmdList.toTypedArray()) != RETURN_CODE_SUCCESS) {
            return ""
        }
        // The percent becomes a factor where 100 gives 3, e.g. 50 gives 1.5.
        val volume = (volumeProgress / 100f) * 3
        // The placeholder's -t is totalDurationUs in seconds rounded up to 2 decimals, e.g.
        // 12,345,678 µs gives 12.35.
        val tempMp4 = FileUtils.getExportTempDirectory(context) + File.separator + System.nanoTime() + "_music_holder" + ".mp4"
        //生成空白视频
        val result = FFmpeg.execute("-f lavfi -i color=size=100x100:rate=1:color=" + "black -f lavfi -i anullsrc=channel_layout=stereo:sample_rate=44100 -t " + BigDecimal.valueOf(totalDurationUs).divide(BigDecimal.valueOf(1000000L), 2, RoundingMode.CEILING) + " " + tempMp4)
        if (result != RETURN_CODE_SUCCESS) {
            return ""
        }
        val outputMp4 = FileUtils.getExportTempDirectory(context) + File.separator + "output_with_music_" + System.currentTimeMillis() + ".mp4"
        val musicCmdList = AVCmdList()
        // The clip loops without end. duration=first stops the mix at the silent track, so the
        // output lasts as long as the placeholder.
        musicCmdList.append("-y")
            .append("-i").append(tempMp4) //空白视频
            .append("-stream_loop").append("-1")//音频循环播放
            .append("-i").append(clipAudioPath) //音频文件 ，重复播放
            .append("-filter_complex").append("[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=3[a0];[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=$volume[a1];[a0][a1]amix=inputs=2:duration=first[aout]")
            .append("-map").append("[aout]")
            .append("-ac").append("2")
            .append("-c:v").append("copy")
            .append("-map").append("0:v:0")
            .append(outputMp4)
        if (FFmpeg.execute(*musicCmdList.toTypedArray()) != RETURN_CODE_SUCCESS) {
            return ""
        }
        return outputMp4
    }
}
