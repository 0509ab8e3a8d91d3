package com.cytelix.module_base.util

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

@Suppress("DEPRECATION")
object NetworkUtil {
    /**
     * "wifi", "2g"/"3g"/"4g"/"5g" for mobile data, "none" without a connection, else "unknown".
     */
    @JvmStatic
    fun getNetwork(context: Context): String {
        val info = connectivity(context)?.activeNetworkInfo
        if (info == null || !info.isConnected) return "none"
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT -> "2g"
                TelephonyManager.NETWORK_TYPE_LTE -> "4g"
                TelephonyManager.NETWORK_TYPE_NR -> "5g"
                else -> "3g"
            }
            else -> "unknown"
        }
    }

    @JvmStatic
    fun isConnected(context: Context): Boolean = connectivity(context)?.activeNetworkInfo?.isConnected == true

    private fun connectivity(context: Context) =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
}
