package com.cytelix.module.http.http

import rx.Subscription
import rx.subscriptions.CompositeSubscription

class RxManager {
    private val subscriptions = CompositeSubscription()

    fun add(subscription: Subscription) {
        subscriptions.add(subscription)
    }

    /**
     * Unsubscribes everything added so far; the manager stays usable.
     */
    fun reset() {
        subscriptions.clear()
    }
}
