/*
 * Collects the timestamps of the video samples between startTime and endTime as FrameSnapshot
 * entries. It seeks to startTime, reads samples into a reused 5 MB buffer, and stops at end of
 * stream or at the first sample later than endTime.
 */
package com.cytelix.core.extractor.task

import com.cytelix.core.extractor.VideoExtractor
import com.cytelix.core.mediacodec.FrameSnapshot
import java.nio.ByteBuffer
import java.util.concurrent.Callable

// 视频切段提取快照列
class ReadFrameSnapshotTask(
    val videoPath: String,
    val startTime: Long,
    val endTime: Long
) : Callable<List<FrameSnapshot>> {

    override fun call(): MutableList<FrameSnapshot> {
        val videoExtractor = VideoExtractor().apply {
            setDataSource(videoPath)
            getFormat()
        }
        videoExtractor.seekTo(startTime, 0)
        val inputBuffer = ByteBuffer.allocate(1024 * 1024 * 5)
        val result = arrayListOf<FrameSnapshot>()
        while (true) {
            inputBuffer.clear()
            val readSampleData = videoExtractor.readBuffer(inputBuffer)
            if (readSampleData < 0) {
                break
            }
            val currentTimestamp = videoExtractor.getCurrentTimestamp()
            // endTime is inclusive, and samples come back in read order without sorting.
            if (currentTimestamp > endTime) {
                break
            }
            result.add(FrameSnapshot(currentTimestamp))
        }
        videoExtractor.stop()
        return result
    }
}
