package com.cytelix.core.export

import org.robolectric.RuntimeEnvironment
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.MediaSection.MediaType
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.export.listener.ExportListener
import com.cytelix.core.export.task.AudioExportTask
import com.cytelix.core.export.task.VideoExportTask
import com.cytelix.explain.host.MediaDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportRulesTest {
    private fun rec(start: Long, end: Long) = RecordSection(start, end, true)

    @Test
    fun partSectionsAreEachRecordInOrderAndSumTheirSpans() {
        val image = MediaSection("a.jpg", MediaType.Image, mutableListOf(rec(5_000_000, 8_000_000), rec(0, 2_000_000)))
        val data = ExplainData(mutableListOf(image, MediaSection("b.mp4"), MediaSection("c.mp4", MediaType.Video, mutableListOf(rec(1_000_000, 1_500_000)))))
        val parts = preparePartExportSection(data)
        assertEquals(listOf("a.jpg" to 0L, "a.jpg" to 5_000_000L, "c.mp4" to 1_000_000L), parts.map { it.mediaPath to it.recordSection.startPts })
        assertEquals(5_000_000L, image.recordSections[0].startPts) // the section's own list keeps its order
        assertEquals(5_500_000L, calculateDurationUs(parts))
        assertEquals(0L, calculateDurationUs(emptyList()))
    }

    @Test
    fun sectionDurationPerMode() {
        val path = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "v.mp4").path
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "color=s=16x16:r=1:d=7", "-c:v", "libx264", path)
        val video = MediaSection(path, MediaType.Video, mutableListOf(rec(0, 1_000_000), rec(3_000_000, 4_500_000)))
        assertEquals(7_000_000L, video.getMediaSectionDurationUs(ExportMode.All))
        assertEquals(2_500_000L, video.getMediaSectionDurationUs(ExportMode.Part))
        val bareImage = MediaSection("i.jpg", MediaType.Image)
        assertEquals(2_000_000L, bareImage.getMediaSectionDurationUs(ExportMode.All))
        assertEquals(0L, bareImage.getMediaSectionDurationUs(ExportMode.Part))
        val image = MediaSection("i.jpg", MediaType.Image, mutableListOf(rec(0, 1_000_000), rec(2_000_000, 3_200_000)))
        assertEquals(3_200_000L, image.getMediaSectionDurationUs(ExportMode.Part))
        assertEquals(0L, MediaSection("c.mp4", MediaType.Camera).getMediaSectionDurationUs(ExportMode.All))
    }

    @Test
    fun exporterRefusesEmptyDataAndPartModeWithoutRecords() {
        val ctx = RuntimeEnvironment.getApplication()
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
        assertEquals("合成素材为空", refusal(ExplainData(), ExportMode.All))
        assertEquals("没有添加录音，无法合成", refusal(ExplainData(mutableListOf(MediaSection("i.jpg", MediaType.Image))), ExportMode.Part))
    }
}
