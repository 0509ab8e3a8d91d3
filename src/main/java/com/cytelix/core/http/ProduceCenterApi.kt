/*
 * Declares the Retrofit POST endpoints for voice, background-music and music-search data, each
 * returning an RxJava 1 Observable of a CoreResponse. All calls but musicSearch send a RequestBody
 * wrapping a string-keyed map. ProduceCenterService builds these against a base address and
 * unwraps the results.
 */
package com.cytelix.core.http

import com.cytelix.module.http.http.CoreResponse
import com.cytelix.module.http.http.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST
import rx.Observable

interface ProduceCenterApi {
    @POST("/produce-center/voice/getAllVoiceCates")
    fun getAllVoiceCates(@Body body: RequestBody<Map<String, Any>>)
            : Observable<CoreResponse<List<VoiceCategory>>>


    @POST("/produce-center/voice/getCateVoices")
    fun  getCateVoices(@Body body: RequestBody<Map<String, Any>>)
            : Observable<CoreResponse<List<VoiceSpeaker>>>


    @POST("/produce-center//voice/listAllCateVoices")
    fun listAllCateVoices(@Body body: RequestBody<Map<String, Any>>)
            : Observable<CoreResponse<List<VoiceCate>>>

    /**
     * This path is repeated in ProduceCenterService.getAliyunNuiTokenUrl, so both must change
     * together.
     */
    @POST("/produce-center/voice/getNlsAccessTokenForJiangjieApp")
    fun getAliyunNuiToken(@Body body: RequestBody<Map<String, Any>>)
            : Observable<CoreResponse<NuiToken>>

    @POST("/produce-center/bgm/app/getAllBgmCates")
    fun getAllBgmCates(@Body body: RequestBody<Map<String, Any>>): Observable<CoreResponse<List<MusicCategory>>>

    @POST("/produce-center//bgm/pageCateBgm")
    fun pageCateBgm(@Body body: RequestBody<Map<String, Any>>): Observable<CoreResponse<MusicListResponseData>>

    /**
     * Without a leading slash, Retrofit resolves this path relative to the base URL's path instead
     * of the host root, and ProduceCenterService gives it a different base address from the other
     * calls.
     */
    @POST("music/search")
    fun musicSearch(@Body body: MusicSearchRequestBody): Observable<CoreResponse<VideoClipBgMusicBean>>

}
