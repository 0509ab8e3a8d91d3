/*
 * Keeps frame bytes in a disk LRU cache that every instance shares through the companion object.
 * Writes and touches go to one background handler thread, so they run one at a time in the order
 * they were posted, while reads run on the caller's thread. The cache, its directory path and the
 * handler are each created lazily on first use, and the cache must open before any read or write
 * succeeds.
 */
package com.cytelix.core.dispatcher

import android.os.Handler
import android.os.HandlerThread
import com.cytelix.core.disklrucache.DiskLruCache
import com.cytelix.core.util.FileUtils
import com.cytelix.module_base.AppContext
import java.io.ByteArrayOutputStream
import java.io.InputStream

open class BaseFrameCacheManager {

    companion object {
        /**
         * This is 3 * 1024 * 1024 * 1000 = 3,145,728,000 bytes, about 3 GB. The L suffix keeps the
         * product in Long, because the value does not fit in Int.
         */
        private const val diskLruMaxCacheSize = 3L * 1024 * 1024 * 1000

        val SNAPSHOT_QUEUE_SIZE = 300

        internal val diskLruCacheDirectory by lazy {
            FileUtils.getDirectoryAppCache(AppContext.instance(), "frame").absolutePath
        }

        internal val yuvDiskCacheHandler by lazy {
            HandlerThread("yuv frame disk cache").run {
                start()
                Handler(looper)
            }
        }

        internal val diskLruCache by lazy {
            // This opens the same "frame" directory that diskLruCacheDirectory names, with app
            // version 1 and one value per entry. Each key therefore maps to a single byte array
            // stored at index 0.
            DiskLruCache.open(
                FileUtils.getDirectoryAppCache(AppContext.instance(), "frame"),
                1,
                1,
                diskLruMaxCacheSize
            )
        }

        fun delete() {
            diskLruCache.delete()
        }
    }


    /**
     * Copies value 0 of the entry into memory in 1 KB chunks and returns it. A key with no entry
     * gives null.
     */
    internal fun getDataFromDiskCache(key: String): ByteArray? {
        val snapshot = diskLruCache[key]
        if (snapshot != null) {
            val inputStream: InputStream = snapshot.getInputStream(0)
            val outputStream = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            var len: Int
            while ((inputStream.read(buf, 0, buf.size).also { len = it }) != -1) {
                outputStream.write(buf, 0, len)
            }
            outputStream.flush()
            snapshot.close()
            return outputStream.toByteArray()
        }
        return null
    }

    internal fun cacheDataToDisk(cacheKey: String, byteArray: ByteArray?) {
        // Any exception from the edit is swallowed by runCatching and drops the frame. A null
        // editor skips the write.
        yuvDiskCacheHandler.post {
            runCatching {
                val editor = diskLruCache.edit(cacheKey)
                editor?.let {
                    it.newOutputStream(0)
                        .use { stream -> stream.write(byteArray) }
                    it.commit()
                    // Flushes the journal after every commit so that the new entry is recorded at
                    // once.
                    diskLruCache.flush()
                }
            }
        }
    }

    /**
     * The lookup only marks the entry as recently used for LRU eviction. The snapshot is
     * closed at once.
     */
    internal fun touchCacheFile(cacheKey: String) {
        diskLruCache[cacheKey]?.close()
    }

}
