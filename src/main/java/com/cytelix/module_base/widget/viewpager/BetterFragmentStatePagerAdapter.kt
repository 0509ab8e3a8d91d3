package com.cytelix.module_base.widget.viewpager

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * 记录已创建的页面，按位置取回；页面销毁时回调 onFragmentDestroy
 */
@Suppress("DEPRECATION")
abstract class BetterFragmentStatePagerAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {

    val registeredFragments = SparseArray<Fragment>()

    abstract fun pageCount(): Int

    abstract fun createFragment(position: Int): Fragment

    open fun onFragmentDestroy(fragment: Fragment, position: Int) {}

    fun getRegisteredFragment(position: Int): Fragment? = registeredFragments.get(position)

    override fun getCount(): Int = pageCount()

    override fun getItem(position: Int): Fragment = createFragment(position)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        onFragmentDestroy(`object` as Fragment, position)
        super.destroyItem(container, position, `object`)
    }
}
