/*
 * Sets up EGL so the calling thread can render GLES 2 into an Android Surface. The order is: init
 * picks the display, an RGBA 8888 config and a context, which may share another context. Then
 * createEGLSurface wraps the Surface, and makeCurrent binds both. After that, each frame is drawn,
 * stamped with setTimestamp and sent with swapBuffers. release unbinds the thread and destroys the
 * surface and context. Setup failures throw IllegalStateException from check.
 */
package com.cytelix.core.gles.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * 当前线程的 EGL 环境: EGL14 的 GLES2 context, 以及建在 Surface (如编码器输入 Surface) 上的 window surface。
 */
class EGLSurfaceHolder {
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglConfig: EGLConfig? = null
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    /**
     * @param sharedContext 共享的 context, null 表示不共享
     * @param flags 额外的 config 属性开关, 如 EGLExt.EGL_RECORDABLE_ANDROID
     */
    fun init(sharedContext: EGLContext?, flags: Int) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(eglDisplay != EGL14.EGL_NO_DISPLAY) { "eglGetDisplay failed" }
        val version = IntArray(2)
        // version receives the major number at index 0 and the minor number at index 1.
        check(EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) { "eglInitialize failed" }
        val attributes = mutableListOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT
        )
        // Recordable is requested only when flags equals EGL_RECORDABLE_ANDROID exactly. Any other
        // value adds nothing.
        if (flags == EGLExt.EGL_RECORDABLE_ANDROID) attributes += listOf(EGLExt.EGL_RECORDABLE_ANDROID, 1)
        // EGL attribute lists must end with EGL_NONE.
        attributes += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for at most one config; a count of 0 means nothing matched.
        check(EGL14.eglChooseConfig(eglDisplay, attributes.toIntArray(), 0, configs, 0, 1, count, 0) && count[0] > 0) {
            "eglChooseConfig failed"
        }
        eglConfig = configs[0]
        // Client version 2 makes this a GLES 2 context. When sharedContext is given, its textures
        // and programs are usable here.
        eglContext = EGL14.eglCreateContext(
            eglDisplay, eglConfig, sharedContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        check(eglContext != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed: ${EGL14.eglGetError()}" }
    }

    fun createEGLSurface(surface: Surface) {
        // The window surface uses the same config as the context, so the two can be made current
        // together.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)
        check(eglSurface != EGL14.EGL_NO_SURFACE) { "eglCreateWindowSurface failed: ${EGL14.eglGetError()}" }
    }

    fun makeCurrent() {
        check(EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) { "eglMakeCurrent failed" }
    }

    /** @param timestampUs 帧的时间, 单位微秒 (EGL 要纳秒) */
    fun setTimestamp(timestampUs: Long) {
        // For example, 33333 µs becomes 33333000 ns. The stamp applies to the next swapBuffers.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestampUs * 1000)
    }

    /**
     * Sends the drawn frame to the Surface's consumer; false means the swap failed.
     */
    fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(eglDisplay, eglSurface)

    fun release() {
        // The context and surface are unbound from this thread before they are destroyed.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglReleaseThread()
    }
}
