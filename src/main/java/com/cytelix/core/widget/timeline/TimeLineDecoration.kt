/*
 * Draws a thin bar along the bottom of timeline rows to mark the parts that fall inside recorded
 * sections. Sections are replaced through setRecordSections and read in onDrawOver, both under the
 * decoration's own lock, so a draw never sees a half-replaced list. For each visible
 * thumbnail-frame or image row, the row's startPts to endPts span is compared with every section
 * and the overlapping part is filled. Pts offsets become pixels through pxOfDuration / 1000,
 * measured from the row's left edge. Other row types get no bar.
 */
package com.cytelix.core.widget.timeline

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.mediacodec.VideoThumbnailDecodeTask
import com.cytelix.core.util.getDp

/**
 * pxOfDuration sets the scale: a pts difference times pxOfDuration / 1000 gives pixels.
 */
internal class TimeLineDecoration(
    private val adapter: TimeLineAdapter,
    private val pxOfDuration: Float
) :
    RecyclerView.ItemDecoration() {

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Bar height, 5dp converted by getDp.
     */
    private val mHeight: Float = getDp(5F)
    /**
     * Guarded by this; holds the decoration's own list, so later changes to the caller's list
     * don't alter what is drawn.
     */
    private val recordSectionsCopy = mutableListOf<RecordSection>()

    init {
        mPaint.color = Color.parseColor("#389AFF")
    }

    /**
     * Swaps in a copy() of each given section, and empty input clears every bar. Nothing here
     * invalidates the list, so new bars show on its next draw.
     */
    fun setRecordSections(recordSections: List<RecordSection>) {
        synchronized(this) {
            recordSectionsCopy.clear()
            recordSections.forEach {
                recordSectionsCopy.add(it.copy())
            }
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        val childCount = parent.childCount
        var index = 0
        // Walks the visible children in order. With no children the loop is skipped; otherwise it
        // ends at the check at the bottom once index reaches childCount.
        while (childCount > 0) {
            val childView = parent.getChildAt(index++)
            val position = parent.getChildAdapterPosition(childView)
            // A child with no adapter position ends the whole pass, so children after it get no
            // bar this frame.
            if (position < 0) {
                return
            }

            // The bar spans the last mHeight pixels of the child's measured height, horizontally
            // from the child's left edge.
            val top = childView.measuredHeight - mHeight
            val bottom = childView.measuredHeight.toFloat()
            val left = childView.left
            val right = childView.right

            // Four cases decide how a section overlaps the frame span; a section wholly before or
            // after it matches none. Example with pxOfDuration 0.1, left 300 and frame 1,000,000
            // to 3,000,000: section 1,500,000 to 2,500,000 is contained and fills x 350 to 450.
            // Section 2,500,000 to 4,000,000 starts inside and fills 450 to the right edge.
            // Section 0 to 2,000,000 ends inside and fills 300 to 400. A section ending exactly at
            // startPts matches the last case with zero width.
            when (adapter.getItemViewType(position)) {
                TimeLineAdapter.ITEM_TYPE_THUMBNAIL -> {
                    val data = adapter.data[position] as VideoThumbnailDecodeTask.ThumbnailFrame
                    val startPts = data.startPts
                    val endPts = data.endPts
                    synchronized(this) {
                        recordSectionsCopy.forEach {
                            // 当前帧在开始时间点以内
                            if (startPts <= it.startPts && it.startPts <= endPts && it.endPts > endPts) {
                                c.drawRect(
                                    (it.startPts - startPts) * pxOfDuration / 1000 + left.toFloat(),
                                    top,
                                    (childView.measuredWidth + left.toFloat()),
                                    bottom,
                                    mPaint
                                )
                            }
                            // 当前帧包含录制分段
                            if (it.startPts >= startPts && it.endPts <= endPts) {
                                c.drawRect(
                                    (it.startPts - startPts) * pxOfDuration / 1000 + left.toFloat(),
                                    top,
                                    (it.endPts - startPts) * pxOfDuration / 1000 + left.toFloat(),
                                    bottom,
                                    mPaint
                                )
                            }
                            // 当前分段在帧之间
                            if (it.startPts < startPts && it.endPts > endPts) {
                                c.drawRect(
                                    left.toFloat(),
                                    top,
                                    right.toFloat(),
                                    bottom,
                                    mPaint
                                )
                            }
                            // 当前帧在结束时间点内
                            if (it.startPts < startPts && it.endPts <= endPts && it.endPts >= startPts) {
                                c.drawRect(
                                    left.toFloat(),
                                    top,
                                    (it.endPts - startPts) * pxOfDuration / 1000 + left.toFloat(),
                                    bottom,
                                    mPaint
                                )
                            }
                        }
                    }
                }
                // Image rows use the same four overlap cases against the image's own startPts to
                // endPts.
                TimeLineAdapter.ITEM_TYPE_IMAGE -> {
                    val data = adapter.data[position] as TimeLineAdapter.TimeLineImage
                    val startPts = data.startPts
                    val endPts = data.endPts
                    synchronized(this) {
                        recordSectionsCopy.forEach {
                            // 当前帧在开始时间点以内
                            if (startPts <= it.startPts && it.startPts <= endPts && it.endPts > endPts) {
                                c.drawRect(
                                    (it.startPts - startPts) * pxOfDuration / 1000 + left.toFloat(),
                                    top,
                                    (childView.measuredWidth + left.toFloat()),
                                    bottom,
                                    mPaint
                                )
                            }
                            // 当前帧包含录制分段
                            if (it.startPts >= startPts && it.endPts <= endPts) {
                                c.drawRect(
                                    (it.startPts - startPts) * pxOfDuration / 1000 + left.toFloat(),
                                    top,
                                    (it.endPts - startPts) * pxOfDuration / 1000 + left.toFloat(),
                                    bottom,
                                    mPaint
                                )
                            }
                            // 当前分段在帧之间
                            if (it.startPts < startPts && it.endPts > endPts) {
                                c.drawRect(
                                    left.toFloat(),
                                    top,
                                    right.toFloat(),
                                    bottom,
                                    mPaint
                                )
                            }
                            // 当前帧在结束时间点内
                            if (it.startPts < startPts && it.endPts <= endPts && it.endPts >= startPts) {
                                c.drawRect(
                                    left.toFloat(),
                                    top,
                                    (it.endPts - startPts) * pxOfDuration / 1000 + left.toFloat(),
                                    bottom,
                                    mPaint
                                )
                            }
                        }
                    }
                }
                else -> {
                }
            }

            // Stops once the last visible child has been drawn.
            if (index >= childCount) {
                return
            }
        }
    }
}
