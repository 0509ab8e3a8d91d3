package com.cytelix.module_base.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * 局部刷新（payload）时多给出数据位置的 BaseQuickAdapter
 */
abstract class BaseQuickExpandAdapter<T, VH : BaseViewHolder>(layoutResId: Int, data: MutableList<T>? = null) :
    BaseQuickAdapter<T, VH>(layoutResId, data) {

    override fun convert(holder: VH, item: T, payloads: List<Any>) {
        convert(holder, item, holder.layoutPosition - headerLayoutCount, payloads.toMutableList())
    }

    open fun convert(helper: VH, item: T, position: Int, payloads: MutableList<Any>) {}
}
