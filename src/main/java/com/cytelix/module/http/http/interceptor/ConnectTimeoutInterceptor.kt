/*
 * Intercepts each OkHttp call and picks timeouts by URL path: requests whose URL contains one of
 * three listed path fragments get 5-second connect, read and write timeouts, and all others get 30
 * seconds. Besides overriding the chain, it reaches the OkHttpClient inside the Retrofit instance
 * by reflection and writes that client's connectTimeout field in milliseconds.
 */
package com.cytelix.module.http.http.interceptor

import android.annotation.SuppressLint
import com.cytelix.module.http.http.HttpService
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * describe :请求时长拦截器
 */
class ConnectTimeoutInterceptor : Interceptor {

    private var retryNum: Int = 0

    @SuppressLint("LongLogTag", "PrivateApi")
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()
        val url: String = request.url().url().toString()
        var result: Interceptor.Chain = chain
        try {
            // Reads Retrofit's private callFactory field to get the client object; if a field is
            // missing or inaccessible, the exception is printed and result stays the original
            // chain, so the client's own timeouts apply.
            val retrofitClassField =
                HttpService.getRetrofitInstance().javaClass.getDeclaredField("callFactory")
            retrofitClassField.isAccessible = true
            val okHttpClient = retrofitClassField.get(HttpService.getRetrofitInstance()) as OkHttpClient
            val connectTimeoutField = okHttpClient.javaClass.getDeclaredField("connectTimeout")
            //解除私有属性的限制
            connectTimeoutField.isAccessible = true
            if (url.contains("video/distribute/category/videoList/v2")
                || url.contains("producevideo/phraseSentence")
                || url.contains("video/v2/appCache/detail")
            ) {
                result = chain.withConnectTimeout(CONNECT_CUSTOM_TIMEOUT, TimeUnit.SECONDS)
                    .withReadTimeout(CONNECT_CUSTOM_TIMEOUT, TimeUnit.SECONDS)
                    .withWriteTimeout(CONNECT_CUSTOM_TIMEOUT, TimeUnit.SECONDS)
                // For example, 5 * 1000 = 5000; this write changes the shared client object and
                // stays in place after this call.
                connectTimeoutField.setInt(okHttpClient, CONNECT_CUSTOM_TIMEOUT * 1000)
            } else {
                result = chain.withConnectTimeout(TIMEOUT_CONNECTION, TimeUnit.SECONDS)
                    .withReadTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
                    .withWriteTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
                connectTimeoutField.setInt(okHttpClient, CONNECT_DEFAULT_TIMEOUT * 1000)
            }
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        }

        // Copies the request with the same method, body and URL; newBuilder keeps the existing
        // headers.
        val newRequest = request.newBuilder()
            .method(request.method(), request.body())
            .url(request.url())
            .build()
        return result.proceed(newRequest)
    }

    companion object {
        //最长连接时间
        const val TIMEOUT_CONNECTION = 30

        //接口请求最长读取时间
        const val TIMEOUT_READ = 30

        //自定义接口读取时长
        const val CUSTOM_TIMEOUT_READ = 5

        //配置的接口超时时长
        private val CONNECT_DEFAULT_TIMEOUT = TIMEOUT_CONNECTION
        /**
         * On the matched paths, CUSTOM_TIMEOUT_READ is used for connect, read and write alike.
         */
        private val CONNECT_CUSTOM_TIMEOUT = CUSTOM_TIMEOUT_READ
    }
}
