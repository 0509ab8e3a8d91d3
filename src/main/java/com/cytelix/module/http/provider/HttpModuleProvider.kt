package com.cytelix.module.http.provider

import android.content.Context
import com.cytelix.module.http.bean.HttpCommonParams

/**
 * What the app gives the http module: server addresses and session values, its context, and the
 * handling of server error codes.
 */
interface HttpModuleProvider {
    fun injectHttpCommonParams(): HttpCommonParams

    fun getApplicationContext(): Context

    fun onHttpErrorCode(code: Int)
}
