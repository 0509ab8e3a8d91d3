package com.cytelix.module_base.widget.viewpager

import androidx.viewpager.widget.ViewPager

/**
 * ViewPager 页面监听的空实现，按需覆写
 */
open class OnPageChangeListenerAdapter : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
