/*
 * Checks how ScrollLine maps between pixel position and percent. Drags report progress through the
 * listener, with each drag starting from where the last one ended. setProgress places the line at
 * a share of a total.
 */
package com.cytelix.core.widget.window.music

import android.view.MotionEvent
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScrollLineTest {
    private val progress = mutableListOf<Int>()
    /**
     * The line gets a parent layout and a listener that records each progress it reports.
     */
    private val line = ScrollLine(RuntimeEnvironment.getApplication()).also {
        FrameLayout(it.context).addView(it)
        it.addOnScrollProgressCallback(object : ScrollLine.OnScrollLineListener {
            override fun onStartProgress(progress: Int) { this@ScrollLineTest.progress += progress }
            override fun onUp() {}
        })
        // 2 px line at mdpi: the track is 300 px
        it.setMaxWidth(302)
    }

    private fun touch(action: Int, x: Float) = line.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))

    @Test
    fun dragGivesPercentOfTrackClampedAtBothEnds() {
        // Down at x 10, then moves of 75 and 150 px, give 75/300 = 25 % and 50 %. A move of 490 px
        // clamps to 100 and one of -60 px clamps to 0.
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_MOVE, 85f)
        touch(MotionEvent.ACTION_MOVE, 160f)
        touch(MotionEvent.ACTION_MOVE, 500f)
        touch(MotionEvent.ACTION_MOVE, -50f)
        assertEquals(listOf(25, 50, 100, 0), progress)

        // the next drag continues from where the last one ended
        touch(MotionEvent.ACTION_MOVE, 160f)
        touch(MotionEvent.ACTION_UP, 160f)
        // After the up at 50 %, a new down at 0 and a move of 75 px adds 25 % to the kept 50 %,
        // giving 75.
        touch(MotionEvent.ACTION_DOWN, 0f)
        touch(MotionEvent.ACTION_MOVE, 75f)
        assertEquals(75, progress.last())
    }

    @Test
    fun setProgressPlacesLineByShareOfTotal() {
        // 2500 of 10000 is 25 %, which is x 75 on the 300 px track; the full total stops the line
        // at 298.
        line.setProgress(2500, 10000, 0)
        assertEquals(75, line.xLocation)
        line.setProgress(10000, 10000, 0)
        assertEquals(298, line.xLocation)
    }
}
