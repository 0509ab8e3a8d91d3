package com.cytelix.album.matisse.expand

import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.album.R
import com.cytelix.album.matisse.expand.bean.AlbumMediaItem
import com.cytelix.album.matisse.expand.bean.MediaItemEntity
import com.cytelix.explain.host.MediaStoreHost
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

@RunWith(RobolectricTestRunner::class)
class MediaPickerTest {

    @After
    fun tearDown() = MediaSelectionSpec.release()

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(250) {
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
    fun albumsTabsSelectionAndPreviewFromTheMediaStore() {
        MediaStoreHost.setUp()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val view = VideoCreateAlbumView(activity)
        activity.setContentView(view)
        view.setPageInstance(activity)
        val adapter = view.mVideoCreateMediaAdapter
        waitFor("the album's media") { adapter.data.size == 5 }
        assertEquals(listOf("全部" to 5L, "视频" to 2L, "Camera" to 4L, "Screenshots" to 1L),
            view.mAlbumList.map { it.getDisplayName(activity) to it.count })
        assertTrue(adapter.data[0].path.endsWith("DCIM/Camera/IMG_0001.png"))

        view.findViewById<View>(R.id.video_create_album_type_video).performClick()
        assertEquals(listOf(3000L, 2000L), adapter.data.map { it.duration })
        view.findViewById<View>(R.id.video_create_album_type_image).performClick()
        assertEquals(3, adapter.data.size)
        view.findViewById<View>(R.id.video_create_album_type_all).performClick()

        val grid = view.findViewById<RecyclerView>(R.id.video_create_album_recycler_view)
        grid.itemAt(1).findViewById<View>(R.id.video_create_media_count_container).performClick()
        grid.itemAt(0).findViewById<View>(R.id.video_create_media_count_container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2", grid.itemAt(0).findViewById<TextView>(R.id.video_create_media_count_text).text)
        assertEquals(listOf(adapter.data[1], adapter.data[0]), MediaSelectionSpec.selectedMediasCopy)
        grid.itemAt(1).findViewById<View>(R.id.video_create_media_count_container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1", grid.itemAt(0).findViewById<TextView>(R.id.video_create_media_count_text).text)

        view.onAlbumItemSelected(view.mAlbumList[3], 3)
        waitFor("the Screenshots album") { adapter.data.size == 1 }
        view.onAlbumItemSelected(view.mAlbumList[1], 1)
        waitFor("the video album") { adapter.data.size == 2 }
        Thread.sleep(500) // item taps in the view's first 500 ms are ignored
        grid.itemAt(0).performClick()
        val detailIntent = shadowOf(activity).nextStartedActivity
        assertEquals(MediaDetailActivity::class.java.name, detailIntent.component!!.className)

        // The preview plays the video; its badge selects it; next step closes it and hands on to the picker.
        var nextCalls = 0
        MediaSelectionSpec.setOnMediaNextListener(object : MediaSelectionSpec.OnMediaNextListener {
            override fun onNext() { nextCalls++ }
        })
        val detail = Robolectric.buildActivity(MediaDetailActivity::class.java, detailIntent).setup().get()
        val player = detail.findViewById<com.cytelix.module_base.player.SimpleLocalVideoPlayer>(R.id.local_video_player)!!
        waitFor("playback") { player.currentState == GSYVideoView.CURRENT_STATE_PLAYING }
        detail.findViewById<View>(R.id.edit_media_count_container)!!.performClick()
        assertEquals("2", detail.findViewById<TextView>(R.id.edit_media_count_text)!!.text)
        detail.findViewById<View>(R.id.next_step)!!.performClick()
        assertTrue(detail.isFinishing)
        assertEquals(1, nextCalls)
        assertEquals(GSYVideoView.CURRENT_STATE_NORMAL, player.currentState)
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
