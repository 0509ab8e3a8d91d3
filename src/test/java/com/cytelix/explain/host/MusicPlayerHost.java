package com.cytelix.explain.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Host: what a device's MediaPlayer knows of a track it is given (a music URL on the stand-in
 * backend or a cached file): its duration, read by Debian's ffprobe, so Robolectric's MediaPlayer
 * shadow prepares, plays, seeks and completes it in the looper's time. {@link HostAudioTrack}: an
 * AudioTrack plays 16-bit samples written as shorts as it plays bytes (Robolectric's shadow drops them).
 */
public final class MusicPlayerHost {
    private MusicPlayerHost() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs(ReflectionHelpers.getField(source, "dataSource")), 0));
    }

    private static int durationMs(String path) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path)
                    .redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            p.waitFor();
            return (int) (Double.parseDouble(line.trim()) * 1000);
        } catch (Exception e) {
            // a track of no length would complete and loop again at once, without end
            return 1000;
        }
    }

    /** Short writes reach the shadow's byte path (and its audio data listeners) in native byte order. */
    @Implements(AudioTrack.class)
    public static class HostAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder());
            bytes.asShortBuffer().put(data, offset, size);
            return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
        }
    }
}
