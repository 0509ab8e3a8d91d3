package com.cytelix.module_base.util

import androidx.fragment.app.FragmentManager

/**
 * Fragment 管理
 */
object FragmentUtils {
    /**
     * 移除 fm 中的全部 Fragment（如系统重建时恢复的页面）
     */
    @JvmStatic
    fun removeAll(fm: FragmentManager) {
        val fragments = fm.fragments
        if (fragments.isEmpty()) return
        val transaction = fm.beginTransaction()
        fragments.forEach { transaction.remove(it) }
        transaction.commitNowAllowingStateLoss()
    }
}
