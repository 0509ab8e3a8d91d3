/*
 * Drives ExportActivity end to end under Robolectric: a test opens the export screen from the
 * editor or from MainActivity, then keeps idling the main looper until the export pages leave
 * Exporting. The finished files are measured with the ffprobe and ffmpeg programs run as
 * processes, so both must be on the path. Before each test the music player host is installed and
 * the backend started, and after it the editor's TTS link and the recorder are released. The three
 * tests cover a full export that is saved, finished and uploaded, a failing mix with retry, and
 * exports that outlive a recreated screen.
 */
package com.cytelix.explain.feature

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.MediaSection.MediaType
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.bean.RecordSubtitle
import com.cytelix.core.draft.DraftInstance
import com.cytelix.core.export.ExportStatus
import com.cytelix.core.export.fragment.ExportModeFragment
import com.cytelix.core.nui.TtsGenerator
import com.cytelix.core.record.RecordManager
import com.cytelix.core.util.FileUtils
import com.cytelix.explain.MainActivity
import com.cytelix.explain.R
import com.cytelix.explain.host.Backend
import com.cytelix.explain.host.MediaDevice
import com.cytelix.explain.host.MediaStoreHost
import com.cytelix.explain.host.MusicPlayerHost
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInBackend
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private var editor: ExplainEditActivity? = null

    @Before
    fun host() {
        MusicPlayerHost.install()
        Backend.start()
    }

    // the editor's singletons outlive a test (one sandbox): leave them as a fresh app finds them
    @After
    fun releaseSingletons() {
        editor?.let { TtsGenerator.detach(it) }
        RecordManager.release()
    }

    /**
     * Exports run off the main thread and post their results to the main looper, so each round
     * idles that looper and sleeps 50 ms before asking again; after 90 s check throws, naming what
     * was awaited.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 90_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun seconds(path: String, entries: String = "format=duration") = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", entries, "-of", "csv=p=0", path)
        .start().inputStream.bufferedReader().readText().trim().toDouble()

    /** Mean volume in dB of the 0.3 s of sound from [from] s. */
    private fun loudness(path: String, from: Double) = ProcessBuilder("ffmpeg", "-ss", "$from", "-t", "0.3", "-i", path, "-af", "volumedetect", "-f", "null", "-")
        .redirectErrorStream(true).start().inputStream.bufferedReader().readText().let { Regex("mean_volume: (\\S+) dB").find(it)!!.groupValues[1].toDouble() }

    /**
     * Position 0 is the page the tests call all and 1 the one they call part, whose output lasts
     * as long as the record alone.
     */
    private fun page(export: ExportActivity, position: Int) =
        (export.findViewById<ViewPager>(R.id.export_mode_viewpager).adapter as ExportActivity.Adapter).getRegisteredFragment(position) as ExportModeFragment

    /**
     * The pager's adapter is set only after setup returns, so page() can be used only once this
     * wait has seen it.
     */
    private fun startedExport(intent: Intent): ExportActivity {
        val export = Robolectric.buildActivity(ExportActivity::class.java, intent).setup().get()
        idleUntil("pages") { export.findViewById<ViewPager>(R.id.export_mode_viewpager).adapter != null }
        return export
    }

    /**
     * The image is one flat-coloured 320x240 picture, and its single record carries one subtitle
     * line.
     */
    private fun imageWithRecord(recordPath: String): MediaSection {
        val image = MediaStoreHost.image(File(Environment.getExternalStorageDirectory(), "DCIM/export.png"), 320, 240, 0xFF3D7CF0.toInt()).path
        val record = RecordSection(500_000, 1_500_000, true, recordPath, 0, mutableListOf(RecordSubtitle(500_000, "你好", 1, 1_500_000)))
        return MediaSection(image, MediaType.Image, mutableListOf(record))
    }

    @Test
    fun fromTheEditorBothPagesExportPlaySaveOnceUploadAndFinishHome() {
        val record = File(ctx.cacheDir, "record.mp3").path
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=1", "-ac", "1", "-ar", "16000", record)
        val clip = File(ctx.cacheDir, "clip.mp4").path // a video with its own sound, after the image
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "testsrc=s=64x48:r=25:d=0.8", "-f", "lavfi", "-i", "sine=f=880:d=0.8", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-shortest", clip)
        // Expected length of the full export: the image lasts until its record ends at 1_500_000
        // µs, plus the 0.8 s clip, giving 2.3 s.
        val data = ExplainData(mutableListOf(imageWithRecord(record), MediaSection(clip, MediaType.Video)))
        editor = Robolectric.buildActivity(ExplainEditActivity::class.java, Intent(ctx, ExplainEditActivity::class.java).putExtra("explainData", data))
            .setup().get()
        editor!!.findViewById<View>(R.id.next_step).performClick() // job 14: the draft is saved on export
        assertEquals(1, DraftInstance.getLastDraft()!!.mediaSections[0].recordSections.size)
        // The export screen is built from the intent the editor started, so it gets the same data
        // the editor sent.
        val export = startedExport(shadowOf(editor).nextStartedActivity)

        val all = page(export, 0)
        val part = page(export, 1)
        // Both pages export at once; the wait ends only when neither is still Exporting.
        idleUntil("both exports") { all.exportStatus != ExportStatus.Exporting && part.exportStatus != ExportStatus.Exporting }
        assertEquals(ExportStatus.Complete, all.exportStatus)
        assertEquals(ExportStatus.Complete, part.exportStatus)
        // The exported bytes are kept to compare with the album copy and the upload later.
        val video = File(all.completeOutputPath).readBytes()

        // finish before anything was saved asks first
        export.findViewById<View>(R.id.complete_button).performClick()
        // No activity starts yet; tv_cancel then closes the prompt that was shown instead.
        assertNull(shadowOf(export).nextStartedActivity)
        export.findViewById<View>(R.id.tv_cancel).performClick()

        export.findViewById<View>(R.id.save_button).performClick()
        // A second tap on save does not save again; it only shows the toast asserted next.
        export.findViewById<View>(R.id.save_button).performClick()
        assertEquals("已经保存过视频了哦", ShadowToast.getTextOfLatestToast())
        export.findViewById<View>(R.id.complete_button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(export).nextStartedActivity.component!!.className)
        // Once finished, the export temp directory holds no files.
        assertTrue(!File(FileUtils.getExportTempDirectory(ctx)).list()!!.any())

        assertTrue(all.completeOutputPath.startsWith(FileUtils.getExportOutputDirectory(ctx)))
        assertEquals(2.3, seconds(all.completeOutputPath, "stream=duration"), 0.1) // the image to its record's end, then the video, not cut to whole seconds
        assertEquals(1.0, seconds(part.completeOutputPath), 0.1) // the record
        // 1.6 s is past the image's 1.5 s, so the second measure falls inside the clip.
        assertTrue(loudness(all.completeOutputPath, 0.1) < -80 && loudness(all.completeOutputPath, 1.6) > -50) // silence, then the video's own sound
        assertTrue(all.view!!.findViewById<ProgressBar>(R.id.progress_bar).progress > 0)
        val player = all.view!!.findViewById<StandardGSYVideoPlayer>(R.id.local_video_player)
        idleUntil("playback") { player.currentState == GSYVideoView.CURRENT_STATE_PLAYING }

        // the album copy and job 16's upload, both still running after finish, get the whole file
        val album = File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
        // The copy keeps running after finish, so its length is polled until it equals the
        // exported file's size.
        idleUntil("album copy") { album.listFiles()?.singleOrNull()?.length() == video.size.toLong() }
        idleUntil("upload") { StandInBackend.objects().values.any { it.contentEquals(video) } }
        // Only the last two token requests are checked, so requests made earlier in the test don't
        // count.
        val sts = StandInBackend.requests().filter { it.path.endsWith("oss/producevideo/getStsToken") }.takeLast(2)
        assertEquals(listOf("POST", "GET"), sts.map { it.method }) // the app's token, then the SDK's credentials for it
    }

    @Test
    fun aFailedExportShowsItsErrorWithRetry() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The file holds plain text, so the audio step fails and the page shows its error.
        val broken = File(ctx.cacheDir, "broken.mp3").apply { writeText("no sound") }.path // a record the mix can't read
        ExportActivity.launchActivity(main, ExplainData(mutableListOf(imageWithRecord(broken))))
        val all = page(startedExport(shadowOf(main).nextStartedActivity), 0)
        idleUntil("failure") { all.exportStatus == ExportStatus.Fail }
        val view = all.view!!
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.export_fail_container).visibility)
        assertTrue(view.findViewById<TextView>(R.id.export_fail_text).text.startsWith("音频生成失败"))
        // Retry starts again at once: the status and the progress view change before the looper
        // runs.
        view.findViewById<View>(R.id.export_fail_retry).performClick()
        assertEquals(ExportStatus.Exporting, all.exportStatus)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.progress_container).visibility)
        // Cancelling stops the retried export so it doesn't outlast this test.
        all.cancel()
    }

    @Test
    fun anExportEndingAfterItsPageWasRecreatedDoesNotCrash() {
        val record = File(ctx.cacheDir, "record.mp3").path
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=1", "-ac", "1", "-ar", "16000", record)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ExportActivity.launchActivity(main, ExplainData(mutableListOf(imageWithRecord(record))))
        val controller = Robolectric.buildActivity(ExportActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        idleUntil("pages") { controller.get().findViewById<ViewPager>(R.id.export_mode_viewpager).adapter != null }
        // The pages from before recreate are kept, so their exports can be watched after their
        // views are gone.
        val old = (0..1).map { page(controller.get(), it) }
        controller.recreate() // the screen turned while exporting: the pages' views are gone
        // Two pages before recreate and two after make four fragments; every one must still reach
        // Complete without crashing.
        val pages = old + (0..1).map { page(controller.get(), it) }
        idleUntil("the exports") { pages.none { it.exportStatus == ExportStatus.Exporting } }
        assertEquals(List(4) { ExportStatus.Complete }, pages.map { it.exportStatus })
    }
}
