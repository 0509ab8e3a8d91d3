/*
 * Downloads one music file through MediaMaterialDownloader on GlobalThreadPool and shows a modal
 * progress popup only if the download is still running after 500 ms. The window observes the
 * downloader from construction until dismiss, keeps only events for its own URL, and moves them
 * onto the constructing thread's Handler before touching views. It finishes by reporting to
 * MusicDownloadListener: true with the file path on success, and false on failure or when the user
 * cancels.
 */
package com.cytelix.core.widget.window

import android.content.Context
import android.os.Handler
import android.widget.ProgressBar
import android.widget.TextView

import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.cytelix.core.R
import com.cytelix.core.download.MediaMaterialDownloader
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.thread.GlobalThreadPool
import com.cytelix.module_base.util.ToastUtil

class MusicDownloadWindow(context: Context,
                          private val musicUrl: String,
                          private val musicDownloadListener: MusicDownloadListener)
    : CenterPopupView(context), MediaMaterialDownloader.DownloadTaskListener {

    private val progressHandler: Handler = Handler()
    private val delayShowHandler: Handler = Handler()

    companion object {
        fun show(context: Context, musicUrl: String, musicDownloadListener: MusicDownloadListener) {
            XPopup.Builder(context).hasShadowBg(true)
                    .dismissOnTouchOutside(false)
                    .dismissOnBackPressed(false)
                    .asCustom(MusicDownloadWindow(context, musicUrl, musicDownloadListener))
        }
    }

    init {
        // Registered before the download starts, so a download that ends at once is still heard
        MediaMaterialDownloader.registerObserver(this)
        GlobalThreadPool.submit {
            // musicUrl is passed for both leading arguments, and onDownloadEvent matches each
            // event's downloadKey against musicUrl.
            MediaMaterialDownloader.startDownload(musicUrl, musicUrl,
                    FileUtils.getDirectoryAppCache(context, "music"))
        }
        // The window only appears if the download is still running after 500 ms
        delayShowHandler.postDelayed({
            show()
        }, 500)
    }

    override fun getImplLayoutId(): Int {
        return R.layout.window_music_download
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            musicDownloadListener.onComplete(false)
            dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
        // Cancel, success and failure all end in dismiss, so the observer is removed after any of
        // them.
        MediaMaterialDownloader.unRegisterObserver(this)
    }

    override fun onDownloadEvent(downloadPayload: MediaMaterialDownloader.DownloadPayload) {
        // Events are filtered by key, so progress or results from other downloads are ignored.
        if (downloadPayload.downloadKey != musicUrl) {
            return
        }
        progressHandler.post {
            // 1: progress, 2: error, 3: success
            when (downloadPayload.type) {
                MediaMaterialDownloader.DOWNLOAD_PROGRESS -> {
                    // The ?. calls let progress events that arrive before the layout is inflated
                    // be skipped without error.
                    findViewById<ProgressBar>(R.id.progress_bar)?.progress = downloadPayload.progress
                    findViewById<TextView>(R.id.progress_text)?.text = "${downloadPayload.progress}%"
                }
                MediaMaterialDownloader.DOWNLOAD_COMPLETE -> {
                    delayShowHandler.removeCallbacksAndMessages(null)
                    // dismiss runs first, so the observer is unregistered before the listener acts
                    // on the downloaded path.
                    dismiss()
                    musicDownloadListener.onComplete(true, downloadPayload.path)
                }
                MediaMaterialDownloader.DOWNLOAD_FAIL -> {
                    delayShowHandler.removeCallbacksAndMessages(null)
                    ToastUtil.showToast("音乐下载失败")
                    dismiss()
                    musicDownloadListener.onComplete(false)
                }
            }
        }
    }

    interface MusicDownloadListener {
        fun onComplete(success: Boolean, path: String = "")
    }
}
