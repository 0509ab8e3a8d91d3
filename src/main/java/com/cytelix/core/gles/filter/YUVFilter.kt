/*
 * Draws I420 frames on the GL thread, turning YUV into RGB in the fragment shader. Any thread can
 * pass in a frame with setYUVData, which copies it under lock and marks it changed. On the GL
 * thread, doDraw uploads a changed frame as three luminance textures. It then fits the rotated
 * picture inside the surface size given by onReady and draws it. The constructor compiles the
 * program and creates the textures, so it must run with the GL context current. release deletes
 * them and stops further drawing.
 */
package com.cytelix.core.gles.filter

import android.content.Context
import android.opengl.GLES20
import com.cytelix.core.gles.renderer.OpenGLUtils
import com.cytelix.core.util.Rotation
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * 预览渲染: 其他线程 setYUVData 传入未旋转的 I420 帧 (复制一份), GL 线程 doDraw 时上传 Y/U/V 三个平面,
 * 按 rotation 旋转并等比缩放到 surface 内 (CENTER_INSIDE) 绘制。
 */
class YUVFilter(context: Context) {

    /**
     * A BT.601 video-range conversion: luma is shifted down by 0.0627 and scaled by 1.164, and
     * chroma is centred at 0.5. Output alpha is always 1.
     */
    private val fragmentShader = "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D yTexture;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D vTexture;\n" +
            "void main() {\n" +
            "  float y = 1.164 * (texture2D(yTexture, textureCoordinate).r - 0.0627);\n" +
            "  float u = texture2D(uTexture, textureCoordinate).r - 0.5;\n" +
            "  float v = texture2D(vTexture, textureCoordinate).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}"

    private val program = OpenGLUtils.loadProgram(OpenGLUtils.VERTEX_SHADER, fragmentShader)
    private val attribPosition = GLES20.glGetAttribLocation(program, "position")
    private val attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate")
    /**
     * Uniform locations in plane order Y, U, V. They match planeTextures and texture units 0, 1
     * and 2.
     */
    private val planeUniforms = arrayOf("yTexture", "uTexture", "vTexture").map { GLES20.glGetUniformLocation(program, it) }
    private val planeTextures = IntArray(3) { OpenGLUtils.createTextureId() }

    /**
     * Eight floats: four vertices of two components each, refilled by fitCube.
     */
    private val vertexBuffer: FloatBuffer = floatBuffer(8)
    private val textureBuffer: FloatBuffer = floatBuffer(8)

    /**
     * Guards frame, its width and height, rotation and frameChanged, which the producing thread
     * and the GL thread share.
     */
    private val lock = Any()
    private var frame: ByteArray? = null
    private var frameWidth = 0
    private var frameHeight = 0
    private var rotation = Rotation.NORMAL
    /**
     * Set by setYUVData and cleared after upload, so an unchanged frame is not uploaded again on
     * every draw.
     */
    private var frameChanged = false
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    @Volatile
    private var released = false

    fun onReady(width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
    }

    fun setYUVData(width: Int, height: Int, data: ByteArray?, rotation: Rotation) {
        // Arrays shorter than one I420 frame are ignored; for example, 640x480 needs 640*480*3/2 =
        // 460800 bytes. Longer arrays are accepted, and only that many bytes are copied.
        if (data == null || width <= 0 || height <= 0 || data.size < width * height * 3 / 2) return
        synchronized(lock) {
            val size = width * height * 3 / 2
            // The last buffer is reused when the size matches, so a steady stream does not
            // allocate a new array per frame.
            val copy = frame?.takeIf { it.size == size } ?: ByteArray(size)
            System.arraycopy(data, 0, copy, 0, size)
            frame = copy
            frameWidth = width
            frameHeight = height
            this.rotation = rotation
            frameChanged = true
        }
    }

    /** 收到第一帧后为 true */
    fun available(): Boolean = !released && frame != null

    fun doDraw() {
        // Nothing is drawn before the first frame arrives or after release.
        if (!available()) return
        GLES20.glUseProgram(program)
        synchronized(lock) {
            // Upload and fitting run under the lock, so they see one frame's data, size and
            // rotation together.
            if (frameChanged) {
                upload(frame!!, frameWidth, frameHeight)
                frameChanged = false
            }
            fitVertices()
        }
        // glVertexAttribPointer reads from the buffer's current position, so both buffers start at
        // 0.
        vertexBuffer.position(0)
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glEnableVertexAttribArray(attribPosition)
        textureBuffer.position(0)
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer)
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate)
        // Each plane's texture is bound to unit i, and its sampler is pointed at that unit.
        for (i in 0..2) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planeTextures[i])
            GLES20.glUniform1i(planeUniforms[i], i)
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(attribPosition)
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    private fun upload(data: ByteArray, width: Int, height: Int) {
        // Chroma planes are half size, rounded up; for example, 641x481 gives 321x241.
        val chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        // Each entry is offset, width and height in the I420 layout: the whole Y plane, then U,
        // then V.
        val planes = arrayOf(
            intArrayOf(0, width, height),
            intArrayOf(width * height, chromaWidth, chromaHeight),
            intArrayOf(width * height + chromaWidth * chromaHeight, chromaWidth, chromaHeight)
        )
        // Rows are tightly packed bytes. The default alignment of 4 would misread planes whose
        // width is not a multiple of 4, such as a 321-wide chroma plane.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        planes.forEachIndexed { i, (offset, w, h) ->
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planeTextures[i])
            // slice() gives a buffer holding exactly this plane, starting at its offset.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data, offset, w * h).slice())
        }
    }

    /** 旋转后的画面等比放入 surface */
    private fun fitVertices() = OpenGLUtils.fitCube(frameWidth, frameHeight, surfaceWidth, surfaceHeight, rotation,
        OpenGLUtils.ScaleType.CENTER_INSIDE, vertexBuffer, textureBuffer)

    fun release() {
        // released is set first, so available turns false before the frame is dropped.
        released = true
        synchronized(lock) { frame = null }
        GLES20.glDeleteTextures(3, planeTextures, 0)
        GLES20.glDeleteProgram(program)
    }

    private fun floatBuffer(size: Int): FloatBuffer =
        ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
}
