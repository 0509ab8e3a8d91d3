package com.cytelix.core.util

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * An RxJava 2 Observer whose methods do nothing; subclasses override what they need.
 */
open class ObserverAdapter<T> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(t: T) {}
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}
