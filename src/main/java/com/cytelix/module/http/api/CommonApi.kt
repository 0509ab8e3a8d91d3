/*
 * Retrofit interface with one form-encoded POST that uploads a frontend log event; each parameter
 * is sent as the form field named in its annotation, and the reply comes back as an Rx Observable.
 */
package com.cytelix.module.http.api

import com.cytelix.module.http.http.CoreResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import rx.Observable

interface CommonApi {
    @FormUrlEncoded
    @POST("statistics/uploadLogFromFrontend")
    fun commonReport(
        @Field("logType") logType: Long,
        @Field("eventId") eventId: Int,
        @Field("eventData") eventData: String,
        @Field("extParams") extParams: String,
        @Field("pageSource") pageSource: String
    ): Observable<CoreResponse<String>>
}
