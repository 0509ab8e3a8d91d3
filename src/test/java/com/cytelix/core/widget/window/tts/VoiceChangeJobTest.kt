/*
 * Covers the editor's voice change (TTS) flow against the local backend. It walks through the side
 * panel entry, speaker lists, preview, and the confirm step that generates speech before export.
 * It also covers switching off, a guard against listing categories twice, and the retry or
 * turn-off choice after generation fails. TtsGenerator is shared across cases, so release detaches
 * the editor and releases a running generator after each one. Waits use idleUntil, which runs the
 * main looper's due tasks while generation and network work proceed on other threads.
 */
package com.cytelix.core.widget.window.tts

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cytelix.core.R
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.bean.RecordSubtitle
import com.cytelix.core.bean.SubtitleTtsData
import com.cytelix.core.bean.TtsSetting
import com.cytelix.core.http.PreviewStatus
import com.cytelix.core.http.VoiceSpeaker
import com.cytelix.core.nui.TtsGenerator
import com.cytelix.core.widget.window.WindowVisibleListener
import com.cytelix.explain.AppHttpModuleProvider
import com.cytelix.explain.feature.ExplainEditActivity
import com.cytelix.explain.feature.ExportActivity
import com.cytelix.explain.host.Backend
import com.cytelix.explain.host.MediaStoreHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class VoiceChangeJobTest {
    /**
     * Set by the cases that build the editor, so release can detach it.
     */
    private var editor: ExplainEditActivity? = null

    @After
    fun release() {
        editor?.let { TtsGenerator.detach(it) }
        if (TtsGenerator.isGeneratorWorking()) TtsGenerator.instance().release()
    }

    /**
     * Runs the main looper's due tasks without moving its clock, polling for up to 60 s of real
     * time.
     */
    private fun idleUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun job10VoiceEntryPreviewConfirmGenerateThenNextStepAndSwitchOff() {
        Backend.start()
        val image = MediaStoreHost.image(File(Environment.getExternalStorageDirectory(), "DCIM/tts.png"), 320, 240, 0xFF3D7CF0.toInt())
        // Two subtitles: 0 to 2 s with short text, and 2.0 to 2.8 s with text too long for its 0.8
        // s span.
        val subtitles = mutableListOf(RecordSubtitle(0, "hello there", 1, 2_000_000), RecordSubtitle(2_000_000, "good morning, this speech runs over its subtitle", 2, 2_800_000))
        val section = MediaSection(image.path, MediaSection.MediaType.Image, recordSections = mutableListOf(RecordSection(0, 4_000_000, true, "/rec/0.mp3", recordSubtitles = subtitles)))
        val a = Robolectric.buildActivity(ExplainEditActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ExplainEditActivity::class.java).putExtra("explainData", ExplainData(mutableListOf(section)))).setup().get().also { editor = it }
        val ttsView = a.findViewById<SettingTtsView>(com.cytelix.explain.R.id.setting_tts_view)
        val loading = a.findViewById<TtsGenerateLoadingView>(com.cytelix.explain.R.id.tts_generate_loading_view)

        // the side panel's voice entry only toasts while offline
        val connectivity = shadowOf(a.getSystemService(ConnectivityManager::class.java))
        val network = a.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        a.findViewById<View>(R.id.setting_tts).performClick()
        assertFalse(ttsView.isShow())
        assertEquals(a.getString(R.string.error_network), ShadowToast.getTextOfLatestToast())
        connectivity.setActiveNetworkInfo(network)
        a.findViewById<View>(R.id.setting_tts).performClick()
        assertTrue(ttsView.isShow())

        // categories and speakers from the backend, "aliyun" voices only; a tap previews the subtitles' text
        idleUntil { a.findViewById<RecyclerView>(R.id.voice_speaker_recycler_view)?.findViewHolderForAdapterPosition(1) != null }
        // Only the three aliyun voices remain in the static voiceSpeakers map, listed in category
        // order.
        assertEquals(listOf("xiaoyun", "xiaogang", "annie"), SettingTtsView.voiceSpeakers.values.flatten().map { it.voice })
        val written = AtomicInteger()
        // Counts bytes written to any AudioTrack, which shows that the preview produced sound.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.addAndGet(data.size) }
        a.findViewById<RecyclerView>(R.id.voice_speaker_recycler_view).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Row 1 is the first category's second speaker, xiaogang.
        val speaker = SettingTtsView.voiceSpeakers.values.first()[1]
        // A status back at Normal means the preview has finished.
        idleUntil { written.get() > 0 && speaker.status == PreviewStatus.Normal }

        // confirm turns TTS on and generates under the loading view; next step waits for it, then goes on
        ttsView.findViewById<View>(R.id.tts_confirm).performClick()
        assertEquals("xiaogang", a.editSettings.ttsSetting.voiceSpeaker!!.voice)
        assertTrue(a.editSettings.ttsSetting.enable && loading.isShow())
        val nextStep = a.findViewById<View>(com.cytelix.explain.R.id.next_step)
        // A tap on next step while generating starts nothing yet.
        nextStep.performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        // generation ends within the repeat-click guard's 500 ms of the tap, as it can for a user: the tap's time (ClickExt's tag) is kept fresh
        idleUntil { nextStep.setTag(0x7e000001, System.currentTimeMillis()); !loading.isShow() }
        // Once loading hides, the pending next step opens ExportActivity.
        assertEquals(ExportActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Each subtitle gets its own audio file, for its own text, in the chosen voice.
        val generated = a.viewPagerAdapter!!.getEditFragment(0)!!.mediaSection.recordSections[0].recordSubtitles
        for (subtitle in generated) {
            assertEquals(subtitle.text to "xiaogang", subtitle.subtitleTtsData!!.ttsText to subtitle.subtitleTtsData!!.ttsVoiceId)
            assertTrue(File(subtitle.subtitleTtsData!!.ttsPath).length() > 0)
        }
        // speech that overruns its subtitle by more than half a second is sped up (atempo) to the subtitle's span
        assertTrue(generated[0].subtitleTtsData!!.ttsDurationUs in 500_000..2_000_000)
        // The overrunning second text must come out at about its 0.8 s span, within 0.15 s.
        assertEquals(800_000.0, generated[1].subtitleTtsData!!.ttsDurationUs.toDouble(), 150_000.0)

        // the switch turns TTS off: the recorded voice again
        a.findViewById<View>(R.id.setting_tts).performClick()
        ttsView.findViewById<View>(R.id.tts_switch).performClick()
        ttsView.findViewById<View>(R.id.tts_confirm).performClick()
        assertFalse(a.editSettings.ttsSetting.enable)
        // Turning TTS off clears every subtitle's generated data.
        assertTrue(generated.all { it.subtitleTtsData == null })
    }

    @Test
    fun job10CategoriesAskedAgainBeforeTheFirstAnswerAreListedOnce() {
        Backend.start()
        // Clears the static category cache, so showing finds it empty and asks again.
        SettingTtsView.voiceCategories.clear()
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val ttsView = SettingTtsView(a)
        // Each categories answer that is applied sets a new pager adapter, so pagers counts the
        // answers.
        var pagers = 0
        ttsView.findViewById<ViewPager>(R.id.tts_voice_view_pager).addOnAdapterChangeListener { _, _, _ -> pagers++ }
        // attaching asks for the categories, and showing asks again while the cache is still empty
        a.setContentView(ttsView)
        ttsView.show(TtsSetting(), emptyList(), object : TtsSettingListener {
            override fun onTtsConfirm(enable: Boolean, voiceSpeaker: VoiceSpeaker?) {}
        }, object : WindowVisibleListener {
            override fun onWindowVisibleChange(visible: Boolean) {}
        })
        idleUntil { pagers == 2 }
        // Two answers were applied, yet each category is keyed once in voiceSpeakers, in the same
        // order as voiceCategories.
        assertEquals(SettingTtsView.voiceSpeakers.keys.toList(), SettingTtsView.voiceCategories.map { it.cateId })
    }

    @Test
    fun job10FailedGenerationOffersRetryAndTurningTtsOff() {
        // a draft whose voice changed since its last generation, opened while the speech token cannot be fetched (server unreachable)
        if (TtsGenerator.isGeneratorWorking()) TtsGenerator.instance().release()
        // Points the app at port 1 on localhost, where nothing answers, so fetching the speech
        // token fails.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppHttpModuleProvider.SETTINGS, Context.MODE_PRIVATE)
            .edit().putString(AppHttpModuleProvider.KEY_SERVER_ADDRESS, "http://127.0.0.1:1/").commit()
        val image = MediaStoreHost.image(File(Environment.getExternalStorageDirectory(), "DCIM/ttsfail.png"), 320, 240, 0xFF3D7CF0.toInt())
        // Its stored speech was made with xiaogang while the settings ask for xiaoyun, so the
        // editor must generate again.
        val old = RecordSubtitle(0, "hello there", 1, 2_000_000).apply { subtitleTtsData = SubtitleTtsData("/tts/old.mp3", 900_000, text, "xiaogang") }
        val section = MediaSection(image.path, MediaSection.MediaType.Image, recordSections = mutableListOf(RecordSection(0, 2_000_000, true, "/rec/0.mp3", recordSubtitles = mutableListOf(old))))
        val settings = EditSettings(ttsSetting = TtsSetting(true, VoiceSpeaker("", "Xiaoyun", "xiaoyun", "aliyun")))
        val a = Robolectric.buildActivity(ExplainEditActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ExplainEditActivity::class.java)
            .putExtra("explainData", ExplainData(mutableListOf(section), settings))).setup().get().also { editor = it }
        val loading = a.findViewById<TtsGenerateLoadingView>(com.cytelix.explain.R.id.tts_generate_loading_view)
        val subtitle = a.viewPagerAdapter!!.getEditFragment(0)!!.mediaSection.recordSections[0].recordSubtitles[0]
        // The confirm button of the visible dialog, or null when none is shown.
        fun dialog() = a.window.decorView.findViewById<TextView>(R.id.tv_confirm)?.takeIf { it.isShown }

        // next step waits for the voice; the generator gives up on the token and the editor offers both choices
        a.findViewById<View>(com.cytelix.explain.R.id.next_step).performClick()
        assertTrue(loading.isShow())
        // The failure replaces the loading view with the dialog.
        idleUntil { dialog() != null }
        assertFalse(loading.isShow())
        assertEquals("重试" to "取消变声", dialog()!!.text.toString() to a.window.decorView.findViewById<TextView>(R.id.tv_cancel).text.toString())

        // 重试 generates again and fails again; 取消变声 turns TTS off and drops the generated voice
        dialog()!!.performClick()
        // Retry hides the dialog and shows loading again, with TTS still on.
        assertTrue(dialog() == null && loading.isShow() && a.editSettings.ttsSetting.enable)
        idleUntil { dialog() != null }
        // The failed attempt leaves the old xiaogang data in place.
        assertEquals("xiaogang", subtitle.subtitleTtsData!!.ttsVoiceId)
        // Cancelling the voice change turns TTS off, forgets the speaker, clears the stored speech
        // and stays in the editor.
        a.window.decorView.findViewById<View>(R.id.tv_cancel).performClick()
        assertNull(dialog())
        assertFalse(a.editSettings.ttsSetting.enable)
        assertNull(a.editSettings.ttsSetting.voiceSpeaker)
        assertNull(subtitle.subtitleTtsData)
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
