/*
 * Bundles server addresses, token and session ids, login uid, device ids, channel and version name
 * into one value; every field is required because none has a default.
 */
package com.cytelix.module.http.bean

data class HttpCommonParams(
    val microServerAddress: String,
    val longVideoServerAddress: String,
    val commonServerAddress: String,
    val searchMaterialAddress: String,
    val uploadTempToken: String,
    val appType: String,
    val machineCode: String,
    val loginUid: Int,
    val token: String,
    val sessionId: String,
    val subSessionId: String,
    val androidId: String,
    val appChannel: String,
    val versionName: String
)
