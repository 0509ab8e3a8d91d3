package com.cytelix.module_base.util

import android.content.Context

object PackageUtil {
    /**
     * The app's versionCode from its manifest, 0 if the package can't be read.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getVersionCode(context: Context): Int = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: Exception) {
        0
    }
}
