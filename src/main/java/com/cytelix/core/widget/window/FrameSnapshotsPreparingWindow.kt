/*
 * Prepares frame snapshots for a list of videos through ExtractorUtil and shows a modal progress
 * popup only when the work is still running after 500 ms. Construction starts everything: init
 * schedules the delayed show and starts preparing with this window as listener, so the companion
 * show only has to build the window. Progress, completion and error callbacks are posted to
 * Handlers bound to the constructing thread's looper, where the progress map is updated and the
 * views are touched. Completion cancels any pending show, closes the popup and then notifies the
 * caller.
 */
package com.cytelix.core.widget.window

import android.content.Context
import android.os.Handler
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView

import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.cytelix.core.R
import com.cytelix.core.extractor.ExtractorUtil

class FrameSnapshotsPreparingWindow(context: Context,
                                    private val videos: List<String>,
                                    private val frameSnapshotsPreparingListener: FrameSnapshotsPreparingListener)
    : CenterPopupView(context), ExtractorUtil.VideoFramePrepareListener {

    private val progressHandler: Handler = Handler()
    private val delayShowHandler: Handler = Handler()
    /**
     * Latest (total, current) pts pair per video path; later reports for a path overwrite earlier
     * ones, and the same map is also handed to ExtractorUtil.
     */
    private val map: HashMap<String, Pair<Long, Long>> = hashMapOf()

    private var startTime = System.currentTimeMillis()

    companion object {
        fun show(context: Context, videos: List<String>, frameSnapshotsPreparingListener: FrameSnapshotsPreparingListener) {
            XPopup.Builder(context).hasShadowBg(true)
                    .dismissOnTouchOutside(false)
                    .dismissOnBackPressed(false)
                    .asCustom(FrameSnapshotsPreparingWindow(context, videos, frameSnapshotsPreparingListener))
        }
    }

    init {
        // The window only appears if preparing is still running after 500 ms
        delayShowHandler.postDelayed({
            show()
        }, 500)

        ExtractorUtil.prepareVideoFrameSnapshots(videos, map, this)
    }

    override fun getImplLayoutId(): Int {
        return R.layout.window_frame_snapshot_preparing
    }

    override fun onCreate() {
        super.onCreate()
        // findViewById can return null if the layout has no cancel view, so the listener is only
        // attached when the view exists.
        findViewById<TextView>(R.id.cancel).let {
            if (it != null) {
                it.setOnClickListener {
                    ExtractorUtil.cancelPrepareVideoFrameSnapshots()
                    dismiss()
                }
            }
        }
    }

    override fun onProgress(videoPath: String, totalPts: Long, currentPts: Long) {
        progressHandler.post {
            map[videoPath] = Pair(totalPts, currentPts)
            findViewById<TextView>(R.id.progress_text).let {
                if (it != null) {
                    calculateProgress()
                }
            }
        }
    }

    // Overall progress across all videos, in percent
    private fun calculateProgress() {
        var total: Long = 0
        var current: Long = 0
        map.entries.forEach {
            total += it.value.first
            current += it.value.second
        }

        // Integer arithmetic over the summed pts: videos at (200, 100) and (300, 150) give 250 *
        // 100 / 500 = 50; fractions truncate, so 1 of 3 shows 33.
        val progress: Long = current * 100 / total

        findViewById<TextView>(R.id.progress_text).text = "$progress%"
        findViewById<ProgressBar>(R.id.progress_bar).progress = progress.toInt()
    }

    override fun onComplete() {
        Log.e("window", "cost = ${System.currentTimeMillis() - startTime}")
        progressHandler.post {
            // Drops the pending 500 ms show, so a run that finishes quickly never flashes the
            // popup.
            delayShowHandler.removeCallbacksAndMessages(null)
            dismiss()
            frameSnapshotsPreparingListener.onComplete()
        }
    }

    override fun onError() {
        progressHandler.post {
            dismiss()
        }
    }

    interface FrameSnapshotsPreparingListener {
        fun onComplete()
    }
}
