package com.cytelix.explain.feature

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.cytelix.core.widget.record.RecordButton
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the app's threads run for real while the main looper (and the clock its delays use) keeps pace. */
internal fun waitFor(timeoutMs: Long = 60_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

internal fun RecordButton.touch(action: Int) =
    onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, 10f, 0))
