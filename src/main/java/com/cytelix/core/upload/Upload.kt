/*
 * Builds an OSS client whose credentials come from the app's own STS endpoint. getStsClient points
 * an OSSAuthCredentialsProvider at the URL from buildStsTokenUrl and installs a decoder that
 * unwraps the server's CoreResponse into the flat JSON the OSS SDK reads. getAccHost picks the
 * endpoint host.
 */
package com.cytelix.core.upload

import com.alibaba.fastjson.JSONObject
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cytelix.core.http.OssStsToken
import com.cytelix.module.http.http.CoreResponse
import com.cytelix.module_base.AppContext
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

fun getStsClient(ossToken: OssStsToken, baseUrl: String, uploadTempToken: String): OSSClient {
    val credentialProvider = OSSAuthCredentialsProvider(buildStsTokenUrl(ossToken.Upload, baseUrl, uploadTempToken))

    // The decoder re-serializes response.result and reads it back as OssStsToken, then emits
    // StatusCode 200 with the four credential fields; StatusCode is fixed, not taken from the
    // server.
    credentialProvider.setDecoder { data ->
        //强制转换为coreResponse
        val response = Gson().fromJson(data, CoreResponse::class.java)
        //获取token的json
        val resultJSON = Gson().toJson(response.result)
        //将token的json转成bean可识别的类型
        val jsonReader = Gson().newJsonReader(
                InputStreamReader(
                        ByteArrayInputStream(
                                resultJSON.toByteArray()
                        ),
                        Charset.forName("UTF-8")))
        val typeToken = TypeToken.get(OssStsToken::class.java)
        val adapter = Gson().getAdapter(typeToken)
        val ossTokenResult = adapter.read(jsonReader)
        //返回json字符串给oss sdk
        val result = JSONObject().apply {
            put("StatusCode", 200)
            put("AccessKeyId", ossTokenResult.AccessKeyId)
            put("AccessKeySecret", ossTokenResult.AccessKeySecret)
            put("SecurityToken", ossTokenResult.SecurityToken)
            put("Expiration", ossTokenResult.Expiration)
        }
        result.toString()
    }

    val clientConfiguration = ClientConfiguration()
    clientConfiguration.connectionTimeout = 30 * 1000 // 连接超时
    clientConfiguration.socketTimeout = 30 * 1000 // Socket超时
    clientConfiguration.maxConcurrentRequest = 5 // 最大并发请求数
    clientConfiguration.maxErrorRetry = 2 // 失败后最大重试次数


    return OSSClient(AppContext.instance(), getAccHost(ossToken), credentialProvider, clientConfiguration)
}

/**
 * Appends query parameters straight onto url, so the caller must pass a base ending in '?' or '&';
 * the values are added as given.
 */
private fun buildStsTokenUrl(ossUploadId: String, url: String, uploadTempToken: String): String {
    var url = url
    url += "appType=20"
    url += "&token=$uploadTempToken"
    url += "&uploadId=$ossUploadId"
    return url
}

/**
 * Uses the first entry of Hosts when it has any, otherwise falls back to Host.
 */
fun getAccHost(ossToken: OssStsToken): String {
    return if (ossToken.Hosts == null || ossToken.Hosts.isEmpty()) {
        ossToken.Host
    } else ossToken.Hosts[0]

}
