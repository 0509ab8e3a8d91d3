/*
 * Draws a thin vertical bar at horizontal offset X, with an optional time label, and lets the user
 * drag it across the view. Drags move X between 0 and mMaxWidth, report a percentage through
 * onStartProgress, and call onUp on release. When no drag is running, setProgress places the bar
 * from playback time. mPreX stores the position from the last release or setProgress, so each drag
 * moves relative to it, and isScroll stops setProgress from moving the bar during a drag.
 */
package com.cytelix.core.widget.window.music

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.cytelix.core.R
import com.cytelix.core.util.getDp
import com.cytelix.module_base.AppContext
import com.cytelix.module_base.util.CommonUtil

class ScrollLine @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val TAG: String = javaClass.simpleName
    /**
     * Left edge of the bar in pixels; drawing, progress and xLocation all read it.
     */
    private var X = 0
    var mPaintLine = Paint(Paint.ANTI_ALIAS_FLAG)
    var mPaintText = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Touch x at ACTION_DOWN; each move is measured from it.
     */
    private var mLastX: Int = 0
    /**
     * Bar position when the current drag began; the drag offset is added to it.
     */
    private var mPreX: Int = 0
    private var LINE_WIDTH = getDp(2f).toFloat()
    private var mLineText: String = "0\""
    /**
     * Zero means drawLine falls back to the view height.
     */
    private var mLineHeight: Float = 0f
    private var isDrawText = false
    /**
     * Vertical offset where the bar starts; the label baseline sits at half of it.
     */
    private var mLinePaddingBottom: Float = 0f
    private var isScroll = false

    init {
        init(context)
    }

    fun init(context: Context?) {
        mPaintLine.color = Color.parseColor("#389AFF")
        mPaintLine.strokeWidth = CommonUtil.dip2px(AppContext.instance(),2.0f).toFloat()
        mPaintText.color = Color.parseColor("#ffcccccc")
        mPaintText.strokeWidth = CommonUtil.dip2px(AppContext.instance(),1.0f).toFloat()
        // Needs a non-null context; the double-bang throws otherwise.
        mPaintText.textSize = context?.resources!!.getDimension(R.dimen.sp_12)
    }

    @Volatile
    private var mMaxWidth = 0

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflation finishes before measuring, so this usually stores 0, which the lazy checks in
        // onTouchEvent and setProgress replace.
        mMaxWidth = measuredWidth
    }

    fun setMaxWidth(width: Int) {
        // Keeps the bar inside the view: a width of 300 px gives a limit of 300 minus the bar
        // width; it also sets a 58 dp bar with a 22 dp top offset and turns on the label.
        mMaxWidth = (width - LINE_WIDTH).toInt()
        mLineHeight = getDp(58).toFloat()
        mLinePaddingBottom = (getDp(80) - mLineHeight).toFloat()
        isDrawText = true
        X = 0
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        val x = event.x.toInt()
        if (mMaxWidth == 0) {
            mMaxWidth = measuredWidth
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mLastX = x
                // Stops a scrolling parent from taking over the drag.
                parent.requestDisallowInterceptTouchEvent(true)
                Log.d(TAG, "ACTION_DOWN")
            }
            MotionEvent.ACTION_MOVE -> {
                val offsetX = x - mLastX
                // Example: mPreX 50 and a 80 px move to the left gives -30, so the bar is held at
                // 0 and 0% is reported.
                if (mPreX + offsetX < 0) {
                    Log.d(TAG, "超出边界 L mPreX + offsetX ${mPreX + offsetX}")
                    onProgress(0F)
                    X = 0
                    invalidate()
                    return true
                } else if (mPreX + offsetX > mMaxWidth) {
                    Log.d(
                        TAG,
                        "超出边界 R mPreX + offsetX ${mPreX + offsetX} mMaxWidth $mMaxWidth measuredWidth$measuredWidth"
                    )
                    onProgress(100F)
                    // At the right edge the bar is pulled back by its own width when the limit
                    // reaches the view width, so it is never drawn past the edge.
                    X = if (mMaxWidth < measuredWidth) {
                        mMaxWidth
                    } else {
                        (mMaxWidth - LINE_WIDTH).toInt()
                    }
                    invalidate()
                    return true
                }
                X = mPreX + offsetX
                // Percent of the limit: X 150 with mMaxWidth 300 reports 50.
                onProgress(Math.abs((X.toFloat()) / mMaxWidth * 100))
                invalidate()
                parent.requestDisallowInterceptTouchEvent(true)
                setScrollStatus(true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Commits the dragged position so the next drag and the next setProgress continue
                // from it.
                mPreX = X
                parent.requestDisallowInterceptTouchEvent(false)
                setScrollStatus(false)
                mListener?.onUp()
            }
        }
        return true
    }

    private fun setScrollStatus(b: Boolean) {
        isScroll = b
    }

    private fun onProgress(range: Float) {
        Log.d(TAG, "onProgress:$range")
        mListener?.onStartProgress(range.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        drawLine(canvas)
        if (isDrawText) {
            drawText(canvas)
        }
    }

    private fun drawText(canvas: Canvas?) {
        if (mLineText.isNotEmpty()) {
            var drawTextX = X - LINE_WIDTH / 2
            // On the right half the label moves to the bar's left so it stays on screen: with a
            // width of 400, a bar at 300 puts the text left of the bar.
            if (X - LINE_WIDTH / 2 > measuredWidth / 2) {
                drawTextX -= mPaintText.measureText(mLineText)
            }
            canvas?.drawText(
                mLineText,
                Math.abs(drawTextX),
                mLinePaddingBottom / 2,
                mPaintText
            )

        }
    }

    private fun drawLine(canvas: Canvas?) {
        // Without a height from setMaxWidth, the bar fills the view.
        if (mLineHeight == 0f) {
            mLineHeight = height.toFloat()
        }
        canvas?.drawRect(
            X.toFloat(),
            0F + mLinePaddingBottom,
            X + LINE_WIDTH,
            mLineHeight + mLinePaddingBottom,
            mPaintLine
        )

    }

    var mListener: OnScrollLineListener? = null

    fun addOnScrollProgressCallback(listener: OnScrollLineListener) {
        mListener = listener
    }

    fun reset() {
        X = 0
        mPreX = 0
        invalidate()
    }

    fun setProgress(progress: Long, totalRecordTime: Long, timeProgress: Long) {
        // Ignored during a drag so playback updates don't pull the bar away from the finger.
        if (!isScroll) {
            if (mMaxWidth < 0) {
                mMaxWidth = getDp(40)
            }
            if (mMaxWidth == 0) {
                mMaxWidth = measuredWidth
            }
            // Example: progress 2000 of 10000 with mMaxWidth 300 gives X 60; timeProgress is only
            // logged.
            X = (progress.toFloat() / totalRecordTime * mMaxWidth).toInt()
            Log.d(
                TAG,
                "setProgress $X ${mMaxWidth.toFloat()} $progress $timeProgress $totalRecordTime"
            )
            if (X >= mMaxWidth) {
                X = (mMaxWidth - LINE_WIDTH).toInt()
            }
            // Keeps drags relative to the position shown.
            mPreX = X
            invalidate()
        }
    }

    fun updateSeekText(formatVoiceDuration: String) {
        // Only stores the text; it appears on the next redraw.
        mLineText = formatVoiceDuration
    }

    interface OnScrollLineListener {
        fun onStartProgress(progress: Int)
        fun onUp()
    }

    val xLocation get() = X
}
