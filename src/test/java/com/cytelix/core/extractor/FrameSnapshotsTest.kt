package com.cytelix.core.extractor

import android.app.Activity
import android.media.MediaCodec
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.cytelix.core.R
import com.cytelix.core.extractor.task.ExtractVideoFrameSnapshotTask
import com.cytelix.core.mediacodec.FrameSnapshot
import com.cytelix.core.util.VideoUitls
import com.cytelix.core.util.mmkv.MMKVUtil
import com.cytelix.core.widget.window.FrameSnapshotsPreparingWindow
import com.cytelix.explain.host.MediaDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class FrameSnapshotsTest {
    @get:Rule val folder = TemporaryFolder()

    // a test that fails while samples are held must not hold the next one
    @After fun release() { MediaDevice.gate = null }

    private val noProgress = object : ExtractorUtil.VideoFramePrepareListener {
        override fun onComplete() {}
        override fun onError() {}
        override fun onProgress(videoPath: String, totalPts: Long, currentPts: Long) {}
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun preparingWindowShowsProgressCancelsAndCompletes() {
        val video = MediaDevice.makeVideo(folder.newFile("job5.mp4"))
        val times = MediaDevice.sampleTimes(video)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val decor = activity.window.decorView as ViewGroup
        var completed = 0
        val listener = object : FrameSnapshotsPreparingWindow.FrameSnapshotsPreparingListener {
            override fun onComplete() { completed++ }
        }

        // held after 15 samples: the window shows after 500 ms with the summed progress
        MediaDevice.gate = Semaphore(15)
        FrameSnapshotsPreparingWindow.show(activity, listOf(video), listener)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val window = decor.getChildAt(decor.childCount - 1) as FrameSnapshotsPreparingWindow
        assertTrue(window.isShow)
        val percent = "${times[14] * 100 / VideoUitls.getDuration(video)}%"
        until { window.findViewById<TextView>(R.id.progress_text).text == percent }

        // cancel stops the task; nothing is cached and the listener is not told
        window.findViewById<TextView>(R.id.cancel).performClick()
        assertFalse(window.isShow)
        until { ReflectionHelpers.getField<List<*>>(ExtractorUtil, "tasks").isEmpty() } // the preparing thread has ended on the cancel
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, completed)
        assertTrue(ExtractorUtil.needPrepared(listOf(video)))

        // a quick run completes before the window would show; the video then needs no preparing
        MediaDevice.gate = null
        FrameSnapshotsPreparingWindow.show(activity, listOf(video), listener)
        until { completed == 1 }
        assertFalse((0 until decor.childCount).any { decor.getChildAt(it) is FrameSnapshotsPreparingWindow })
        assertFalse(ExtractorUtil.needPrepared(listOf(video)))
        assertEquals(MediaCodec.BUFFER_FLAG_END_OF_STREAM, ExtractorUtil.getFrameSnapshots(video).last().flags)
        assertTrue(MMKVUtil.getString("snapshots_pts_$video", "").startsWith("0_0,40000_33333,"))
    }

    @Test
    fun taskKeepsA40msGridOfNearestFramesWhenTheLastSampleIsNearTheDuration() {
        val video = MediaDevice.makeVideo(folder.newFile("grid.mp4"))
        val last = MediaDevice.sampleTimes(video).last()
        val snapshots = ExtractVideoFrameSnapshotTask(video, last + 1_000_000, noProgress).call().frameSnapshots
        assertEquals(listOf(0L to 0L, 40_000L to 33_333L, 80_000L to 66_667L, 120_000L to 133_333L),
            snapshots.take(4).map { it.pts to it.realPts })
        assertEquals(960_000L to 966_667L, snapshots.last().let { it.pts to it.realPts })
        assertEquals(25, snapshots.size)
        assertTrue(snapshots.all { it.markUse })

        assertTrue(ExtractVideoFrameSnapshotTask(video, last + 1_000_001, noProgress).call().frameSnapshots.isEmpty())
    }

    @Test
    fun snapshotsCacheRoundTripsThroughMmkv() {
        val path = "/videos/cached.mp4"
        ExtractorUtil.cacheFrameSnapshots(path, listOf(FrameSnapshot(0, 0), FrameSnapshot(40_000, 33_333)))
        ExtractorUtil.cacheFrameSnapshots("/videos/empty.mp4", emptyList())
        // drop the memory copy: the next read comes from MMKV
        ExtractorUtil::class.java.getDeclaredField("frameSnapshotsCache").apply { isAccessible = true }
            .let { (it.get(ExtractorUtil) as MutableMap<*, *>).clear() }

        val loaded = ExtractorUtil.getFrameSnapshots(path)
        assertEquals(listOf(0L to 0L, 40_000L to 33_333L), loaded.map { it.pts to it.realPts })
        assertEquals(listOf(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM), loaded.map { it.flags })
        assertTrue(loaded.all { it.videoPath == path })
        assertTrue(ExtractorUtil.needPrepared(listOf(path, "/videos/empty.mp4")))
        assertFalse(ExtractorUtil.needPrepared(listOf(path)))
    }
}
