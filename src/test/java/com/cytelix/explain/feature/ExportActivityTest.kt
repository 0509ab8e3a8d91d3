package com.cytelix.explain.feature

import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.MediaSection.MediaType
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.bean.RecordSubtitle
import com.cytelix.core.export.ExportStatus
import com.cytelix.core.export.fragment.ExportModeFragment
import com.cytelix.core.util.FileUtils
import com.cytelix.explain.MainActivity
import com.cytelix.explain.R
import com.cytelix.explain.host.Backend
import com.cytelix.explain.host.MediaDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        Backend.start()
    }

    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 90_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun seconds(path: String) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path)
        .start().inputStream.bufferedReader().readText().trim().toDouble()

    private fun open(data: ExplainData): ExportActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ExportActivity.launchActivity(main, data)
        val export = Robolectric.buildActivity(ExportActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil("pages") { export.findViewById<ViewPager>(R.id.export_mode_viewpager).adapter != null }
        return export
    }

    private fun page(export: ExportActivity, position: Int) =
        (export.findViewById<ViewPager>(R.id.export_mode_viewpager).adapter as ExportActivity.Adapter).getRegisteredFragment(position) as ExportModeFragment

    private fun imageWithRecord(recordPath: String): ExplainData {
        val image = File(ctx.cacheDir, "image.png").path
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1", image)
        val record = RecordSection(500_000, 1_500_000, true, recordPath, 0, mutableListOf(RecordSubtitle(500_000, "你好", 1, 1_500_000)))
        return ExplainData(mutableListOf(MediaSection(image, MediaType.Image, mutableListOf(record))))
    }

    @Test
    fun bothPagesExportThenSaveOnceAndFinishHome() {
        val record = File(ctx.cacheDir, "record.mp3").path
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=1", "-ac", "1", "-ar", "16000", record)
        val export = open(imageWithRecord(record))
        val all = page(export, 0)
        val part = page(export, 1)
        idleUntil("both exports") { all.exportStatus != ExportStatus.Exporting && part.exportStatus != ExportStatus.Exporting }
        assertEquals(ExportStatus.Complete, all.exportStatus)
        assertEquals(ExportStatus.Complete, part.exportStatus)
        assertTrue(all.completeOutputPath.startsWith(FileUtils.getExportOutputDirectory(ctx)))
        assertEquals(1.5, seconds(all.completeOutputPath), 0.15) // -t floor(2 s): the audio holder's 1 fps video track lasts 2 s
        assertEquals(View.VISIBLE, all.view!!.findViewById<View>(R.id.local_video_player).visibility)
        assertEquals(View.VISIBLE, export.findViewById<View>(R.id.complete_button).visibility)

        val album = File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
        export.findViewById<View>(R.id.save_button).performClick()
        idleUntil("album copy") { album.listFiles()?.singleOrNull()?.length() == File(all.completeOutputPath).length() }
        export.findViewById<View>(R.id.save_button).performClick()
        assertEquals("已经保存过视频了哦", ShadowToast.getTextOfLatestToast())
        assertEquals(1, album.listFiles()!!.size)

        export.findViewById<View>(R.id.complete_button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(export).nextStartedActivity.component!!.className)
        assertTrue(!File(all.completeOutputPath).exists())
    }

    @Test
    fun aFailedExportShowsItsErrorWithRetry() {
        val export = open(imageWithRecord(File(ctx.cacheDir, "missing.mp3").path))
        val all = page(export, 0)
        idleUntil("failure") { all.exportStatus == ExportStatus.Fail }
        val view = all.view!!
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.export_fail_container).visibility)
        assertTrue(view.findViewById<TextView>(R.id.export_fail_text).text.startsWith("音频生成失败"))
        view.findViewById<View>(R.id.export_fail_retry).performClick()
        assertEquals(ExportStatus.Exporting, all.exportStatus)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.progress_container).visibility)
        all.cancel()
    }
}
