package com.cytelix.explain.host;

import android.media.AudioFormat;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host side of the speaker: a write to an AudioTrack (Robolectric's shadow) takes as long as its audio plays, as on a
 * device, and the bytes played are counted.
 */
public final class Speaker {
    private static final AtomicLong played = new AtomicLong();

    private Speaker() {}

    public static void playInRealTime() {
        played.set(0);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.addAndGet(data.length);
            int bytesPerSecond = format.getSampleRate() * format.getChannelCount()
                    * (format.getEncoding() == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
            try {
                Thread.sleep(data.length * 1000L / Math.max(bytesPerSecond, 1));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    public static long playedBytes() {
        return played.get();
    }
}
