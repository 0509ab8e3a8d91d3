package com.cytelix.module_base.extends_

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.cytelix.module_base.util.TrustManager

import okhttp3.OkHttpClient

import org.apache.http.conn.ssl.SSLSocketFactory

/**
 * OKHttp忽略sll证书
 */
fun OkHttpClient.Builder.ignoreHttpsSSL(): OkHttpClient.Builder {
    //创建一个不验证证书链的证书信任管理器。
    sslSocketFactory(TrustManager.getUnsafeOkHttpClient())
    hostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)
    return this
}

fun RecyclerView.disableRecyclerViewChangeAnimations() {
    (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    itemAnimator?.changeDuration = 0
}
