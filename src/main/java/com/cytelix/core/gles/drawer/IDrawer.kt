/*
 * Abstract base for GL drawers that keeps the vertex and texture coordinate buffers, an optional
 * ready listener, the scale mode, the rotation, and the world and view sizes for subclasses.
 * Subclasses supply the texture id, alpha, drawing and SurfaceTexture delivery, while the GL
 * surface lifecycle hooks default to no-ops. Callers set the sizes and scale type through the
 * setters here.
 */
package com.cytelix.core.gles.drawer

import android.graphics.SurfaceTexture
import android.util.Log

import com.cytelix.core.gles.renderer.OpenGLUtils
import com.cytelix.core.util.Rotation

import java.nio.ByteBuffer
import java.nio.FloatBuffer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

abstract class IDrawer {
    protected val TAG: String=this::class.java.simpleName
    //顶点坐标
    lateinit var mVertexBuffer: FloatBuffer
    //纹理坐标
    lateinit var mTextureBuffer: FloatBuffer

    var mOnDrawerListener: OnDrawerListener?=null
    interface OnDrawerListener {
        fun onReady(path : String?)
    }
    fun setOnDrawerListener (onDrawerListener: OnDrawerListener) {
        this.mOnDrawerListener=onDrawerListener
    }

    abstract fun setTextureID(id: Int)

    abstract fun setAlpha(alpha: Float)

    abstract fun draw()

    fun clean(byteBuffer: ByteBuffer) {}

    abstract fun getSurfaceTexture(cb: (st: SurfaceTexture) -> Unit)

    /**
     * Drops the listener reference; overriding subclasses need to call super to keep this.
     */
    open fun release() {
        mOnDrawerListener = null
    }

    open fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {}

    open fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {}

    open fun onDrawFrame(gl: GL10?) {}

    open fun onDestroy() {}

    var mScaleType: OpenGLUtils.ScaleType= OpenGLUtils.ScaleType.CENTER_INSIDE

    var rotation: Rotation = Rotation.NORMAL
        set(value) {
            // Every assignment is logged at error level before the value is stored.
            Log.e("setRotation", "rotation = ${value.asInt()}")
            field= value
        }


    /**
     * -1 marks a size not yet given through setWorldSize or setViewSize.
     */
    var mWorldWidth = -1
    var mWorldHeight = -1
    var mViewWidth = -1
    var mViewHeight = -1

    fun setViewSize(viewWidth: Int, viewHeight: Int) {
        mViewWidth = viewWidth
        mViewHeight = viewHeight
    }

    open fun setWorldSize(worldW: Int, worldH: Int) {
        mWorldWidth = worldW
        mWorldHeight = worldH
    }

    fun setScaleType(scaleType: OpenGLUtils.ScaleType) {
        mScaleType = scaleType
    }

    /**
     * 切换显示的模式
     * */
    fun changeScaleType() {
        // Flips between the two modes, so any other mode held here becomes CENTER_INSIDE.
        mScaleType = if (mScaleType == OpenGLUtils.ScaleType.CENTER_INSIDE) {
            OpenGLUtils.ScaleType.CENTER_CROP
        } else {
            OpenGLUtils.ScaleType.CENTER_INSIDE
        }
    }
}
