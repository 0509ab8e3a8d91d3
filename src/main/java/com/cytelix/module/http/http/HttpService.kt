package com.cytelix.module.http.http

import com.cytelix.module.http.http.interceptor.TokenInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object HttpService {
    private val commonParamsClient: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor(TokenInterceptor()).build()
    }
    private val plainClient: OkHttpClient by lazy { OkHttpClient() }
    private var retrofit: Retrofit? = null

    /**
     * An API on baseUrl (ending in "/"), Gson bodies, RxJava 1 Observables. With addCommonParams
     * every request carries TokenInterceptor's common fields.
     */
    @JvmStatic
    fun <T> createApi(clazz: Class<T>, baseUrl: String, addCommonParams: Boolean): T {
        val instance = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(if (addCommonParams) commonParamsClient else plainClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
        retrofit = instance
        return instance.create(clazz)
    }

    /**
     * The Retrofit the last API was created on.
     */
    @JvmStatic
    fun getRetrofitInstance(): Retrofit = retrofit ?: throw IllegalStateException("no api created yet")
}
