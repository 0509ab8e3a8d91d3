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
        val url = Backend.start() + "music/city_lights.mp3"
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "music").apply { mkdirs() }
        assertFalse(MediaMaterialDownloader.checkDownloadCachedFileAvailable(url))

        val events = ArrayList<MediaMaterialDownloader.DownloadPayload>()
        val listener = object : MediaMaterialDownloader.DownloadTaskListener {
            override fun onDownloadEvent(downloadPayload: MediaMaterialDownloader.DownloadPayload) {
                synchronized(events) { events.add(downloadPayload) }
            }
        }
        MediaMaterialDownloader.registerObserver(listener)
        MediaMaterialDownloader.startDownload(url, url, dir)
        for (i in 0 until 500) {
            if (synchronized(events) { events.any { it.type != MediaMaterialDownloader.DOWNLOAD_PROGRESS } }) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        MediaMaterialDownloader.unRegisterObserver(listener)

        val done = events.last()
        assertEquals(MediaMaterialDownloader.DOWNLOAD_COMPLETE, done.type)
        assertTrue(done.path.endsWith(".mp3"))
        assertArrayEquals(File("stubs/server/data/music/city_lights.mp3").readBytes(), File(done.path).readBytes())
        assertTrue(MediaMaterialDownloader.checkDownloadCachedFileAvailable(url))
        assertEquals(done.path, MediaMaterialDownloader.getDownloadCachedFilePath(url))
        assertFalse(MediaMaterialDownloader.isDownloading(url))

        File(done.path).delete()
        assertFalse("a stored path whose file is gone is no cache", MediaMaterialDownloader.checkDownloadCachedFileAvailable(url))
    }
}
