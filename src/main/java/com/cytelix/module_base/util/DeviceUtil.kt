package com.cytelix.module_base.util

import android.os.Build

object DeviceUtil {
    @JvmStatic
    fun getBrand(): String = Build.BRAND ?: ""

    @JvmStatic
    fun getModel(): String = Build.MODEL ?: ""

    @JvmStatic
    fun getOSVersion(): String = Build.VERSION.RELEASE ?: ""
}
