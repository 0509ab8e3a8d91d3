package com.cytelix.core.nui

import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.Constants.NuiEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NuiManagerTest {

    @Test
    fun sentenceEventsBecomeNuiResultsAndErrorsAskForANewToken() {
        val results = mutableListOf<NuiManager.NuiResult>()
        val nuiManager = NuiManager(RuntimeEnvironment.getApplication(), object : NuiManager.NuiResultListener {
            override fun onNuiResult(nuiResult: NuiManager.NuiResult) {
                results.add(nuiResult)
            }
        })
        fun event(event: NuiEvent, payload: String, code: Int = 0) =
            nuiManager.onNuiEventCallback(event, code, 0, null, AsrResult("""{"payload":$payload}"""))

        event(NuiEvent.EVENT_SENTENCE_END, """{"index":2,"result":"hello world","time":1790,"words":[{"text":"hello","startTime":160,"endTime":360}]}""")
        event(NuiEvent.EVENT_ASR_PARTIAL_RESULT, """{"index":3,"result":"hi","time":500}""")
        event(NuiEvent.EVENT_ASR_RESULT, """{"index":3,"result":"hello world hi","time":500}""")

        assertEquals(listOf(2, 3), results.map { it.index })
        assertEquals(listOf("hello world", "hi"), results.map { it.text })
        assertEquals(listOf(1790L, 500L), results.map { it.timeMs })
        assertEquals(listOf(NuiEvent.EVENT_SENTENCE_END, NuiEvent.EVENT_ASR_PARTIAL_RESULT), results.map { it.event })
        assertEquals(160L, results[0].wordsJsonArray.getJSONObject(0).getLong("startTime"))
        assertEquals(0, results[1].wordsJsonArray.length())

        ReflectionHelpers.setField(nuiManager, "initSuccess", true)
        event(NuiEvent.EVENT_ASR_ERROR, "{}", 240070)
        assertFalse(ReflectionHelpers.getField(nuiManager, "initSuccess"))
        nuiManager.release()
    }
}
