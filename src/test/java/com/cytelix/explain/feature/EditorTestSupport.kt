package com.cytelix.explain.feature

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.cytelix.core.util.FileUtils
import com.cytelix.core.widget.record.RecordButton
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.math.abs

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

/** The thumbnail the app cached under key: a JPEG file, decoded. */
internal fun thumbnailJpeg(key: String): BufferedImage {
    val file = File(FileUtils.getDirectoryAppCache(RuntimeEnvironment.getApplication(), "thumbnail"), "$key.0")
    assertTrue("$file is no JPEG", file.length() > 2 && file.readBytes().let { it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() })
    return ImageIO.read(file)
}

/** The pixel at x, y is rgb, give or take what YUV and JPEG lose. */
internal fun assertColour(rgb: Int, image: BufferedImage, x: Int, y: Int) = image.getRGB(x, y).let { pixel ->
    assertTrue("${Integer.toHexString(pixel)} at $x, $y", (0..16 step 8).all { abs((pixel shr it and 0xFF) - (rgb shr it and 0xFF)) <= 32 })
}
