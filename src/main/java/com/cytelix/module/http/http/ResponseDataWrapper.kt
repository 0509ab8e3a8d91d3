package com.cytelix.module.http.http

import com.cytelix.module.http.bean.ExtData

class ResponseDataWrapper<T>(val result: T?, val extData: ExtData?) {
    fun getT(): T? = result
}
