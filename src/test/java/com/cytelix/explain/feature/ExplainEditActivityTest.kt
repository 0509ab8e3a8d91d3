/*
 * Exercises ExplainEditActivity, the editor that shows one page per MediaSection in a ViewPager.
 * It runs under Robolectric while the app's worker threads run for real. Each test builds the
 * editor from an Intent carrying ExplainData and idles the main looper. It then drives pages, the
 * indicator, popup windows, the record button and the speech callbacks, and asserts on preview
 * dispatchers, record sections, drafts, toasts and started activities. Host fakes supply the
 * environment: MediaStoreHost gives media files, Backend the speech token, Microphone the voice
 * input and Speaker the audio output. The editor singletons are reset around every test because
 * they outlive it inside the sandbox.
 */
package com.cytelix.explain.feature

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.idst.nui.Constants
import com.cytelix.album.matisse.expand.bean.MediaItemEntity
import com.cytelix.core.R
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.bean.RecordSubtitle
import com.cytelix.core.bean.SubtitleTextGravity
import com.cytelix.core.dispatcher.ThumbnailCacheDispatcher
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher.Companion.Status
import com.cytelix.core.draft.DraftInstance
import com.cytelix.core.edit.timeline.TimeLineScrollControlLayout
import com.cytelix.core.extractor.ExtractorUtil
import com.cytelix.core.extractor.task.ExtractVideoFrameSnapshotTask
import com.cytelix.core.mediacodec.RecordDecodeTask
import com.cytelix.core.mediacodec.VideoThumbnailDecodeTask.ThumbnailFrame
import com.cytelix.core.nui.NuiManager
import com.cytelix.core.nui.TtsGenerator
import com.cytelix.core.record.RecordManager
import com.cytelix.core.util.VideoUitls
import com.cytelix.core.widget.record.RecordButton
import com.cytelix.core.widget.subtitle.SubtitleEditView
import com.cytelix.core.widget.surface.ExplainSurfaceView
import com.cytelix.core.widget.timeline.TimeLineAdapter
import com.cytelix.core.widget.timeline.TimeLineView
import com.cytelix.core.widget.window.tts.TtsGenerateLoadingView
import com.cytelix.explain.MainActivity
import com.cytelix.explain.host.Backend
import com.cytelix.explain.host.MediaStoreHost
import com.cytelix.explain.host.Microphone
import com.cytelix.explain.host.Speaker
import com.lxj.xpopup.core.BasePopupView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ExplainEditActivityTest {

    /**
     * Every editor that start built. The reset below detaches each of them from TtsGenerator.
     */
    private val opened = mutableListOf<ExplainEditActivity>()

    // the editor's singletons outlive a test (one sandbox): start with and leave them as a fresh app finds them
    @Before
    @After
    fun releaseSingletons() {
        opened.forEach { TtsGenerator.detach(it) }
        RecordManager.release()
        // Sets the static track to null so the next test's records begin without one.
        ReflectionHelpers.setStaticField(RecordDecodeTask::class.java, "audioTrack", null) // the records' shared track
    }

    /**
     * Advances the main looper by 600 ms, running the posted and delayed work that falls inside
     * that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /**
     * Writes a 320×240 PNG through MediaStoreHost under DCIM, passing argb along, and wraps its
     * path as an image section.
     */
    private fun image(name: String, argb: Int = 0xFF3D7CF0.toInt()) = MediaSection(
        MediaStoreHost.image(File(Environment.getExternalStorageDirectory(), "DCIM/$name.png"), 320, 240, argb).path,
        MediaSection.MediaType.Image
    )

    private fun recorded(section: MediaSection) = section.apply {
        // Adds one finished record from 0 to 2_000_000 µs with an output path that is never read
        // here. The editor only needs a record to be present to treat the page as recorded, which
        // next step and back both check.
        recordSections.add(RecordSection(0, 2_000_000, true, "/rec/0.mp3"))
    }

    /**
     * Records each built editor in opened, then idles so the first page's setup has run before the
     * test continues.
     */
    private fun start(vararg sections: MediaSection) = Robolectric.buildActivity(ExplainEditActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ExplainEditActivity::class.java)
            .putExtra("explainData", ExplainData(sections.toMutableList()))
    ).setup().also { opened += it.get(); idle() }

    private fun open(vararg sections: MediaSection): ExplainEditActivity = start(*sections).get()

    /**
     * The !! fails when page i has no fragment yet, so call it only after the pager has created
     * that page.
     */
    private fun ExplainEditActivity.page(i: Int) = viewPagerAdapter!!.getEditFragment(i)!!
    private fun ExplainEditActivity.pager() = findViewById<ViewPager>(com.cytelix.explain.R.id.media_edit_view_pager)

    @Test
    fun pagesIndicatorAndSelection() {
        val single = open(image("only"))
        assertEquals(View.GONE, single.findViewById<View>(com.cytelix.explain.R.id.indicator_recycler_view).visibility)

        val a = open(image("a"), image("b", 0xFFF0A03D.toInt()))
        val indicator = a.findViewById<RecyclerView>(com.cytelix.explain.R.id.indicator_recycler_view)
        assertEquals(View.VISIBLE, indicator.visibility)
        assertEquals(2, indicator.adapter!!.itemCount)
        assertNotNull(a.page(0).previewDispatcher)

        // the indicator's second item selects page 1: page 0 is unselected, page 1 prepared
        indicator.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals(1, a.pager().currentItem)
        assertEquals(1, a.selectedPosition)
        // Leaving page 0 releases its preview dispatcher, and the newly selected page gets its
        // own.
        assertNull(a.page(0).previewDispatcher)
        val dispatcher = a.page(1).previewDispatcher!!

        // swipe back
        a.pager().currentItem = 0
        idle()
        assertNull(a.page(1).previewDispatcher)
        assertNotNull(a.page(0).previewDispatcher)

        // a tap on the surface with nothing recorded has nothing to play: the page stays paused
        val page = a.page(0)
        page.onSurfaceClick()
        idle()
        assertEquals(Status.Pause, page.previewDispatcher!!.status)
        // dispatcher belongs to page 1, so each page holds a separate dispatcher instance.
        assertTrue(dispatcher != page.previewDispatcher)

        // back with nothing recorded leaves at once
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun aVideoPageTimelineShowsItsFramesAsThumbnails() {
        val video = MediaStoreHost.video(File(Environment.getExternalStorageDirectory(), "DCIM/v.mp4"), 320, 240, 2000).path
        val noProgress = object : ExtractorUtil.VideoFramePrepareListener {
            override fun onComplete() {}
            override fun onError() {}
            override fun onProgress(videoPath: String, totalPts: Long, currentPts: Long) {}
        }
        // Extracts the video's frame snapshots synchronously through call() and caches them before
        // the editor opens, so the timeline builds its thumbnails from that cache.
        ExtractorUtil.cacheFrameSnapshots(video, ExtractVideoFrameSnapshotTask(video, VideoUitls.getDuration(video), noProgress).call().frameSnapshots)
        val timeline = open(MediaSection(video, MediaSection.MediaType.Video)).page(0).requireView().findViewById<RecyclerView>(R.id.frame_recycler_view)
        fun thumbnails() = (timeline.adapter as TimeLineAdapter).data.filterIsInstance<ThumbnailFrame>()
        fun items() = (0 until timeline.childCount).mapNotNull { timeline.getChildAt(it).findViewById<ImageView>(R.id.thumbnail_image_view) }

        // 5 thumbnails of a 2 s video, each the video's colour (a 240 px square from its middle), shown on the items in view
        waitFor { thumbnails().size == 5 && thumbnails().all { ThumbnailCacheDispatcher.get().cacheAvailable(it.cacheKey) } }
        // Checks the pixel at 120, 120, the centre of a 240 px thumbnail, within the tolerance
        // assertColour allows.
        thumbnails().forEach { assertColour(0x3D7CF0, thumbnailJpeg(it.cacheKey), 120, 120) }
        // Thumbnails reach the visible item views asynchronously, so the test waits until every
        // item in view has a drawable.
        waitFor { items().isNotEmpty() && items().all { it.drawable != null } }
    }

    @Test
    fun newMediaArriveAsPagesAndPrepareOncePerRearm() {
        val controller = start(image("a"), image("b"))
        val a = controller.get()
        // Page 0's view has already consumed its prepare request, so the flag reads false.
        assertFalse(a.needPreparedWhenFragmentViewCreated(0)) // used by page 0's view

        a.findViewById<View>(com.cytelix.explain.R.id.section_add).performClick()
        // The add button opens a window, and its album entry starts MediaChooseActivity.
        val window = ShadowDialog.getLatestDialog()
        window.findViewById<View>(com.cytelix.explain.R.id.add_album).performClick()
        assertEquals(MediaChooseActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // the picker hands the chosen media back through onNewIntent
        val back = Intent(a, ExplainEditActivity::class.java).putExtra("explainData", ExplainData(mutableListOf(image("c"))))
        // Delivers the picker's result through onNewIntent. The new section is appended as page 2,
        // the pager moves to it, and its view is prepared on creation.
        controller.newIntent(back)
        idle()
        assertEquals(3, a.pager().adapter!!.count)
        assertEquals(2, a.pager().currentItem)
        assertNotNull(a.page(2).previewDispatcher)
        assertFalse(a.needPreparedWhenFragmentViewCreated(2))
    }

    @Test
    fun enableAddHoldsTheVideoAndSectionLimits() {
        // Ten video sections with made-up paths. The limits count only media types, so the files
        // never need to exist.
        val videos = Array(10) { MediaSection("/v$it.mp4", MediaSection.MediaType.Video) }
        val a = open(image("a"), *videos)
        val video = MediaItemEntity().apply { mimeType = "video/mp4" }
        val photo = MediaItemEntity().apply { mimeType = "image/png" }
        // With ten videos already open, another video is refused with a toast, while a photo is
        // still allowed.
        assertFalse(a.enableAdd(video))
        assertEquals("最多支持选择10个视频", ShadowToast.getTextOfLatestToast())
        assertTrue(a.enableAdd(photo))

        // 1 image + 10 videos + 9 images makes 20 sections, the overall limit, so a photo is now
        // refused and the add button is hidden.
        a.addMediaSections(List(9) { MediaSection("/i$it.png", MediaSection.MediaType.Image) })
        assertFalse(a.enableAdd(photo))
        assertEquals("最多支持选择20个视频/图片", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.findViewById<View>(com.cytelix.explain.R.id.section_add).visibility)
    }

    @Test
    fun nextStepNeedsARecordAndSavesTheDraft() {
        val a = open(image("a"))
        // Next step with no record starts nothing and shows a toast, yet the draft is still saved
        // with its one section.
        a.findViewById<View>(com.cytelix.explain.R.id.next_step).performClick()
        assertEquals("需要添加录制才能合成", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(1, DraftInstance.getLastDraft()!!.mediaSections.size)

        val b = open(recorded(image("b")))
        b.findViewById<View>(com.cytelix.explain.R.id.next_step).performClick()
        // A page with a record lets next step open ExportActivity.
        assertEquals(ExportActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
    }

    @Test
    fun backWithARecordConfirmsSavesAndHomeResumesTheDraft() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val resume = home.findViewById<View>(com.cytelix.explain.R.id.resume_draft)
        assertEquals(View.GONE, resume.visibility)

        val a = open(recorded(image("a")), image("b"))
        // With a record present, back does not finish at once. It opens a confirm popup, and
        // confirming saves the draft and finishes.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        a.findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(a.isFinishing)

        val homeAgain = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        homeAgain.findViewById<View>(com.cytelix.explain.R.id.resume_draft).apply {
            assertEquals(View.VISIBLE, visibility)
            performClick()
        }
        val intent = shadowOf(homeAgain).nextStartedActivity
        // The home screen's resume intent reopens the editor with both saved pages and page 0's
        // single record.
        val resumed = Robolectric.buildActivity(ExplainEditActivity::class.java, intent).setup().get().also { idle() }
        assertEquals(2, resumed.pager().adapter!!.count)
        assertEquals(1, resumed.page(0).mediaSection.recordSections.size)
    }

    @Test
    fun subtitleEditAndBackOrder() {
        val a = open(recorded(image("a")))
        val edit = a.findViewById<SubtitleEditView>(com.cytelix.explain.R.id.subtitle_edit_view)
        a.page(0).onSubtitleClick()
        assertEquals(View.VISIBLE, edit.visibility)
        edit.findViewById<EditText>(R.id.edit_text).setText("新字幕")
        edit.findViewById<View>(R.id.save).performClick()
        assertEquals(View.GONE, edit.visibility)

        // back closes the TTS loading view before it asks to leave
        val loading = a.findViewById<TtsGenerateLoadingView>(com.cytelix.explain.R.id.tts_generate_loading_view)
        // Back handling goes in order: the first back only hides the TTS loading view and shows no
        // confirm popup. The second back shows the confirm and still keeps the editor open.
        loading.show()
        a.onBackPressed()
        assertFalse(loading.isShow())
        assertNull(a.findViewById<View>(R.id.tv_confirm))
        a.onBackPressed()
        assertNotNull(a.findViewById<View>(R.id.tv_confirm))
        assertFalse(a.isFinishing)
    }

    @Test
    fun sidePanelVolumeAndSubtitleWindowsSetTheEditSettings() {
        Backend.start()
        val a = open(image("a"))
        val decor = a.window.decorView as ViewGroup
        // The side-panel windows are added as the decor view's last child, which is where this
        // helper looks for the open window.
        fun topWindow() = decor.getChildAt(decor.childCount - 1) as BasePopupView
        a.findViewById<View>(R.id.setting_voice).performClick()
        topWindow().apply {
            // Seek bar progress values set while the window is open must already be in
            // editSettings once it is dismissed.
            findViewById<SeekBar>(R.id.music_volume_setting_seek_bar).progress = 25
            findViewById<SeekBar>(R.id.video_volume_without_record_seek_bar).progress = 70
            dismiss()
        }
        assertEquals(25, a.editSettings.volumeSetting.backgroundMusicVolume)
        assertEquals(70, a.editSettings.volumeSetting.videoVolumeWithoutRecord)

        a.findViewById<View>(R.id.setting_subtitle).performClick()
        topWindow().apply {
            // One click on the switcher must leave subtitles disabled, and gravity_top sets the
            // text gravity to Top.
            findViewById<View>(R.id.enable_switcher).performClick()
            findViewById<View>(R.id.gravity_top).performClick()
            dismiss()
        }
        assertFalse(a.editSettings.subtitleSetting.subtitleEnable)
        assertEquals(SubtitleTextGravity.Top, a.editSettings.subtitleSetting.subtitleTextGravity)
    }

    @Test
    fun holdToRecordWithSubtitlesUndoDeleteAndPlayBack() {
        Backend.start()
        // Feeds speech synthesised from the text through a temporary WAV file into the microphone.
        // It then grants the record permission and makes the speaker play in real time, so
        // playback takes real time.
        Microphone.feed(Microphone.speech("hello world. this is my first video.", File.createTempFile("mic", ".wav")))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Speaker.playInRealTime()
        val a = open(image("a"))
        val page = a.page(0)
        val dispatcher = page.previewDispatcher!!
        val button = page.requireView().findViewById<RecordButton>(R.id.record_button)
        val undo = page.requireView().findViewById<View>(R.id.operation_back)
        // the speech engine gets its token from the backend when the editor opens
        val nui = RecordManager.get().javaClass.getDeclaredField("nuiManager").apply { isAccessible = true }.get(RecordManager.get())
        val nuiReady = nui.javaClass.getDeclaredField("initSuccess").apply { isAccessible = true }
        waitFor { nuiReady.getBoolean(nui) }

        // hold: after 200 ms the voice is recorded while the page plays on; release ends the record
        button.touch(MotionEvent.ACTION_DOWN)
        waitFor { dispatcher.isRecording }
        // Waits until the microphone has delivered all of its audio and the recording reaches
        // 3_000_000 µs, which is 3 s.
        waitFor { Microphone.heardAll() && (dispatcher.recordingSection?.endPts ?: 0) >= 3_000_000 }
        button.touch(MotionEvent.ACTION_UP)
        val record = dispatcher.recordSections.single()
        assertTrue(record.finished)
        // The output is more than 4000 bytes and starts with 0xFF.
        File(record.recordOutputPath).readBytes().let { assertTrue(it.size > 4000 && it[0] == 0xFF.toByte()) } // MP3 frames
        assertTrue(page.requireView().findViewById<TimeLineScrollControlLayout>(R.id.time_line_scroll_control_layout).maxScrollDistance > 0)
        // the timeline ran on with the record and its cursor waits past it for the next one
        waitFor { page.requireView().findViewById<TimeLineView>(R.id.time_line_view).getCurrentPtsInTimeLine() > record.endPts }
        waitFor(120_000) { record.recordSubtitles.any { it.text.isNotBlank() } } // recognition ends after the release

        // a record of 1 s or less is undone (recorded from the timeline's end)
        val timeline = page.requireView().findViewById<RecyclerView>(R.id.frame_recycler_view)
        idle()
        timeline.smoothScrollBy(100_000, 0) // a fling stops at the end
        waitFor { timeline.scrollState == RecyclerView.SCROLL_STATE_IDLE }
        button.touch(MotionEvent.ACTION_DOWN)
        waitFor { dispatcher.isRecording }
        // An immediate release yields a record of 1 s or less. It is rejected with a toast and
        // leaves the first record as the only one.
        button.touch(MotionEvent.ACTION_UP)
        assertEquals("最短录制1秒", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(record), dispatcher.recordSections)

        // back to the start of the timeline: a tap plays the record (its voice reaches the speaker), a second tap pauses
        timeline.scrollBy(-100_000, 0)
        page.onSurfaceClick()
        assertEquals(Status.Playing, dispatcher.status)
        // Waits until playback has advanced 500_000 µs and the speaker has received audio bytes.
        waitFor { dispatcher.currentPts >= 500_000 && Speaker.playedBytes() > 0 }
        page.onSurfaceClick()
        assertEquals(Status.Pause, dispatcher.status)

        // paused on the record, the button deletes it; undo brings it back, and undo again drops the recording
        idle()
        // While paused over a record, the button turns into a delete action.
        assertEquals("删除录制", button.text)
        button.touch(MotionEvent.ACTION_DOWN)
        button.touch(MotionEvent.ACTION_UP)
        assertTrue(dispatcher.recordSections.isEmpty())
        idle()
        // After the delete, the undo control offers to restore the record, and the first undo
        // brings it back.
        assertEquals("撤销删除", page.requireView().findViewById<TextView>(R.id.operation_back_text).text)
        undo.performClick()
        assertEquals(listOf(record), dispatcher.recordSections)
        undo.performClick()
        assertTrue(dispatcher.recordSections.isEmpty())
    }

    @Test
    fun aRecordOverAnotherReplacesItUntilUndoneAndSubtitlesFollowTheSentences() {
        Backend.start()
        // An existing record from 0 to 2_000_000 µs that the new recording will overlap.
        val old = RecordSection(0, 2_000_000, true, "/rec/0.mp3")
        val page = open(image("a").apply { recordSections.add(old) }).page(0)
        val dispatcher = page.previewDispatcher!!
        // the image is on the surface and the render thread is done with it: the recording's frames come after its start
        waitFor { !page.requireView().findViewById<ExplainSurfaceView>(R.id.explain_surface_view).isImageDrawerPreparing() }
        // Posts an empty task to the render control handler and blocks until it runs. Everything
        // queued on that thread before it has then finished before recording begins.
        CountDownLatch(1).also { done -> dispatcher.renderControlHandler!!.post { done.countDown() } }.await()
        dispatcher.startRecording() // at the timeline's start, over the old record
        val new = dispatcher.recordingSection!!
        // Once recording starts at the timeline's start, the new section replaces the old one in
        // the list.
        waitFor { dispatcher.recordSections == listOf(new) }

        // sentences by index: the start from the first word, the end at the sentence's end
        dispatcher.onNuiResult(NuiManager.NuiResult(1, "hello", 600, Constants.NuiEvent.EVENT_SENTENCE_START,
            JSONArray("[{\"startTime\":400}]"), new))
        dispatcher.onNuiResult(NuiManager.NuiResult(1, "hello world", 900, Constants.NuiEvent.EVENT_SENTENCE_END, JSONArray(), new))
        // The first word's startTime of 400 ms becomes 400_000 µs, and the end event's 900 ms
        // becomes 900_000 µs. The text comes from the end result.
        assertEquals(listOf(RecordSubtitle(400_000, "hello world", 1, 900_000)), new.recordSubtitles)

        dispatcher.currentPts = 1_500_000
        // With the clock at 1_500_000 µs, stopping succeeds and returns true.
        assertTrue(dispatcher.stopRecording("/rec/1.mp3", false))
        assertEquals(1_400_000, new.endPts) // 100 ms trimmed off the end
        // Undo removes the new recording and restores the record it replaced.
        dispatcher.undoRecord()
        assertEquals(listOf(old), dispatcher.recordSections)
    }
}
