/*
 * Downloads remote media files with one shared OkHttp client and reports progress, failure and
 * completion to registered listeners. startDownload enqueues a call and keeps it in downloadTasks
 * under its key. It then streams the body into a temp-named file under saveDir, renames that file,
 * records the final path in MMKV under the key and notifies completion. The listener list and task
 * map are shared state; the register and notify methods guard them with one lock. Completion and
 * failure drop the key from the task map, which is what isDownloading checks; later lookups by key
 * use checkDownloadCachedFileAvailable or getDownloadCachedFilePath.
 */
package com.cytelix.core.download

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.danikula.videocache.ProxyCacheUtils
import com.cytelix.core.util.mmkv.MMKVUtil
import com.cytelix.module_base.util.ToastUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object MediaMaterialDownloader {

    /**
     * 进行中
     */
    const val DOWNLOAD_PROGRESS = 1

    /**
     * 下载失败
     */
    const val DOWNLOAD_FAIL = 2

    /**
     * 下载完成
     */
    const val DOWNLOAD_COMPLETE = 3

    /**
     * 媒体资源下载时的临时文件后缀名
     */
    private const val DOWNLOAD_TEMP = ".bat"

    /**
     * 文件后缀名的最大长度
     */
    private const val MAX_EXTENSION_LENGTH = 4

    private const val TAG = "MediaMaterialDownloader"

    /**
     * Reentrant, so a listener that calls registerObserver or unRegisterObserver from inside
     * onDownloadEvent on the same thread does not deadlock.
     */
    private val lock by lazy {
        ReentrantLock()
    }

    private val downloadObservers by lazy {
        ArrayList<DownloadTaskListener>()
    }
    /**
     * Maps a download key to its in-flight Call; startDownload adds entries, and completion,
     * failure or cancelDownload removes them.
     */
    private val downloadTasks by lazy {
        HashMap<String, Call>()
    }

    /**
     * Built once on first use and reused by every download, with 100 s timeouts and a pool that
     * keeps up to 100 idle connections for 5 minutes.
     */
    private val downloadOKHttpClient by lazy {
        OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(100, 5, TimeUnit.MINUTES))
            .retryOnConnectionFailure(true)
            .build()
    }

    fun registerObserver(downloadTaskListener: DownloadTaskListener) {
        try {
            lock.lock()
            downloadObservers.add(downloadTaskListener)
        } finally {
            lock.unlock()
        }
    }

    fun unRegisterObserver(downloadTaskListener: DownloadTaskListener) {
        try {
            lock.lock()
            downloadObservers.remove(downloadTaskListener)
        } finally {
            lock.unlock()
        }
    }

    fun notifyDownloadProgress(url: String, progress: Int) {
        try {
            lock.lock()
            // Iterates over a copy, so a listener that unregisters itself during the callback does
            // not change the list being looped over.
            for (downloadTaskListener in downloadObservers.toList()) {
                downloadTaskListener.onDownloadEvent(
                    DownloadPayload(
                        url,
                        DOWNLOAD_PROGRESS,
                        progress
                    )
                )
            }
        } finally {
            lock.unlock()
        }
    }

    fun notifyDownloadFail(url: String, errorMsg: String) {
        try {
            lock.lock()
            Log.e(TAG, "url = $url download fail , [$errorMsg]")
            // Removing the key before notifying means isDownloading already returns false when
            // listeners see the failure.
            downloadTasks.remove(url)
            for (downloadTaskListener in downloadObservers.toList()) {
                downloadTaskListener.onDownloadEvent(
                    DownloadPayload(
                        url,
                        DOWNLOAD_FAIL,
                        errorMsg = errorMsg
                    )
                )
            }
        } finally {
            lock.unlock()
        }
    }

    fun notifyDownloadComplete(url: String, localPath: String) {
        try {
            lock.lock()
            downloadTasks.remove(url)
            for (downloadTaskListener in downloadObservers.toList()) {
                downloadTaskListener.onDownloadEvent(
                    DownloadPayload(
                        url,
                        DOWNLOAD_COMPLETE,
                        path = localPath
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            lock.unlock()
        }
    }

    /**
     * The name is the MD5 of the url plus ".ext.bat" when an extension is found, so a url ending
     * in "clip.mp4" gives "<md5>.mp4.bat"; with no extension the bare MD5 is returned.
     */
    fun getNameFromUrl(url: String): String {
        val extension = getExtension(url)
        var fileName = ProxyCacheUtils.computeMD5(url)
        if (extension.isNotBlank()) {
            fileName = "$fileName.$extension$DOWNLOAD_TEMP"
        }
        return fileName
    }

    private fun getExtension(url: String): String {
        var extension = ""

        //Get the extension file
        val dotIndex = url.lastIndexOf('.')
        val slashIndex = url.lastIndexOf('/')
        // Accepts only a dot after the last slash with at most MAX_EXTENSION_LENGTH characters
        // after it. For "a/b.mp4" (length 7, dot at 3), 3+2+4=9>7 gives "mp4"; for "a/b.jpeg2", 9
        // is not >9, so it gives none. A query string after the extension makes the suffix too
        // long.
        if (dotIndex != -1 && dotIndex > slashIndex && dotIndex + 2 + MAX_EXTENSION_LENGTH > url.length) {
            extension = url.substring(dotIndex + 1, url.length)
        }
        return extension
    }

    fun cancelDownload(downloadKey: String) {
        // A key with no stored call is a no-op apart from the remove.
        val call = downloadTasks[downloadKey]
        call?.cancel()
        downloadTasks.remove(downloadKey)
    }

    fun startDownload(url: String, downloadKey: String, saveDir: File) {
        Log.e(TAG, "startDownload $url , downloadKey = $downloadKey")
        notifyDownloadProgress(url, 1)
        // A url starting with "https" also starts with "http", so the first prefix test decides;
        // the toast is posted to the main looper so it shows whatever thread called this.
        if (url.isBlank() || (!url.startsWith("http") && !url.startsWith("https"))) {
            Handler(Looper.getMainLooper()).post {
                ToastUtil.showToast("非法资源地址，无法下载")
            }
            return
        }
        val request = Request.Builder()
            .url(url)
            .addHeader("Connection", "close")
            .build()

        // The call is stored before enqueue so isDownloading and cancelDownload see it
        // immediately.
        val call = downloadOKHttpClient.newCall(request)
        //保存加载任务
        downloadTasks[downloadKey] = call

        // OkHttp runs these callbacks on its dispatcher threads, so every notification from here
        // reaches listeners off the main thread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                notifyDownloadFail(downloadKey, e.message ?: "enqueue onFailure")
            }

            override fun onResponse(call: Call, response: Response) {
                // Only status 200 is treated as success; any other code closes the response and
                // reports that code as the failure message.
                if (response.code() == 200) {
                    val body = response.body()
                    if (body == null) {
                        notifyDownloadFail(downloadKey, "response body is null")
                        return
                    }
                    val `is` = body.byteStream()
                    val total = body.contentLength()
                    // The file name comes from the url, while events and the MMKV record use
                    // downloadKey.
                    val fileName = getNameFromUrl(url)
                    Log.e(TAG, "startDownload $url , fileName = $fileName")
                    val outFile =
                        File(saveDir, fileName)
                    var out: FileOutputStream? = null
                    var sum: Long = 0
                    var len: Int
                    val buf = ByteArray(1024)
                    var startTimer = System.currentTimeMillis()
                    try {
                        if (!outFile.exists()) outFile.createNewFile()
                        out = FileOutputStream(outFile)
                        while (`is`.read(buf).also { len = it } != -1) {
                            out.write(buf, 0, len)
                            sum += len.toLong()
                            // Bytes so far over content length as a percentage; for example, 512
                            // of 2048 bytes gives 25.
                            val progress = (sum * 1.0f / total * 100).toInt()
                            val currentTimer = System.currentTimeMillis()
                            val deltaTimer = currentTimer - startTimer
                            //限制主线程通知频率
                            if (deltaTimer > 500) {
                                notifyDownloadProgress(downloadKey, progress)
                                startTimer = System.currentTimeMillis()
                            }
                            Log.e(TAG, "startDownload $url , progress = $progress ")
                        }
                        out.flush()
                        // Drops the last DOWNLOAD_TEMP.length characters, turning "<md5>.mp4.bat"
                        // into "<md5>.mp4".
                        val finalFileName =
                            fileName.substring(0, fileName.length - DOWNLOAD_TEMP.length)
                        Log.e(TAG, "startDownload $url , completed! fileName = $finalFileName")
                        val completedFile = File(saveDir, finalFileName)
                        outFile.renameTo(completedFile)
                        // The path is saved before notifying, so a listener reacting to completion
                        // can already read it through getDownloadCachedFilePath.
                        MMKVUtil.putString(downloadKey, completedFile.path)
                        //最终文件才通知下载完成
                        notifyDownloadComplete(downloadKey, completedFile.absolutePath)
                    } catch (e: Exception) {
                        notifyDownloadFail(downloadKey, e.message ?: "IO save fail")
                    } finally {
                        // Runs whether saving succeeded or threw, closing the body stream and the
                        // file stream if it was opened.
                        `is`.close()
                        out?.close()
                    }
                } else {
                    response.close()
                    notifyDownloadFail(downloadKey, "response code = ${response.code()}")
                }
            }
        })
    }

    /**
     * Returns true only when a path was recorded for the key and a file still exists there; a file
     * deleted later gives false although the record remains.
     */
    fun checkDownloadCachedFileAvailable(cacheFileKey: String): Boolean {
        val localFilePath = MMKVUtil.getString(cacheFileKey, "")

        if (localFilePath.isBlank()) return false

        val localFile = File(localFilePath)
        return localFile.exists()
    }

    /**
     * Returns the stored path without checking that the file exists;
     * checkDownloadCachedFileAvailable does that check.
     */
    fun getDownloadCachedFilePath(cacheFileKey: String): String {
        return MMKVUtil.getString(cacheFileKey, "")
    }

    /**
     * The map is keyed by the downloadKey passed to startDownload, so callers must pass that key
     * here.
     */
    fun isDownloading(url: String): Boolean {
        return downloadTasks.containsKey(url)
    }

    /**
     * 清空观察者并取消所有下载任务
     */
    fun release() {
        downloadObservers.clear()
        // Cancels each stored Call through its map entry.
        downloadTasks.entries.forEach {
            downloadTasks[it.key]?.cancel()
        }
    }

    /**
     * type is one of the DOWNLOAD_* constants; progress is filled for progress events, path for
     * completion and errorMsg for failure.
     */
    data class DownloadPayload(
        val downloadKey: String,
        val type: Int,
        val progress: Int = 0,
        val path: String = "",
        val errorMsg: String = ""
    )

    /**
     * onDownloadEvent is called while the downloader's lock is held, on whichever thread sent the
     * notification; isRemove defaults to false.
     */
    interface DownloadTaskListener {
        fun isRemove(path: String): Boolean {
            return false
        }

        fun onDownloadEvent(downloadPayload: DownloadPayload)
    }

}
