/*
 * Sends a fire-and-forget report of a business/object type and page source through
 * CommonService.commonReport, tagged with log type 30; every call keeps its subscription in one
 * file-level RxManager.
 */
package com.cytelix.module.http.bean

import android.annotation.SuppressLint
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.piaoquanvideoplus.api.CommonService

private const val LOG_TYPE_INDEPENDENT = 30L

private val rxManager = RxManager()

@SuppressLint("CheckResult")
fun bizTypeAndObjectTypeReport(
    bizTypeAndObjectType: BizTypeAndObjectType,
    pageSource: String,
    extParams: Any? = null
) {
    rxManager.add(
        CommonService.instance
            .commonReport(
                LOG_TYPE_INDEPENDENT, 100,
                bizTypeAndObjectType, extParams, pageSource
            )
            .subscribe(object : BaseResponseSubscriber<String>() {
                // The reply body is ignored, so nothing happens on success.
                override fun responseOnNext(response: String?) {

                }
            })
    )
}
