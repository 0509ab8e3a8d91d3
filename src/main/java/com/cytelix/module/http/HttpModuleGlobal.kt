/*
 * Holds the process-wide HttpModuleProvider, which register must set before provider is read, or
 * provider throws IllegalStateException. An Rx transformer runs a CoreResponse request on the io
 * scheduler, delivers it on the main thread and rewraps each response as a ResponseDataWrapper.
 * A/B test entries from response ExtData are merged into one shared map, which getSAbInfoDataMap
 * exposes.
 */
package com.cytelix.module.http

import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.cytelix.module.http.bean.ABTestData
import com.cytelix.module.http.bean.ExtData
import com.cytelix.module.http.http.CoreResponse
import com.cytelix.module.http.http.ResponseDataWrapper
import com.cytelix.module.http.http.RxHelper
import com.cytelix.module.http.provider.HttpModuleProvider
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object HttpModuleGlobal {
    private var httpModuleProvider: HttpModuleProvider? = null
    private val sAbInfoDataMap: MutableMap<String, ABTestData> = mutableMapOf()

    @JvmName("schedulersAndHandleResultOf")
    fun <T> Observable<CoreResponse<T>>.schedulersAndHandleResult(): Observable<ResponseDataWrapper<T>> {
        // subscribeOn moves the upstream call onto io; observeOn sends everything after it,
        // including the flatMap below, to the main thread.
        return this.compose {
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }.compose {
            it.flatMap {
                RxHelper.createData(
                    ResponseDataWrapper(
                        result = it.result, extData = it.extData
                    )
                )
            }
        }
    }

    /**
     * Plain-function form of the extension; the JvmName on the extension keeps the two from
     * clashing on the JVM.
     */
    fun <T> schedulersAndHandleResult(observable: Observable<CoreResponse<T>>) = observable.schedulersAndHandleResult()

    fun register(httpModuleProvider: HttpModuleProvider) {
        this.httpModuleProvider = httpModuleProvider
    }

    val provider: HttpModuleProvider get() =
        this.httpModuleProvider ?: throw IllegalStateException("httpModuleProvider is null")

    /**
     * Returns the same map instance, not a copy, so later merges show up through it.
     */
    fun getSAbInfoDataMap() = sAbInfoDataMap

    @Synchronized
    fun appendAbInfoData(extData: ExtData?) {
        try {
            if (extData != null && extData.abInfoData != null && !TextUtils.isEmpty(extData.abInfoData)) {
                val abInfoData = extData.abInfoData!!
                Log.e("appendAbInfoData", "abInfoData = $abInfoData")
                val jsonObject = JSON.parseObject(abInfoData)
                // Each top-level key replaces any entry with that key and leaves other keys alone;
                // for example {"a":{...}} only overwrites map["a"].
                for (keySet in jsonObject.keys) {
                    val jsonStr: String = jsonObject.getString(keySet)
                    val abTestData = JSON.parseObject(jsonStr, ABTestData::class.java)
                    sAbInfoDataMap[keySet] = abTestData
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.e("appendAbInfoData", "sAbInfoDataJsonObject = " + Gson().toJson(sAbInfoDataMap))
    }
}
