/*
 * Exercises the editor's background music panel end to end against the local backend. Each case
 * opens ExplainEditActivity on one image section, opens the panel and waits for categories and
 * tracks. It then previews, clips, downloads, searches or cancels, and checks the editor's music
 * setting. Waiting goes through idleUntil, which advances the main looper while background work
 * runs in real time. Some cases reach into GlobalThreadPool or MusicListFragment by reflection to
 * control timing or read a static cache, and they put back the pool and Rx hooks they replace.
 */
package com.cytelix.core.widget.window.music

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.core.R
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.download.MediaMaterialDownloader
import com.cytelix.core.http.MusicBean
import com.cytelix.core.http.PreviewStatus
import com.cytelix.core.nui.TtsGenerator
import com.cytelix.core.util.thread.GlobalThreadPool
import com.cytelix.explain.feature.ExplainEditActivity
import com.cytelix.explain.host.Backend
import com.cytelix.explain.host.MediaDevice
import com.cytelix.explain.host.MediaStoreHost
import com.cytelix.explain.host.MusicPlayerHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import rx.plugins.RxJavaHooks
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class BackgroundMusicJobTest {
    private lateinit var controller: ActivityController<ExplainEditActivity>
    private lateinit var a: ExplainEditActivity
    private lateinit var panel: BackgroundMusicSettingView

    @Before
    fun openEditorAndPanel() {
        // The backend and music player host must be up before the panel asks for lists and
        // previews.
        Backend.start()
        MusicPlayerHost.install()
        val image = MediaStoreHost.image(File(Environment.getExternalStorageDirectory(), "DCIM/music.png"), 320, 240, 0xFF3D7CF0.toInt())
        // One image section with a single recording from 0 to 4,000,000 µs, which is 4 s.
        val section = MediaSection(image.path, MediaSection.MediaType.Image, recordSections = mutableListOf(RecordSection(0, 4_000_000, true, "/rec/0.mp3")))
        controller = Robolectric.buildActivity(ExplainEditActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ExplainEditActivity::class.java)
            .putExtra("explainData", ExplainData(mutableListOf(section)))).setup()
        a = controller.get()
        panel = a.findViewById(com.cytelix.explain.R.id.background_music_view)
        a.findViewById<View>(com.cytelix.explain.R.id.selected_music_container).performClick()
        assertTrue(panel.isShow())
        // categories and the first category's page from the backend
        idleUntil { panel.findViewById<RecyclerView>(R.id.music_recycler_view)?.findViewHolderForAdapterPosition(2) != null }
        assertEquals(2, panel.findViewById<RecyclerView>(R.id.music_category_recycler_view).adapter!!.itemCount)
    }

    @After
    fun release() {
        // Unhooks the activity from TtsGenerator before the controller tears it down.
        TtsGenerator.detach(a)
        controller.pause().stop().destroy()
    }

    /**
     * Polls the condition for up to 60 s of real time. Each pass advances the main looper's clock
     * by 100 ms and sleeps 20 ms so other threads make progress. It fails with "timed out" at the
     * deadline.
     */
    private fun idleUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Throws if the row at position i is not laid out, so callers wait for it first.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun job11PreviewClipDownloadAndPlayWithThePreviewThenSwitchOff() {
        // a tap previews the track
        val list = panel.findViewById<RecyclerView>(R.id.music_recycler_view)
        assertEquals("Sunny Day 晴天", list.row(1).findViewById<TextView>(R.id.music_name_text).text)
        list.row(1).performClick()
        // The tapped row becomes panel.selectedMusic, and its status turns Playing once the
        // preview starts.
        idleUntil { panel.selectedMusic?.status == PreviewStatus.Playing }
        val music = panel.selectedMusic!!

        // the clip view sets the start: the scroll line dragged to the middle of the track
        panel.findViewById<SeekBar>(R.id.music_volume_seek_bar).progress = 40
        list.row(1).findViewById<View>(R.id.music_clip_image).performClick()
        val clip = panel.findViewById<MusicClipView>(R.id.music_clip_view)
        // The drag below needs the scroll line measured, since its width sets the target x.
        idleUntil { clip.isShow() && clip.findViewById<View>(R.id.scroll_line).measuredWidth > 0 }
        val line = clip.findViewById<View>(R.id.scroll_line)
        // Drags from x 0 to half the line's measured width, which puts the clip start near the
        // middle of the track. The checks below accept a start between 2.5 and 3.5 s.
        line.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        line.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, line.measuredWidth / 2f, 0f, 0))
        // the download ends before the download window's constructor returns, as a fast one can: the pool runs it and waits
        val pool = GlobalThreadPool::class.java.getDeclaredField("executorService\$delegate").apply { isAccessible = true }.get(null)
        val executor = pool.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        val running = executor.get(pool)
        // The pool's own sizes and queue do not matter, because execute is overridden to run each
        // task in place.
        executor.set(pool, object : ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, SynchronousQueue()) {
            override fun execute(command: Runnable) = command.run().also { while (MediaMaterialDownloader.isDownloading(music.musicPath)) Thread.sleep(10) }
        })
        clip.findViewById<View>(R.id.music_clip_confirm).performClick()
        // The real executor goes back right after the click, so later background work runs
        // normally.
        executor.set(pool, running)
        // Confirm closes the panel at once, and the music setting is checked afterwards by
        // waiting.
        assertFalse(panel.isShow())

        // confirm downloads the file into the cache, then the editor has the music at that start and volume
        idleUntil { a.editSettings.bgMusicSetting.enable }
        val setting = a.editSettings.bgMusicSetting
        // Compares path and volume as one pair, so a failure shows both.
        assertEquals(music.musicPath to 40, setting.musicBean!!.musicPath to a.editSettings.volumeSetting.backgroundMusicVolume)
        assertTrue(setting.clipStartTimeUs in 2_500_000..3_500_000)
        val cached = MediaMaterialDownloader.getDownloadCachedFilePath(music.musicPath)
        assertTrue(MediaMaterialDownloader.checkDownloadCachedFileAvailable(music.musicPath))
        // The cached copy must match the backend's stub file byte for byte.
        assertArrayEquals(File("stubs/server/data/music/sunny_day.mp3").readBytes(), File(cached).readBytes())
        assertEquals(music.musicName, a.findViewById<TextView>(com.cytelix.explain.R.id.selected_music_text).text)

        // the preview plays: the music's first samples are the track's from the clip start, at 40 %
        val first = AtomicReference<ShortArray>()
        // Keeps the first non-empty buffer written at 22050 Hz, read as 16-bit samples in native
        // order. compareAndSet ignores every later buffer.
        ShadowAudioTrack.addAudioDataListener { _, data, format ->
            if (format.sampleRate == 22050 && data.isNotEmpty()) first.compareAndSet(null, ShortArray(data.size / 2).also {
                ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer().get(it)
            })
        }
        // Tapping the edit surface starts playback, which feeds the listener.
        a.viewPagerAdapter!!.getEditFragment(0)!!.onSurfaceClick()
        idleUntil { first.get() != null }
        // Decodes the cached file with ffmpeg to raw mono 16-bit little-endian PCM at the same
        // 22050 Hz.
        val pcm = File.createTempFile("music", ".raw").also { MediaDevice.ffmpeg("-i", cached, "-f", "s16le", "-ac", "1", "-ar", "22050", it.path) }
        val track = ShortArray(pcm.length().toInt() / 2).also { ByteBuffer.wrap(pcm.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        val chunk = first.get()
        // Finds the first offset where each captured sample equals the track sample scaled by 0.4,
        // within 1. For example, a track sample of 1000 must appear as 399 to 401. first throws if
        // no offset matches.
        val at = (0..track.size - chunk.size).first { k -> chunk.indices.all { abs(chunk[it] - (track[k + it] * 0.4f).toInt()) <= 1 } }
        // The offset in samples divided by 22050 gives seconds, so 66150 is 3.0 s, and that must
        // lie within 0.1 s of the clip start.
        assertEquals(setting.clipStartTimeUs / 1e6, at / 22050.0, 0.1)
        pcm.delete()

        // the switch turns the music off
        a.findViewById<View>(com.cytelix.explain.R.id.selected_music_container).performClick()
        panel.findViewById<View>(R.id.music_switch).performClick()
        panel.findViewById<View>(R.id.music_confirm).performClick()
        assertFalse(a.editSettings.bgMusicSetting.enable)
        assertNull(a.editSettings.bgMusicSetting.musicBean)
        assertEquals("选择音乐", a.findViewById<TextView>(com.cytelix.explain.R.id.selected_music_text).text)
    }

    @Test
    fun job11TrackOfACancelledSessionIsDroppedWhenReopenedWithMusicOff() {
        // Selects a track, then cancels. On reopening, the cancelled choice is gone, and the
        // confirming tap outside leaves music off.
        panel.findViewById<RecyclerView>(R.id.music_recycler_view).row(1).performClick()
        panel.findViewById<View>(R.id.music_cancel).performClick()
        a.findViewById<View>(com.cytelix.explain.R.id.selected_music_container).performClick()
        assertNull(panel.selectedMusic)
        panel.performClick() // a tap outside the panel confirms
        assertFalse(a.editSettings.bgMusicSetting.enable)
    }

    /**
     * A fresh list page for the given category, keyed by its cateId argument.
     */
    private fun musicPage(cateId: Int) = MusicListFragment().apply { arguments = Bundle().apply { putInt("cateId", cateId) } }

    @Test
    fun job11PagesOfACategoryEachKeepTheirOwnSearchEntry() {
        // The page already added for category 1 while the panel opened.
        val shown = a.supportFragmentManager.fragments.filterIsInstance<MusicListFragment>().first { it.arguments!!.getInt("cateId") == 1 }
        shown.insertSearchMusic(MusicBean("201", "", "music/slow_rain.mp3", "Slow Rain 细雨", musicFlag = "search_201"))
        val again = musicPage(1)
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, again).commitNow()
        // The inserted search entry goes to the top of its own page only; a second page of the
        // same category still starts with the category's first track.
        assertEquals("Slow Rain 细雨" to "Morning Walk 晨间散步", shown.getMusicBean(0).musicName to again.getMusicBean(0).musicName)
    }

    @Test
    fun job11MusicListAnsweredAfterItsPageLeftIsDropped() {
        val errors = mutableListOf<Throwable>()
        RxJavaHooks.setOnError { errors += it } // what reaches here crashes the app on a device
        try {
            // Category 9's page is removed straight after being added, so its list answer arrives
            // after it has left.
            val page = musicPage(9)
            a.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
            a.supportFragmentManager.beginTransaction().remove(page).commitNow()
            // The static cache gains key 9 once the late answer is handled, which ends the wait.
            val cached = MusicListFragment::class.java.getDeclaredField("cachedMusicData").apply { isAccessible = true }.get(null) as Map<*, *>
            idleUntil { cached.containsKey(9) }
        } finally {
            // Reset happens in finally, so a failed wait does not leave the collecting hook in
            // place.
            RxJavaHooks.reset()
        }
        // Any error routed to the hook fails the case.
        assertEquals(listOf<Throwable>(), errors)
    }

    @Test
    fun job11SearchByKeywordAndBackClosesClipThenSearchThenPanel() {
        panel.findViewById<View>(R.id.music_search).performClick()
        val search = panel.findViewById<MusicSearchView>(R.id.music_search_view)
        assertTrue(search.isShow)
        search.findViewById<EditText>(R.id.edit_search).setText("rain")
        val results = search.findViewById<RecyclerView>(R.id.search_recycler_view)
        // Typing the keyword starts the search, and the wait ends once the first result shows the
        // matching track.
        idleUntil { results.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.music_name_text)?.text == "Slow Rain 细雨" }
        assertEquals(1 + 1, results.adapter!!.itemCount) // the match and the list's footer

        // Selecting a result, then its clip button, replaces the search view with the clip view.
        results.row(0).performClick()
        results.row(0).findViewById<View>(R.id.music_clip_image).performClick()
        val clip = panel.findViewById<MusicClipView>(R.id.music_clip_view)
        assertTrue(clip.isShow() && !search.isShow)

        // Each back press closes the top layer only: first the clip, then the search, then the
        // panel.
        a.onBackPressed()
        assertTrue(!clip.isShow() && search.isShow)
        a.onBackPressed()
        // The search view closes only after the looper runs, so this step waits.
        idleUntil { !search.isShow }
        assertTrue(panel.isShow())
        a.onBackPressed()
        assertFalse(panel.isShow())
        // Leaving by back does not confirm the picked track, so music stays off.
        assertFalse(a.editSettings.bgMusicSetting.enable)
    }
}
