/*
 * Wraps ProduceCenterApi in one shared instance that turns each endpoint into an Observable of
 * ResponseDataWrapper. Each method creates a new API proxy from the common HTTP parameters current
 * at call time. It builds the request body and passes the raw Observable to
 * HttpModuleGlobal.schedulersAndHandleResult. Only musicSearch uses a different base address; the
 * others use the micro-server address.
 */
package com.cytelix.core.http

import com.cytelix.module.http.HttpModuleGlobal
import com.cytelix.module.http.http.HttpService
import com.cytelix.module.http.http.RequestBody
import com.cytelix.module.http.http.ResponseDataWrapper
import rx.Observable

class ProduceCenterService {

    companion object {
        /**
         * Built on first access and at most once, even when several threads reach it together.
         */
        val instance: ProduceCenterService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ProduceCenterService()
        }

        /**
         * Gives the full URL of the same endpoint that getAliyunNuiToken calls, made from the
         * micro-server address plus the path declared in ProduceCenterApi.
         */
        fun getAliyunNuiTokenUrl(): String {
            return HttpModuleGlobal.provider.injectHttpCommonParams()
                .microServerAddress + "/produce-center/voice/getNlsAccessTokenForJiangjieApp"
        }
    }

    /**
     * The address is read again on every call, so a change in the common parameters applies to the
     * next request.
     */
    private fun <T> createMessageApi(clazz: Class<T>): T {
        return HttpService.createApi(
            clazz,
            HttpModuleGlobal.provider.injectHttpCommonParams().microServerAddress,
            true
        )
    }

    /**
     * Sends an empty parameter map.
     */
    fun getAllVoiceCates(): Observable<ResponseDataWrapper<List<VoiceCategory>>> {
        return HttpModuleGlobal.schedulersAndHandleResult(
            createMessageApi(ProduceCenterApi::class.java).getAllVoiceCates(
                RequestBody.build(mapOf<String, Any>())
            )
        )
    }

    /**
     * The category id goes out under the key "cateId".
     */
    fun getCateVoices(cateId: Int)
            : Observable<ResponseDataWrapper<List<VoiceSpeaker>>> {
        return HttpModuleGlobal.schedulersAndHandleResult(
            createMessageApi(ProduceCenterApi::class.java).getCateVoices(
                RequestBody.build(mapOf<String, Any>(
                    "cateId" to cateId
                ))
            )
        )
    }


    fun listAllCateVoices(): Observable<ResponseDataWrapper<List<VoiceCate>>> {
        return HttpModuleGlobal.schedulersAndHandleResult(
            createMessageApi(
                ProduceCenterApi::class.java
            ).listAllCateVoices(RequestBody.build(mapOf<String, Any>()))
        )
    }

    fun getAliyunNuiToken(): Observable<ResponseDataWrapper<NuiToken>> {
        return HttpModuleGlobal.schedulersAndHandleResult(
            createMessageApi(ProduceCenterApi::class.java).getAliyunNuiToken(
                RequestBody.build(mapOf<String, Any>())
            )
        )
    }

    fun getAllBgmCates(): Observable<ResponseDataWrapper<List<MusicCategory>>> {
        return HttpModuleGlobal.schedulersAndHandleResult(
            createMessageApi(ProduceCenterApi::class.java).getAllBgmCates(
                RequestBody.build(mapOf<String, Any>())
            )
        )
    }


    /**
     * Always asks for page 1 with pageSize 200. No later page is requested, so a category with 250
     * tracks returns at most its first 200.
     */
    fun pageCateBgm(cateId: Int): Observable<ResponseDataWrapper<MusicListResponseData>> {
        return HttpModuleGlobal.schedulersAndHandleResult(
            createMessageApi(ProduceCenterApi::class.java).pageCateBgm(
                RequestBody.build(
                    mapOf(
                        "cateId" to cateId,
                        "pageNum" to 1,
                        "pageSize" to 200
                    )
                )
            )
        )
    }

    /**
     * Builds its proxy on searchMaterialAddress, so the relative "music/search" path resolves
     * under that base.
     */
    fun musicSearch(keyWord: String): Observable<ResponseDataWrapper<VideoClipBgMusicBean>> {
        return HttpModuleGlobal.schedulersAndHandleResult(
            HttpService.createApi(
                ProduceCenterApi::class.java,
                HttpModuleGlobal.provider.injectHttpCommonParams().searchMaterialAddress,
                true
            ).musicSearch(
                MusicSearchRequestBody(keyWord = keyWord)
            )
        )
    }

}
