package com.cytelix.core.export.task

import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.VolumeSetting
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.MediaSection.MediaType
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.bean.RecordSubtitle
import com.cytelix.core.bean.SubtitleTtsData
import com.cytelix.core.export.ExportMode
import com.cytelix.core.export.task.extract.AudioExtractTask
import com.cytelix.core.http.MusicBean
import com.cytelix.core.util.VideoUitls
import com.cytelix.core.util.mmkv.MMKVUtil
import com.cytelix.explain.host.MediaDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioExportTaskTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun tone(name: String, seconds: Int) = File(ctx.cacheDir, name).apply {
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=$seconds", "-ac", "1", "-ar", "16000", path)
    }.path

    private fun seconds(path: String) = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", "stream=duration", "-of", "csv=p=0", path)
        .start().inputStream.bufferedReader().readText().trim().toDouble()

    /** Mean volume in dB of the whole sound. */
    private fun loudness(path: String) = ProcessBuilder("ffmpeg", "-i", path, "-af", "volumedetect", "-f", "null", "-")
        .redirectErrorStream(true).start().inputStream.bufferedReader().readText().let { Regex("mean_volume: (\\S+) dB").find(it)!!.groupValues[1].toDouble() }

    /** Runs the task and gives its output with the mix command it logged, the holder path replaced by HOLDER. */
    private fun mix(data: ExplainData, mode: ExportMode, holderSeconds: Double): Pair<String, String> {
        ShadowLog.clear()
        val out = AudioExportTask(ctx, data, mode).call()
        val cmd = ShadowLog.getLogsForTag("AudioExportTask").map { it.msg }.last { it.startsWith("cmd = ") }
        val holder = Regex("-i (\\S+_voice_holder\\.mp4)").find(cmd)!!.groupValues[1]
        return out to cmd.replace(holder, "HOLDER").also { assertEquals(holderSeconds, seconds(holder), 0.05) }
    }

    @Test
    fun allModeDelaysRecordsBySectionOffsetsOverAHolderOfTheWholeLength() {
        val r1 = tone("r1.mp3", 1)
        val r2 = tone("r2.mp3", 1)
        val data = ExplainData(mutableListOf(
            MediaSection("i1.jpg", MediaType.Image, mutableListOf(RecordSection(500_000, 1_500_000, true, r1))),
            MediaSection("i2.jpg", MediaType.Image),
            MediaSection("i3.jpg", MediaType.Image, mutableListOf(RecordSection(0, 1_000_000, true, r2)))))
        val (out, cmd) = mix(data, ExportMode.All, 4.5)
        assertEquals("cmd = -i HOLDER -i $r1 -i $r2 -filter_complex \"[1]adelay=500|500[aud1];[2]adelay=3500|3500[aud2];" +
                "[0][aud1][aud2]amix=3:dropout_transition=1000000,volume=3\" -c:v copy $out", cmd)
        assertEquals(4.5, seconds(out), 0.1)
    }

    @Test
    fun partModePlacesTtsFilesWithinTheirRecordOnTheJoinedRecords() {
        val t1 = tone("t1.mp3", 1)
        val subtitle = RecordSubtitle(2_500_000, "你好", 1, 3_500_000, SubtitleTtsData(t1, 1_000_000, "你好", "v"))
        val data = ExplainData(mutableListOf(
            MediaSection("i1.jpg", MediaType.Image, mutableListOf(RecordSection(0, 1_200_000, true))),
            MediaSection("i2.jpg", MediaType.Image, mutableListOf(RecordSection(2_000_000, 4_000_000, true, "", 0, mutableListOf(subtitle))))))
        data.editSettings.ttsSetting.enable = true
        val (out, cmd) = mix(data, ExportMode.Part, 3.2)
        assertEquals("cmd = -i HOLDER -i $t1 -filter_complex \"[1]adelay=1700|1700[aud1];[0][aud1]amix=2:dropout_transition=1000000,volume=2\" -c:v copy $out", cmd)
        assertEquals(2.7, seconds(out), 0.1) // the mix ends with the last voice
    }

    @Test
    fun allModeLeavesOutARecordWhoseFileIsMissing() {
        val r1 = tone("r1.mp3", 1)
        val data = ExplainData(mutableListOf(MediaSection("i1.jpg", MediaType.Image,
            mutableListOf(RecordSection(0, 1_000_000, true, r1), RecordSection(1_000_000, 2_000_000, true, File(ctx.cacheDir, "gone.mp3").path)))))
        val (out, cmd) = mix(data, ExportMode.All, 2.0)
        assertEquals("cmd = -i HOLDER -i $r1 -filter_complex \"[1]adelay=0|0[aud1];[0][aud1]amix=2:dropout_transition=1000000,volume=2\" -c:v copy $out", cmd)
    }

    @Test
    fun aVideosSoundIsExtractedToItsEnd() {
        val video = File(ctx.cacheDir, "v.mp4").path
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "testsrc=s=64x48:r=25:d=1", "-f", "lavfi", "-i", "sine=f=440:d=1", "-ar", "8000", "-c:v", "libx264", "-pix_fmt", "yuv420p", video)
        val out = AudioExtractTask(ctx, video, VolumeSetting()).call()
        assertEquals(seconds(video), seconds(out), 0.05) // a 1024-sample buffer at 8 kHz is 0.128 s
    }

    @Test
    fun aQuietBufferWhoseLowestSampleIsMinusOneKeepsItsSound() {
        val video = File(ctx.cacheDir, "v.mov").path // a half-wave tone one step below zero: each buffer's lowest sample is -1
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "testsrc=s=64x48:r=25:d=1", "-f", "lavfi", "-i", "aevalsrc=0.3*max(sin(2*PI*440*t)\\,0)-1/32768:s=8000:d=1",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "pcm_s16le", video)
        assertTrue(loudness(AudioExtractTask(ctx, video, VolumeSetting()).call()) > -50)
    }

    @Test
    fun musicClippedAtItsEndIsLeftOutAndTheExportEnds() {
        val music = tone("music.mp3", 1)
        MMKVUtil.putString("http://music/end.mp3", music)
        val data = ExplainData(mutableListOf(MediaSection("i1.jpg", MediaType.Image)))
        data.editSettings.bgMusicSetting.apply {
            enable = true
            musicBean = MusicBean("1", "", "http://music/end.mp3", "end")
            clipStartTimeUs = VideoUitls.getDuration(music).toInt()
        }
        val task = FutureTask { mix(data, ExportMode.All, 2.0) }
        Thread(task).apply { isDaemon = true }.start()
        val (out, cmd) = task.get(2, TimeUnit.MINUTES)
        assertEquals("cmd = -i HOLDER -filter_complex \"[0]amix=1:dropout_transition=1000000,volume=1\" -c:v copy $out", cmd)
    }
}
