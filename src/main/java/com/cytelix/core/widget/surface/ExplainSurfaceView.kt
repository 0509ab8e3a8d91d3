/*
 * Hosts an OpenGL ES 2.0 surface inside an inflated layout and draws onto it, in layers, a YUV
 * video frame filter, an optional bitmap and an optional subtitle text drawer, redrawing only when
 * requestRender is called. The view is itself the GLSurfaceView's renderer, so onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame run on the GL thread, while UI changes are posted back to the
 * main thread. The surface size learned in onSurfaceChanged gates creation of the image drawer and
 * sizes subtitle drawers. Touches go through a gesture detector that reports surface taps,
 * subtitle taps and double taps to the listener.
 */
package com.cytelix.core.widget.surface

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.cytelix.core.R
import com.cytelix.core.bean.SubtitleSetting
import com.cytelix.core.gles.drawer.BitmapDrawer
import com.cytelix.core.gles.drawer.TextDrawer
import com.cytelix.core.gles.filter.YUVFilter
import com.cytelix.core.gles.renderer.OpenGLUtils
import com.cytelix.core.util.ExifInterfaceCompat
import com.cytelix.core.util.Rotation
import com.cytelix.core.util.justVibrate
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.jetbrains.anko.runOnUiThread

class ExplainSurfaceView : FrameLayout, GLSurfaceView.Renderer, View.OnClickListener {

    private val TAG = ExplainSurfaceView::class.java.simpleName
    /**
     * Null until onSurfaceCreated runs, and replaced each time the GL surface is created again.
     */
    var videoFrameYuvFilter : YUVFilter? = null
    private var imageDrawer : BitmapDrawer? = null
    private var playingSubTitleDrawer: TextDrawer? = null
    private var subtitleSetting = SubtitleSetting()
    /**
     * Zero until onSurfaceChanged reports a size; setImageDrawer builds nothing while either
     * dimension is zero.
     */
    private var surfaceWidth: Int = 0
    private var surfaceHeight: Int = 0
    private var isRecording: Boolean = false
    private var explainSurfaceListener: ExplainSurfaceClickListener? = null
    private var subtitleTouched = false
    private var lastX: Int = 0
    private var lastY: Int = 0

