/*
 * Stands in for Android's media stack under Robolectric by serving each media file through ffprobe
 * and ffmpeg run as child processes. A file is probed into a Media that is cached by path and
 * checked against the file's modification time and length. Each of its Tracks is decoded lazily
 * into a temp file of fixed-size raw samples, which HostExtractor reads by index, interleaving the
 * selected tracks by time. The decoders and encoders that install registers copy input to output,
 * so a decoder returns exactly the extracted frame or PCM block. Encoder input surfaces, EGL
 * window surfaces and presentation times are linked through shared identity maps, so each swap
 * queues a one-byte input, and HostMuxer collects samples per native handle until stop writes the
 * file.
 */
package com.cytelix.explain.host;

import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The media devices of every run (tests and the launcher; the shadows are registered in
 * robolectric.properties, {@link #install()} runs from TestApp.onCreate): what a device's codecs,
 * MediaExtractor, MediaMuxer, metadata retriever and EGL give, on Robolectric's shadows. The codecs
 * and the renderer are not rebuilt: a media file is served as a device would decode it. On first
 * open, a file is probed by Debian's ffprobe; its video track's samples are its frames read by ffmpeg
 * as unrotated I420 with their times and key flags, its audio track's samples are 16-bit PCM with
 * their times, and each decoder hands a sample on unchanged. The muxer writes a real MP4 (by ffmpeg)
 * of what it was given: I420 frames and PCM as such, frames swapped onto an encoder's input surface
 * (which nothing renders) as black frames at their times. A GLSurfaceView's renderer runs on a GL
 * thread as on a device (surface created, its size, a frame per render request); GL calls do nothing.
 */
public final class MediaDevice {
    private MediaDevice() {}

    /** When set, each sample read takes a permit: a test holds an extraction where it wants it. */
    public static volatile Semaphore gate;

    /** Codec buffers hold one 1280×720 I420 frame; larger videos are served scaled down to fit. */
    private static final int VIDEO_BUFFER = 1280 * 720 * 3 / 2;
    /**
     * PCM frames per audio sample; at 16-bit stereo one sample is 1024 × 2 bytes × 2 channels =
     * 4096 bytes.
     */
    private static final int AUDIO_FRAMES = 1024;
    /** ffmpeg's codec names and the MIME types a device's extractor gives for them. */
    private static final Map<String, String> MIMES = new HashMap<>();
    static {
        // Entries alternate codec name and MIME type; pcm_ codecs other than pcm_s16le are mapped
        // to audio/raw in Media instead.
        String[] pairs = {"h264", "video/avc", "hevc", "video/hevc", "mpeg4", "video/mp4v-es", "h263", "video/3gpp",
                "vp8", "video/x-vnd.on2.vp8", "vp9", "video/x-vnd.on2.vp9", "av1", "video/av01", "aac", "audio/mp4a-latm",
                "mp3", "audio/mpeg", "opus", "audio/opus", "vorbis", "audio/vorbis", "flac", "audio/flac",
                "amr_nb", "audio/3gpp", "amr_wb", "audio/amr-wb", "pcm_s16le", "audio/raw"};
        for (int i = 0; i < pairs.length; i += 2) MIMES.put(pairs[i], pairs[i + 1]);
    }

    /** Registers the device's codecs (list and behaviour) and EGL14's no-handles; once per app. */
    public static void install() {
        // EGL14's static init gives these no-handles on a device (its native class init does not run here)
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY", handle(EGLDisplay.class));
        // Each no-handle is an EGL object wrapping native handle 0, built by handle below.
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT", handle(android.opengl.EGLContext.class));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE", handle(EGLSurface.class));
        // Clears codec entries from earlier registrations so the list only holds what this call
        // adds.
        ShadowMediaCodecList.reset();
        // Registers one decoder per distinct MIME type, in sorted order, so the codec list comes
        // out the same on every run.
        for (String mime : new java.util.TreeSet<>(MIMES.values())) {
            boolean video = mime.startsWith("video");
            ShadowMediaCodecList.addCodec(info("host.decoder." + mime, mime, false));
            // Video buffers hold VIDEO_BUFFER = 1,382,400 bytes, audio buffers 64 KiB, which fits
            // a 4096-byte stereo sample; the copy in process needs the output buffer to hold the
            // whole input.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(video ? VIDEO_BUFFER : 64 * 1024, video ? VIDEO_BUFFER : 64 * 1024,
                    new ShadowMediaCodec.CodecConfig.Codec() {
                        // Passing the input through unchanged is what makes decoding work: the
                        // extractor already serves decoded I420 frames or PCM.
                        @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
                        @Override public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                            // The output format then names the layout the samples really have:
                            // planar I420 for video, 16-bit PCM for audio.
                            if (video) format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                            else format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                        }
                    }));
        }
        // Only AVC and AAC encoders are offered, both pass-through; a surface-fed AVC encoder
        // receives the one-byte inputs queued by HostEgl.eglSwapBuffers.
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            ShadowMediaCodecList.addCodec(info("host.encoder." + mime, mime, true));
            int size = mime.startsWith("video") ? VIDEO_BUFFER : 64 * 1024;
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
        }
    }

    /**
     * Calls the long-taking constructor of an EGL handle class by reflection with handle 0.
     */
    private static <T> T handle(Class<T> type) {
        return ReflectionHelpers.callConstructor(type, ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    private static MediaCodecInfo info(String name, String mime, boolean encoder) {
        // Capability formats advertise 1920×1920 for video and 48 kHz stereo for audio.
        MediaFormat format = mime.startsWith("video")
                ? MediaFormat.createVideoFormat(mime, 1920, 1920) : MediaFormat.createAudioFormat(mime, 48000, 2);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder);
        // Video encoders also list COLOR_FormatSurface, so callers can choose createInputSurface;
        // video decoders list only planar I420.
        if (mime.startsWith("video")) caps.setColorFormats(encoder
                ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}
                : new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar});
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps.build()).build();
    }

    /** A one-second 30 fps H.264 video at file (ffmpeg's test pattern) with an AAC tone. */
    public static String makeVideo(File file) {
        // Two lavfi inputs: a 64×48, 30 fps test pattern and a sine tone, both one second long,
        // encoded with the fastest x264 preset.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x48:rate=30:duration=1", "-f", "lavfi", "-i", "sine=d=1",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /** The video sample times in µs, as the extractor serves them. */
    public static long[] sampleTimes(String path) throws IOException {
        // Only the first served video track counts, and load decodes the whole track if it was not
        // decoded before.
        for (Track t : media(path).tracks) if (t.video) return t.load().times;
        throw new IOException("no video in " + path);
    }

    /** Runs Debian's ffmpeg, failing on a non-zero exit. */
    public static void ffmpeg(String... args) {
        List<String> cmd = new ArrayList<>();
        // -y overwrites an existing output, and error-level logging keeps the captured output down
        // to the errors shown in a failure.
        Collections.addAll(cmd, "ffmpeg", "-hide_banner", "-loglevel", "error", "-y");
        Collections.addAll(cmd, args);
        run(cmd);
    }

    private static String run(List<String> cmd) {
        try {
            // Merging stderr into stdout lets one full read drain both streams, so the child
            // cannot block on a full stderr pipe before waitFor.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            // The exception message carries the command and everything it printed.
            if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd + "\n" + out);
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ffprobe's answer as key=value lines (flat or compact writer). */
    private static Map<String, String> probe(String... args) {
        List<String> cmd = new ArrayList<>();
        Collections.addAll(cmd, "ffprobe", "-v", "error");
        Collections.addAll(cmd, args);
        Map<String, String> values = new HashMap<>();
        // Each line is split at its first '=', so values may hold '=' themselves; the flat writer
        // quotes strings, so for example streams.stream.0.codec_name="h264" is stored as h264, and
        // lines without a key are skipped.
        for (String line : run(cmd).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
        }
        return values;
    }

    /**
     * Probed files keyed by the path string exactly as given, so two spellings of one file are
     * probed separately.
     */
    private static final Map<String, Media> MEDIA = new ConcurrentHashMap<>();

    /** The tracks of the file at path, probed again when the file changed. */
    static Media media(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) throw new IOException("no media at " + path);
        // The stamp joins modification time and length; a rewrite that keeps both is not probed
        // again.
        String stamp = file.lastModified() + ":" + file.length();
        Media m = MEDIA.get(path);
        // A new Media replaces the cached one, so its tracks are decoded again on their next load.
        if (m == null || !m.stamp.equals(stamp)) {
            try {
                m = new Media(path, stamp);
            } catch (IllegalStateException e) {
                throw new IOException("not media: " + path, e);
            }
            MEDIA.put(path, m);
        }
        return m;
    }

    /**
     * One probed version of a file: the tracks served for it and the answers its metadata
     * retriever gives.
     */
    static final class Media {
        final String stamp;
        final List<Track> tracks = new ArrayList<>();
        final Map<Integer, String> metadata = new HashMap<>();

        Media(String path, String stamp) {
            this.stamp = stamp;
            // The flat writer gives keys such as streams.stream.0.width,
            // streams.stream.0.side_data_list.side_data.0.rotation and format.duration.
            Map<String, String> p = probe("-show_entries", "stream=codec_type,codec_name,width,height,duration,start_time,"
                    + "sample_rate,channels:stream_side_data=rotation:format=duration,bit_rate", "-of", "flat", path);
            long durationUs = micros(p.get("format.duration"));
            int videos = 0, audios = 0;
            // Streams are walked by index until the first index with no codec_type.
            for (int i = 0; p.containsKey("streams.stream." + i + ".codec_type"); i++) {
                String s = "streams.stream." + i + ".";
                // A codec missing from MIMES gives null unless its name starts with pcm_.
                String mime = MIMES.getOrDefault(p.get(s + "codec_name"), p.get(s + "codec_name").startsWith("pcm_") ? "audio/raw" : null);
                // A stream with an unmapped codec, or whose type does not match the MIME type's
                // leading video or audio, is not served.
                if (mime == null || !mime.startsWith(p.get(s + "codec_type"))) continue;
                long trackUs = p.containsKey(s + "duration") ? micros(p.get(s + "duration")) : durationUs;
                MediaFormat format;
                if (mime.startsWith("video")) {
                    // Only the first video stream becomes a track; any later one is skipped and
                    // adds nothing to the metadata.
                    if (videos++ > 0) continue;
                    int w = Integer.parseInt(p.get(s + "width")), h = Integer.parseInt(p.get(s + "height"));
                    String rotation = p.get(s + "side_data_list.side_data.0.rotation");
                    // Normalises the angle into 0..359: -90 gives (-90 % 360 + 360) % 360 = 270.
                    int degrees = rotation == null ? 0 : (Integer.parseInt(rotation) % 360 + 360) % 360;
                    // The retriever reports the stream's own size even when the track is served
                    // scaled down below.
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(w));
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(h));
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(degrees));
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                    // Example: 2000×1500 needs 4,500,000 bytes, so f = sqrt(1,382,400 / 4,500,000)
                    // ≈ 0.5543, giving 1108×830 (831 rounded down to even), which needs 1,379,460
                    // bytes; even sizes keep I420's half-size chroma planes whole.
                    if (w * h * 3 / 2 > VIDEO_BUFFER) { // fits the codec buffers, aspect kept
                        double f = Math.sqrt((double) VIDEO_BUFFER / (w * h * 3 / 2));
                        w = (int) (w * f) & ~1;
                        h = (int) (h * f) & ~1;
                    }
                    // The format carries the served size, which load passes to ffmpeg's scale
                    // filter; the frame rate is always given as 30, whatever the file has.
                    format = MediaFormat.createVideoFormat(mime, w, h);
                    format.setInteger(MediaFormat.KEY_ROTATION, degrees);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                } else {
                    if (audios++ > 0) continue;
                    format = MediaFormat.createAudioFormat(mime, Integer.parseInt(p.get(s + "sample_rate")), Integer.parseInt(p.get(s + "channels")));
                    // The largest input is exactly one audio sample: 1024 frames × 2 bytes ×
                    // channels.
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_FRAMES * 2 * Integer.parseInt(p.get(s + "channels")));
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
                }
                // The stream's own duration is used when ffprobe gives one, otherwise the
                // container's.
                format.setLong(MediaFormat.KEY_DURATION, trackUs);
                // The start time offsets only audio sample times; video times come from ffprobe's
                // frame timestamps.
                tracks.add(new Track(path, format, p.containsKey(s + "start_time") ? micros(p.get(s + "start_time")) : 0));
            }
            // With no served track, no duration or MIME type is recorded, and
            // HostExtractor.setDataSource rejects the file.
            if (tracks.isEmpty()) return;
            metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
            // An audio-only file's MIME type comes from its extension, so song.flac gives
            // audio/flac.
            metadata.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, videos > 0 ? "video/mp4" : "audio/" + path.substring(path.lastIndexOf('.') + 1));
            if (p.containsKey("format.bit_rate")) metadata.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, p.get("format.bit_rate"));
        }

        private static long micros(String seconds) {
            // Missing or N/A values count as 0; "0.033367" rounds to 33,367 µs.
            return seconds == null || seconds.equals("N/A") ? 0 : Math.round(Double.parseDouble(seconds) * 1e6);
        }
    }

    /** One track's samples, decoded to a temporary file on first use. */
    static final class Track {
        final String path;
        final MediaFormat format;
        final boolean video;
        final long startUs;
        /**
         * These five fields are filled by load; data is set last, so a null data means the track
         * is not decoded yet.
         */
        long[] times;
        int[] flags;
        int sampleSize;
        long dataLength;
        File data;

        Track(String path, MediaFormat format, long startUs) {
            this.path = path;
            this.format = format;
            this.video = format.getString(MediaFormat.KEY_MIME).startsWith("video");
            this.startUs = startUs;
        }

        /**
         * Being synchronized, with the null check, means a track is decoded at most once even when
         * several threads read it.
         */
        synchronized Track load() {
            if (data != null) return this;
            try {
                File raw = File.createTempFile("samples", ".raw");
                raw.deleteOnExit();
                if (video) {
                    int w = format.getInteger(MediaFormat.KEY_WIDTH), h = format.getInteger(MediaFormat.KEY_HEIGHT);
                    // -noautorotate keeps frames as stored, since KEY_ROTATION carries the angle;
                    // passthrough neither duplicates nor drops frames, so raw frame i lines up
                    // with the i-th timestamp from ffprobe.
                    ffmpeg("-noautorotate", "-i", path, "-map", "0:v:0", "-vf", "scale=" + w + ":" + h, "-f", "rawvideo",
                            "-pix_fmt", "yuv420p", "-fps_mode", "passthrough", raw.getAbsolutePath());
                    // Every video sample is one whole I420 frame of the served size.
                    sampleSize = w * h * 3 / 2;
                    List<String> cmd = new ArrayList<>();
                    // compact=p=0 prints one line per frame, such as
                    // key_frame=1|best_effort_timestamp_time=0.000000.
                    Collections.addAll(cmd, "ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                            "frame=key_frame,best_effort_timestamp_time", "-of", "compact=p=0", path);
                    List<long[]> frames = new ArrayList<>();
                    for (String line : run(cmd).split("\n")) {
                        Map<String, String> f = new HashMap<>();
                        for (String field : line.trim().split("\\|")) {
                            int eq = field.indexOf('=');
                            if (eq > 0) f.put(field.substring(0, eq), field.substring(eq + 1));
                        }
                        if (f.containsKey("best_effort_timestamp_time") && !"N/A".equals(f.get("best_effort_timestamp_time"))) {
                            frames.add(new long[]{Media.micros(f.get("best_effort_timestamp_time")), "1".equals(f.get("key_frame")) ? 1 : 0});
                        }
                    }
                    // The sample count is the smaller of the timestamps found and the whole frames
                    // in the raw file, so a trailing partial frame is never served.
                    int count = (int) Math.min(frames.size(), raw.length() / sampleSize);
                    times = new long[count];
                    flags = new int[count];
                    for (int i = 0; i < count; i++) {
                        times[i] = frames.get(i)[0];
                        flags[i] = frames.get(i)[1] == 1 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
                    }
                } else {
                    int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // Audio is decoded to interleaved 16-bit little-endian PCM at the format's
                    // rate and channel count.
                    ffmpeg("-i", path, "-map", "0:a:0", "-f", "s16le", "-ac", String.valueOf(channels), "-ar", String.valueOf(rate), raw.getAbsolutePath());
                    sampleSize = AUDIO_FRAMES * 2 * channels;
                    // Rounds up, so the last sample may be short: 10,000 bytes at 4096 per sample
                    // gives 3 samples, the last of 1808 bytes.
                    int count = (int) ((raw.length() + sampleSize - 1) / sampleSize);
                    times = new long[count];
                    flags = new int[count];
                    for (int i = 0; i < count; i++) {
                        // At 48 kHz sample 3 falls 3 × 1024 × 1,000,000 / 48,000 = 64,000 µs after
                        // the start; the long cast keeps the product from overflowing int.
                        times[i] = startUs + (long) i * AUDIO_FRAMES * 1_000_000L / rate;
                        flags[i] = MediaExtractor.SAMPLE_FLAG_SYNC;
                    }
                }
                dataLength = raw.length();
                data = raw;
                return this;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * A sample is sampleSize bytes except the last: with 10,000 bytes and 4096 per sample,
         * sample 2 has 10,000 − 8192 = 1808.
         */
        int size(int i) { return (int) Math.min(sampleSize, dataLength - (long) i * sampleSize); }

        /**
         * Opens the file on each call and reads sample i from offset i × sampleSize, leaving
         * buffer's position after the copied bytes.
         */
        synchronized void read(int i, ByteBuffer buffer) {
            byte[] bytes = new byte[size(i)];
            try (RandomAccessFile f = new RandomAccessFile(data, "r")) {
                f.seek((long) i * sampleSize);
                f.readFully(bytes);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            buffer.put(bytes);
        }
    }

    /** A device's MediaExtractor over the served tracks; selected tracks are read interleaved by time. */
    @Implements(MediaExtractor.class)
    public static class HostExtractor {
        /**
         * Per track, selected marks the tracks being read and index holds the next sample of each.
         */
        private Media media;
        private boolean[] selected;
        private int[] index;

        /**
         * Fresh arrays mean a new data source starts with no track selected and every track at its
         * first sample; tracks are decoded only when first read.
         */
        @Implementation
        protected void setDataSource(String path) throws IOException {
            media = media(path);
            if (media.tracks.isEmpty()) throw new IOException("Failed to instantiate extractor.");
            selected = new boolean[media.tracks.size()];
            index = new int[media.tracks.size()];
        }

        @Implementation
        protected void setDataSource(String path, Map<String, String> headers) throws IOException { setDataSource(path); }

        @Implementation
        protected int getTrackCount() { return media == null ? 0 : media.tracks.size(); }

        /**
         * A copy is returned, so changes by the caller do not alter the format served.
         */
        @Implementation
        protected MediaFormat getTrackFormat(int i) { return new MediaFormat(media.tracks.get(i).format); }

        /**
         * Selecting keeps the track's position; it is not rewound.
         */
        @Implementation
        protected void selectTrack(int i) { selected[i] = true; }

        @Implementation
        protected void unselectTrack(int i) { selected[i] = false; }

        /** The selected track whose next sample comes first, or -1 at the end. */
        private int current() {
            // Picks the selected track whose next sample has the smallest time; on equal times the
            // lower track index wins, since the comparison is strict, and each candidate is
            // decoded here on first use.
            int best = -1;
            // After release media is null, so every query answers the end of stream.
            for (int i = 0; media != null && i < selected.length; i++) {
                if (!selected[i]) continue;
                Track t = media.tracks.get(i).load();
                if (index[i] < t.times.length && (best < 0 || t.times[index[i]] < media.tracks.get(best).times[index[best]])) best = i;
            }
            return best;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // A permit is taken only when a sample exists, so reaching the end never blocks on the
            // gate.
            int c = current();
            if (c < 0) return -1;
            Semaphore g = gate;
            if (g != null) {
                try {
                    g.acquire();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); // a real extractor is not interruptible: the caller sees the flag
                }
            }
            Track t = media.tracks.get(c);
            int size = t.size(index[c]);
            // Clearing first drops any earlier limit, so the sample can be written at offset; if
            // the buffer's capacity is below offset plus size, put throws.
            buffer.clear();
            buffer.position(offset);
            t.read(index[c], buffer);
            // The sample is left between position offset and limit offset + size; reading does not
            // advance the extractor.
            buffer.limit(offset + size);
            buffer.position(offset);
            return size;
        }

        @Implementation
        protected long getSampleTime() { int c = current(); return c < 0 ? -1 : media.tracks.get(c).times[index[c]]; }

        @Implementation
        protected int getSampleFlags() { int c = current(); return c < 0 ? -1 : media.tracks.get(c).flags[index[c]]; }

        @Implementation
        protected long getSampleSize() { int c = current(); return c < 0 ? -1 : media.tracks.get(c).size(index[c]); }

        @Implementation
        protected int getSampleTrackIndex() { return current(); }

        /**
         * Moves on only the track that served the current sample, then reports whether any
         * selected track still has one.
         */
        @Implementation
        protected boolean advance() {
            int c = current();
            if (c < 0) return false;
            index[c]++;
            return current() >= 0;
        }

        /** SEEK_TO_PREVIOUS_SYNC, NEXT_SYNC or CLOSEST_SYNC among each selected track's key samples. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Each selected track seeks on its own; unselected tracks keep their positions. With
            // no key sample at or before timeUs, previous stays 0, so the track starts over.
            for (int t = 0; t < selected.length; t++) {
                if (!selected[t]) continue;
                Track track = media.tracks.get(t).load();
                int previous = 0, next = -1;
                for (int i = 0; i < track.times.length; i++) {
                    if ((track.flags[i] & MediaExtractor.SAMPLE_FLAG_SYNC) == 0) continue;
                    if (track.times[i] <= timeUs) previous = i;
                    else if (next < 0) next = i;
                }
                switch (mode) {
                    // With no key sample after timeUs the track is placed at its end; every other
                    // mode, SEEK_TO_PREVIOUS_SYNC included, takes previous.
                    case MediaExtractor.SEEK_TO_NEXT_SYNC: index[t] = next < 0 ? track.times.length : next; break;
                    case MediaExtractor.SEEK_TO_CLOSEST_SYNC:
                        // next wins only when strictly closer: key samples at 0 and 1,000,000 with
                        // a seek to 600,000 give next (400,000 < 600,000), and a tie gives
                        // previous.
                        index[t] = next >= 0 && track.times[next] - timeUs < timeUs - track.times[previous] ? next : previous; break;
                    default: index[t] = previous;
                }
            }
        }

        /**
         * Dropping media makes the track count 0 and every sample query -1.
         */
        @Implementation
        protected void release() { media = null; }
    }

    /** The metadata a device's retriever reads from a file (size, rotation, duration...), probed on first use. */
    @Implements(MediaMetadataRetriever.class)
    public static class HostRetriever extends ShadowMediaMetadataRetriever {
        @Override
        @Implementation
        protected void setDataSource(String path) {
            try {
                // Probed values are added for this path before super.setDataSource binds the
                // retriever to it.
                for (Map.Entry<Integer, String> e : media(path).metadata.entrySet()) addMetadata(path, e.getKey(), e.getValue());
            } catch (IOException | RuntimeException e) {
                // not a media file: the retriever answers what was added for the path, if anything
            }
            super.setDataSource(path);
        }
    }

    /** Decoders hand samples through; an encoder's input surface knows its codec. */
    @Implements(MediaCodec.class)
    public static class HostCodec extends ShadowMediaCodec {
        /**
         * Keyed by object identity, and read by HostEgl on whatever thread creates the EGL
         * surface; entries stay for the life of the process.
         */
        static final Map<Surface, MediaCodec> INPUT_SURFACES = Collections.synchronizedMap(new IdentityHashMap<>());
        @RealObject private MediaCodec codec;
        private String type;
        private boolean encoder;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            this.type = name;
            this.encoder = encoder;
        }

        @Implementation
        protected Surface createInputSurface() {
            // The texture behind the surface is name 0, and nothing renders into it.
            Surface surface = new Surface(new SurfaceTexture(0));
            INPUT_SURFACES.put(surface, codec);
            return surface;
        }

        /**
         * The buffer index is ignored: every output buffer has the codec's current output format.
         */
        @Implementation
        protected MediaFormat getOutputFormat(int index) { return codec.getOutputFormat(); }

        /** A decoded I420 frame as a YUV_420_888 image. */
        @Implementation
        protected android.media.Image getOutputImage(int index) {
            // An output format without a width, as audio has, gives no image.
            MediaFormat format = codec.getOutputFormat();
            if (!format.containsKey(MediaFormat.KEY_WIDTH)) return null;
            int w = format.getInteger(MediaFormat.KEY_WIDTH), h = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Reading from a duplicate leaves the output buffer's position alone; a buffer shorter
            // than a frame leaves the rest of the frame zero.
            ByteBuffer out = codec.getOutputBuffer(index).duplicate();
            byte[] i420 = new byte[w * h * 3 / 2];
            out.get(i420, 0, Math.min(i420.length, out.remaining()));
            return new CameraHost.FrameImage(i420, w, h);
        }

        @Implementation
        protected MediaCodecInfo getCodecInfo() {
            // Returns the first listed codec with the same direction whose supported types include
            // type.
            for (MediaCodecInfo info : new android.media.MediaCodecList(android.media.MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder() == encoder && Arrays.asList(info.getSupportedTypes()).contains(type)) return info;
            }
            throw new IllegalArgumentException("no codec for " + type);
        }
    }

    /** A window surface built on an encoder's input surface hands each swapped frame to that encoder. */
    @Implements(EGL14.class)
    public static class HostEgl extends ShadowEGL14 {
        /**
         * ENCODERS maps window surfaces made on encoder input surfaces to their encoder;
         * PRESENTATION_NS holds the last time set for each surface.
         */
        static final Map<EGLSurface, MediaCodec> ENCODERS = Collections.synchronizedMap(new IdentityHashMap<>());
        static final Map<EGLSurface, Long> PRESENTATION_NS = Collections.synchronizedMap(new IdentityHashMap<>());

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win, int[] attribs, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, win, attribs, offset);
            // The window object is looked up by identity, so only the very Surface that
            // createInputSurface returned is linked.
            MediaCodec codec = HostCodec.INPUT_SURFACES.get(win);
            if (codec != null) ENCODERS.put(surface, codec);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            MediaCodec codec = ENCODERS.get(surface);
            // A surface not linked to an encoder swaps successfully and does nothing.
            if (codec == null) return true;
            // Waits up to 10 ms for an input buffer and reports a failed swap if none frees up.
            int index = codec.dequeueInputBuffer(10_000);
            if (index < 0) return false;
            // The single byte goes through the pass-through encoder as a one-byte sample, which
            // the muxer recognises as no full frame and keeps only its time.
            codec.getInputBuffer(index).put((byte) 0);
            Long ns = PRESENTATION_NS.get(surface);
            // Nanoseconds become microseconds: 33,333,333 ns gives 33,333 µs; with no time set the
            // frame is stamped 0, and a time stays in force until the next one is set.
            codec.queueInputBuffer(index, 0, 1, ns == null ? 0 : ns / 1000, 0);
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class HostEglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            // Stored for the surface's next eglSwapBuffers.
            HostEgl.PRESENTATION_NS.put(surface, timeNs);
            return true;
        }
    }

    /** Keeps each track's samples; stop writes the MP4 with ffmpeg (see the class comment). */
    @Implements(MediaMuxer.class)
    public static class HostMuxer extends ShadowMediaMuxer {
        /**
         * Keyed by native handle, since the static native calls receive only the handle.
         */
        private static final Map<Long, Output> OUTPUTS = new ConcurrentHashMap<>();
        @RealObject private MediaMuxer muxer;

        /**
         * frames counts whole I420 frames or PCM blocks kept, and lastPts is the largest time
         * seen, -1 until a sample arrives.
         */
        private static final class Out {
            final MediaFormat format;
            final boolean video;
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            int frames;
            long lastPts = -1;
            Out(MediaFormat format) { this.format = format; video = format.getString(MediaFormat.KEY_MIME).startsWith("video"); }
            /**
             * Bytes of one I420 frame at the track's size: 64×48 gives 4608.
             */
            int frameSize() { return format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2; }
        }

        private static final class Output {
            final String path;
            int degrees;
            final List<Out> tracks = new ArrayList<>();
            Output(String path) { this.path = path; }
        }

        @Override
        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            // The native handle set by the superclass constructor, which every later native call
            // passes in.
            long handle = ReflectionHelpers.getField(muxer, "mNativeObject");
            OUTPUTS.put(handle, new Output(path));
        }

        @Implementation
        protected static void nativeSetOrientationHint(long handle, int degrees) { OUTPUTS.get(handle).degrees = degrees; }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            // Rebuilds the format from the key and value arrays MediaMuxer passes; values of other
            // types are dropped.
            MediaFormat format = new MediaFormat();
            for (int i = 0; i < keys.length; i++) {
                Object v = values[i];
                if (v instanceof Integer) format.setInteger(keys[i], (Integer) v);
                else if (v instanceof Long) format.setLong(keys[i], (Long) v);
                else if (v instanceof Float) format.setFloat(keys[i], (Float) v);
                else if (v instanceof String) format.setString(keys[i], (String) v);
                else if (v instanceof ByteBuffer) format.setByteBuffer(keys[i], (ByteBuffer) v);
            }
            List<Out> tracks = OUTPUTS.get(handle).tracks;
            tracks.add(new Out(format));
            // Track indices are positions in the list, 0 for the first track added.
            return tracks.size() - 1;
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer buffer, int offset, int size, long ptsUs, int flags) {
            Out track = OUTPUTS.get(handle).tracks.get(trackIndex);
            // The time is kept before the size check, so a track fed only surface frames still has
            // a length.
            track.lastPts = Math.max(track.lastPts, ptsUs);
            if (track.video && size != track.frameSize()) return; // a surface frame: nothing rendered it
            byte[] bytes = new byte[size];
            // Copying through a duplicate leaves the caller's buffer position and limit unchanged;
            // audio samples are kept whatever their size.
            ByteBuffer b = buffer.duplicate();
            b.limit(offset + size);
            b.position(offset);
            b.get(bytes);
            track.data.write(bytes, 0, size);
            track.frames++;
        }

        @Implementation
        protected static void nativeStop(long handle) {
            // The output is removed from OUTPUTS, so the handle's later native calls find no
            // entry.
            ShadowMediaMuxer.nativeStop(handle);
            Output out = OUTPUTS.remove(handle);
            List<String> args = new ArrayList<>();
            List<String> maps = new ArrayList<>();
            List<File> temps = new ArrayList<>();
            try {
                for (Out t : out.tracks) {
                    // A track that never received a sample is left out of the file.
                    if (t.lastPts < 0) continue;
                    File raw = File.createTempFile("muxer", ".raw");
                    temps.add(raw);
                    try (FileOutputStream stream = new FileOutputStream(raw)) { t.data.writeTo(stream); }
                    if (t.video) {
                        String size = t.format.getInteger(MediaFormat.KEY_WIDTH) + "x" + t.format.getInteger(MediaFormat.KEY_HEIGHT);
                        if (t.frames > 0) {
                            // Spreads the last frame's time over the frame gaps: 30 frames ending
                            // at 966,667 µs give 1,000,000 µs and a rate of 30; a single frame
                            // counts as 40 ms, which gives 25 fps.
                            long durationUs = t.frames > 1 ? t.lastPts * t.frames / (t.frames - 1) : 40_000;
                            Collections.addAll(args, "-f", "rawvideo", "-pix_fmt", "yuv420p", "-s", size,
                                    "-r", String.valueOf(t.frames * 1e6 / durationUs), "-i", raw.getAbsolutePath());
                        } else {
                            // With no full frames, a black 25 fps source lasts one frame past the
                            // last time: 960,000 µs gives 1.0 s.
                            Collections.addAll(args, "-f", "lavfi", "-t", String.valueOf((t.lastPts + 40_000) / 1e6), "-i", "color=c=black:r=25:s=" + size);
                        }
                    } else {
                        int rate = t.format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = t.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        if (t.frames > 0) {
                            Collections.addAll(args, "-f", "s16le", "-ar", String.valueOf(rate), "-ac", String.valueOf(channels), "-i", raw.getAbsolutePath());
                        } else {
                            // Silence likewise runs 23 ms past the last audio time.
                            Collections.addAll(args, "-f", "lavfi", "-t", String.valueOf((t.lastPts + 23_000) / 1e6), "-i",
                                    "anullsrc=r=" + rate + ":cl=" + (channels == 1 ? "mono" : "stereo"));
                        }
                    }
                    // Each input is mapped in order: before this add, maps holds two entries per
                    // earlier input, so the first track gets -map 0 and the second -map 1.
                    Collections.addAll(maps, "-map", String.valueOf(maps.size() / 2));
                }
                // When no track had samples, no file is written at the muxer's path.
                if (maps.isEmpty()) return;
                File mp4 = File.createTempFile("muxer", ".mp4");
                temps.add(mp4);
                args.addAll(maps);
                // All tracks are re-encoded as H.264 and AAC into a temporary MP4.
                Collections.addAll(args, "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "mp4", mp4.getAbsolutePath());
                ffmpeg(args.toArray(new String[0]));
                // the orientation hint goes in by a remux (ffmpeg writes it only when copying)
                ffmpeg("-i", mp4.getAbsolutePath(), "-map", "0", "-c", "copy", "-metadata:s:v:0", "rotate=" + out.degrees, "-f", "mp4",
                        new File(out.path).getAbsolutePath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                // Temp files are removed whether or not ffmpeg succeeded; only the file at the
                // muxer's path remains.
                for (File f : temps) f.delete();
            }
        }
    }

    /** The GL thread of a GLSurfaceView: created, then sized from the view, then one frame per render request. */
    @Implements(GLSurfaceView.class)
    public static class HostGLSurfaceView extends ShadowSurfaceView {
        /**
         * pending merges render requests: while one frame is queued, further requests are dropped.
         */
        @RealObject private GLSurfaceView view;
        private final AtomicBoolean pending = new AtomicBoolean();
        private GLSurfaceView.Renderer renderer;
        private Handler gl;
        private int width, height;

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            this.renderer = renderer;
            // Each setRenderer call starts its own daemon thread, so the thread never keeps the
            // JVM running.
            HandlerThread thread = new HandlerThread("GLThread");
            thread.setDaemon(true);
            thread.start();
            gl = new Handler(thread.getLooper());
            // Posted first, so onSurfaceCreated runs before any queued event or frame; the GL
            // arguments are null.
            gl.post(() -> renderer.onSurfaceCreated(null, null));
        }

        /**
         * The mode is ignored and always reported as WHEN_DIRTY: frames are drawn only on
         * requestRender.
         */
        @Implementation
        protected void setRenderMode(int mode) {}

        @Implementation
        protected int getRenderMode() { return GLSurfaceView.RENDERMODE_WHEN_DIRTY; }

        /**
         * Events queued before setRenderer are dropped.
         */
        @Implementation
        protected void queueEvent(Runnable r) { if (gl != null) gl.post(r); }

        /**
         * Pausing and resuming change nothing; the GL thread keeps running.
         */
        @Implementation
        protected void onPause() {}

        @Implementation
        protected void onResume() {}

        @Implementation
        protected void requestRender() {
            if (gl == null || !pending.compareAndSet(false, true)) return;
            gl.post(() -> {
                // Cleared before drawing, so a request made during onDrawFrame queues one more
                // frame.
                pending.set(false);
                int w = view.getWidth(), h = view.getHeight();
                if (w == 0 || h == 0) return; // no window surface before layout
                // onSurfaceChanged runs before the first drawn frame and again whenever the view's
                // size differs from the last one sent.
                if (w != width || h != height) renderer.onSurfaceChanged(null, width = w, height = h);
                renderer.onDrawFrame(null);
            });
        }
    }
}
