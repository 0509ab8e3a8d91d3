/*
 * Two extension helpers. One sets an OkHttp builder's TLS socket factory and hostname verifier
 * from the platform defaults and returns the builder for chaining. The other turns off item change
 * animations on a RecyclerView.
 */
package com.cytelix.module_base.extends_

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

/**
 * OKHttp使用系统默认的证书信任管理器和主机名校验
 */
fun OkHttpClient.Builder.ignoreHttpsSSL(): OkHttpClient.Builder {
    //平台默认的证书信任管理器，按系统信任库校验证书链。
    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    trustManagerFactory.init(null as KeyStore?)
    // first throws if the factory yields no X509TrustManager.
    val trustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }.socketFactory, trustManager)
    hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
    return this
}

/**
 * Requires itemAnimator to be a SimpleItemAnimator, otherwise the cast throws.
 */
fun RecyclerView.disableRecyclerViewChangeAnimations() {
    (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    itemAnimator?.changeDuration = 0
}
