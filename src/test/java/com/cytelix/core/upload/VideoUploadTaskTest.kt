package com.cytelix.core.upload

import com.cytelix.explain.host.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInBackend
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoUploadTaskTest {
    @Test
    fun theWholeExportGoesToObjectStorageWithAnStsToken() {
        Backend.start()
        val video = File(RuntimeEnvironment.getApplication().cacheDir, "video_av_merged.mp4")
        video.writeBytes(ByteArray(200_000) { (it * 7).toByte() })
        VideoUploadTask(video.path).run()
        val stored = StandInBackend.objects().filterValues { it.contentEquals(video.readBytes()) }.keys.single()
        val sts = StandInBackend.requests().filter { it.path.endsWith("oss/producevideo/getStsToken") }.takeLast(2)
        assertEquals(listOf("POST", "GET"), sts.map { it.method }) // the app's token, then the SDK's credentials for it
        assertTrue(stored.endsWith(".mp4") && sts[1].query.containsKey("uploadId"))
    }
}
