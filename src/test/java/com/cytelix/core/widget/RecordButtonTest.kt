/*
 * Drives RecordButton with synthetic touch events and a listener that appends each callback to
 * calls. Timing is tested on the paused main looper's clock rather than in real time. onRecordDown
 * fires only after the press has lasted more than 100 ms and by 250 ms, and a release before that
 * never starts a recording. In the Delete status a tap calls only onRecordDelete.
 */
package com.cytelix.core.widget

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import com.cytelix.core.widget.record.RecordButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordButtonTest {
    private val calls = mutableListOf<String>()
    private val button = RecordButton(Robolectric.buildActivity(Activity::class.java).setup().get()).also {
        // The button is given a parent layout before any events reach it.
        FrameLayout(it.context).addView(it)
        it.recordListener = object : RecordButton.RecordListener {
            override fun isRecordingWithCamera() = false
            override fun onRecordDown() = true.also { calls += "down" }
            override fun onRecordUp(isAbort: Boolean) = true.also { calls += "up$isAbort" }
            override fun onRecordDelete() = true.also { calls += "delete" }
            override fun recordAvailable() = true
            override fun onRecordComplete() { calls += "complete" }
        }
    }

    private fun touch(action: Int) = button.onTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    /**
     * idleFor moves the looper clock forward and runs the posts that fall due, so the button's
     * delays pass without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun holdRecordsAndReleaseCompletes() {
        touch(MotionEvent.ACTION_DOWN)
        idle(100)
        assertEquals(emptyList<String>(), calls)
        idle(150)
        // 100 + 150 = 250 ms of holding has passed, so the delayed start has now run.
        assertEquals(listOf("down"), calls)
        assertEquals("松手 暂停", button.text.toString())
        touch(MotionEvent.ACTION_UP)
        // Releasing during a recording calls onRecordUp with isAbort false, then onRecordComplete.
        assertEquals(listOf("down", "upfalse", "complete"), calls)
        // a second release does not complete twice
        touch(MotionEvent.ACTION_UP)
        // Still three calls, so the second ACTION_UP added nothing.
        assertEquals(3, calls.size)
    }

    @Test
    fun shortPressNeverStartsAndDeleteStatePressDeletes() {
        touch(MotionEvent.ACTION_DOWN)
        idle(100)
        touch(MotionEvent.ACTION_UP)
        // Idling 300 ms, well past the 250 ms point, shows that the early release cancelled the
        // pending start.
        idle(300)
        assertEquals(emptyList<String>(), calls)
        assertEquals("按住 录音", button.text.toString())

        // In the Delete status, down and up with no wait call onRecordDelete only, and the text
        // goes back to the resting label.
        button.setStatus(RecordButton.Companion.RecordStatus.Delete)
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        idle(300)
        assertEquals(listOf("delete"), calls)
        assertEquals("按住 录音", button.text.toString())
    }
}
