/*
 * Draws frames from a SurfaceTexture onto the viewport through an external OES texture, scaled for
 * the view size, rotation and scale type held in IDrawer. setTextureID wraps the given id in a new
 * SurfaceTexture and passes it to the callback registered through getSurfaceTexture(cb), so that
 * callback must be set first. Each draw builds the program on first use, recomputes vertex and
 * texture coordinates in adjustImageScaling, draws, then latches a new frame with updateTexImage.
 * The picture drawn is therefore the frame latched by the previous draw. onSizeChange feeds small
 * vertex offsets used outside CENTER_CROP.
 */
package com.cytelix.core.gles.drawer

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.cytelix.core.gles.renderer.OpenGLUtils
import com.cytelix.core.util.Rotation
import com.cytelix.core.util.TextureRotationUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.max

class VideoDrawer :IDrawer(){
    val NO_FILTER_VERTEX_SHADER: String =
        "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                " void main()\n" +
                " {\n" +
                "  gl_Position = position;\n" +
                " textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}"

    val NO_FILTER_FRAGMENT_SHADER: String =
        "#extension GL_OES_EGL_image_external : require\n" +
                "varying highp vec2 textureCoordinate;" +
                "uniform samplerExternalOES inputImageTexture;" +
                "void main()" +
                "{" +
                "gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
                "}"


    private val vertexShader: String =
        "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                " void main()\n" +
                " {\n" +
                "  gl_Position = position;\n" +
                " textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}"

    /**
     * samplerExternalOES needs this extension line and a texture bound to GL_TEXTURE_EXTERNAL_OES
     * rather than GL_TEXTURE_2D.
     */
    private val fragmentShader: String =
        "#extension GL_OES_EGL_image_external : require\n" +
                "varying highp vec2 textureCoordinate;" +
                "uniform samplerExternalOES inputImageTexture;" +
                "void main()" +
                "{" +
                "gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
                "}"

    /**
     * 0 until initPos links the program on the first draw that has a texture.
     */
    private var glProgId = 0
    private var glAttribPosition = 0
    private var glUniformTexture = 0
    private var glAttribTextureCoordinate = 0


    private var mSurfaceTexture: SurfaceTexture? = null
    /**
     * -1 until setTextureID; draw skips all work while it is -1.
     */
    private var mTextureId = -1


    /**
     * Set true after the first initPos; setting it back to false makes the next draw build a new
     * program.
     */
    var isInitPos = false


