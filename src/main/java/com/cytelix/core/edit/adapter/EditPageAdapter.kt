/*
 * Builds one edit fragment per media section for a view pager, choosing the fragment class by
 * media type. Pages held in the base adapter's registeredFragments can be looked up by position or
 * iterated to push subtitle refreshes and page-unselect calls to each page.
 */
package com.cytelix.core.edit.adapter

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.edit.fragment.EditBaseFragment
import com.cytelix.core.edit.fragment.EditCameraFragment
import com.cytelix.core.edit.fragment.EditImageFragment
import com.cytelix.core.edit.fragment.EditVideoFragment
import com.cytelix.module_base.widget.viewpager.BetterFragmentStatePagerAdapter

class EditPageAdapter(
    fm: FragmentManager?,
    val editSettings: EditSettings,
    private val mediaSections: List<MediaSection>
) : BetterFragmentStatePagerAdapter(fm) {

    private val TAG = "EditPageAdapter"

    /**
     * The page count comes from the list size, so createFragment only gets positions within
     * mediaSections.
     */
    override fun pageCount() = mediaSections.size

    override fun createFragment(position: Int): EditBaseFragment {
        Log.e(TAG, "createFragment = $position")
        val mediaSection = mediaSections[position]
        // Image and Camera sections get their own fragments; every other media type falls back to
        // the video fragment.
        return when (mediaSection.mediaType) {
            MediaSection.MediaType.Image -> {
                EditImageFragment.newInstance(mediaSection, editSettings, position)
            }
            MediaSection.MediaType.Camera -> {
                EditCameraFragment.newInstance(mediaSection, editSettings, position)
            }
            else -> {
                EditVideoFragment.newInstance(mediaSection, editSettings, position)
            }
        }
    }

    fun getEditFragment(position: Int): EditBaseFragment? {
        // Returns null when the registered fragment at this position is missing or is not an
        // EditBaseFragment.
        return getRegisteredFragment(position) as? EditBaseFragment
    }

    fun updateSubtitleDisplay() {
        // Only fragments registered right now are refreshed.
        val count = registeredFragments.size()
        for (i in 0 until count) {
            (registeredFragments.valueAt(i) as? EditBaseFragment)?.updateSubtitleDisplay()
        }
    }

    override fun onFragmentDestroy(fragment: Fragment, position: Int) {
        Log.e(TAG, "onFragmentDestroy = $position")
        super.onFragmentDestroy(fragment, position)
    }

    /**
     * Each registered page gets onPageUnSelect; nothing is removed from registeredFragments here.
     */
    fun recycle() {
        val count = registeredFragments.size()
        for (i in 0 until count) {
            (registeredFragments.valueAt(i) as? EditBaseFragment)?.onPageUnSelect()
        }
    }
}
