/*
 * Stores JPEG thumbnails in one DiskLruCache, keyed by an MD5 of the video path and frame index,
 * and shares it through a singleton. The cache lives in the companion object. It opens lazily in
 * the app cache's thumbnail directory with one value per entry and a 500 MB limit. It stays open
 * after release, which only drops the instance.
 */
package com.cytelix.core.dispatcher

import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import com.cytelix.core.disklrucache.DiskLruCache
import com.cytelix.core.util.ExtUtil
import com.cytelix.core.util.FileUtils
import com.cytelix.module_base.AppContext

/**
 * 缩略图的磁盘缓存，以 jpeg 形式保存
 */
class ThumbnailCacheDispatcher private constructor() {

    private val TAG = "ThumbnailCacheDispatcher"

    fun getKey(videoPath: String, frameIndex: Int): String {
        return ExtUtil.computeMD5(videoPath + "_" + frameIndex)
    }

    /**
     * The returned snapshot holds the entry open, so callers must close it, as cacheAvailable
     * does.
     */
    fun getSnapShot(cacheKey: String): DiskLruCache.Snapshot? {
        return diskLruCache.get(cacheKey)
    }

    fun cacheAvailable(cacheKey: String): Boolean {
        return diskLruCache.get(cacheKey)?.apply { close() } != null
    }

    fun cache(key: String, yuvImage: YuvImage, rect: Rect) {
        // Compresses at quality 100 and flushes the journal after every commit. Any exception
        // during edit, compress or commit is swallowed, and the thumbnail stays uncached.
        runCatching {
            val edit = diskLruCache.edit(key)
            val outputStream = edit.newOutputStream(0)
            yuvImage.compressToJpeg(rect, 100, outputStream)
            outputStream.close()
            edit.commit()
            diskLruCache.flush()

            Log.e("thumbnail", "cacheKey = $key")
        }
    }

    fun getCache(key: String) {

    }

    companion object {
        private const val diskLruMaxCacheSize: Long = 500 * 1024 * 1024

        private var thumbnailCacheDispatcher: ThumbnailCacheDispatcher? = null

        private val diskLruCache: DiskLruCache by lazy {
            val cachedDirectory =
                FileUtils.getDirectoryAppCache(AppContext.instance(), "thumbnail")
            Log.e("thumbnail", "diskLruCacheDirectory = ${cachedDirectory.absolutePath}")
            DiskLruCache.open(
                cachedDirectory,
                1,
                1,
                diskLruMaxCacheSize
            )
        }

        fun get(): ThumbnailCacheDispatcher {
            if (thumbnailCacheDispatcher == null) {
                thumbnailCacheDispatcher = ThumbnailCacheDispatcher()
            }
            return thumbnailCacheDispatcher!!
        }

        fun release() {
            thumbnailCacheDispatcher = null
        }
    }
}
