package com.cytelix.core.edit.timeline

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * 时间轴缩略图列表，滚动距离由外层 TimeLineScrollControlLayout 限制
 */
class TimeLineRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr)