    init {
        mVertexBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        mVertexBuffer.put(OpenGLUtils.CUBE).position(0)
        // Only allocated here. Its contents come from adjustImageScaling, which draw always runs
        // before doDraw.
        mTextureBuffer = ByteBuffer.allocateDirect(OpenGLUtils.TEXTURE_NO_ROTATION.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        isInitPos = false
    }

    private fun initPos(){
        glProgId = OpenGLUtils.loadProgram(vertexShader, fragmentShader)

        glAttribPosition = GLES20.glGetAttribLocation(glProgId, "position")
        glUniformTexture = GLES20.glGetUniformLocation(glProgId, "inputImageTexture")
        glAttribTextureCoordinate = GLES20.glGetAttribLocation(glProgId, "inputTextureCoordinate")
    }

    /**
     * If getSurfaceTexture(cb) has not been called yet, the new SurfaceTexture is stored but no
     * callback runs.
     */
    override fun setTextureID(id: Int) {
        mTextureId = id
        mSurfaceTexture = SurfaceTexture(id)
        mSftCb?.invoke(mSurfaceTexture!!)
    }

    /**
     * Throws NullPointerException until setTextureID or setSurfaceTexture has supplied a
     * SurfaceTexture.
     */
    fun getSurfaceTexture(): SurfaceTexture {
        return mSurfaceTexture!!
    }

    fun setSurfaceTexture(surfaceTexture: SurfaceTexture) {
        mSurfaceTexture = surfaceTexture
    }

    private var mSftCb: ((SurfaceTexture) -> Unit)? = null

    override fun getSurfaceTexture(cb: (SurfaceTexture) -> Unit) {
        this.mSftCb = cb
    }

    override fun draw() {
        if(mTextureId!=-1){
            if (!isInitPos){
                initPos()
                isInitPos=true
            }

            adjustImageScaling()
            doDraw()
            updateTexture()
        }
    }

    private fun doDraw() {
        GLES20.glUseProgram(glProgId)
        // Rewound on each draw because glVertexAttribPointer reads from the buffer's current
        // position.
        mVertexBuffer.position(0)
        GLES20.glVertexAttribPointer(
            glAttribPosition, 2, GLES20.GL_FLOAT, false, 0,
            mVertexBuffer
        )
        GLES20.glEnableVertexAttribArray(glAttribPosition)
        mTextureBuffer.position(0)
        GLES20.glVertexAttribPointer(
            glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0,
            mTextureBuffer
        )
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate)

        //绑定外部纹理到用户声明的纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // The external target matches samplerExternalOES, and uniform value 0 matches GL_TEXTURE0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId)
        GLES20.glUniform1i(glUniformTexture, 0)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /**
     * Exceptions from updateTexImage are printed and the draw carries on.
     */
    private fun updateTexture(){
        try {
            mSurfaceTexture?.updateTexImage()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Deletes the texture id given through setTextureID along with the program.
     */
    override fun release() {
        super.release()
        GLES20.glDisableVertexAttribArray(glAttribPosition)
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(glProgId)
    }

    /**
     * Taking the larger world/display ratio makes display × max match the world on one side
     * exactly, so that side's ratio comes out near 1 and the other at least 1. Example: world
     * 1920x1080, display 1080x1080, rotation 0 gives max = max(1.778, 1.0) = 1.778, a filter size
     * of 1920x1920, widthRatioMax = 1 and heightRatioMax = 1.778.
     */
    fun adjustImageScaling() {
        var worldWidth: Float =
            mWorldWidth.toFloat()
        var worldHeight: Float =
            mWorldHeight.toFloat()
        var displayWidth = mViewWidth.toFloat()
        var displayHeight = mViewHeight.toFloat()
        // For 90 or 270, CENTER_CROP swaps the world sides while other scale types swap the
        // display sides.
        if (rotation === Rotation.ROTATION_270 || rotation === Rotation.ROTATION_90) {
            if (mScaleType == OpenGLUtils.ScaleType.CENTER_CROP) {
                worldWidth = mWorldHeight.toFloat()
                worldHeight = mWorldWidth.toFloat()
            } else {
                displayWidth = mViewHeight.toFloat()
                displayHeight = mViewWidth.toFloat()
            }
        }
        val max = max((worldWidth / displayWidth), (worldHeight / displayHeight))
        val filterWidth = Math.round(displayWidth * max)
        val filterHeight = Math.round(displayHeight * max)

        val widthRatioMax =
            filterWidth.toFloat() / worldWidth
        val heightRatioMax = filterHeight.toFloat() / worldHeight
        var cube: FloatArray = OpenGLUtils.CUBE
        var textureCords: FloatArray = TextureRotationUtil.getRotation(rotation, false, false)

        // In the example, distHorizontal = (1 − 1/1) / 2 = 0 and distVertical = (1 − 1/1.778) / 2
        // ≈ 0.219. Even indices (x) get the first and odd indices (y) the second through
        // OpenGLUtils.addDistance.
        if (mScaleType == OpenGLUtils.ScaleType.CENTER_CROP) {
            val distHorizontal = (1 - 1 / widthRatioMax) / 2
            val distVertical = (1 - 1 / heightRatioMax) / 2
            textureCords = floatArrayOf(
                OpenGLUtils.addDistance(textureCords[0], distHorizontal), OpenGLUtils.addDistance(
                    textureCords[1], distVertical
                ),
                OpenGLUtils.addDistance(textureCords[2], distHorizontal), OpenGLUtils.addDistance(
                    textureCords[3], distVertical
                ),
                OpenGLUtils.addDistance(textureCords[4], distHorizontal), OpenGLUtils.addDistance(
                    textureCords[5], distVertical
                ),
                OpenGLUtils.addDistance(textureCords[6], distHorizontal), OpenGLUtils.addDistance(
                    textureCords[7], distVertical
                ),
            )
        } else {
            var heightChange=0.toFloat()
            var widthChange=0.toFloat()
            // Offsets apply only when onSizeChange reported a crop and both values are below 0.1;
            // negative values also pass this test.
            if (mIsSizeChanged && mChangeWidth < 0.1f && mChangeHeight < 0.1f) {
                heightChange=mChangeHeight
                widthChange=mChangeWidth
            }
            // x values are divided by heightRatioMax and y values by widthRatioMax, so in the
            // example each x shrinks by 1.778 while y stays as in CUBE. heightChange comes off the
            // y of the first two vertices, and widthChange is added to the x of the second and
            // fourth.
            cube = floatArrayOf(
                OpenGLUtils.CUBE[0] / heightRatioMax, OpenGLUtils.CUBE[1] / widthRatioMax-heightChange,
                OpenGLUtils.CUBE[2] / heightRatioMax+widthChange, OpenGLUtils.CUBE[3] / widthRatioMax-heightChange,
                OpenGLUtils.CUBE[4] / heightRatioMax, OpenGLUtils.CUBE[5] / widthRatioMax,
                OpenGLUtils.CUBE[6] / heightRatioMax +widthChange, OpenGLUtils.CUBE[7] / widthRatioMax
            )
        }
        // clear resets position and limit so the 8 new floats overwrite from index 0, and
        // position(0) rewinds the buffer for GL.
        mVertexBuffer.clear()
        mVertexBuffer.put(cube).position(0)
        mTextureBuffer.clear()
        mTextureBuffer.put(textureCords).position(0)
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        super.onSurfaceCreated(gl, config)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        super.onSurfaceChanged(gl, width, height)
    }

    override fun onDestroy() {
        super.onDestroy()
    }



    /**
     *  非CENTER_CROP时用于裁剪的顶点坐标偏移
     */
    var mChangeWidth: Float = 0f
    var mChangeHeight: Float = 0f
    var mIsSizeChanged: Boolean = false

    /**
     * hasCrop gates whether right and bottom are used; they take effect in the next draw's
     * adjustImageScaling.
     */
    fun onSizeChange( hasCrop: Boolean,  right: Float,  bottom: Float){
        mIsSizeChanged = hasCrop
        mChangeWidth = right
        mChangeHeight = bottom
    }

    /**
     * Ignored because the fragment shader has no alpha input.
     */
    override fun setAlpha(alpha: Float) {}

}
