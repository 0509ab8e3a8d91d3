/*
 * Checks TtsGenerator.isTtsPreparing on section lists whose first MediaSection is empty and whose
 * second holds one RecordSection with the given subtitles. The result should be false only when
 * every subtitle has voice data for the asked speaker, matching its current text, with a file
 * path.
 */
package com.cytelix.core.nui

import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.bean.RecordSubtitle
import com.cytelix.core.bean.SubtitleTtsData
import org.junit.Assert.assertEquals
import org.junit.Test

class TtsPreparingTest {

    /**
     * The empty first section means the check has to look past sections that have no recordings.
     */
    private fun sections(vararg subtitles: RecordSubtitle) = listOf(
        MediaSection(), MediaSection(recordSections = mutableListOf(RecordSection(recordSubtitles = subtitles.toMutableList())))
    )

    @Test
    fun preparingWhileAnySubtitleLacksVoiceForTheSpeaker() {
        val done = RecordSubtitle(0, "你好", 1, 1_000_000, SubtitleTtsData("/tts/a.mp3", 900_000, "你好", "xiaoyun"))
        // With no subtitles there is nothing to voice, so the result is false.
        assertEquals(false, TtsGenerator.isTtsPreparing(sections(), "xiaoyun"))
        assertEquals(false, TtsGenerator.isTtsPreparing(sections(done), "xiaoyun"))
        assertEquals("other speaker", true, TtsGenerator.isTtsPreparing(sections(done), "xiaogang"))
        // The second subtitle has no SubtitleTtsData, so one voiced subtitle is not enough.
        assertEquals("no voice yet", true, TtsGenerator.isTtsPreparing(sections(done, RecordSubtitle(1_000_000, "再见", 2, 2_000_000)), "xiaoyun"))
        // Voice data whose text no longer matches the subtitle counts as missing.
        assertEquals("text edited", true, TtsGenerator.isTtsPreparing(sections(done.copy(text = "你们好")), "xiaoyun"))
        assertEquals("no file", true, TtsGenerator.isTtsPreparing(sections(done.copy(subtitleTtsData = done.subtitleTtsData!!.copy(ttsPath = ""))), "xiaoyun"))
    }
}
