package com.cytelix.explain.feature

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.core.R
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.camera.CameraInstance
import com.cytelix.core.dispatcher.ThumbnailCacheDispatcher
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher.Companion.Status
import com.cytelix.core.dispatcher.preview.PreviewCameraDispatcher
import com.cytelix.core.edit.fragment.EditCameraFragment
import com.cytelix.core.mediacodec.RecordDecodeTask
import com.cytelix.core.nui.TtsGenerator
import com.cytelix.core.record.RecordManager
import com.cytelix.core.util.VideoUitls
import com.cytelix.core.widget.record.RecordButton
import com.cytelix.core.widget.timeline.CameraCaptureThumbnailView
import com.cytelix.explain.host.Backend
import com.cytelix.explain.host.CameraHost
import com.cytelix.explain.host.MediaStoreHost
import com.cytelix.explain.host.Microphone
import com.cytelix.explain.host.Speaker
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExplainEditCameraTest {

    private var editor: ExplainEditActivity? = null

    // the camera, recorder and TTS generator are app-wide: leave them as a fresh app finds them
    @After
    fun releaseSingletons() {
        editor?.let { TtsGenerator.detach(it) }
        RecordManager.release()
        ReflectionHelpers.setStaticField(CameraInstance::class.java, "cameraInstance", null)
        ReflectionHelpers.setStaticField(RecordDecodeTask::class.java, "audioTrack", null)
    }

    @Before
    fun freshSpeakerTrack() = ReflectionHelpers.setStaticField(RecordDecodeTask::class.java, "audioTrack", null)

    @Test
    fun cameraSectionRecordsAClipWithTheVoiceAndPlaysItBack() {
        val app = RuntimeEnvironment.getApplication()
        Backend.start()
        Microphone.feed(Microphone.speech("hello camera", File.createTempFile("mic", ".wav")))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Speaker.playInRealTime()
        val image = MediaStoreHost.image(File(Environment.getExternalStorageDirectory(), "DCIM/a.png"), 320, 240, 0xFF3D7CF0.toInt())
        val a = Robolectric.buildActivity(ExplainEditActivity::class.java,
            Intent(app, ExplainEditActivity::class.java).putExtra("explainData",
                ExplainData(mutableListOf(MediaSection(image.path, MediaSection.MediaType.Image))))
        ).setup().get().also { editor = it }

        // add a camera section: it opens as a new page with the live preview
        a.findViewById<View>(com.cytelix.explain.R.id.section_add).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(com.cytelix.explain.R.id.add_camera).performClick()
        waitFor { a.viewPagerAdapter!!.getEditFragment(1)?.previewDispatcher != null }
        val page = a.viewPagerAdapter!!.getEditFragment(1) as EditCameraFragment
        val dispatcher = page.previewDispatcher as PreviewCameraDispatcher
        waitFor { CameraInstance.get(a).isOpened() }
        CameraHost.deliverFrames(2)
        val switch = page.requireView().findViewById<View>(R.id.switch_camera)
        waitFor { switch.visibility == View.VISIBLE }

        // on the live preview the button and a double tap switch between the back and front cameras
        val camera = CameraInstance.get(a)
        fun facing() = ReflectionHelpers.getField<Int>(camera, "facing")
        switch.performClick()
        waitFor { camera.isOpened() && facing() == CameraCharacteristics.LENS_FACING_FRONT }
        page.onSurfaceDoubleClick()
        waitFor { camera.isOpened() && facing() == CameraCharacteristics.LENS_FACING_BACK }

        // hold: the camera's frames are recorded as a clip while the voice is recorded
        val button = page.requireView().findViewById<RecordButton>(R.id.record_button)
        assertEquals("按住 拍摄", button.text)
        button.touch(MotionEvent.ACTION_DOWN)
        waitFor { dispatcher.isRecording }
        CameraHost.deliverFrames(45)
        waitFor { (dispatcher.recordingSection?.cameraCaptureVideo?.totalDurationUs ?: 0) >= 1_400_000 }
        button.touch(MotionEvent.ACTION_UP)
        val clip = dispatcher.recordSections.single()
        assertTrue(VideoUitls.getDuration(clip.cameraCaptureVideo.videoPath) >= 1_400_000)
        assertTrue(File(clip.recordOutputPath).length() > 0)
        // its first thumbnail is the camera's frame (the pattern's blue and yellow bars), shown on the timeline
        val thumbnail = clip.cameraCaptureVideo.captureThumbnailImages.first().cacheKey
        waitFor { ThumbnailCacheDispatcher.get().cacheAvailable(thumbnail) }
        thumbnailJpeg(thumbnail).let { assertColour(0x0000FF, it, 140, 60); assertColour(0xFFFF00, it, 180, 60) }
        val thumbnailView = page.requireView().findViewById<CameraCaptureThumbnailView>(R.id.camera_capture_thumbnail_view)
        waitFor { thumbnailView.findViewById<ImageView>(R.id.thumbnail_image_view)?.drawable != null }

        // back to the start, once the timeline has run to the live preview: a tap plays the clip from its frames, and its voice
        shadowOf(Looper.getMainLooper()).idle()
        page.requireView().findViewById<RecyclerView>(R.id.frame_recycler_view).scrollBy(-100_000, 0)
        waitFor { !dispatcher.isCurrentShowCameraPreview() }
        page.onSurfaceClick()
        assertEquals(Status.Playing, dispatcher.status)
        // a tap while the seek still refills the frame queue pauses by the page's own rule: tap play again, as a user would
        waitFor { if (dispatcher.status == Status.Pause) page.onSurfaceClick(); dispatcher.currentPts >= 1_000_000 && Speaker.playedBytes() > 0 }
    }

    @Test
    fun cameraPageAsksForTheCameraThroughTheEditorShowingIt() {
        val app = RuntimeEnvironment.getApplication()
        Backend.start()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        fun open() = Robolectric.buildActivity(ExplainEditActivity::class.java,
            Intent(app, ExplainEditActivity::class.java).putExtra("explainData",
                ExplainData(mutableListOf(MediaSection(mediaType = MediaSection.MediaType.Camera))))).setup()
        // the camera request that editor a made, answered as a user who taps Allow or Deny
        fun answer(a: Activity, allow: Boolean) {
            // asked from the camera's thread: the request is recorded before its screen is started
            waitFor { shadowOf(a).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.CAMERA) == true &&
                shadowOf(a).peekNextStartedActivity() != null }
            val asked = shadowOf(a).nextStartedActivity
            if (allow) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (allow) 0 else -1)))
        }

        // first use: the camera page asks for the camera; refused, it stays closed
        val first = open()
        answer(first.get(), false)
        assertFalse(CameraInstance.get(first.get()).isOpened())
        first.pause().stop().destroy()

        // a later editor asks again (the system now explains why first), through its own screen; allowed, the camera opens
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val second = open().get().also { editor = it }
        answer(second, true)
        waitFor { CameraInstance.get(second).isOpened() }
    }

    /** Closing the editor ends the camera page's section decoder thread. */
    @Test
    fun closingTheEditorEndsTheCameraSectionDecoder() {
        val app = RuntimeEnvironment.getApplication()
        val image = MediaStoreHost.image(File(Environment.getExternalStorageDirectory(), "DCIM/a.png"), 320, 240, 0xFF3D7CF0.toInt())
        val controller = Robolectric.buildActivity(ExplainEditActivity::class.java,
            Intent(app, ExplainEditActivity::class.java).putExtra("explainData",
                ExplainData(mutableListOf(MediaSection(image.path, MediaSection.MediaType.Image))))
        ).setup()
        val a = controller.get().also { editor = it }
        a.findViewById<View>(com.cytelix.explain.R.id.section_add).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(com.cytelix.explain.R.id.add_camera).performClick()
        waitFor { a.viewPagerAdapter!!.getEditFragment(1)?.previewDispatcher != null }
        val decoder = ReflectionHelpers.getField<Thread>(a.viewPagerAdapter!!.getEditFragment(1)!!.previewDispatcher, "cameraSectionVideoDecodeTask")
        assertTrue(decoder.isAlive)
        controller.pause().stop().destroy()
        waitFor { !decoder.isAlive }
    }
}
