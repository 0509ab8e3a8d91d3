package com.cytelix.core.nui

import android.content.Context
import com.cytelix.core.bean.RecordSubtitle
import com.cytelix.explain.AppHttpModuleProvider
import com.cytelix.explain.host.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TtsGeneratorTest {
    private val events = CopyOnWriteArrayList<Pair<Int, Any?>>()
    private val listener = object : TtsGenerator.Companion.TtsGenerateListener {
        override fun onEvent(event: Int, arg: Any?) {
            events.add(event to arg)
        }
    }

    @Test
    fun writesOneAudioFilePerSubtitleWithProgressAndCompletion() {
        Backend.start()
        val subtitles = listOf("hello there", "this is the second subtitle").mapIndexed { i, text ->
            RecordSubtitle(i * 5_000_000L, text, i + 1, (i + 1) * 5_000_000L)
        }
        TtsGenerator.attach(listener)
        assertTrue(TtsGenerator.instance().clearAndAddTtsTransferTasks(subtitles, "xiaoyun"))
        waitFor { events.any { it.first == TtsGenerator.TTS_GENERATE_EVENT_COMPLETE } }
        TtsGenerator.detach(listener)

        assertEquals(listOf(TtsGenerator.TTS_GENERATE_EVENT_PROGRESS to 0, TtsGenerator.TTS_GENERATE_EVENT_PROGRESS to 50,
            TtsGenerator.TTS_GENERATE_EVENT_COMPLETE to null), events)
        for (subtitle in subtitles) {
            val data = subtitle.subtitleTtsData!!
            assertEquals(subtitle.text to "xiaoyun", data.ttsText to data.ttsVoiceId)
            val mp3 = File(data.ttsPath).readBytes()
            assertTrue(mp3.size > 1000 && String(mp3, 0, 3) == "ID3")
        }
        TtsGenerator.instance().release()
    }

    @Test
    fun reportsFailureAfterSixTokenAttempts() {
        if (TtsGenerator.isGeneratorWorking()) TtsGenerator.instance().release()
        RuntimeEnvironment.getApplication().getSharedPreferences(AppHttpModuleProvider.SETTINGS, Context.MODE_PRIVATE)
            .edit().putString(AppHttpModuleProvider.KEY_SERVER_ADDRESS, "http://127.0.0.1:1/").commit()
        TtsGenerator.attach(listener)
        val generator = TtsGenerator.instance()
        waitFor { events.any { it.first == TtsGenerator.TTS_GENERATE_EVENT_FAIL } }
        TtsGenerator.detach(listener)
        assertEquals(listOf(TtsGenerator.TTS_GENERATE_EVENT_FAIL to null), events.filter { it.first != TtsGenerator.TTS_GENERATE_EVENT_PROGRESS })
        waitFor { !generator.isRunning() }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }
}
