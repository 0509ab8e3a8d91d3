/*
 * Retrofit interface with one form-encoded POST that sends the type, fileType and token fields and
 * returns a Call wrapping an OssStsToken inside CoreResponse.
 */
package com.cytelix.core.http

import com.cytelix.module.http.http.CoreResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LongVideoApi {
    /**
     * 获取OSS的sts临时访问的token
     */
    @POST("oss/producevideo/getStsToken")
    @FormUrlEncoded
    fun syncGetCreateStsToken(@Field("type") type: Int, @Field("fileType") fileType: Int, @Field("token") token:String): Call<CoreResponse<OssStsToken>>

}
