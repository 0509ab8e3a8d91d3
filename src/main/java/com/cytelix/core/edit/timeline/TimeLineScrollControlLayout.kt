/*
 * Limits how far the wrapped RecyclerView can be dragged or flung. The list reports its distance
 * through setScrollDistance. When the limit is on and that distance passes maxScrollDistance while
 * the list is moving, the scroll is stopped and moved back by the overshoot. Setting
 * maxScrollDistance re-checks the last reported distance.
 */
package com.cytelix.core.edit.timeline

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * 包住时间轴列表：开启限制后（图片模式），用户拖动或甩动的列表不能滚过 maxScrollDistance；
 * 播放和录制推动的时间轴（scrollBy）不受限
 */
class TimeLineScrollControlLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var maxScrollDistance: Int = 0
        set(value) {
            field = value
            setScrollDistance(scrollDistance)
        }

    private var limitMaxScrollDistance = false
    private var scrollDistance = 0

    fun setLimitMaxScrollDistance(limit: Boolean) {
        limitMaxScrollDistance = limit
    }

    /**
     * 列表每次滚动后回报当前距离，超出上限时停住并滚回上限
     */
    fun setScrollDistance(distance: Int) {
        scrollDistance = distance
        if (!limitMaxScrollDistance || distance <= maxScrollDistance) return
        val list = (0 until childCount).map { getChildAt(it) }.firstOrNull { it is RecyclerView } as? RecyclerView ?: return
        // An idle list is left alone, so a scrollBy that ends past the limit stays where it is.
        if (list.scrollState == RecyclerView.SCROLL_STATE_IDLE) return
        list.stopScroll()
        list.post {
            // This is checked again inside the posted task. For example, with a max of 500 and a
            // reported 620, the list scrolls by -120.
            if (scrollDistance > maxScrollDistance) list.scrollBy(maxScrollDistance - scrollDistance, 0)
        }
    }
}
