/*
 * Tests FrameCacheManager for a 32x16 video whose snapshots are seeded into ExtractorUtil's cache
 * under a path unique to the test instance. manager seeds snapshots on a 40 ms grid and builds the
 * manager. awaitOnDisk polls for up to a minute until the manager reports a frame's file as
 * available. The tests cover where a seek's queue starts and which frame it targets, how an
 * earlier or concurrent cancelPrepare affects a prepare, and reading a raw frame cached on disk
 * from a seek time before it.
 */
package com.cytelix.core.dispatcher

import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.cytelix.core.bean.VideoFrameInfo
import com.cytelix.core.extractor.ExtractorUtil
import com.cytelix.core.mediacodec.FrameSnapshot
import com.cytelix.core.mediacodec.YuvFrame
import com.cytelix.core.util.VideoInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.OutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class FrameCacheManagerTest {
    /**
     * The nanosecond suffix gives each test its own cache key, so another test's seeded snapshots
     * do not mix in.
     */
    private val path = "/clips/c${System.nanoTime()}.mp4"
    /**
     * One 4:2:0 frame of 32x16: 512 luma bytes plus half as many chroma bytes, 768 in all.
     */
    private val frameBytes = 32 * 16 * 3 / 2

    /** count snapshots on the 40 ms grid, each decoded sample 3 ms after its grid time. */
    private fun manager(count: Int): FrameCacheManager {
        ExtractorUtil.cacheFrameSnapshots(path, List(count) { FrameSnapshot(it * 40_000L, it * 40_000L + 3_000, videoPath = path) })
        return FrameCacheManager(VideoInfo().apply { videoPath = path; videoWidth = 32; videoHeight = 16 })
    }

    private fun awaitOnDisk(manager: FrameCacheManager, pts: Long) {
        val end = System.currentTimeMillis() + 60_000
        while (!manager.isYuvFrameCacheAvailableFromFile(pts) && System.currentTimeMillis() < end) Thread.sleep(5)
    }

    @Test
    fun seekQueuesFromTheSeekFrameAndTargetsTheFirstUncachedOne() {
        val manager = manager(10)
        // With nothing cached, 130_000 falls between the grid frames 120_000 and 160_000, and the
        // queue head and target are both 160_000.
        val result = manager.prepareSnapshots(130_000)
        assertFalse(result.canceled)
        assertEquals(160_000L, result.targetPts)
        assertEquals(160_000L, manager.getFrameSnapshot().pts)
        assertEquals(BaseFrameCacheManager.SNAPSHOT_QUEUE_SIZE - 1, manager.size()) // padded with the last frame

        manager.clearAllCachedFrame()
        // Once 160_000 and 200_000 are on disk, the same seek targets 240_000, the next grid frame
        // not yet cached.
        listOf(160_000L, 200_000L).forEach { manager.cacheFrameToDisk(YuvFrame(ByteArray(frameBytes), 32, 16, it)) }
        awaitOnDisk(manager, 200_000)
        assertEquals(240_000L, manager.prepareSnapshots(130_000).targetPts)
    }

    @Test
    fun cancelAbortsOnlyThePrepareItArrivesDuring() {
        val manager = manager(10)
        // This cancel arrives before any prepare is running, and the next prepare must not see it.
        manager.cancelPrepare() // an earlier seek's cancel
        assertFalse(manager.prepareSnapshots(0).canceled)
        manager.clearAllCachedFrame()

        // a newer seek cancels while this one is preparing (when it logs its target)
        val logs = ShadowLog.stream
        ShadowLog.stream = PrintStream(object : OutputStream() {
            private val text = StringBuilder()
            override fun write(b: Int) {
                text.append(b.toChar())
                if (text.endsWith("want seek to")) manager.cancelPrepare()
            }
        })
        try {
            assertTrue(manager.prepareSnapshots(0).canceled)
        } finally {
            ShadowLog.stream = logs
        }
    }

    @Test
    fun rawFrameIsConvertedWhenReadAtASeekPositionBetweenFrames() {
        val manager = manager(3)
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 16)
        // Planar YUV420 is registered for the frame size so the raw bytes cached next can be
        // converted; the array check below expects them unchanged.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
        manager.putVideoFrameInfo(VideoFrameInfo(32, 16, format))
        // A varied byte pattern, so a moved or altered byte fails the array comparison.
        val raw = ByteArray(frameBytes) { (it % 251).toByte() }
        manager.cacheOriginFrameInfoToDisk(40_000, raw)
        awaitOnDisk(manager, 40_000)

        // 25_000 lies between the snapshots at 0 and 40_000, and the frame read is the raw one
        // cached at 40_000.
        val frame = manager.getFrame(25_000)!!
        assertEquals(40_000L, frame.pts)
        assertArrayEquals(raw, frame.yuvData)
    }
}
