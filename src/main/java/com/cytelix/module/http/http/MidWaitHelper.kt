/*
 * Queues request lambdas while a flag says to wait and replays them later: waitMidIfNecessary
 * either runs the lambda at once or wraps it in a RequestAction and adds it to a shared list, and
 * executeWaitMidRequests runs the queued tasks in insertion order and then empties the list. Also
 * adds an OkHttp builder extension that sets TLS from the platform default trust manager.
 */
package com.cytelix.module.http.http

import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

fun executeWaitMidRequests() {
    sWaitMidRequest.forEach { action ->
        action.task()
    }
    // Clearing after the loop means each queued task runs only once.
    sWaitMidRequest.clear()
}

fun clearWaitMidRequest() {
    sWaitMidRequest.clear()
}

private val sWaitMidRequest = mutableListOf<RequestAction>()

@Synchronized
private fun add(requestAction: RequestAction) {
    sWaitMidRequest.add(requestAction)
}

fun addWaitMidRequest(request: () -> Unit) {
    val action = RequestAction().apply { task = request }
    add(action)
}


fun waitMidIfNecessary(isRequestingPermissions: Boolean, request: () -> Unit) {
    if (isRequestingPermissions) {
        addWaitMidRequest(request)
    } else {
        request()
    }
}

fun OkHttpClient.Builder.ignoreHttpsSSL(): OkHttpClient.Builder {
    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    trustManagerFactory.init(null as KeyStore?)
    val trustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, arrayOf(trustManager), null)
    this.sslSocketFactory(sslContext.socketFactory, trustManager)
        .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
    return this
}
