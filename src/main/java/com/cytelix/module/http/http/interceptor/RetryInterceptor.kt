package com.cytelix.module.http.http.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * describe :请求重试拦截器
 */
class RetryInterceptor(max: Int) : Interceptor {

    var maxRetry: Int = max

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Counted per request, so each request through this interceptor gets its own retries.
        var retryNum = 0
        var request = chain.request()
        var response = chain.proceed(request)
        // With maxRetry = 2, a failing request is sent up to four times.
        while (!response.isSuccessful && retryNum <= maxRetry) {
            retryNum++
            // The failed response is closed before the request is sent again.
            response.close()
            response = chain.proceed(request)
        }
        return response

    }
}
