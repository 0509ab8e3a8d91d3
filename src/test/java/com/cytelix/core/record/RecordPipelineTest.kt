/*
 * Runs the recording path end to end: RecordManager captures the fed microphone through an
 * AudioCaptureTask that writes MP3 with NativeMP3Encoder, while NuiManager sends recognition
 * results to the attached listener. Private fields are read by reflection to wait for
 * initialisation and to inspect encoder state. The MP3 output is checked with the ffprobe and
 * ffmpeg command-line tools. Each recording test ends with RecordManager.release so that the next
 * one starts without a running capture.
 */
package com.cytelix.core.record

import com.alibaba.idst.nui.Constants
import com.cytelix.core.nui.NuiManager
import com.cytelix.core.record.encode.NativeMP3Encoder
import com.cytelix.explain.host.Backend
import com.cytelix.explain.host.Microphone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RecordPipelineTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun recordingGivesAnMp3OfItsLengthAndTheRecognisedWords() {
        Backend.start()
        Microphone.feed(Microphone.speech("hello world. this is a test of the recording.", tmp.newFile("mic.wav")))
        val results = CopyOnWriteArrayList<NuiManager.NuiResult>()
        val manager = RecordManager.get()
        manager.attachNuiResultListener(object : NuiManager.NuiResultListener {
            override fun onNuiResult(nuiResult: NuiManager.NuiResult) {
                results.add(nuiResult)
            }
        })
        val nuiManager = ReflectionHelpers.getField<NuiManager>(manager, "nuiManager")
        // Recording starts only after the recogniser reports initSuccess, so the speech is not fed
        // to an unready recogniser.
        waitFor { ReflectionHelpers.getField(nuiManager, "initSuccess") }

        assertTrue(manager.startRecord())
        // 4 × 16000 samples is four seconds of 16 kHz mono input.
        waitFor { Microphone.heardSamples() >= 4 * 16000 }
        val mp3 = manager.stopRecording()

        // ffprobe prints "sample_rate channels" on one line, so this expects 16 kHz mono.
        assertEquals("16000 1", probe(mp3, "stream=sample_rate,channels"))
        // as long as what the app took from the microphone
        assertEquals(Microphone.heardSamples() / 16000.0, decodedSamples(mp3) / 16000.0, 0.3)
        // Recognition can finish after stopRecording returns, so the sentence end is awaited
        // separately.
        waitFor { results.any { it.event == Constants.NuiEvent.EVENT_SENTENCE_END } }
        assertTrue(results.first { it.event == Constants.NuiEvent.EVENT_SENTENCE_END }.text.isNotBlank())
        RecordManager.release()
    }

    @Test
    fun startingAgainOrReleasingStopsTheRunningCapture() {
        Backend.start()
        Microphone.feed(Microphone.speech("hello world", tmp.newFile("mic.wav")))
        val manager = RecordManager.get()
        fun encoder(task: AudioCaptureTask) = ReflectionHelpers.getField<NativeMP3Encoder>(task, "mp3Encoder")

        assertTrue(manager.startRecord())
        val first = ReflectionHelpers.getField<AudioCaptureTask>(manager, "audioCaptureTask")
        // Waiting for isInit makes the second start meet an encoder that really opened.
        waitFor { encoder(first).isInit }
        assertTrue("started again without a stop", manager.startRecord())
        // Starting again replaces the running task, and the old task's encoder has been released.
        assertFalse(encoder(first).mInitSuccess)
        val second = ReflectionHelpers.getField<AudioCaptureTask>(manager, "audioCaptureTask")
        waitFor { encoder(second).isInit }
        RecordManager.release()
        assertFalse(encoder(second).mInitSuccess)
    }

    @Test
    fun encoderInitFailsWhenItsFileCannotBeOpened() {
        // A path whose parent directory does not exist makes init return -1 rather than throw.
        assertEquals(-1, NativeMP3Encoder().init(tmp.root.path + "/missing/voice.mp3", 16000, 1, 128))
    }

    @Test
    fun slicesAnyChunkSizeAndWritesTheFlushedLastFrames() {
        val mp3 = tmp.newFile("tone.mp3").absolutePath
        val encoder = NativeMP3Encoder()
        encoder.init(mp3, 16000, 1, 128)
        // 1 s in chunks of 1000 samples, which the 320-sample slices don't divide
        repeat(16) { chunk -> encoder.encode(ShortArray(1000) { (800 * sin((chunk * 1000 + it) * 0.1)).toInt().toShort() }) }
        // The file must be decoded only after release, because that is when the final frames are
        // written.
        encoder.release()
        // all input after LAME's 1105-sample encoder delay: the last frames only come from the flush
        assertTrue(decodedSamples(mp3) >= 16000 + 1105)
    }

    /**
     * Unlike the looper-driven waits, this only sleeps in real time, failing after 60 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /**
     * With csv=p=0 the section name is dropped and s=\ separates fields with a space; trim removes
     * the trailing newline.
     */
    private fun probe(path: String, entries: String) = run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0:s=\\ ", path).trim()

    /**
     * ffmpeg writes raw 16-bit little-endian samples to stdout, so two bytes make one mono sample.
     */
    private fun decodedSamples(path: String) = run("ffmpeg", "-v", "error", "-i", path, "-f", "s16le", "-").length / 2

    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).start()
        val out = process.inputStream.readBytes()
        process.waitFor()
        // ISO-8859-1 maps each byte to exactly one char, so the string's length equals the byte
        // count.
        return String(out, Charsets.ISO_8859_1)
    }
}
