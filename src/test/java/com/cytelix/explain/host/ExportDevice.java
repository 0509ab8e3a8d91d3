package com.cytelix.explain.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host side of the export (job 15): what a device's encoder, EGL window surface and muxer give, on
 * Robolectric's codec/EGL/muxer shadows. Nothing renders here (the GL renderer and codecs are not
 * rebuilt), so a frame swapped onto an encoder's input surface reaches the encoder as one sample at
 * the presentation time the app set, and the muxer writes a real MP4 whose tracks have the samples'
 * timing with blank content (black frames, silence), made by Debian's ffmpeg.
 * Tests use {@code @Config(shadows = {HostCodec, HostEgl, HostEglExt, HostMuxer})} and call {@link #install()}.
 */
public final class ExportDevice {
    private ExportDevice() {}

    /** Registers the AVC and AAC codecs of a device in the codec list. */
    public static void install() {
        // EGL14's static init gives these no-handles on a device (its native class init does not run here)
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY", handle(EGLDisplay.class));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT", handle(android.opengl.EGLContext.class));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE", handle(EGLSurface.class));
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(info("host.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true));
        ShadowMediaCodecList.addCodec(info("host.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false));
        ShadowMediaCodecList.addCodec(info("host.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true));
        ShadowMediaCodecList.addCodec(info("host.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, false));
    }

    private static <T> T handle(Class<T> type) {
        return ReflectionHelpers.callConstructor(type, ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    private static MediaCodecInfo info(String name, String mime, boolean encoder) {
        MediaFormat format = mime.startsWith("video")
                ? MediaFormat.createVideoFormat(mime, 1920, 1920) : MediaFormat.createAudioFormat(mime, 48000, 2);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder);
        if (mime.startsWith("video")) caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps.build()).build();
    }

    /** Runs Debian's ffmpeg, failing on a non-zero exit. */
    public static void ffmpeg(String... args) {
        List<String> cmd = new ArrayList<>();
        Collections.addAll(cmd, "ffmpeg", "-hide_banner", "-loglevel", "error", "-y");
        Collections.addAll(cmd, args);
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + cmd + "\n" + out);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The encoder behind an input surface: createInputSurface gives a real Surface and knows its codec. */
    @Implements(MediaCodec.class)
    public static class HostCodec extends ShadowMediaCodec {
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
            Surface surface = new Surface(new SurfaceTexture(0));
            INPUT_SURFACES.put(surface, codec);
            return surface;
        }

        @Implementation
        protected MediaCodecInfo getCodecInfo() {
            for (MediaCodecInfo info : new android.media.MediaCodecList(android.media.MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder() == encoder && java.util.Arrays.asList(info.getSupportedTypes()).contains(type)) return info;
            }
            throw new IllegalArgumentException("no codec for " + type);
        }
    }

    /** A window surface built on an encoder's input surface hands each swapped frame to that encoder. */
    @Implements(EGL14.class)
    public static class HostEgl extends ShadowEGL14 {
        static final Map<EGLSurface, MediaCodec> ENCODERS = Collections.synchronizedMap(new IdentityHashMap<>());
        static final Map<EGLSurface, Long> PRESENTATION_NS = Collections.synchronizedMap(new IdentityHashMap<>());

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win, int[] attribs, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, win, attribs, offset);
            MediaCodec codec = HostCodec.INPUT_SURFACES.get(win);
            if (codec != null) ENCODERS.put(surface, codec);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            MediaCodec codec = ENCODERS.get(surface);
            if (codec == null) return true;
            int index = codec.dequeueInputBuffer(10_000);
            if (index < 0) return false;
            codec.getInputBuffer(index).put((byte) 0);
            Long ns = PRESENTATION_NS.get(surface);
            codec.queueInputBuffer(index, 0, 1, ns == null ? 0 : ns / 1000, 0);
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class HostEglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            HostEgl.PRESENTATION_NS.put(surface, timeNs);
            return true;
        }
    }

    /** Keeps each track's format and sample times; stop writes the MP4 (blank content, the samples' span). */
    @Implements(MediaMuxer.class)
    public static class HostMuxer extends ShadowMediaMuxer {
        private static final Map<Long, Output> OUTPUTS = new ConcurrentHashMap<>();
        @RealObject private MediaMuxer muxer;

        private static final class Track {
            final MediaFormat format;
            long lastPts = -1;
            Track(MediaFormat format) { this.format = format; }
        }

        private static final class Output {
            final String path;
            final List<Track> tracks = new ArrayList<>();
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
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            MediaFormat format = new MediaFormat();
            for (int i = 0; i < keys.length; i++) {
                Object v = values[i];
                if (v instanceof Integer) format.setInteger(keys[i], (Integer) v);
                else if (v instanceof Long) format.setLong(keys[i], (Long) v);
                else if (v instanceof Float) format.setFloat(keys[i], (Float) v);
                else if (v instanceof String) format.setString(keys[i], (String) v);
                else if (v instanceof ByteBuffer) format.setByteBuffer(keys[i], (ByteBuffer) v);
            }
            List<Track> tracks = OUTPUTS.get(handle).tracks;
            tracks.add(new Track(format));
            return tracks.size() - 1;
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer buffer, int offset, int size, long ptsUs, int flags) {
            Track track = OUTPUTS.get(handle).tracks.get(trackIndex);
            track.lastPts = Math.max(track.lastPts, ptsUs);
        }

        @Implementation
        protected static void nativeStop(long handle) {
            ShadowMediaMuxer.nativeStop(handle);
            Output out = OUTPUTS.remove(handle);
            List<String> args = new ArrayList<>();
            List<String> maps = new ArrayList<>();
            for (Track t : out.tracks) {
                if (t.lastPts < 0) continue;
                String mime = t.format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video")) {
                    double seconds = (t.lastPts + 40_000) / 1e6;
                    Collections.addAll(args, "-f", "lavfi", "-t", String.valueOf(seconds), "-i", "color=c=black:r=25:s="
                            + t.format.getInteger(MediaFormat.KEY_WIDTH) + "x" + t.format.getInteger(MediaFormat.KEY_HEIGHT));
                } else {
                    double seconds = (t.lastPts + 23_000) / 1e6;
                    int channels = t.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    Collections.addAll(args, "-f", "lavfi", "-t", String.valueOf(seconds), "-i", "anullsrc=r="
                            + t.format.getInteger(MediaFormat.KEY_SAMPLE_RATE) + ":cl=" + (channels == 1 ? "mono" : "stereo"));
                }
                Collections.addAll(maps, "-map", String.valueOf(maps.size() / 2));
            }
            if (maps.isEmpty()) return;
            args.addAll(maps);
            Collections.addAll(args, "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "mp4",
                    new File(out.path).getAbsolutePath());
            ffmpeg(args.toArray(new String[0]));
            for (Track t : out.tracks) { // what a device's extractor then reads from the file
                if (t.lastPts < 0) continue;
                t.format.setLong(MediaFormat.KEY_DURATION, t.lastPts);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(out.path), t.format, new byte[0]);
            }
        }
    }
}
