/*
 * Renders subtitle text as a full-screen textured quad in OpenGL ES 2.0. On each draw it paints
 * the current text into a new bitmap the size of the world, uploads it into the texture whose id
 * came through setTextureID, draws it, then recycles the bitmap. The shader program is built
 * lazily on the first draw and kept in mProgram, so every GL call here must run on the thread that
 * owns the context. setNewText and setNewSubtitleSetting only swap the inputs, and the next draw
 * shows them because the bitmap is rebuilt each time.
 */
package com.cytelix.core.gles.drawer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLUtils
import com.cytelix.core.bean.SubtitleSetting
import com.cytelix.core.widget.subtitle.SubtitleDrawerHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder

class TextDrawer(private var text: String, private var subtitleSetting: SubtitleSetting = SubtitleSetting()) :
    IDrawer() {
    /**
     * Holds only the bitmap uploaded during the current draw; it is recycled and nulled right
     * after the quad is drawn.
     */
    var mBitmap: Bitmap? = null
    private var mContentChanged: Boolean = true
    /**
     * One Rect instance, passed to SubtitleDrawerHelper on every bitmap rebuild and read by
     * isInSubtitleTarget for hit tests.
     */
    var textRect: Rect = Rect()

    //顶点坐标
    private val mVertexCoors = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )

    //纹理坐标
    private val mTextureCoors = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )

    /**
     * -1 means no texture yet, and draw does nothing until setTextureID supplies one.
     */
    private var mTextureId = -1
    /**
     * -1 until createGLPrg links the program; that check makes the build run once per drawer.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    init {
        // 创建GPU要使用的vertex buffer
        // 分配内存空间,每个浮点型占4字节空间
        val vbb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        // GL reads this memory from native code, so the buffer must be direct and in native order;
        // 8 floats × 4 bytes = 32 bytes.
        vbb.order(ByteOrder.nativeOrder()) // 设置字节顺序
        mVertexBuffer = vbb.asFloatBuffer()  // 转换为Float型缓冲
        mVertexBuffer.put(mVertexCoors)  // 向缓冲区中放入顶点坐标数据
        // glVertexAttribPointer reads from the current position, which put left at the end.
        mVertexBuffer.position(0) // 设置缓冲区起始位置

        // 创建GPU要使用的texture buffer
        // 分配内存空间,每个浮点型占4字节空间
        val cbb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cbb.order(ByteOrder.nativeOrder())  // 设置字节顺序
        mTextureBuffer = cbb.asFloatBuffer() // 转换为Float型缓冲
        // v runs from 1 at the bottom vertices to 0 at the top, so a bitmap whose rows start at
        // the top lands upright under GL's bottom-left origin.
        mTextureBuffer.put(mTextureCoors) // 向缓冲区中放入纹理坐标数据
        mTextureBuffer.position(0) // 设置缓冲区起始位置
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        super.setWorldSize(worldW, worldH)
    }

    override fun getSurfaceTexture(cb: (SurfaceTexture) -> Unit) {
    }

    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    /**
     * The program must exist before use, and the texture must be bound before texImage2D uploads
     * into it. The bitmap can be recycled after drawing because texImage2D copies its pixels into
     * GL.
     */
    override fun draw() {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw()
            setBitmapRecycle()
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
    }

    /**
     * The isRecycled check keeps recycle from running twice; exceptions are printed, not thrown.
     */
    private fun setBitmapRecycle() {
        try {
            if (mBitmap != null && !mBitmap!!.isRecycled) {
                mBitmap?.recycle()
            }
            mBitmap = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A failed link throws IllegalStateException carrying the GL info log. The shaders are deleted
     * once linked, and the attribute and uniform locations are cached for activateTexture and
     * doDraw.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader: Int =
                loadShader(
                    GLES20.GL_VERTEX_SHADER,
                    getVertexShader()
                )
            val fragmentShader: Int =
                loadShader(
                    GLES20.GL_FRAGMENT_SHADER,
                    getFragmentShader()
                )

            // create empty OpenGL ES Program
            mProgram = GLES20.glCreateProgram()

            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] != GLES20.GL_TRUE) {
                throw  IllegalStateException("link program:" + GLES20.glGetProgramInfoLog(mProgram))
            }
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uTexture")
        }
    }

    /**
     * Binds the texture to unit 0 and points uTexture at that unit. The parameters apply to
     * whatever is bound, so they must follow the bind; clamp-to-edge also suits the
     * non-power-of-two sizes an arbitrary world size gives.
     */
    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    fun setNewText(text: String) {
        this.text = text
        mContentChanged = true
    }

    fun setNewSubtitleSetting(subtitleSetting: SubtitleSetting) {
        this.subtitleSetting = subtitleSetting
        mContentChanged = true
    }

    /**
     * A world of 1080x1920 means a fresh ARGB_4444 bitmap of 1080 × 1920 × 2 = 4,147,200 bytes
     * painted on every draw. If either side is 0 or less, nothing is uploaded and any old bitmap
     * is dropped.
     */
    private fun bindBitmapToTexture() {
        if (mWorldWidth > 0 && mWorldHeight > 0) {
            val createBitmap = Bitmap.createBitmap(mWorldWidth, mWorldHeight, Bitmap.Config.ARGB_4444)
            val drawCanvas = Canvas(createBitmap)
            SubtitleDrawerHelper.doDrawSubtitle(drawCanvas,text,mWorldWidth, mWorldHeight, subtitleSetting, textRect)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, createBitmap, 0)
            mBitmap = createBitmap
        } else {
            setBitmapRecycle()
        }
    }

    /**
     * Rect.contains excludes the right and bottom edges and is false for an empty rect, so with
     * textRect (10,10,100,50) the point (100,20) misses.
     */
    fun isInSubtitleTarget(x:Int,y:Int):Boolean{
        return textRect.contains(x,y)
    }

    /**
     * The four vertices form a two-triangle strip covering the whole viewport; both buffers stay
     * at position 0 from init.
     */
    private fun doDraw() {
        GLES20.glUseProgram(mProgram)
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Deletes the texture given through setTextureID, so the drawer owns it after that call; also
     * drops the bitmap and the program.
     */
    override fun release() {
        super.release()
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        setBitmapRecycle()
        GLES20.glDeleteProgram(mProgram)
    }



    /**
     * 加载着色器
     * @param type 顶点着色器 GLES20.GL_VERTEX_SHADER
     * 片元着色器 GLES20.GL_FRAGMENT_SHADER
     * @param shaderCode 着色器代码
     */
    private fun loadShader(type: Int, shaderCode: String): Int {

        // 根据type创建顶点着色器或者片元着色器
        val shader = GLES20.glCreateShader(type)

        // 将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        // A shader that fails to compile makes the link in createGLPrg fail, which is where the
        // error surfaces.
        GLES20.glCompileShader(shader)
        return shader
    }


    fun getDrawText(): String {
        return text
    }

    fun getDrawSubtitleSetting(): SubtitleSetting {
        return subtitleSetting
    }

    /**
     * Outputs the sampled texel as is; there is no alpha uniform.
     */
    private fun getFragmentShader(): String {
        return "precision mediump float;" +
                "uniform sampler2D uTexture;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  vec4 color = texture2D(uTexture, vCoordinate);" +
                "  gl_FragColor = color;" +
                "}"
    }


    private fun getVertexShader(): String {
        return "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  gl_Position = aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    /**
     * Ignored because this drawer's shaders take no alpha input.
     */
    override fun setAlpha(alpha: Float) {}

}
