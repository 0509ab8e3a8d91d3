/*
 * Shared GLES 2 helpers: the full-screen quad and its texture coordinates, and a pass-through
 * vertex shader. They also build shaders and programs and create textures. fitCube fills a vertex
 * buffer and a texture buffer so a rotated picture keeps its aspect ratio in the target surface.
 * The functions that call GL need a current context; addDistance and fitCube make no GL calls
 * themselves.
 */
package com.cytelix.core.gles.renderer

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Log
import com.cytelix.core.util.Rotation
import com.cytelix.core.util.TextureRotationUtil
import java.nio.FloatBuffer

object OpenGLUtils {
    private const val TAG = "OpenGLUtils"

    /** 全屏顶点坐标, 按 TRIANGLE_STRIP 绘制 */
    @JvmField
    val CUBE = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )

    /** 与 CUBE 对应的纹理坐标 (纹理第一行在屏幕顶部) */
    @JvmField
    val TEXTURE_NO_ROTATION = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )

    /**
     * CENTER_INSIDE shrinks one axis so the whole picture fits, leaving bars. CENTER_CROP
     * stretches one axis past the edges so the surface is filled.
     */
    enum class ScaleType { CENTER_INSIDE, CENTER_CROP }

    /** 位置与纹理坐标原样传给片元着色器 */
    const val VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "  gl_Position = position;\n" +
            "  textureCoordinate = inputTextureCoordinate;\n" +
            "}"

    /**
     * 画面 (按 rotation 旋转后) 与 world 比例不同时, 缩小一边 (CENTER_INSIDE) 或放大一边 (CENTER_CROP),
     * 把顶点和旋转后的纹理坐标写入两个 buffer。
     */
    fun fitCube(width: Int, height: Int, worldWidth: Int, worldHeight: Int, rotation: Rotation, scaleType: ScaleType,
                vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        // At 90 or 270 degrees, the picture's width and height swap on screen.
        val sideways = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270
        val contentWidth = (if (sideways) height else width).toFloat()
        val contentHeight = (if (sideways) width else height).toFloat()
        var scaleX = 1f
        var scaleY = 1f
        // If any size is zero, both scales stay 1 and the picture fills the whole surface.
        if (contentWidth > 0 && contentHeight > 0 && worldWidth > 0 && worldHeight > 0) {
            val ratio = (contentWidth / contentHeight) / (worldWidth.toFloat() / worldHeight)
            // Example: content 1920x1080 (1.778) into a 1080x1920 world (0.5625) gives a ratio of
            // 3.16. CENTER_INSIDE sets scaleY to 0.316, a band across the middle. CENTER_CROP sets
            // scaleX to 3.16, so the sides fall outside the surface.
            if ((ratio > 1) == (scaleType == ScaleType.CENTER_INSIDE)) scaleY = 1 / ratio else scaleX = ratio
        }
        vertexBuffer.clear()
        // Even indices are x and odd indices are y; each CUBE corner is scaled by the factor for
        // its axis.
        vertexBuffer.put(FloatArray(8) { CUBE[it] * if (it % 2 == 0) scaleX else scaleY }).position(0)
        textureBuffer.clear()
        // The rotation is carried by the texture coordinates; the quad itself is only scaled.
        textureBuffer.put(TextureRotationUtil.getRotation(rotation, false, false)).position(0)
    }

    /** 纹理坐标向内收缩 distance: 0 端加上, 1 端减去 */
    fun addDistance(coordinate: Float, distance: Float): Float {
        // Only an exact 0 counts as the low end; any other value, such as 0.5, yields 1 -
        // distance.
        return if (coordinate == 0.0f) distance else 1 - distance
    }

    fun loadProgram(vertexSource: String, fragmentSource: String): Int {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        // Returns 0, GL's value for no program, when either shader fails to compile.
        if (vertexShader == 0 || fragmentShader == 0) return 0
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // Shaders can be deleted once linked; GL frees them when the program is deleted.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        // On link failure, the log is written and 0 is returned, so callers must treat 0 as
        // failure.
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program))
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // 0 is GL_FALSE, meaning compilation failed.
        if (status[0] == 0) {
            Log.e(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /** 一个 GL_TEXTURE_2D 纹理 (线性过滤, 边缘截取) */
    fun createTextureId(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        setParameters(GLES20.GL_TEXTURE_2D)
        // Unbinds so later texture calls do not change this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return textures[0]
    }

    /** count 个外部纹理 (GL_TEXTURE_EXTERNAL_OES), 供 SurfaceTexture 接收解码帧 */
    fun createTextureIds(count: Int): IntArray {
        val textures = IntArray(count)
        GLES20.glGenTextures(count, textures, 0)
        textures.forEach {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, it)
            setParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        }
        // One unbind after the loop leaves no external texture bound.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        return textures
    }

    /**
     * Linear filtering without mipmaps, with edges clamped. This is what external textures allow,
     * and a 2D texture without mipmaps needs a non-mipmap min filter to be usable.
     */
    private fun setParameters(target: Int) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }
}
