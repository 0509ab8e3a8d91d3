package com.cytelix.explain.host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Host: what a device's MediaPlayer knows of a track it is given (a music URL on the stand-in
 * backend or a cached file): its duration, read by Debian's ffprobe, so Robolectric's MediaPlayer
 * shadow prepares, plays, seeks and completes it in the looper's time.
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
}
