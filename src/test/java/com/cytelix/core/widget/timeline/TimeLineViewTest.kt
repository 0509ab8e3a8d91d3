/*
 * Places a TimeLineView in an activity at 400 × 200 px and fills its TimeLineAdapter directly. The
 * first test checks how play time maps to scroll offset and how image mode limits scrolling. The
 * second checks that a rotated thumbnail leaves the bitmap Glide decoded still usable. The main
 * looper is idled after each change so that layout, scroll and load posts run.
 */
package com.cytelix.core.widget.timeline

import android.app.Activity
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable
import com.cytelix.core.R
import com.cytelix.core.dispatcher.ThumbnailCacheDispatcher
import com.cytelix.core.edit.timeline.TimeLineScrollControlLayout
import com.cytelix.core.mediacodec.VideoThumbnailDecodeTask
import com.cytelix.explain.feature.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimeLineViewTest {

    @Test
    fun scrollDistanceMapsToTimeAndImageModeStopsAtItsEnd() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TimeLineView(activity)
        // The layout params fix the timeline's width at 400 px.
        activity.setContentView(view, ViewGroup.LayoutParams(400, 200))
        (view.findViewById<RecyclerView>(R.id.frame_recycler_view).adapter as TimeLineAdapter).setNewInstance(mutableListOf(
            TimeLineAdapter.TimeLineDistanceHolder(200), TimeLineAdapter.TimeLineDistanceHolder(5000),
            TimeLineAdapter.TimeLineDistanceHolder(200)))
        // Idling lets the RecyclerView lay out the three distance items before anything scrolls.
        shadowOf(Looper.getMainLooper()).idle()

        // default scale: one 50 px thumbnail per 5 s, so 3 s is 30 px
        view.setPlayTime(3_000_000)
        shadowOf(Looper.getMainLooper()).idle()
        // Times are in microseconds, and the 1000 µs tolerance absorbs pixel rounding on the way
        // from 30 px back to a time.
        assertEquals(3_000_000.0, view.getCurrentPtsInTimeLine().toDouble(), 1000.0)
        assertEquals("00:03", view.findViewById<TextView>(R.id.time_line_progress).text.toString())

        // image mode: playback moves past the limit (100 px = 10 s), a fling is pulled back to it
        view.findViewById<TimeLineScrollControlLayout>(R.id.time_line_scroll_control_layout).apply {
            // 100 px at the default 10 px per second caps image mode at 10 s.
            setLimitMaxScrollDistance(true)
            maxScrollDistance = 100
        }
        // 20 s is 200 px, past the limit, yet the next check expects playback to reach it.
        view.setPlayTime(20_000_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(20_000_000.0, view.getCurrentPtsInTimeLine().toDouble(), 1000.0)
        // A 1000 px scroll, with two seconds of looper time, lets the scroll and its pull-back
        // finish.
        view.findViewById<RecyclerView>(R.id.frame_recycler_view).smoothScrollBy(1000, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(10_000_000.0, view.getCurrentPtsInTimeLine().toDouble(), 1000.0)
        // The end time image mode reports equals the 10 s limit.
        assertEquals(10_000_000.0, view.onImageTimeLineEndPts().toDouble(), 1000.0)
    }

    @Test
    fun rotatedThumbnailLeavesGlideItsDecodedBitmap() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TimeLineView(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(400, 200))
        // An NV21 frame needs width × height × 3 / 2 bytes, here 160 × 90 × 3 / 2 = 21600, cached
        // under the key "rotated".
        ThumbnailCacheDispatcher.get().cache("rotated", YuvImage(ByteArray(160 * 90 * 3 / 2), ImageFormat.NV21, 160, 90, null), Rect(0, 0, 160, 90))
        (view.findViewById<RecyclerView>(R.id.frame_recycler_view).adapter as TimeLineAdapter).setNewInstance(mutableListOf<MultiItemEntity>(VideoThumbnailDecodeTask.ThumbnailFrame(0, "rotated", rotation = 90)))
        val list = view.findViewById<RecyclerView>(R.id.frame_recycler_view)
        // This yields null until the first item is bound and Glide has set a GlideBitmapDrawable
        // on it.
        val shown = { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageView>(R.id.thumbnail_image_view)?.drawable as? GlideBitmapDrawable }
        waitFor { shown() != null }
        // the decoded bitmap goes back to Glide's pool for reuse: it must still be usable
        val rotated = shown()!!.bitmap
        // Swapping the rotated bitmap's height and width asks the pool for the 160 × 90 size the
        // frame had before its 90-degree turn.
        val pooled = Glide.get(activity).bitmapPool.get(rotated.height, rotated.width, rotated.config)
        // The pool has to return that bitmap, and it must not have been recycled.
        assertFalse(pooled!!.isRecycled)
    }
}
