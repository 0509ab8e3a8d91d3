/*
 * Checks that previewing a voice through TtsManager reports Loading, then Playing, then Normal to
 * its listener, and that sound really reaches the speaker. Backend and Speaker are started before
 * the manager is built. The test then pumps the main looper until the last status is Normal,
 * failing after 60 seconds.
 */
package com.cytelix.core.nui

import android.os.Looper
import com.cytelix.core.http.PreviewStatus
import com.cytelix.explain.host.Backend
import com.cytelix.explain.host.Speaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TtsManagerTest {

    @Test
    fun previewGoesLoadingPlayingAndBackWhenThePlayerIsDone() {
        Backend.start()
        Speaker.playInRealTime()
        // A copy-on-write list lets the polling loop read the statuses while the listener adds to
        // them, whichever thread the callbacks come on.
        val statuses = CopyOnWriteArrayList<PreviewStatus>()
        val ttsManager = TtsManager(RuntimeEnvironment.getApplication())
        ttsManager.playTtsVoice("xiaoyun", "hello, this is my voice", object : TtsManager.TTSPreviewListener {
            override fun onPreviewStatusChanged(previewStatus: PreviewStatus) {
                statuses.add(previewStatus)
            }
        })
        val end = System.currentTimeMillis() + 60_000
        while (statuses.last() != PreviewStatus.Normal) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Idling runs whatever the manager posted to the main looper, and the 50 ms sleep
            // gives its background work real time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Comparing the whole list also rules out repeated or extra statuses.
        assertEquals(listOf(PreviewStatus.Loading, PreviewStatus.Playing, PreviewStatus.Normal), statuses)
        // about 1.5 s of 16 kHz 16-bit speech
        assertTrue(Speaker.playedBytes() > 32000)
        ttsManager.release()
    }
}
