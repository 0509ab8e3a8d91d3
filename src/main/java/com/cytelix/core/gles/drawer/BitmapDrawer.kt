/*
 * Draws one bitmap as a GL_TEXTURE_2D quad with a given alpha. OpenGLUtils.fitCube scales and
 * rotates it into the surface. The texture id comes from setTextureID. The first draw after that
 * builds the program if needed and uploads the bitmap into that texture; later draws only bind it.
 * release deletes the texture and program and drops the bitmap, after which draw returns at once
 * until a new id is set. Every GL call here needs the caller's GL context to be current.
 */
package com.cytelix.core.gles.drawer

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLUtils
import com.cytelix.core.gles.renderer.OpenGLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 图片绘制: 第一次 draw 时把 bitmap 上传到 GL_TEXTURE_2D, 按 rotation 旋转, 按 mScaleType 放入 world (surface) 绘制。
 * viewSize 是图片的宽高, worldSize 是 surface 的宽高。
 */
class BitmapDrawer(private var bitmap: Bitmap?) : IDrawer() {

    /**
     * Keeps the sampled RGB and scales only its alpha by the alpha uniform. The position and
     * coordinate inputs come from OpenGLUtils.VERTEX_SHADER.
     */
    private val fragmentShader = "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float alpha;\n" +
            "void main() {\n" +
            "  vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "  gl_FragColor = vec4(color.rgb, color.a * alpha);\n" +
            "}"

    private var mTextureId = -1
    private var mProgram = -1
    private var mAlpha = 1f
    private var uploaded = false

    init {
        // These are direct, native-order buffers, so GL can read them. They hold four bytes per
        // float for the eight values of a quad, and fitCube refills them on each draw.
        mVertexBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        mTextureBuffer = ByteBuffer.allocateDirect(OpenGLUtils.TEXTURE_NO_ROTATION.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }

    override fun setTextureID(id: Int) {
        mTextureId = id
        // A new texture has no pixels yet, so the next draw uploads the bitmap into it.
        uploaded = false
    }

    override fun setAlpha(alpha: Float) {
        mAlpha = alpha
    }

    /** 不使用 SurfaceTexture */
    override fun getSurfaceTexture(cb: (st: SurfaceTexture) -> Unit) {}

    override fun draw() {
        if (mTextureId == -1) return
        // Built on the first draw, on the thread whose GL context is current.
        if (mProgram == -1) mProgram = OpenGLUtils.loadProgram(OpenGLUtils.VERTEX_SHADER, fragmentShader)
        GLES20.glUseProgram(mProgram)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        if (!uploaded) {
            // texImage2D sizes the texture from the bitmap. A null or recycled bitmap is skipped,
            // but uploaded still becomes true, so the upload is not attempted again.
            bitmap?.takeIf { !it.isRecycled }?.let { GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, it, 0) }
            uploaded = true
        }
        // fitCube rewrites both buffers on each draw from the current view and world sizes,
        // rotation and scale type.
        adjustImageScaling()
        val position = GLES20.glGetAttribLocation(mProgram, "position")
        val coordinate = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate")
        // Two floats per vertex, tightly packed. fitCube left both buffers at position 0.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        GLES20.glEnableVertexAttribArray(coordinate)
        // The sampler reads texture unit 0, where the bitmap texture was bound above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "inputImageTexture"), 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "alpha"), mAlpha)
        // Four vertices drawn as a triangle strip cover the whole quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(coordinate)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    private fun adjustImageScaling() =
        OpenGLUtils.fitCube(mViewWidth, mViewHeight, mWorldWidth, mWorldHeight, rotation, mScaleType, mVertexBuffer, mTextureBuffer)

    override fun release() {
        super.release()
        // GL objects are deleted only if they were created; -1 marks that none was.
        if (mTextureId != -1) GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        if (mProgram != -1) GLES20.glDeleteProgram(mProgram)
        mTextureId = -1
        mProgram = -1
        bitmap = null
    }
}
