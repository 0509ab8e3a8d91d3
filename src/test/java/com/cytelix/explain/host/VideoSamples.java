package com.cytelix.explain.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Host side of MediaExtractor for the frame snapshot step: a real video file (made by Debian's
 * ffmpeg) is served with the sample times and key flags that ffprobe reads from its packets, in
 * the file's read order, and the video track's duration. Tests use
 * {@code @Config(shadows = VideoSamples.Extractor.class)}; files are fed on first open.
 */
public final class VideoSamples {
    private VideoSamples() {}

    /** When set, each sample read takes a permit: a test holds the extraction where it wants it. */
    public static volatile Semaphore gate;

    private static final Map<String, Track> MEDIA = new ConcurrentHashMap<>();

    /** A one-second 30 fps H.264 video at path (ffmpeg's test pattern). */
    public static String makeVideo(File file) {
        run("ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=30:duration=1",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /** The packet times in µs, in read order. */
    public static long[] sampleTimes(String path) {
        List<Long> times = feed(path).times;
        long[] result = new long[times.size()];
        for (int i = 0; i < result.length; i++) result[i] = times.get(i);
        return result;
    }

    private static Track feed(String path) {
        return MEDIA.computeIfAbsent(path, p -> {
            Track track = new Track();
            String[] duration = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=duration",
                    "-of", "csv=p=0", p).trim().split("\n");
            track.format.setLong(MediaFormat.KEY_DURATION, Math.round(Double.parseDouble(duration[0]) * 1e6));
            for (String line : run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "packet=pts_time,flags",
                    "-of", "csv=p=0", p).split("\n")) {
                String[] fields = line.trim().split(",");
                if (fields.length < 2) continue;
                track.times.add(Math.round(Double.parseDouble(fields[0]) * 1e6));
                track.flags.add(fields[1].startsWith("K") ? MediaExtractor.SAMPLE_FLAG_SYNC : 0);
            }
            return track;
        });
    }

    private static String run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd) + "\n" + out);
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Track {
        final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        final List<Long> times = new ArrayList<>();
        final List<Integer> flags = new ArrayList<>();
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        private Track track;
        private boolean selected;
        private int index;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            if (!new File(path).isFile()) throw new IOException("no media at " + path);
            track = feed(path);
            index = 0;
        }

        @Implementation
        protected int getTrackCount() { return track == null ? 0 : 1; }

        @Implementation
        protected MediaFormat getTrackFormat(int i) { return new MediaFormat(track.format); }

        @Implementation
        protected void selectTrack(int i) { selected = true; }

        private boolean inRange() { return selected && track != null && index < track.times.size(); }

        /** The sample's bytes are not carried: one byte stands for each. */
        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (!inRange()) return -1;
            Semaphore g = gate;
            if (g != null) {
                try {
                    g.acquire();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); // a real extractor is not interruptible: the caller sees the flag
                }
            }
            buffer.put(offset, (byte) 0);
            return 1;
        }

        @Implementation
        protected long getSampleTime() { return inRange() ? track.times.get(index) : -1; }

        @Implementation
        protected int getSampleFlags() { return inRange() ? track.flags.get(index) : -1; }

        @Implementation
        protected long getSampleSize() { return inRange() ? 1 : -1; }

        @Implementation
        protected boolean advance() {
            if (!inRange()) return false;
            index++;
            return inRange();
        }

        /** To the last key sample at or before timeUs. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            index = 0;
            for (int i = 0; i < track.times.size(); i++) {
                if (track.flags.get(i) != 0 && track.times.get(i) <= timeUs) index = i;
            }
        }

        @Implementation
        protected void release() { track = null; }
    }
}
