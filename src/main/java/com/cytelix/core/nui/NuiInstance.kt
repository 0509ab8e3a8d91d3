/*
 * Holds one native speech object, a background handler thread and a shared HTTP client, and
 * fetches an access token from a fixed endpoint. Touching the object starts the thread; init
 * copies asset data with the given context. The token fetch runs synchronously, parses the JSON
 * reply and reads appkey and token when code is 0.
 */
package com.cytelix.core.nui

import android.content.Context
import android.os.HandlerThread
import android.util.Log
import com.alibaba.idst.nui.CommonUtils
import com.alibaba.idst.nui.NativeNui
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object NuiInstance {
    private val nuiInstance = NativeNui()
    private val handlerThread = HandlerThread("nui process_thread")
    fun init(context: Context) {
        CommonUtils.copyAssetsData(context)
    }

    /**
     * Runs once, when the object is first accessed, so the thread is live before any use.
     */
    init {
        handlerThread.start()
    }

    private val okHttpClient: OkHttpClient by lazy {
        val builder = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
        // Keeps up to 100 idle connections for 5 minutes each.
        builder.connectionPool(
            ConnectionPool(
                100,
                5,
                TimeUnit.MINUTES
            )
        ).retryOnConnectionFailure(true)
        builder.build()
    }
    private const val TOKEN_REQUEST_URL = "https://api.example/longvideoapi/producevideo/voice/getNlsAccessTokenForJiangjieApp"
    private var tokenRequestCall: Call? = null
    private var accessToken = ""
    private const val TAG = "NuiInstance"


    private fun doTokenInit() {
        // Cancels any call stored by an earlier run before sending a new one.
        tokenRequestCall?.cancel()
        val request: Request = Request.Builder()
            .url(TOKEN_REQUEST_URL)
            .build()
        try {
            val call = okHttpClient.newCall(request)
            // execute blocks the calling thread until the reply or a timeout of up to 100 seconds.
            call.execute().apply {
                if (this.isSuccessful) {
                    val json = JSONObject(this.body()?.string())
                    if (json.has("code") && json.getInt("code") == 0) {
                        val data: JSONObject = json.getJSONObject("data")
                        // getString throws if a key is missing; the catch below absorbs it.
                        data.getString("appkey")
                        data.getString("token")
                    }
                    // optInt yields 0 when code is absent.
                    Log.e(TAG, "code=${json.optInt("code")}")
                }
            }
            // Stored only if execute returned without throwing.
            tokenRequestCall = call
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
