package com.cytelix.album.matisse.expand

import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.album.R
import com.cytelix.album.matisse.expand.bean.AlbumMediaItem
import com.cytelix.album.matisse.expand.bean.MediaItemEntity
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.record.RecordManager
import com.cytelix.explain.host.Backend
import com.cytelix.explain.host.MediaStoreHost
import com.cytelix.album.matisse.internal.ui.widget.AlbumTopWindow
import com.cytelix.explain.MainActivity
import com.cytelix.explain.feature.ExplainEditActivity
import com.cytelix.explain.feature.MediaChooseActivity
import com.cytelix.module_base.player.SimpleLocalVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaPickerTest {

    @After
    fun tearDown() = MediaSelectionSpec.release()

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(3000) { // up to a minute on a loaded machine
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    private fun RecyclerView.itemAt(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun homeNewVideoPicksMediaAndGoesOnToTheEditor() {
        Backend.start()
        MediaStoreHost.setUp()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(com.cytelix.explain.R.id.new_video)!!.performClick()
        val pickerIntent = shadowOf(home).nextStartedActivity
        assertEquals(MediaChooseActivity::class.java.name, pickerIntent.component!!.className)
        val activity = Robolectric.buildActivity(MediaChooseActivity::class.java, pickerIntent).setup().get()
        val view = activity.findViewById<VideoCreateAlbumView>(R.id.album_media_view)!!
        val adapter = view.mVideoCreateMediaAdapter
        waitFor("the album's media") { adapter.data.size == 5 }
        assertEquals(listOf("全部" to 5L, "视频" to 2L, "Camera" to 4L, "Screenshots" to 1L),
            view.mAlbumList.map { it.getDisplayName(activity) to it.count })
        assertTrue(adapter.data[0].path.endsWith("DCIM/Camera/IMG_0001.png"))
        val next = activity.findViewById<View>(R.id.next_step)!!
        next.performClick()
        assertEquals("请选择素材", ShadowToast.getTextOfLatestToast())

        view.findViewById<View>(R.id.video_create_album_type_video).performClick()
        assertEquals(listOf(3000L, 2000L), adapter.data.map { it.duration })
        view.findViewById<View>(R.id.video_create_album_type_image).performClick()
        assertEquals(3, adapter.data.size)
        view.findViewById<View>(R.id.video_create_album_type_all).performClick()

        // The badge selects and unselects; the numbers follow the selection order.
        val grid = view.findViewById<RecyclerView>(R.id.video_create_album_recycler_view)
        grid.itemAt(1).findViewById<View>(R.id.video_create_media_count_container).performClick()
        grid.itemAt(0).findViewById<View>(R.id.video_create_media_count_container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2", grid.itemAt(0).findViewById<TextView>(R.id.video_create_media_count_text).text)
        assertEquals(listOf(adapter.data[1], adapter.data[0]), MediaSelectionSpec.selectedMediasCopy)
        grid.itemAt(1).findViewById<View>(R.id.video_create_media_count_container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1", grid.itemAt(0).findViewById<TextView>(R.id.video_create_media_count_text).text)

        // The top window lists the albums; a tap switches to it.
        activity.findViewById<View>(R.id.album_container)!!.performClick()
        val top = AlbumTopWindow.window!!
        top.findViewById<RecyclerView>(R.id.album_recycler_view).itemAt(1).performClick()
        assertEquals("视频", activity.findViewById<TextView>(R.id.album_name_text)!!.text)
        waitFor("the video album") { adapter.data.size == 2 }
        assertTrue(!top.isShow && AlbumTopWindow.window == null) // the closed popup is not kept

        // Tapping an item previews it: the video plays; its badge selects it; next step goes on from the picker.
        Thread.sleep(500) // item taps in the view's first 500 ms are ignored
        grid.itemAt(0).performClick()
        val detailIntent = shadowOf(activity).nextStartedActivity
        assertEquals(MediaDetailActivity::class.java.name, detailIntent.component!!.className)
        val detail = Robolectric.buildActivity(MediaDetailActivity::class.java, detailIntent).setup().get()
        val player = detail.findViewById<SimpleLocalVideoPlayer>(R.id.local_video_player)!!
        waitFor("playback") { player.currentState == GSYVideoView.CURRENT_STATE_PLAYING }
        val badge = detail.findViewById<TextView>(R.id.edit_media_count_text)!!
        detail.findViewById<View>(R.id.edit_media_count_container)!!.performClick()
        assertEquals("2", badge.text)
        Thread.sleep(1000) // next step ignores taps within a second of the last one
        detail.findViewById<View>(R.id.next_step)!!.performClick()
        assertTrue(detail.isFinishing)
        assertEquals(GSYVideoView.CURRENT_STATE_NORMAL, player.currentState)

        // The video's frame snapshots are prepared, then the editor opens with one page per item, in selection order.
        waitFor("the editor") { activity.isFinishing }
        val editIntent = shadowOf(activity).nextStartedActivity
        assertEquals(0, MediaSelectionSpec.selectedCount())
        val controller = Robolectric.buildActivity(ExplainEditActivity::class.java, editIntent).setup()
        val editor = controller.get()
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            val pages = editor.viewPagerAdapter!!
            assertEquals(listOf(MediaSection.MediaType.Image, MediaSection.MediaType.Video),
                (0 until pages.count).map { pages.getEditFragment(it)!!.mediaSection.mediaType })
            assertEquals(2, editor.findViewById<RecyclerView>(com.cytelix.explain.R.id.indicator_recycler_view).adapter!!.itemCount)
        } finally { // the editor's app-wide registrations (picker limits, TTS, recorder) end with it
            controller.destroy()
            RecordManager.release()
        }
    }

    private fun item(path: String, mime: String) = MediaItemEntity().apply {
        this.path = path
        mimeType = mime
        width = 1280
        height = 720
    }

    @Test
    fun selectionLimitsAndRejections() {
        repeat(11) { MediaSelectionSpec.selectMedia(item("/v$it.mp4", "video/mp4")) }
        assertEquals(10, MediaSelectionSpec.videoCount())
        assertEquals("最多支持选择10个视频", ShadowToast.getTextOfLatestToast())
        repeat(11) { MediaSelectionSpec.selectMedia(item("/p$it.jpg", "image/jpeg")) }
        assertEquals(20, MediaSelectionSpec.selectedCount())
        assertEquals("最多支持选择20个视频/图片", ShadowToast.getTextOfLatestToast())
        MediaSelectionSpec.release()

        val dir = File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
        val big = MediaStoreHost.video(File(dir, "big.mp4"), 3840, 2160, 2000)
        val ok = MediaStoreHost.video(File(dir, "ok.mp4"), 1920, 1080, 2000)
        for ((path, toast) in listOf("/gone.mp4" to "文件不存在", big.path to "该视频分辨率过大暂不支持", ok.path to null)) {
            ShadowToast.reset()
            MediaSelectionSpec.selectMedia(AlbumMediaItem().apply { this.path = path; mimeType = "video/mp4" })
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertEquals(listOf(ok.path), MediaSelectionSpec.selectedMediasCopy.map { it.path })
    }
}
