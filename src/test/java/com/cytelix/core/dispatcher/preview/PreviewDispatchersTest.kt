/*
 * Opens ExplainEditActivity under Robolectric with a single media section and drives that page's
 * preview dispatcher through taps, seeks and timeline scrolls, asserting its status and
 * currentPts. The image, video and camera tests all wait through until, which repeatedly advances
 * the main looper and sleeps, within a one-minute limit. Fixtures are generated on the fly: a sine
 * voice and a video through MediaDevice, and an image through MediaStoreHost. After each test,
 * releaseSingletons detaches TtsGenerator from every opened editor, releases RecordManager and
 * clears the CameraInstance static, so the next test starts without them.
 */
package com.cytelix.core.dispatcher.preview

import android.content.Intent
import android.os.Looper
import com.cytelix.core.R
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.MediaSection.MediaType
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.camera.CameraInstance
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher.Companion.Status
import com.cytelix.core.edit.fragment.EditBaseFragment
import com.cytelix.core.extractor.ExtractorUtil
import com.cytelix.core.extractor.task.ExtractVideoFrameSnapshotTask
import com.cytelix.core.nui.TtsGenerator
import com.cytelix.core.record.RecordManager
import com.cytelix.core.util.VideoUitls
import com.cytelix.core.widget.surface.ExplainSurfaceView
import com.cytelix.core.widget.timeline.TimeLineView
import com.cytelix.explain.feature.ExplainEditActivity
import com.cytelix.explain.host.Backend
import com.cytelix.explain.host.CameraHost
import com.cytelix.explain.host.MediaDevice
import com.cytelix.explain.host.MediaStoreHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Each kind of page's preview on the editor: its dispatcher, ExplainSurfaceView and the device's GL, codecs and camera. */
@RunWith(RobolectricTestRunner::class)
class PreviewDispatchersTest {
    /**
     * Gives each test a fresh folder for its generated voice and video files.
     */
    @get:Rule val folder = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()
    private val opened = mutableListOf<ExplainEditActivity>()

    @After
    fun releaseSingletons() {
        opened.forEach { TtsGenerator.detach(it) }
        RecordManager.release()
        // The static is cleared by reflection, so the next CameraInstance.get builds a new
        // instance.
        ReflectionHelpers.setStaticField(CameraInstance::class.java, "cameraInstance", null)
    }

    /**
     * Each round idles the main looper for 10 ms so posted and delayed messages due in that span
     * run, then sleeps 10 ms so other threads can advance. After 60 s, check fails with the
     * awaited thing's name.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Writes a mono 16 kHz, 440 Hz sine of the given length to voice.mp3 in the folder, for use as
     * a record section's voice.
     */
    private fun voice(seconds: Int) = folder.newFile("voice.mp3").path.also {
        MediaDevice.ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=$seconds", "-ac", "1", "-ar", "16000", it)
    }

    private fun open(section: MediaSection): EditBaseFragment {
        // The section travels in the "explainData" extra; setup and visible take the activity
        // through its lifecycle so the first edit page builds its view.
        val editor = Robolectric.buildActivity(ExplainEditActivity::class.java, Intent(ctx, ExplainEditActivity::class.java)
            .putExtra("explainData", ExplainData(mutableListOf(section)))).setup().visible().get()
        opened += editor
        // The page's dispatcher is set some time after the activity is shown, so the test waits
        // for it before returning the page.
        until("the page's preview") { editor.viewPagerAdapter?.getEditFragment(0)?.previewDispatcher != null }
        return editor.viewPagerAdapter!!.getEditFragment(0)!!
    }

    private fun EditBaseFragment.timeLine() = requireView().findViewById<TimeLineView>(R.id.time_line_view)
    private fun EditBaseFragment.surface() = requireView().findViewById<ExplainSurfaceView>(R.id.explain_surface_view)

    @Test
    fun imagePlaysOnItsClockPausesAndSeeksPastTheEnd() {
        val image = MediaStoreHost.image(File(ctx.cacheDir, "a.png"), 320, 240, 0xFF3D7CF0.toInt()).path
        // One record section from 0 to 1_000_000 us, voiced by a one-second sine.
        val page = open(MediaSection(image, MediaType.Image, mutableListOf(RecordSection(0, 1_000_000, true, voice(1)))))
        val dispatcher = page.previewDispatcher as PreviewImageDispatcher
        until("the image drawer") { !page.surface().isImageDrawerPreparing() }

        // Each surface click toggles the dispatcher between Playing and Pause.
        page.onSurfaceClick()
        assertEquals(Status.Playing, dispatcher.status)
        until("300 ms played") { dispatcher.currentPts >= 300_000 }
        page.onSurfaceClick()
        assertEquals(Status.Pause, dispatcher.status)
        val paused = dispatcher.currentPts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(dispatcher.currentPts - paused <= 50_000) // at most the frame in flight

        // A seek past the record's end leaves the dispatcher Complete. A seek back inside lets the
        // next click play again until it completes.
        dispatcher.scrollSeekTo(5_000)
        assertEquals(Status.Complete, dispatcher.status)
        dispatcher.scrollSeekTo(600)
        page.onSurfaceClick()
        assertEquals(Status.Playing, dispatcher.status)
        until("the end") { dispatcher.status == Status.Complete }
    }

