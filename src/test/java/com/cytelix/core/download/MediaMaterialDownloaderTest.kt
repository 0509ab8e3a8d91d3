/*
 * Tests MediaMaterialDownloader against the local backend, downloading one music file. A completed
 * download must be byte-equal to the file the stub server serves and become the cache entry for
 * its URL; a destination folder that does not exist ends in a fail event. It also checks that an
 * observer can unregister itself while an event is being delivered, while the others still get
 * later events. Each test registers a recording observer, starts the download with the URL as both
 * of its first two arguments, waits for the first event that is not progress, and then removes its
 * observers from the downloader.
 */
package com.cytelix.core.download

import android.os.Looper
import com.cytelix.explain.host.Backend
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaMaterialDownloaderTest {

    @Test
    fun cacheCheckFollowsTheDownloadedFile() {
        // Backend.start gives the base URL that the file's path is appended to.
        val url = Backend.start() + "music/city_lights.mp3"
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "music").apply { mkdirs() }
        // Before any download, the URL has no cached file.
        assertFalse(MediaMaterialDownloader.checkDownloadCachedFileAvailable(url))

        val events = ArrayList<MediaMaterialDownloader.DownloadPayload>()
        val listener = recorder(events)
        MediaMaterialDownloader.registerObserver(listener)
        MediaMaterialDownloader.startDownload(url, url, dir)
        awaitEnd(events)
        MediaMaterialDownloader.unRegisterObserver(listener)

        val done = events.last()
        assertEquals(MediaMaterialDownloader.DOWNLOAD_COMPLETE, done.type)
        assertTrue(done.path.endsWith(".mp3"))
        // The expected bytes are read from the stub server's data folder, relative to the test's
        // working directory.
        assertArrayEquals(File("stubs/server/data/music/city_lights.mp3").readBytes(), File(done.path).readBytes())
        assertTrue(MediaMaterialDownloader.checkDownloadCachedFileAvailable(url))
        assertEquals(done.path, MediaMaterialDownloader.getDownloadCachedFilePath(url))
        assertFalse(MediaMaterialDownloader.isDownloading(url))

        File(done.path).delete()
        assertFalse("a stored path whose file is gone is no cache", MediaMaterialDownloader.checkDownloadCachedFileAvailable(url))
    }

    @Test
    fun aMissingFolderFailsTheDownload() {
        val url = Backend.start() + "music/city_lights.mp3"
        val events = ArrayList<MediaMaterialDownloader.DownloadPayload>()
        val listener = recorder(events)
        MediaMaterialDownloader.registerObserver(listener)
        // The folder is never created, so the download cannot write its file and must end in a
        // fail event.
        MediaMaterialDownloader.startDownload(url, url, File(RuntimeEnvironment.getApplication().cacheDir, "no-such-folder"))
        awaitEnd(events)
        MediaMaterialDownloader.unRegisterObserver(listener)

        assertEquals(MediaMaterialDownloader.DOWNLOAD_FAIL, events.last().type)
        assertFalse(MediaMaterialDownloader.isDownloading(url))
    }

    @Test
    fun aListenerMayUnregisterItselfOnAnEvent() {
        val url = Backend.start() + "music/city_lights.mp3"
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "music").apply { mkdirs() }
        val events = ArrayList<MediaMaterialDownloader.DownloadPayload>()
        val listener = recorder(events)
        // This observer removes itself from inside its first event. The recorder registered before
        // it must still receive the later complete event.
        val once = object : MediaMaterialDownloader.DownloadTaskListener {
            override fun onDownloadEvent(downloadPayload: MediaMaterialDownloader.DownloadPayload) {
                MediaMaterialDownloader.unRegisterObserver(this)
            }
        }
        MediaMaterialDownloader.registerObserver(listener)
        MediaMaterialDownloader.registerObserver(once)
        MediaMaterialDownloader.startDownload(url, url, dir)
        awaitEnd(events)
        MediaMaterialDownloader.unRegisterObserver(listener)

        assertEquals(MediaMaterialDownloader.DOWNLOAD_COMPLETE, events.last().type)
        // The downloaded file is deleted so the next test's cache check starts without it.
        File(events.last().path).delete()
    }

    private fun recorder(events: MutableList<MediaMaterialDownloader.DownloadPayload>) = object : MediaMaterialDownloader.DownloadTaskListener {
        override fun onDownloadEvent(downloadPayload: MediaMaterialDownloader.DownloadPayload) {
            // Events may arrive on another thread while awaitEnd reads the list, so both sides
            // lock on it.
            synchronized(events) { events.add(downloadPayload) }
        }
    }

    /**
     * Makes up to 500 rounds of idling the main looper and sleeping 10 ms, stopping at the first
     * complete or fail event. If none arrives it returns quietly, and the caller's assertions on
     * the last event report the failure.
     */
    private fun awaitEnd(events: List<MediaMaterialDownloader.DownloadPayload>) {
        for (i in 0 until 500) {
            if (synchronized(events) { events.any { it.type != MediaMaterialDownloader.DOWNLOAD_PROGRESS } }) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
