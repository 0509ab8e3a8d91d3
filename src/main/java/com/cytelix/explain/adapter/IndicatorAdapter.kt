/*
 * Binds one indicator view per MediaSection, giving the item at selectedPosition the selected
 * background and every other item the normal one.
 */
package com.cytelix.explain.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.core.bean.MediaSection
import com.cytelix.explain.R

class IndicatorAdapter(layoutResId: Int = R.layout.item_layout_indicator, data: MutableList<MediaSection>)
    : BaseQuickAdapter<MediaSection, BaseViewHolder>(layoutResId, data) {
    /**
     * Setting this alone redraws nothing, since convert reads it only when a holder is bound.
     */
    var selectedPosition: Int = 0
    override fun convert(holder: BaseViewHolder, item: MediaSection) {
        if (holder.adapterPosition==selectedPosition){
            holder.setBackgroundResource(R.id.indicator_view,R.drawable.indicator_selected)
        }else{
            holder.setBackgroundResource(R.id.indicator_view,R.drawable.indicator)
        }
    }
}
