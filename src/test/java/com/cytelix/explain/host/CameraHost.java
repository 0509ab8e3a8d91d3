package com.cytelix.explain.host;

import android.Manifest;
import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Host side of the camera: a back camera (sensor at 90°) and a front one (270°) with a fixed 30 fps
 * range on Robolectric's camera shadows, CAMERA granted, and the frames a sensor would deliver: the
 * ImageReader the app listens to receives YUV_420_888 images cut from a test pattern that Debian's
 * ffmpeg renders. Installed for every app by TestApp (HostImageReader is in robolectric.properties);
 * tests deliver frames with {@link #deliverFrames(int)}, the launcher lets the camera stream ({@link #stream()}).
 */
public final class CameraHost {
    private CameraHost() {}

    public static final int WIDTH = 320, HEIGHT = 240;
    private static byte[] pattern;
    private static int frameIndex;

    public static void install(Application app) {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = app.getSystemService(CameraManager.class);
        Shadows.shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        Shadows.shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    @SuppressWarnings("unchecked")
    private static CameraCharacteristics characteristics(int facing, int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(c);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        return c;
    }

    /** Delivers the next count frames of the pattern (30 frames a second of it) to the camera's ImageReader. */
    public static void deliverFrames(int count) {
        HostImageReader reader = HostImageReader.current;
        ImageReader.OnImageAvailableListener listener = reader == null ? null : reader.listener;
        Handler handler = reader == null ? null : reader.handler;
        if (listener == null || handler == null) throw new IllegalStateException("no camera capture is listening");
        for (int i = 0; i < count; i++) {
            reader.images.add(new FrameImage(nextFrame(), WIDTH, HEIGHT));
            ImageReader real = reader.reader;
            handler.post(() -> listener.onImageAvailable(real));
        }
    }

    /** The camera streams 30 frames a second to whichever capture listens, as a device's does (for the launcher). */
    public static void stream() {
        Thread sensor = new Thread(() -> {
            while (true) {
                HostImageReader reader = HostImageReader.current;
                if (reader != null && reader.listener != null) {
                    try {
                        deliverFrames(1);
                    } catch (IllegalStateException e) {
                        // the capture closed meanwhile
                    }
                }
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera-sensor");
        sensor.setDaemon(true);
        sensor.start();
    }

    private static synchronized byte[] nextFrame() {
        if (pattern == null) {
            try {
                File raw = File.createTempFile("camera", ".yuv");
                MediaDevice.ffmpeg("-f", "lavfi", "-i", "testsrc=s=" + WIDTH + "x" + HEIGHT + ":r=30:d=2", "-f", "rawvideo",
                        "-pix_fmt", "yuv420p", raw.getAbsolutePath());
                pattern = Files.readAllBytes(raw.toPath());
                raw.delete();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        int size = WIDTH * HEIGHT * 3 / 2;
        int frames = pattern.length / size;
        byte[] frame = new byte[size];
        System.arraycopy(pattern, (frameIndex++ % frames) * size, frame, 0, size);
        return frame;
    }

    /** One YUV_420_888 image over an I420 frame: three planes, pixel stride 1. */
    static final class FrameImage extends Image {
        private final byte[] i420;
        private final int width, height;
        private final long timestamp = System.nanoTime();

        FrameImage(byte[] i420, int width, int height) { this.i420 = i420; this.width = width; this.height = height; }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }
        @Override public void close() {}

        @Override
        public Plane[] getPlanes() {
            int y = width * height, c = y / 4;
            return new Plane[]{plane(0, y, width), plane(y, c, width / 2), plane(y + c, c, width / 2)};
        }

        private Plane plane(int offset, int length, int rowStride) {
            ByteBuffer buffer = ByteBuffer.wrap(i420, offset, length).slice();
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }
    }

    /** The camera's ImageReader: hands out the frames delivered above. */
    @Implements(ImageReader.class)
    public static class HostImageReader extends ShadowImageReader {
        static volatile HostImageReader current;
        @RealObject ImageReader reader;
        final ConcurrentLinkedQueue<Image> images = new ConcurrentLinkedQueue<>();
        volatile ImageReader.OnImageAvailableListener listener;
        volatile Handler handler;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
            current = this;
        }

        @Implementation
        protected Image acquireLatestImage() {
            return images.poll(); // one delivered frame per callback
        }
    }
}
