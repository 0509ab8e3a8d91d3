/*
 * Tests the rules of export. It checks how record sections are gathered in order and summed for
 * part export, how long each kind of media section counts in each ExportMode, and which data the
 * Exporter refuses and with what message. It also checks that video export tasks finish when a
 * part runs to the video's end, when cancelled mid-image and when cancelled before starting. Tasks
 * run on daemon threads through FutureTask, as started does, and are awaited for at most 90 s.
 * Fixtures are generated with ffmpeg or MediaStoreHost in the app's cache folder.
 */
package com.cytelix.core.export

import org.robolectric.RuntimeEnvironment
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.MediaSection.MediaType
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.export.listener.ExportListener
import com.cytelix.core.export.task.AudioExportTask
import com.cytelix.core.export.task.VideoExportTask
import com.cytelix.core.export.task.base.BaseExportTask
import com.cytelix.explain.host.MediaDevice
import com.cytelix.explain.host.MediaStoreHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExportRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A record section with only its start, end and the true flag.
     */
    private fun rec(start: Long, end: Long) = RecordSection(start, end, true)

    /** The task run on its own thread, as the exporter runs it. */
    private fun started(task: VideoExportTask) = FutureTask(task).also { Thread(it).apply { isDaemon = true }.start() }

    @Test
    fun partSectionsAreEachRecordInOrderAndSumTheirSpans() {
        // The image's records are given out of order: 5..8 s before 0..2 s.
        val image = MediaSection("a.jpg", MediaType.Image, mutableListOf(rec(5_000_000, 8_000_000), rec(0, 2_000_000)))
        val data = ExplainData(mutableListOf(image, MediaSection("b.mp4"), MediaSection("c.mp4", MediaType.Video, mutableListOf(rec(1_000_000, 1_500_000)))))
        // Each record becomes its own part, in start order within its section, and b.mp4 adds
        // none. The spans sum as 2_000_000 + 3_000_000 + 500_000 = 5_500_000.
        val parts = preparePartExportSection(data)
        assertEquals(listOf("a.jpg" to 0L, "a.jpg" to 5_000_000L, "c.mp4" to 1_000_000L), parts.map { it.mediaPath to it.recordSection.startPts })
        assertEquals(5_000_000L, image.recordSections[0].startPts) // the section's own list keeps its order
        assertEquals(5_500_000L, calculateDurationUs(parts))
        assertEquals(0L, calculateDurationUs(emptyList()))
    }

    @Test
    fun sectionDurationPerMode() {
        val path = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "v.mp4").path
        // Writes a 16x16 clip of seven seconds at one frame per second.
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "color=s=16x16:r=1:d=7", "-c:v", "libx264", path)
        val video = MediaSection(path, MediaType.Video, mutableListOf(rec(0, 1_000_000), rec(3_000_000, 4_500_000)))
        // All mode counts the whole 7 s video; Part mode sums its records, 1_000_000 + 1_500_000 =
        // 2_500_000.
        assertEquals(7_000_000L, video.getMediaSectionDurationUs(ExportMode.All))
        assertEquals(2_500_000L, video.getMediaSectionDurationUs(ExportMode.Part))
        val bareImage = MediaSection("i.jpg", MediaType.Image)
        // An image without records counts 2 s in All mode and nothing in Part mode.
        assertEquals(2_000_000L, bareImage.getMediaSectionDurationUs(ExportMode.All))
        assertEquals(0L, bareImage.getMediaSectionDurationUs(ExportMode.Part))
        val image = MediaSection("i.jpg", MediaType.Image, mutableListOf(rec(0, 1_000_000), rec(2_000_000, 3_200_000)))
        // With records, Part mode gives 3_200_000, the last record's end, rather than their
        // 2_200_000 sum.
        assertEquals(3_200_000L, image.getMediaSectionDurationUs(ExportMode.Part))
        assertEquals(0L, MediaSection("c.mp4", MediaType.Camera).getMediaSectionDurationUs(ExportMode.All))
    }

    @Test
    fun exporterRefusesEmptyDataAndPartModeWithoutRecords() {
        val ctx = RuntimeEnvironment.getApplication()
        // Runs the Exporter on the test thread and returns the message passed to onError, or null
        // if there was none.
        fun refusal(data: ExplainData, mode: ExportMode): String? {
            var error: String? = null
            val listener = object : ExportListener {
                override fun onProgress(progress: Int) {}
                override fun onComplete(outputPath: String) {}
                override fun onError(message: String) { error = message }
            }
            Exporter(ctx, VideoExportTask(ctx, data, mode), AudioExportTask(ctx, data, mode), listener, data, mode).run()
            return error
        }
        // Empty data is refused in All mode, and a section without records is refused in Part
        // mode, each with its own message.
        assertEquals("合成素材为空", refusal(ExplainData(), ExportMode.All))
        assertEquals("没有添加录音，无法合成", refusal(ExplainData(mutableListOf(MediaSection("i.jpg", MediaType.Image))), ExportMode.Part))
    }

    @Test
    fun partVideoExportFromWithinTheVideoToItsEndEnds() {
        val path = File(ctx.cacheDir, "clip.mp4").path
        // Writes a one-second, 64x48 test pattern at 25 fps in yuv420p.
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "testsrc=s=64x48:r=25:d=1", "-c:v", "libx264", "-pix_fmt", "yuv420p", path)
        // The record runs from 0.5 s to the clip's end, so the exported part should last 0.5 s.
        val data = ExplainData(mutableListOf(MediaSection(path, MediaType.Video, mutableListOf(rec(500_000, 1_000_000)))))
        val out = started(VideoExportTask(ctx, data, ExportMode.Part)).get(90, TimeUnit.SECONDS) // the decoder's end buffer is stamped 0, before the start
        // ffprobe prints the output container's duration in seconds, which must match the part's
        // duration within 0.1 s.
        val seconds = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", out).start()
            .inputStream.bufferedReader().readText().trim().toDouble()
        assertEquals(calculateDurationUs(preparePartExportSection(data)) / 1e6, seconds, 0.1)
    }

    @Test
    fun aVideoExportCancelledInAnImageSectionOrBeforeItStartsReturns() {
        val image = MediaStoreHost.image(File(ctx.cacheDir, "long.png"), 320, 240, 0xFF3D7CF0.toInt()).path
        // One record of 3_600_000_000 us, an hour of image frames.
        val data = ExplainData(mutableListOf(MediaSection(image, MediaType.Image, mutableListOf(rec(0, 3_600_000_000)))))
        val task = VideoExportTask(ctx, data, ExportMode.All)
        val drawn = CountDownLatch(1)
        // The latch opens at the first progress report, so the cancel lands while the image's
        // frames are being drawn.
        task.progressListener = object : BaseExportTask.ProgressListener { override fun onProgress(progress: Int) = drawn.countDown() }
        val export = started(task)
        assertTrue(drawn.await(90, TimeUnit.SECONDS))
        task.cancel()
        export.get(90, TimeUnit.SECONDS) // the hour's frames are not drawn on
        started(VideoExportTask(ctx, data, ExportMode.All).apply { cancel() }).get(90, TimeUnit.SECONDS) // its muxer never started
    }
}