    @Test
    fun videoShowsItsFirstFrameSeeksAndPlaysToTheEnd() {
        Backend.start()
        val video = MediaDevice.makeVideo(folder.newFile("v.mp4"))
        val noProgress = object : ExtractorUtil.VideoFramePrepareListener {
            override fun onComplete() {}
            override fun onError() {}
            override fun onProgress(videoPath: String, totalPts: Long, currentPts: Long) {}
        }
        // Snapshots are extracted synchronously through call() and cached under the video's path
        // before the page opens, so the dispatcher finds them ready.
        ExtractorUtil.cacheFrameSnapshots(video, ExtractVideoFrameSnapshotTask(video, VideoUitls.getDuration(video), noProgress).call().frameSnapshots)
        val page = open(MediaSection(video, MediaType.Video))
        val dispatcher = page.previewDispatcher as PreviewVideoDispatcher
        // The surface's YUV filter reports available once the first frame is in it, and the page
        // then rests paused.
        until("the first frame") { page.surface().videoFrameYuvFilter?.available() == true }
        assertEquals(Status.Pause, dispatcher.status)

        // played while a seek still refills the frame queue, the page pauses on the empty queue (its rule): tap play again, as a user does
        page.onSurfaceClick()
        until("the end") { if (dispatcher.status == Status.Pause) page.onSurfaceClick(); dispatcher.status == Status.Complete }
        // 960_000 is 24 steps of 40 ms, the last snapshot the playback reaches.
        assertEquals(960_000L, dispatcher.currentPts)

        // scrolled back after the end, through the timeline as a user does (a seek behind its back
        // is undone by its scroll to the last frame still queued)
        val timeLine = page.timeLine().apply { setCurrentPts(500_000) }
        // Waits for the scroll's seek to move back from the end, then idles 300 ms so any
        // follow-up scroll settles before the status is read.
        until("the seek") { dispatcher.currentPts < 960_000L }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(Status.Pause, dispatcher.status)
        // the first 40 ms snapshot at or after the timeline's time
        assertEquals((timeLine.getCurrentPtsInTimeLine() / 1000 + 39) / 40 * 40_000, dispatcher.currentPts)
    }

    @Test
    fun cameraRecordsAClipThatPlaysBackFromItsFrameSnapshots() {
        Backend.start()
        val page = open(MediaSection(mediaType = MediaType.Camera))
        val dispatcher = page.previewDispatcher as PreviewCameraDispatcher
        // Waits for the camera to open; one delivered frame then reaches the surface's YUV filter.
        until("the camera") { CameraInstance.get(ctx).isOpened() }
        CameraHost.deliverFrames(1)
        until("the live frame") { page.surface().videoFrameYuvFilter?.available() == true }

        dispatcher.startRecording()
        CameraHost.deliverFrames(40)
        // 40 frames at 33_333 us apart is 1_333_320 us of recording.
        until("40 frames recorded") { dispatcher.currentPts >= 40 * 33_333L }
        assertTrue(dispatcher.stopRecording(voice(2), false))
        val clip = dispatcher.recordSections.single().cameraCaptureVideo.videoPath
        // The clip must hold exactly the 40 delivered frames, both in the snapshot cache and in
        // the file's own sample times.
        assertEquals(40, ExtractorUtil.getFrameSnapshots(clip).size)
        assertEquals(40, MediaDevice.sampleTimes(clip).size)

        // scrolled back to the clip right after recording (the timeline's own scroll to the end
        // comes first), and played from there
        page.timeLine().setCurrentPts(0)
        until("the seek") { dispatcher.currentPts == 0L }
        // From the paused state after the seek, doPauseLogic starts playback, which then runs at
        // least one second into the clip.
        dispatcher.doPauseLogic()
        assertEquals(Status.Playing, dispatcher.status)
        until("the clip played") { dispatcher.currentPts >= 1_000_000 }
    }
}
