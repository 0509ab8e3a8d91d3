package com.cytelix.module.http.http

import com.cytelix.module.http.bean.ExtData
import com.google.gson.annotations.SerializedName

/**
 * The servers' envelope {code, msg, data, extData}; code 0 is success. The payload is read as
 * result or data, and also parsed from a "result" key.
 */
data class CoreResponse<T>(
    val code: Int,
    val msg: String?,
    @SerializedName(value = "data", alternate = ["result"]) val result: T?,
    val extData: ExtData?
) {
    val data: T? get() = result

    fun isOk(): Boolean = code == 0
}
