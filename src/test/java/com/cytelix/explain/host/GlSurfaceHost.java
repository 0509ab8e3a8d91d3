package com.cytelix.explain.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Host side of the GL surface: a GLSurfaceView's renderer gets what a device's GL thread gives it, on a thread of
 * its own: the surface created, its size (the screen's), and a frame drawn after each requestRender (GLES calls
 * reach Robolectric's GLES shadows; nothing is shown). The thread ends once the view has left its window.
 * Tests use {@code @Config(shadows = GlSurfaceHost.HostGLSurfaceView.class)}.
 */
public final class GlSurfaceHost {
    private GlSurfaceHost() {}

    public static final int WIDTH = 720, HEIGHT = 1280;

    @Implements(GLSurfaceView.class)
    public static class HostGLSurfaceView extends ShadowGLSurfaceView {
        @RealObject GLSurfaceView view;
        private final Semaphore dirty = new Semaphore(0);

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            Thread thread = new Thread(() -> {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
                boolean attached = false;
                try {
                    while (!(attached && !view.isAttachedToWindow())) {
                        attached |= view.isAttachedToWindow();
                        if (dirty.tryAcquire(1, TimeUnit.SECONDS)) {
                            dirty.drainPermits();
                            renderer.onDrawFrame(null);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, "GLThread host");
            thread.setDaemon(true);
            thread.start();
        }

        @Implementation
        protected void requestRender() {
            dirty.release();
        }

        @Implementation
        protected void setRenderMode(int renderMode) {
        }
    }
}
