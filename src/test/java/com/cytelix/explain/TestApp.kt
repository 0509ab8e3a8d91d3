package com.cytelix.explain

import com.cytelix.explain.host.CameraHost
import com.cytelix.explain.host.MediaDevice
import com.cytelix.module_base.AppContext

/**
 * Robolectric's application for tests (found by its name): each test starts a fresh App in the same
 * class loader, so the one-time AppContext slot of the previous test is emptied first. The device's
 * media codecs and camera are installed for every app (tests and the launcher).
 */
class TestApp : App() {
    override fun onCreate() {
        val delegate = AppContext::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("value").apply { isAccessible = true }.set(delegate, null)
        MediaDevice.install()
        CameraHost.install(this)
        super.onCreate()
    }
}
