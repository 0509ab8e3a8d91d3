/*
 * Uploads one video file to OSS as a background job. run fetches an STS token synchronously
 * through the shared Retrofit API, builds an OSS client from it, puts the file under the token's
 * bucket and key, and reports a success event. Every step blocks the calling thread. Any Throwable
 * is caught and logged, so the caller gets no failure signal.
 */
package com.cytelix.core.upload

import android.util.Log
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.cytelix.core.http.LongVideoApi
import com.cytelix.module.http.HttpModuleGlobal
import com.cytelix.module.http.bean.BizTypeAndObjectType
import com.cytelix.module.http.bean.bizTypeAndObjectTypeReport
import com.cytelix.module.http.http.CoreResponse
import com.cytelix.module.http.http.interceptor.TokenInterceptor
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class VideoUploadTask(
        private val videoPath: String
) : Runnable {


    override fun run() {
        try {
            val uploadTempToken = HttpModuleGlobal.provider.injectHttpCommonParams().uploadTempToken
            val ossToken = checkResponseAvailable(longVideoApi.syncGetCreateStsToken(
                    1,
                    2,
                    uploadTempToken).execute(),
                    "GetCreateStsToken")

            // A null data field yields a null token, and then this block skips the upload without
            // logging anything.
            ossToken?.let {
                Log.e(TAG, "ossToken = $it")
                val ossClient = getStsClient(
                        it,
                        HttpModuleGlobal.provider.injectHttpCommonParams().longVideoServerAddress +
                                "oss/producevideo/getStsToken?",
                        uploadTempToken)


                Log.e(TAG, "prepare upload...")
                val putRequest = PutObjectRequest(it.Bucket, it.FileName, videoPath)
                ossClient.putObject(putRequest)
                Log.e(TAG, "upload complete , ${it.FileName}")
                val bizTypeAndObjectType = BizTypeAndObjectType("", "uploadVideo Success")
                bizTypeAndObjectTypeReport(bizTypeAndObjectType,"composePage", mapOf("ossKey" to it.FileName) )
            }


        } catch (e: Throwable) {
            Log.e(TAG, "upload fail ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Throws for a non-200 HTTP code, a missing body or a CoreResponse that is not ok; only then
     * returns data, which may still be null.
     */
    private fun <T> checkResponseAvailable(response: Response<CoreResponse<T>>, requestSign: String): T? {
        val code = response.code()
        if (code != 200) {
            throw IllegalStateException("$requestSign response http code = $code")
        }

        val coreResponse = response.body() ?: throw IllegalStateException("$requestSign response is null")
        if (!coreResponse.isOk()) {
            throw IllegalStateException("$requestSign coreResponse code = ${coreResponse.code}")
        }
        return coreResponse.data
    }

    companion object {
        const val TAG = "VideoUploadTask"

        /**
         * One client shared by all tasks, with TokenInterceptor on every request.
         */
        private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .addInterceptor(TokenInterceptor())
                .build()

        /**
         * Built lazily, so the server address is read once on first use and later changes don't
         * reach it; Retrofit also requires that address to end in '/'.
         */
        val longVideoApi: LongVideoApi by lazy {
            Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(
                            okHttpClient
                    )
                    .baseUrl(HttpModuleGlobal.provider.injectHttpCommonParams().longVideoServerAddress)
                    .build().create(LongVideoApi::class.java)
        }
    }


}
