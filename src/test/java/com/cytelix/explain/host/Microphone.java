package com.cytelix.explain.host;

import android.media.AudioRecord;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Host side of the microphone: every AudioRecord (Robolectric's shadow) reads the 16-bit PCM of a WAV file, at the pace a
 * real microphone gives it, and silence after its end. {@link #speech} makes such a file (16 kHz mono) with espeak-ng and
 * ffmpeg.
 */
public final class Microphone {
    private Microphone() {}

    private static volatile Source latest;

    /** Whether the latest recording has read all of the file's samples (a device's microphone has heard it all). */
    public static boolean heardAll() {
        Source source = latest;
        return source != null && source.position >= source.samples.length;
    }

    /** How many samples the latest recording has read so far. */
    public static long heardSamples() {
        Source source = latest;
        return source == null ? 0 : source.position;
    }

    public static File speech(String text, File wav) {
        try {
            File raw = File.createTempFile("speech", ".wav");
            run("espeak-ng", "-v", "en-us", "-s", "130", "-w", raw.getAbsolutePath(), text);
            wav.getParentFile().mkdirs();
            run("ffmpeg", "-v", "error", "-nostdin", "-y", "-i", raw.getAbsolutePath(), "-ar", "16000", "-ac", "1", wav.getAbsolutePath());
            raw.delete();
            return wav;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From now on every recording starts at the beginning of the file's samples (its "data" chunk). */
    public static void feed(File wav) {
        ByteBuffer riff;
        try {
            riff = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        int at = 12;
        while (!new String(riff.array(), at, 4).equals("data")) at += 8 + riff.getInt(at + 4);
        short[] samples = new short[riff.getInt(at + 4) / 2];
        riff.position(at + 8);
        riff.asShortBuffer().get(samples);
        // the shadow asks for the source on every read: one per recorder, from its first read on
        latest = null;
        Map<AudioRecord, Source> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new Source(samples, r)));
    }

    private static final class Source implements ShadowAudioRecord.AudioRecordSource {
        private final short[] samples;
        private final int sampleRate;
        private final long start = System.nanoTime();
        private volatile long position;

        Source(short[] samples, AudioRecord record) {
            this.samples = samples;
            this.sampleRate = record.getSampleRate();
            latest = this;
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            long due = start + (position + sizeInShorts) * 1_000_000_000L / sampleRate;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            for (int i = 0; i < sizeInShorts; i++, position++) {
                audioData[offsetInShorts + i] = position < samples.length ? samples[(int) position] : 0;
            }
            return sizeInShorts;
        }
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed");
    }
}
