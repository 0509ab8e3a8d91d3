/*
 * Prepares and caches one list of frame snapshots per video path. prepareVideoFrameSnapshots
 * starts a background thread, skips videos already cached, and submits one
 * ExtractVideoFrameSnapshotTask per remaining video to a shared pool. It then waits on the futures
 * in submission order and stores each result in an in-memory map and in MMKV as a comma-joined
 * "pts_realPts" string. Reads try the map first, then rebuild snapshots from MMKV. The last
 * snapshot of every stored list is flagged as end of stream, and cancellation reaches running
 * tasks through the shared tasks list.
 */
package com.cytelix.core.extractor

import android.media.MediaCodec
import android.util.Log

import com.cytelix.core.extractor.task.ExtractVideoFrameSnapshotTask
import com.cytelix.core.mediacodec.FrameSnapshot
import com.cytelix.core.util.VideoUitls
import com.cytelix.core.util.mmkv.MMKVUtil
import com.cytelix.module_base.util.ToastUtil

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

/**
 * Description: 提取工具类
 */

object ExtractorUtil {

    private const val PER_TASK_HANDLE_DURATION = 2 * 60 * 1000L * 1000L
    internal const val TAG = "ExtractorUtil"


    /**
     * Zero core threads, an unbounded maximum and a SynchronousQueue mean each submit goes to an
     * idle thread or starts a new one, so all videos extract at the same time. Idle threads end
     * after 60 seconds.
     */
    internal val executorService: ExecutorService by lazy {
        ThreadPoolExecutor(
            0, Int.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            SynchronousQueue<Runnable>()
        )
    }
    private val frameSnapshotsCache = mutableMapOf<String, List<FrameSnapshot>>()

    fun cacheFrameSnapshots(videoPath: String, frameSnapshots: List<FrameSnapshot>) {
        // Empty results are neither kept nor persisted, so hasCache stays false and the video is
        // prepared again on the next call.
        if (frameSnapshots.isEmpty()) return

        // This sets the flag on the caller's own last element before it is stored.
        markEOSFrame(frameSnapshots)
        frameSnapshotsCache[videoPath] = frameSnapshots

        // For example, snapshots (0, 10) and (33, 43) serialize to "0_10,33_43".
        val framesBuilder = StringBuilder()
        frameSnapshots.forEachIndexed { index, frame ->
            val framePTS = "${frame.pts}_${frame.realPts}"
            framesBuilder.append(framePTS)
            if (index != frameSnapshots.lastIndex) {
                framesBuilder.append(",")
            }
        }
        MMKVUtil.putString("snapshots_pts_" + videoPath, framesBuilder.toString())
    }

    private fun getCachedFrameSnapshots(videoPath: String): List<FrameSnapshot> {
        // Missing or non-numeric fields fall back to 0, so an entry "5" becomes pts 5, realPts 0.
        // With no MMKV string, an empty list is returned and not kept, so the next call reads MMKV
        // again.
        return frameSnapshotsCache[videoPath] ?: mutableListOf<FrameSnapshot>().apply {
            val frames = MMKVUtil.getString("snapshots_pts_" + videoPath, "")
            if (frames.isNotEmpty()) {
                frames.split(",").forEach {
                    val framePTS = it.split("_")
                    val framePts = runCatching { framePTS[0].toLong() }.getOrDefault(0L)
                    val frameRealPts = runCatching { framePTS[1].toLong() }.getOrDefault(0L)
                    val snapShot =
                        FrameSnapshot(framePts, frameRealPts, videoPath = videoPath)
                    this.add(snapShot)
                }
                markEOSFrame(this)
                frameSnapshotsCache[videoPath] = this
            }
        }
    }

    private fun markEOSFrame(frameSnapshots: List<FrameSnapshot>) {
        if (frameSnapshots.isNotEmpty()) {
            // This overwrites any flags the last snapshot already had. An empty list is left
            // untouched.
            frameSnapshots.last().run {
                this.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM
            }
        }
    }

    internal fun hasCache(videoPath: String): Boolean {
        // On a memory miss this loads MMKV data into the map as a side effect.
        return getCachedFrameSnapshots(videoPath).isNotEmpty()
    }

    fun needPrepared(videos: List<String>): Boolean {
        return videos.filterNot {
            hasCache(it)
        }.isNotEmpty()
    }

    /**
     * onComplete and onError are called from the preparing background thread, not the caller's
     * thread.
     */
    interface VideoFramePrepareListener {
        fun onComplete()
        fun onError()
        fun onProgress(
            videoPath: String,
            totalPts: Long,
            currentPts: Long
        )
    }

    /**
     * Holds the futures of the current preparation so cancelPrepareVideoFrameSnapshots can reach
     * them. It is cleared before submitting and again after waiting.
     */
    internal val tasks = CopyOnWriteArrayList<Future<ExtractVideoFrameSnapshotTask.ExtractResult>>()

    fun prepareVideoFrameSnapshots(
        videos: List<String>,
        map: HashMap<String, Pair<Long, Long>>,
        videoFramePrepareListener: VideoFramePrepareListener
    ) {
        // The caller returns at once. The blocking get calls and listener callbacks happen on this
        // new thread.
        thread {
            val videosPrepare = videos.filterNot {
                hasCache(it)
            }

            if (videosPrepare.isEmpty()) {
                videoFramePrepareListener.onComplete()
                return@thread
            }

            tasks.clear()
            videosPrepare.forEach { path ->

                val duration = VideoUitls.getDuration(path)
                // Each path to be prepared gets its duration paired with 0 before its task is
                // submitted. The caller's map is written from this background thread.
                map[path] = Pair(duration, 0L)

                tasks.add(
                    executorService.submit(
                        ExtractVideoFrameSnapshotTask(
                            path,
                            duration,
                            videoFramePrepareListener
                        )
                    )
                )
            }

            // Futures are awaited in order. A failure in an earlier one stops the loop, so later
            // results are not cached even if they finished.
            runCatching {
                tasks.forEach {
                    val extractResult = it.get()
                    cacheFrameSnapshots(extractResult.videoPath, extractResult.frameSnapshots)
                }
            }.onSuccess {
                videoFramePrepareListener.onComplete()
            }
                .onFailure {
                    Log.e(TAG, "fail ---- ${it.message}")
                    // Cancellation is only logged. Any other failure shows a toast, reports
                    // onError and cancels the remaining tasks.
                    if (it !is CancellationException) {
                        ToastUtil.showToast("出错了：${it.message}")
                        videoFramePrepareListener.onError()
                        cancelPrepareVideoFrameSnapshots()
                    }
                    it.printStackTrace()
                }
            tasks.clear()
        }
    }

    fun cancelPrepareVideoFrameSnapshots() {
        // The list is copied on write: a cancelled get() makes the preparing thread clear it while
        // this iterates its snapshot.
        tasks.forEach {
            // Passing true interrupts running tasks. The waiting get then throws
            // CancellationException and takes the log-only path.
            it.cancel(true)
        }
    }

    fun getFrameSnapshots(videoPath: String): List<FrameSnapshot> {
        // The timing is only logged. The cached list, possibly empty, is returned as is.
        val startTime = System.currentTimeMillis()
        return getCachedFrameSnapshots(videoPath).run {
            Log.e(TAG, "use cache cost = ${System.currentTimeMillis() - startTime} ， frameCount = $size")
            this
        }

    }
}
