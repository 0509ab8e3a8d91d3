package com.cytelix.module.http.http.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * describe :请求重试拦截器
 */
class RetryInterceptor(max: Int) : Interceptor {

    /**
     * Never reset, so the retry count is shared by all requests through this interceptor.
     */
    private var retryNum = 0
    var maxRetry: Int = max

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var response = chain.proceed(request)
        // With maxRetry = 2, a failing request is sent up to four times.
        while (!response.isSuccessful && retryNum <= maxRetry) {
            retryNum++
            response = chain.proceed(request)
        }
        return response

    }
}
