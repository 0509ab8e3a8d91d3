/*
 * Reads every sample timestamp of a video and turns them into a 40ms grid of snapshots that each
 * point at the nearest real frame. call() runs getFrameSnapShots() with progress callbacks and
 * rejects the list through checkAvailable(). It then merges marker snapshots into the sorted list
 * and sets each marker's realPts. Only the markers are returned, inside ExtractResult.
 */
package com.cytelix.core.extractor.task

import android.util.Log
import com.cytelix.core.extractor.ExtractorUtil
import com.cytelix.core.extractor.VideoExtractor
import com.cytelix.core.mediacodec.FrameSnapshot
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import kotlin.math.abs

// 提取视频帧快照列，并按 40ms 间隔对齐到最近的真实帧
class ExtractVideoFrameSnapshotTask(
    val videoPath: String,
    private val durationUs: Long,
    private val videoFramePrepareListener: ExtractorUtil.VideoFramePrepareListener
) : Callable<ExtractVideoFrameSnapshotTask.ExtractResult> {

    override fun call(): ExtractResult {
        val dstSnapList = getFrameSnapShots()
        // An empty read, or one whose last pts is more than 1 second (1e6 us) from durationUs,
        // gives an empty result.
        if (!checkAvailable(dstSnapList)) {
            return ExtractResult(videoPath, arrayListOf())
        }
        // These are read before sorting, so they are the first and last samples in read order, not
        // necessarily the smallest and largest pts.
        val firstOriginFramePts = dstSnapList.first().pts
        val lastOriginFramePts = dstSnapList.last().pts
        dstSnapList.sortBy { fs ->
            fs.pts
        }
        val result = arrayListOf<FrameSnapshot>()
        // With a largest pts of 100000 this is 2, and the inclusive range below adds markers at 0,
        // 40000 and 80000.
        val newSize = dstSnapList.last().pts / 40000L
        // 插入每 40ms 一个的标记帧
        for (i in 0..newSize) {
            dstSnapList.add(FrameSnapshot(i * 40000L, markUse = true))
        }
        // sortBy is stable, so a marker with the same pts as a real frame lands after that frame.
        dstSnapList.sortBy { fs ->
            fs.pts
        }
        // 为每个标记帧找到前后最近的真实帧，取距离更近者的 pts
        for (i in dstSnapList.indices) {
            if (dstSnapList[i].markUse) {
                var preAdjust: FrameSnapshot = dstSnapList[if (i == 0) 0 else i - 1]
                var preAdjustIndex = i - 1
                while (preAdjust.markUse && preAdjustIndex >= 0) {
                    preAdjust = dstSnapList[preAdjustIndex]
                    preAdjustIndex--
                }
                var nextAdjust: FrameSnapshot =
                    dstSnapList[if (i == dstSnapList.size - 1) dstSnapList.size - 1 else i + 1]
                var nextAdjustIndex = i + 1
                while (nextAdjust.markUse && nextAdjustIndex <= dstSnapList.size - 1) {
                    nextAdjust = dstSnapList[nextAdjustIndex]
                    nextAdjustIndex++
                }
                // Ties go to the earlier frame: marker 40000 between frames 33366 and 66733 has
                // distances 6634 and 26733, so 33366 is chosen.
                val realPts =
                    if (abs(preAdjust.pts - dstSnapList[i].pts) <= abs(nextAdjust.pts - dstSnapList[i].pts)) preAdjust.pts else nextAdjust.pts
                // Clamps realPts so it never falls before the first read frame's pts.
                dstSnapList[i].realPts = maxOf(realPts, firstOriginFramePts)
                result.add(dstSnapList[i])
            }
        }
        Log.e(
            "ExtractResult",
            "firstPts = ${result.first().pts} , firstOriginFramePts = $firstOriginFramePts , lastPts = ${result.last().pts} , lastOriginFramePts = $lastOriginFramePts"
        )
        return ExtractResult(videoPath, result)
    }

    /**
     * Reads samples one by one into a reused 5 MB buffer and reports each timestamp as progress
     * against durationUs; a negative read size ends the loop.
     */
    private fun getFrameSnapShots(): MutableList<FrameSnapshot> {
        val videoExtractor = VideoExtractor().apply {
            setDataSource(videoPath)
            getFormat()
        }
        val inputBuffer = ByteBuffer.allocate(1024 * 1024 * 5)
        val result = arrayListOf<FrameSnapshot>()
        while (true) {
            // Checked once per sample, so interrupting the task's thread stops the scan with
            // InterruptedException.
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("取消了？")
            }
            inputBuffer.clear()
            val readSampleData = videoExtractor.readBuffer(inputBuffer)
            if (readSampleData < 0) {
                break
            }
            val currentTimestamp = videoExtractor.getCurrentTimestamp()
            result.add(FrameSnapshot(currentTimestamp))
            videoFramePrepareListener.onProgress(
                videoPath,
                durationUs,
                currentTimestamp
            )
        }
        videoExtractor.stop()
        return result
    }

    private fun checkAvailable(frameSnapshots: List<FrameSnapshot>): Boolean {
        return frameSnapshots.isNotEmpty() && abs(frameSnapshots.last().pts - durationUs) <= 1e6
    }

    data class ExtractResult(
        val videoPath: String,
        val frameSnapshots: MutableList<FrameSnapshot>
    )
}
