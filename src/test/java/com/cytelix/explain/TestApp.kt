package com.cytelix.explain

import com.cytelix.module_base.AppContext

/**
 * Robolectric's application for tests (found by its name): each test starts a fresh App in the same
 * class loader, so the one-time AppContext slot of the previous test is emptied first.
 */
class TestApp : App() {
    override fun onCreate() {
        val delegate = AppContext::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("value").apply { isAccessible = true }.set(delegate, null)
        super.onCreate()
    }
}
