/*
 * Sends event reports to the common server through a lazily created singleton. Optional extra data
 * and parameters are turned into strings, with Gson for objects. The call is then passed through
 * HttpModuleGlobal's scheduling and result handling, and the caller gets the resulting Observable.
 */
package com.cytelix.piaoquanvideoplus.api

import com.google.gson.Gson
import com.cytelix.module.http.HttpModuleGlobal
import com.cytelix.module.http.api.CommonApi
import com.cytelix.module.http.http.HttpService
import com.cytelix.module.http.http.ResponseDataWrapper

import rx.Observable

class CommonService {

    companion object {
        val instance: CommonService by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { CommonService() }
    }

    /**
     * The server address is read from the provider on every call, so a changed address applies to
     * the next report.
     */
    private fun <T> createCommonApi(clazz: Class<T>): T {
        return HttpService.createApi(clazz, HttpModuleGlobal.provider.injectHttpCommonParams().commonServerAddress, true)
    }

    fun commonReport(logType: Long, eventId: Int, commonReportExtData: Any? = null, extParams: Any? = null, pageSource: String = ""): Observable<ResponseDataWrapper<String>> {
        // Any non-null value is serialized, so a String "a" arrives as the JSON text "\"a\"".
        val extDataJsonString = if (commonReportExtData != null) Gson().toJson(commonReportExtData) else ""
        // A String is passed as is, so JSON that is already encoded is not quoted again. Null
        // becomes "".
        val extParamsJsonString = when (extParams) {
            is String -> extParams
            null -> ""
            else -> Gson().toJson(extParams)
        }
        return HttpModuleGlobal.schedulersAndHandleResult(createCommonApi(CommonApi::class.java).commonReport(logType, eventId, extDataJsonString, extParamsJsonString, pageSource))
    }
}