    private val simpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val rect = Rect()
            findViewById<ImageView>(R.id.pause_image).getHitRect(rect)
            // A tap counts as a subtitle tap only when it is outside the pause icon's hit rect and
            // the subtitle drawer reports it inside its target; with no subtitle drawer, the elvis
            // yields false, so the tap goes to onSurfaceClick.
            if (rect.contains(e.x.toInt(), e.y.toInt()) || !(playingSubTitleDrawer?.isInSubtitleTarget(e.x.toInt(), e.y.toInt())
                    ?: false)) {
                explainSurfaceListener?.onSurfaceClick()
            } else {
                justVibrate(context, 70)
                // With no listener, the elvis returns the superclass result early, which is the
                // same value returned below.
                explainSurfaceListener?.onSubtitleClick() ?: return super.onSingleTapConfirmed(e)
            }
            return super.onSingleTapConfirmed(e)
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            explainSurfaceListener?.onSurfaceDoubleClick()
            return super.onDoubleTap(e)
        }


        // Returning true here lets the detector keep receiving the rest of the gesture, so it can
        // report single taps and double taps.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }
    }
    private val gestureDetector = GestureDetector(context, simpleOnGestureListener)


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attr: AttributeSet?) : this(context, attr, 0)

    /**
     * All constructors end here; the client version is set before setRenderer, which GLSurfaceView
     * requires.
     */
    constructor(context: Context, attr: AttributeSet?, defStyle: Int) : super(context, attr, defStyle) {
        Log.e(TAG, "init ")
        LayoutInflater.from(context).inflate(R.layout.explain_surface_view, this, true)
        val glSurfaceView = findViewById<GLSurfaceView>(R.id.gl_surface_view)
        glSurfaceView.setEGLContextClientVersion(2)
        glSurfaceView.setRenderer(this)
        // A frame is drawn only on requestRender, so each change that should become visible must
        // be followed by one.
        glSurfaceView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        // The listener returns the detector's result, which is true from onDown, so the GL view
        // consumes the touches.
        glSurfaceView.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
        }
    }

    /**
     * Glide loads the path as a bitmap into the thumbnail image, which onDrawFrame hides once
     * video or image content can be drawn.
     */
    fun setThumbnail(mediaPath: String) {
        Glide.with(context)
                .load(mediaPath)
                .asBitmap()
                .fitCenter()
                .into(findViewById<ImageView>(R.id.thumbnail_image_view))
    }

    fun setExplainSurfaceListener(explainSurfaceListener: ExplainSurfaceClickListener) {
        this.explainSurfaceListener = explainSurfaceListener
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        Log.e(TAG, "onSurfaceCreated , " + Thread.currentThread().name)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        // A new filter is built each time the surface is created, because GL objects from an
        // earlier context cannot be reused.
        videoFrameYuvFilter = YUVFilter(context)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        Log.e(TAG, "onSurfaceChanged , " + Thread.currentThread().name + " , width = " + width + " , height = " + height)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        // 通知gl窗口被重置
        GLES20.glViewport(0, 0, width, height);
        // 开启混合模式
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // The filter and any existing subtitle drawer get the new size, and the width and height
        // are kept for drawers created later.
        videoFrameYuvFilter?.onReady(width,height)
        playingSubTitleDrawer?.setWorldSize(width, height)
        surfaceWidth = width
        surfaceHeight = height
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // The thumbnail is hidden once a frame or image is ready; this check runs on every such
        // frame and posts to the UI thread each time.
        if (videoFrameYuvFilter?.available() == true || imageDrawer != null) {
            context.runOnUiThread {
                findViewById<ImageView>(R.id.thumbnail_image_view).visibility = GONE
            }
        }
        // With blending on, draw order sets the layering: video first, then image, then subtitle
        // on top, but only when the current setting enables subtitles.
        videoFrameYuvFilter?.doDraw()
        imageDrawer?.draw()
        if (subtitleSetting.subtitleEnable)
            playingSubTitleDrawer?.draw()
    }

    fun setPlayingStatus(isPlaying: Boolean, hidePauseIcon: Boolean) {
        context.runOnUiThread {
            // For example, isPlaying false and hidePauseIcon false give VISIBLE; any true value
            // hides the icon.
            findViewById<ImageView>(R.id.pause_image).visibility = if (isPlaying || hidePauseIcon) GONE else VISIBLE
        }
    }

    /** 隐藏播放按钮 */
    fun hidePlayIcon() {
        context.runOnUiThread {
            findViewById<ImageView>(R.id.pause_image).visibility = GONE
        }
    }

    fun requestRender() {
        findViewById<GLSurfaceView>(R.id.gl_surface_view).requestRender()
    }

    fun setRecording(isRecording: Boolean) {
        this.isRecording = isRecording
        // Starting a recording drops the subtitle drawer, so nothing is drawn over the video until
        // setPlayingSubtitleText creates a new one.
        if (isRecording)
            playingSubTitleDrawer = null
    }

    fun isImageDrawerPreparing(): Boolean {
        // True while no image drawer exists or the surface size is unknown; isImageDrawerPrepared
        // is its exact negation.
        return imageDrawer == null || surfaceHeight == 0 || surfaceWidth == 0
    }

    private fun isImageDrawerPrepared(): Boolean {
        return imageDrawer != null && surfaceWidth != 0 && surfaceHeight != 0
    }

    /**
     * Builds the image drawer once. Later calls are ignored, as are calls made before
     * onSurfaceChanged, so a caller can check isImageDrawerPreparing and try again.
     */
    fun setImageDrawer(bitmap: Bitmap, imageWidth: Int, imageHeight: Int, imagePath: String) {
        if (imageDrawer != null)
            return
        if (surfaceWidth == 0 || surfaceHeight == 0) {
            return
        }
        imageDrawer = BitmapDrawer(bitmap).apply {
            setViewSize(imageWidth, imageHeight)
            setTextureID(OpenGLUtils.createTextureId())
            setWorldSize(surfaceWidth, surfaceHeight)
            // Rotation is taken from the EXIF orientation stored in the file at imagePath.
            rotation = Rotation.fromInt(ExifInterfaceCompat.getExifOrientation(imagePath))
        }
    }

    fun setPlayingSubtitleText(text: String?) {
        // Non-null text goes to the existing drawer, or creates a drawer sized to the current
        // surface if there is none; null text removes the subtitle.
        text?.let {
            playingSubTitleDrawer?.setNewText(it) ?: run {
                playingSubTitleDrawer = TextDrawer(it, subtitleSetting).apply {
                    setWorldSize(surfaceWidth, surfaceHeight)
                    setTextureID(OpenGLUtils.createTextureId())
                }
            }
        } ?: run {
            playingSubTitleDrawer = null
        }
    }

    fun clearSubtitleText() {
        // Unlike passing null to setPlayingSubtitleText, this also requests a redraw, so the
        // subtitle disappears at once.
        playingSubTitleDrawer = null
        requestRender()
    }

    private fun createTextDrawer(textDrawer: TextDrawer?, text: String): TextDrawer {
        // Reuses the given drawer only when it already holds the same text; otherwise it builds a
        // fresh drawer with its own texture, sized to the surface.
        return if (textDrawer == null || textDrawer.getDrawText() != text) {
            TextDrawer(text, subtitleSetting).apply {
                setWorldSize(surfaceWidth, surfaceHeight)
                setTextureID(OpenGLUtils.createTextureId())
            }
        } else {
            textDrawer
        }
    }

    fun setSubtitleSetting(subtitleSetting: SubtitleSetting) {
        this.subtitleSetting = subtitleSetting
        // The setting is kept for drawers created later and pushed to the current drawer; its
        // enable flag takes effect in onDrawFrame.
        playingSubTitleDrawer?.setNewSubtitleSetting(subtitleSetting)
        requestRender()
    }

    override fun onClick(v: View) {
        val rect = Rect()
        findViewById<ImageView>(R.id.pause_image).getHitRect(rect)
        // Makes the same subtitle-versus-surface decision as onSingleTapConfirmed, but uses the
        // stored lastX and lastY instead of an event position.
        if (rect.contains(lastX, lastY) || !(playingSubTitleDrawer?.isInSubtitleTarget(lastX, lastY)
                        ?: false)) {
            explainSurfaceListener?.onSurfaceClick()
        } else {
            justVibrate(context, 70)
            explainSurfaceListener?.onSubtitleClick() ?: return
        }
    }

    override fun onDetachedFromWindow() {
        Log.e(TAG,"onDetachedFromWindow")
        super.onDetachedFromWindow()
        // Dropping the listener stops taps from reaching it after the view leaves the window.
        explainSurfaceListener = null
        release()
    }

    fun release(){
        // Releases the filter and both drawers; this is called from onDetachedFromWindow on the UI
        // thread.
        videoFrameYuvFilter?.release()
        playingSubTitleDrawer?.release()
        imageDrawer?.release()
    }

}
