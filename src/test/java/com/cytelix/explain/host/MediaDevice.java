package com.cytelix.explain.host;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host side of the media devices a preview and the camera recorder use, on Robolectric's codec
 * shadow and the shadows below: what a device's H.264 codecs, MediaExtractor and MediaMuxer give.
 * A video file (made by Debian's ffmpeg) is served as the device would decode it: its frames,
 * read by ffmpeg as unrotated I420 with their presentation times and key-frame flags from ffprobe,
 * are the extractor's samples, and the codecs hand each sample on unchanged (the codecs themselves
 * are not rebuilt). The muxer keeps its samples, writes a real MP4 of them with ffmpeg and serves
 * them back to extractors of that path. Metadata (size, rotation, duration) goes to
 * ShadowMediaMetadataRetriever. Tests use {@code @Config(shadows = {HostExtractor, HostMuxer})}
 * and call {@link #install()}.
 */
public final class MediaDevice {
    private MediaDevice() {}

    /** One raw frame per buffer; enough for 1280×720 I420. */
    private static final int BUFFER_SIZE = 1280 * 720 * 3 / 2;

    /** Registers the H.264 decoder (raw frames out as COLOR_FormatYUV420Planar) and encoder. */
    public static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
                    @Override public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                    }
                }));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
    }

    /** Serves the video file at path to extractors and the metadata retriever. */
    public static void feedVideo(String path) {
        Map<String, String> stream = probe(path, "-show_entries", "stream=width,height:stream_side_data=rotation:format=duration");
        int width = Integer.parseInt(stream.get("streams.stream.0.width"));
        int height = Integer.parseInt(stream.get("streams.stream.0.height"));
        String rotation = stream.get("streams.stream.0.side_data_list.side_data.0.rotation");
        int degrees = rotation == null ? 0 : (Integer.parseInt(rotation) % 360 + 360) % 360;
        long durationUs = (long) (Double.parseDouble(stream.get("format.duration")) * 1e6);

        Map<String, String> frames = probe(path, "-show_entries", "frame=key_frame,best_effort_timestamp_time");
        byte[] raw;
        try {
            File yuv = File.createTempFile("frames", ".yuv");
            ffmpeg("-noautorotate", "-i", path, "-f", "rawvideo", "-pix_fmt", "yuv420p", "-fps_mode", "passthrough", yuv.getAbsolutePath());
            raw = Files.readAllBytes(yuv.toPath());
            yuv.delete();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        int frameSize = width * height * 3 / 2;
        List<Sample> samples = new ArrayList<>();
        for (int i = 0; (i + 1) * frameSize <= raw.length; i++) {
            String time = frames.get("frames.frame." + i + ".best_effort_timestamp_time");
            if (time == null) break;
            byte[] data = new byte[frameSize];
            System.arraycopy(raw, i * frameSize, data, 0, frameSize);
            boolean key = "1".equals(frames.get("frames.frame." + i + ".key_frame"));
            samples.add(new Sample((long) Math.round(Double.parseDouble(time) * 1e6), key ? MediaExtractor.SAMPLE_FLAG_SYNC : 0, data));
        }
        serve(path, width, height, degrees, durationUs, samples);
    }

    private static void serve(String path, int width, int height, int degrees, long durationUs, List<Sample> samples) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        format.setInteger(MediaFormat.KEY_ROTATION, degrees);
        HostExtractor.MEDIA.put(path, new Track(format, samples));
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(degrees));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
    }

    private static Map<String, String> probe(String path, String... entries) {
        List<String> cmd = new ArrayList<>();
        Collections.addAll(cmd, "ffprobe", "-v", "error", "-select_streams", "v:0");
        Collections.addAll(cmd, entries);
        Collections.addAll(cmd, "-of", "flat", path);
        Map<String, String> values = new HashMap<>();
        for (String line : run(cmd).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
        }
        return values;
    }

    /** Runs Debian's ffmpeg, failing on a non-zero exit. */
    public static void ffmpeg(String... args) {
        List<String> cmd = new ArrayList<>();
        Collections.addAll(cmd, "ffmpeg", "-hide_banner", "-loglevel", "error", "-y");
        Collections.addAll(cmd, args);
        run(cmd);
    }

    private static String run(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd + "\n" + out);
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Sample {
        final long ptsUs;
        final int flags;
        final byte[] data;
        Sample(long ptsUs, int flags, byte[] data) { this.ptsUs = ptsUs; this.flags = flags; this.data = data; }
    }

    static final class Track {
        final MediaFormat format;
        final List<Sample> samples;
        Track(MediaFormat format, List<Sample> samples) { this.format = format; this.samples = samples; }
    }

    /** A MediaExtractor over the one video track served for a path; files not served yet are fed on first open. */
    @Implements(MediaExtractor.class)
    public static class HostExtractor {
        static final Map<String, Track> MEDIA = new ConcurrentHashMap<>();
        private Track track;
        private boolean selected;
        private int index;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            if (!MEDIA.containsKey(path)) {
                if (!new File(path).isFile()) throw new IOException("no media at " + path);
                feedVideo(path);
            }
            track = MEDIA.get(path);
            index = 0;
        }

        @Implementation
        protected void setDataSource(String path, Map<String, String> headers) throws IOException { setDataSource(path); }

        @Implementation
        protected int getTrackCount() { return track == null ? 0 : 1; }

        @Implementation
        protected MediaFormat getTrackFormat(int i) { return new MediaFormat(track.format); }

        @Implementation
        protected void selectTrack(int i) { selected = true; }

        @Implementation
        protected void unselectTrack(int i) { selected = false; }

        private Sample current() {
            return selected && track != null && index < track.samples.size() ? track.samples.get(index) : null;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            Sample s = current();
            if (s == null) return -1;
            buffer.clear();
            buffer.position(offset);
            buffer.put(s.data);
            buffer.limit(offset + s.data.length);
            buffer.position(offset);
            return s.data.length;
        }

        @Implementation
        protected long getSampleTime() { Sample s = current(); return s == null ? -1 : s.ptsUs; }

        @Implementation
        protected int getSampleFlags() { Sample s = current(); return s == null ? -1 : s.flags; }

        @Implementation
        protected long getSampleSize() { Sample s = current(); return s == null ? -1 : s.data.length; }

        @Implementation
        protected int getSampleTrackIndex() { return current() == null ? -1 : 0; }

        @Implementation
        protected boolean advance() {
            if (current() == null) return false;
            index++;
            return current() != null;
        }

        /** SEEK_TO_PREVIOUS_SYNC, NEXT_SYNC or CLOSEST_SYNC among the key frames. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            List<Sample> samples = track.samples;
            int previous = 0, next = -1;
            for (int i = 0; i < samples.size(); i++) {
                Sample s = samples.get(i);
                if ((s.flags & MediaExtractor.SAMPLE_FLAG_SYNC) == 0) continue;
                if (s.ptsUs <= timeUs) previous = i;
                else if (next < 0) next = i;
            }
            switch (mode) {
                case MediaExtractor.SEEK_TO_NEXT_SYNC: index = next < 0 ? samples.size() : next; break;
                case MediaExtractor.SEEK_TO_CLOSEST_SYNC:
                    index = next >= 0 && samples.get(next).ptsUs - timeUs < timeUs - samples.get(previous).ptsUs ? next : previous; break;
                default: index = previous;
            }
        }

        @Implementation
        protected void release() { track = null; }
    }

    /** Keeps the samples written; stop writes them as a real MP4 (H.264 by ffmpeg) and serves them back at their times. */
    @Implements(MediaMuxer.class)
    public static class HostMuxer extends ShadowMediaMuxer {
        private static final Map<Long, Output> OUTPUTS = new ConcurrentHashMap<>();
        @RealObject private MediaMuxer muxer;

        private static final class Output {
            final String path;
            MediaFormat format;
            int degrees;
            final List<Sample> samples = new ArrayList<>();
            Output(String path) { this.path = path; }
        }

        @Override
        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            long handle = ReflectionHelpers.getField(muxer, "mNativeObject");
            OUTPUTS.put(handle, new Output(path));
        }

        @Implementation
        protected static void nativeSetOrientationHint(long handle, int degrees) { OUTPUTS.get(handle).degrees = degrees; }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            MediaFormat format = new MediaFormat();
            for (int i = 0; i < keys.length; i++) {
                if (values[i] instanceof Integer) format.setInteger(keys[i], (Integer) values[i]);
                else if (values[i] instanceof Long) format.setLong(keys[i], (Long) values[i]);
                else if (values[i] instanceof String) format.setString(keys[i], (String) values[i]);
            }
            OUTPUTS.get(handle).format = format;
            return 0;
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer buffer, int offset, int size, long ptsUs, int flags) {
            byte[] data = new byte[size];
            ByteBuffer b = buffer.duplicate();
            b.limit(offset + size);
            b.position(offset);
            b.get(data);
            OUTPUTS.get(handle).samples.add(new Sample(ptsUs, MediaExtractor.SAMPLE_FLAG_SYNC, data));
        }

        @Implementation
        protected static void nativeStop(long handle) {
            ShadowMediaMuxer.nativeStop(handle);
            Output out = OUTPUTS.remove(handle);
            if (out.samples.isEmpty()) return;
            int width = out.format.getInteger(MediaFormat.KEY_WIDTH);
            int height = out.format.getInteger(MediaFormat.KEY_HEIGHT);
            long last = out.samples.get(out.samples.size() - 1).ptsUs;
            long durationUs = out.samples.size() > 1 ? last * out.samples.size() / (out.samples.size() - 1) : 40_000;
            try {
                File raw = File.createTempFile("muxer", ".yuv");
                try (FileOutputStream stream = new FileOutputStream(raw)) {
                    for (Sample s : out.samples) stream.write(s.data);
                }
                double fps = out.samples.size() * 1e6 / durationUs;
                File mp4 = File.createTempFile("muxer", ".mp4");
                ffmpeg("-f", "rawvideo", "-pix_fmt", "yuv420p", "-s", width + "x" + height, "-r", String.valueOf(fps),
                        "-i", raw.getAbsolutePath(), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", mp4.getAbsolutePath());
                ffmpeg("-i", mp4.getAbsolutePath(), "-c", "copy", "-metadata:s:v:0", "rotate=" + out.degrees, "-f", "mp4", out.path);
                raw.delete();
                mp4.delete();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            serve(out.path, width, height, out.degrees, durationUs, out.samples);
        }
    }
}
