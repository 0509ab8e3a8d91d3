package com.cytelix.explain

import com.cytelix.core.dispatcher.ThumbnailCacheDispatcher
import com.cytelix.explain.host.CameraHost
import com.cytelix.explain.host.MediaDevice
import com.cytelix.module_base.AppContext

/**
 * Robolectric's application for tests (found by its name): each test starts a fresh App in the same
 * class loader, so the one-time AppContext slot of the previous test is emptied first, and the thumbnail
 * disk cache the previous app opened in its own (now deleted) cache folder is made to open again on first
 * use. The device's media codecs and camera are installed for every app (tests and the launcher).
 */
class TestApp : App() {
    override fun onCreate() {
        val delegate = AppContext::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("value").apply { isAccessible = true }.set(delegate, null)
        val thumbnails = ThumbnailCacheDispatcher::class.java.getDeclaredField("diskLruCache\$delegate").apply { isAccessible = true }.get(null)
        fun field(name: String) = thumbnails.javaClass.getDeclaredField(name).apply { isAccessible = true }
        thumbnailCacheOpener = thumbnailCacheOpener ?: field("initializer").get(thumbnails)
        field("initializer").set(thumbnails, thumbnailCacheOpener)
        field("_value").set(thumbnails, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
        MediaDevice.install()
        CameraHost.install(this)
        super.onCreate()
    }

    private companion object {
        /** The thumbnail disk cache's opener, as the first app found it (the lazy drops it once it has opened). */
        var thumbnailCacheOpener: Any? = null
    }
}
