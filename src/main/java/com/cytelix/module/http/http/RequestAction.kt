/*
 * Holds one deferred lambda, which is a no-op until set.
 */
package com.cytelix.module.http.http

/**
 * Description :包装一层等待mid生成后执行
 */
internal class RequestAction {
    var task: () -> Unit = {}
}
