/*
 * Tests the explainer data model through one shared fixture built by explainData. It checks that
 * the data survives a Parcel round trip and a draft save and load, and that export needs at least
 * one record section. It also checks that the camera copy of a section moves its times to start at
 * zero, that section equality ignores subtitles and camera clip, and that BufferSlice cuts
 * fixed-size slices while carrying leftover samples into the next input.
 */
package com.cytelix.core.bean

import android.os.Parcel
import com.cytelix.core.draft.DraftInstance
import com.cytelix.core.http.MusicBean
import com.cytelix.core.http.VoiceSpeaker
import com.cytelix.core.util.BufferSlice
import com.cytelix.core.util.Rotation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeansTest {

    /**
     * Fills every nested type with non-default values so each is written and read: a video section
     * with a record, its subtitle with TTS data, its camera clip with a thumbnail and an undo
     * operation, an image section, and changed volume, subtitle, TTS and music settings.
     */
    private fun explainData(): ExplainData {
        val subtitle = RecordSubtitle(1_000, "你好", 1, 900_000, SubtitleTtsData("/tts/1.mp3", 850_000, "你好", "xiaoyun"))
        val camera = CameraCaptureVideo("/cam/0.mp4", true, 3_000_000, 0, 1280, 720, Rotation.ROTATION_270,
            mutableListOf(CaptureThumbnailImage("thumb0", 0, 90, true)))
        val record = RecordSection(1_000, 3_000_000, true, "/rec/0.mp3", 42, mutableListOf(subtitle), camera)
        val undo = RecordOperation(5, RECORD_OPERATION_TYPE_DELETE, record, mutableListOf(record.copy()))
        return ExplainData(
            mutableListOf(
                MediaSection("/v.mp4", MediaSection.MediaType.Video, mutableListOf(record), mutableListOf(undo)),
                MediaSection("/i.jpg", MediaSection.MediaType.Image)
            ),
            EditSettings(
                VolumeSetting(35, 60),
                SubtitleSetting(false, SubtitleTextGravity.Top, SubtitleTextStyle.Pink, SubtitleTextSize.Big),
                TtsSetting(true, VoiceSpeaker("a.png", "小云", "xiaoyun", "aliyun")),
                BgMusicSetting(true, MusicBean("m1", "c.png", "/m/1.mp3", "歌", duration = 9_000_000), 1_500_000)
            )
        )
    }

    private fun assertSame(expected: ExplainData, actual: ExplainData) {
        assertEquals(expected, actual)
        // fields equals leaves out
        assertEquals(expected.mediaSections[0].recordUndoOperation, actual.mediaSections[0].recordUndoOperation)
        // Pairs the first record section of the expected and actual data so their nested fields
        // can be compared one by one.
        val (record, copy) = expected.mediaSections[0].recordSections[0] to actual.mediaSections[0].recordSections[0]
        assertEquals(record.recordSubtitles, copy.recordSubtitles)
        assertEquals(record.recordSubtitles[0].subtitleTtsData, copy.recordSubtitles[0].subtitleTtsData)
        assertEquals(record.cameraCaptureVideo, copy.cameraCaptureVideo)
        assertEquals(record.recordStartTime, copy.recordStartTime)
    }

    @Test
    fun explainDataParcelsAndSavesAsDraft() {
        val data = explainData()
        val parcel = Parcel.obtain()
        data.writeToParcel(parcel, 0)
        // Writing leaves the parcel's position at its end, so it is rewound before CREATOR reads
        // from it.
        parcel.setDataPosition(0)
        assertSame(data, ExplainData.CREATOR.createFromParcel(parcel))
        parcel.recycle()

        // Expects an empty draft store before the save, so the test relies on starting with no
        // saved draft.
        assertNull(DraftInstance.getLastDraft())
        DraftInstance.saveDraft(data)
        assertSame(data, DraftInstance.getLastDraft()!!)
    }

    @Test
    fun exportNeedsARecordingAndCameraCopyStartsAtZero() {
        val data = explainData()
        assertTrue(data.availableExport())
        data.mediaSections[0].recordSections.clear()
        assertFalse(data.availableExport())

        // A fresh fixture is used because the one above had its record sections cleared.
        val shifted = explainData().mediaSections[0].recordSections[0].cameraRecordSectionCopy()
        // Every time is moved back by the section's start of 1_000 us: the section's
        // 1_000..3_000_000 becomes 0..2_999_000, and its subtitle's 1_000..900_000 becomes
        // 0..899_000.
        assertEquals(0L to 2_999_000L, shifted.startPts to shifted.endPts)
        assertEquals(0L to 899_000L, shifted.recordSubtitles[0].let { it.startPts to it.endPts })
    }

    @Test
    fun sectionsEqualWithoutTheirSubtitlesAreOneKey() {
        val record = explainData().mediaSections[0].recordSections[0]
        // Same first five values as the fixture's record, but with no subtitles or camera clip.
        val bare = RecordSection(1_000, 3_000_000, true, "/rec/0.mp3", 42)
        assertEquals(record, bare)
        // Equal objects must also hash alike, so the set keeps only one of the two.
        assertEquals(1, hashSetOf(record, bare).size)
    }

    @Test
    fun bufferSliceCutsFixedSlicesAndCarriesTheRest() {
        val slices = mutableListOf<List<Short>>()
        // With a slice size of 4, the first input of 0..5 emits 0..3 and carries 4 and 5. The
        // second input adds 6..10, emits 4..7 and carries 8, 9 and 10. The single 11 then
        // completes 8..11.
        val slicer = BufferSlice(4)
        val listener = BufferSlice.OnSliceRangeListener { slice, _ -> slices.add(slice.toList()) }
        slicer.input(ShortArray(6) { it.toShort() }, 6, 0, 1, listener)
        slicer.input(ShortArray(5) { (it + 6).toShort() }, 5, 1, 1, listener)
        assertEquals(listOf(listOf<Short>(0, 1, 2, 3), listOf<Short>(4, 5, 6, 7)), slices)
        slicer.input(ShortArray(1) { 11 }, 1, 2, 1, listener)
        assertEquals(listOf<Short>(8, 9, 10, 11), slices.last())
    }
}
