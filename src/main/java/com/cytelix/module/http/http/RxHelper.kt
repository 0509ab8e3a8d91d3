package com.cytelix.module.http.http

import rx.Observable

object RxHelper {
    /**
     * An Observable that emits data once and completes.
     */
    @JvmStatic
    fun <T> createData(data: T): Observable<T> = Observable.create { subscriber ->
        try {
            subscriber.onNext(data)
            subscriber.onCompleted()
        } catch (e: Exception) {
            subscriber.onError(e)
        }
    }
}
