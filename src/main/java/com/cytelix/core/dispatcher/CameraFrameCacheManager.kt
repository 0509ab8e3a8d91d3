/*
 * Decides which frames of the recorded camera sections are decoded next and finds their bytes in
 * the shared disk cache. prepareSnapshots maps a timeline seek position onto the sections. It
 * fills a bounded deque with frame snapshots from that point forward and reports the first
 * snapshot without a cached file as the decode target. A consumer then takes snapshots with
 * getFrameSnapshot, and putBlockingQueueIfNecessary appends only snapshots that come later on the
 * timeline than the tail. Reads, writes and existence checks all derive the same MD5 key from the
 * path and pts.
 */
package com.cytelix.core.dispatcher

import android.util.Log
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.extractor.ExtractorUtil
import com.cytelix.core.mediacodec.CameraSeekCacheResult
import com.cytelix.core.mediacodec.FrameSnapshot
import com.cytelix.core.util.ExtUtil
import java.io.File
import java.util.concurrent.LinkedBlockingDeque
import kotlin.math.max

class CameraFrameCacheManager(private val recordSections: List<RecordSection>) :
    BaseFrameCacheManager() {

    private val TAG = "CameraFrameCacheManager"

    /**
     * Reset at the start of prepareSnapshots and checked after each snapshot is queued.
     */
    private var cancelPrepare = false

    /**
     * The capacity is SNAPSHOT_QUEUE_SIZE. add throws when the deque is full and put blocks, so
     * prepareSnapshots checks the size before each add.
     */
    private val decodeBlockingQueue =
        LinkedBlockingDeque<FrameSnapshot>(SNAPSHOT_QUEUE_SIZE)

    fun clearAllCachedFrame() {
        decodeBlockingQueue.clear()
    }

    fun getFrameSnapshots(videoPath: String): List<FrameSnapshot> {
        return ExtractorUtil.getFrameSnapshots(videoPath)
    }

    fun getFrame(videoPath: String, ptsOfTimeLine: Long): ByteArray? {
        val frameSnapshots = getFrameSnapshots(videoPath)
        if (frameSnapshots.isEmpty()) {
            return null
        }
        // The pts is matched to a frame of that file. With snapshots at 0, 33 and 66, a pts of 40
        // reads the bytes cached for 66.
        return getDataFromDiskCache(getCacheKey(videoPath, getFrameSnapShotOfPts(frameSnapshots, ptsOfTimeLine).pts))
    }

    // First snapshot at or after pts, else the last one, else an empty snapshot
    fun getFrameSnapShotOfPts(frameSnapshots: List<FrameSnapshot>, pts: Long): FrameSnapshot {
        val index = frameSnapshots.indexOfFirst { frameSnapshot ->
            frameSnapshot.pts >= pts
        }
        val frameSnapshot = if (index != -1) frameSnapshots[index] else null
        if (null != frameSnapshot) {
            return frameSnapshot
        }
        return if (frameSnapshots.isNotEmpty()) {
            frameSnapshots.last()
        } else {
            FrameSnapshot()
        }
    }

    fun cacheCapturedFrame(videoPath: String, pts:Long, i420BytesArray: ByteArray) {
        cacheDataToDisk(getCacheKey(videoPath, pts), i420BytesArray)
    }

    private fun getCacheKey(videoPath: String, pts: Long): String {
        // For example, path "/a.mp4" and pts 33 hash "/a.mp4_33". The same frame therefore always
        // gives the same key.
        return ExtUtil.computeMD5(videoPath + "_" + pts)
    }

    fun cancelPrepare() {
        cancelPrepare = true
    }

    fun prepareSnapshots(seekPts: Long): CameraSeekCacheResult {
        cancelPrepare = false
        val cameraSeekCache = CameraSeekCacheResult()
        // Picks the section that contains seekPts, otherwise the first section that starts after
        // it. The result is -1 when seekPts lies past every section, and the result is then marked
        // canceled.
        val seekPtsFromIndex =
            recordSections.indexOfFirst { seekPts <= it.endPts && seekPts >= it.startPts }.let {
                if (it == -1)
                    recordSections.indexOfFirst { item -> seekPts < item.startPts }
                else it
            }
        Log.e("prepareSnapshots", "seekPtsFromIndex = ${seekPtsFromIndex}")
        if (seekPtsFromIndex >= 0) {
            for ((index, sourceSegment) in recordSections.subList(
                seekPtsFromIndex,
                recordSections.size
            ).withIndex()) {
                // Only the first section is entered partway. For example, seekPts 5000 in a
                // section starting at 3000 gives offset 2000, and later sections start from frame
                // 0.
                val seekPtsOfSegment = if (index == 0) {
                    max(seekPts - sourceSegment.startPts, 0L)
                } else {
                    0L
                }
                val frameSnapshots =
                    getFrameSnapshots(sourceSegment.cameraCaptureVideo.videoPath)
                // A result of -1 means the chosen snapshot is not in the list, for example when
                // the list is empty, and the section is then skipped.
                val indexOfFrameSnapShotsWillInsert = frameSnapshots.indexOf(
                    getFrameSnapShotOfPts(
                        frameSnapshots, seekPtsOfSegment
                    )
                )
                if (indexOfFrameSnapShotsWillInsert >= 0) {
                    // The range includes size, but the check below breaks there. It also breaks
                    // once the deque reaches capacity.
                    for (snapshotIndex in indexOfFrameSnapShotsWillInsert..frameSnapshots.size) {
                        if (decodeBlockingQueue.size >= SNAPSHOT_QUEUE_SIZE || snapshotIndex >= frameSnapshots.size) {
                            break
                        }
                        val frameSnapshot = frameSnapshots[snapshotIndex]
                        // The very last frame of the last section is never queued.
                        if (index == recordSections.subList(seekPtsFromIndex, recordSections.size).lastIndex && snapshotIndex == frameSnapshots.lastIndex) {
                            break
                        }
                        decodeBlockingQueue.add(frameSnapshot)
                        if (cancelPrepare) {
                            cameraSeekCache.canceled = true
                            return cameraSeekCache
                        }
                    }
                }
                if (index == recordSections.subList(seekPtsFromIndex, recordSections.size).lastIndex) {
                    break
                }
            }
            // Decoding should resume at the first queued frame that has no file on disk.
            val firstUncachedSnapshot =
                decodeBlockingQueue.firstOrNull { !isYuvFrameCacheAvailableFromFile(it.videoPath, it.pts) }
            if (firstUncachedSnapshot != null) {
                cameraSeekCache.targetPts = firstUncachedSnapshot.pts
                cameraSeekCache.videoPath = firstUncachedSnapshot.videoPath
            } else {
                // Every queued frame is already cached, so the tail is the target. runCatching
                // yields null if the deque empties between the check and last.
                val lastSnapshot = runCatching {
                    if (decodeBlockingQueue.isNotEmpty()) {
                        decodeBlockingQueue.last
                    } else {
                        null
                    }
                }.getOrNull()
                if (lastSnapshot != null) {
                    cameraSeekCache.targetPts = lastSnapshot.pts
                    cameraSeekCache.videoPath = lastSnapshot.videoPath
                } else {
                    cameraSeekCache.canceled = true
                }
            }
            if (cancelPrepare) {
                cameraSeekCache.canceled = true
            }
        } else {
            cameraSeekCache.canceled = true
        }

        return cameraSeekCache
    }

    /**
     * Checks the file directly, without a cache lookup, so the entry's LRU order is left
     * unchanged.
     */
    fun isYuvFrameCacheAvailableFromFile(videoPath: String, pts: Long): Boolean {
        val cacheKey = getCacheKey(videoPath, pts)
        // DiskLruCache keeps value 0 of an entry in the file "<key>.0"
        return File("${diskLruCacheDirectory}${File.separator}${cacheKey}.0").exists()
    }

    fun touchYuvDiskFrame(videoPath: String, pts: Long) {
        // This runs on the same thread as the writes, so it waits behind any writes posted
        // earlier.
        yuvDiskCacheHandler.post {
            touchCacheFile(getCacheKey(videoPath, pts))
        }
    }

    /**
     * Keeps the deque ordered by timeline pts. If the tail is at 5000, a snapshot at 4900 is
     * dropped. put blocks while the deque is full, and if the deque empties during the tail read,
     * nothing is added.
     */
    fun putBlockingQueueIfNecessary(frameSnapshot: FrameSnapshot) {
        var allowPut = true
        if (decodeBlockingQueue.isNotEmpty()) {
            val snapshotOfLast =
                runCatching { decodeBlockingQueue.last }.getOrNull() ?: return
            allowPut =
                (getFrameSnapshotPtsOfTimeLine(frameSnapshot) > getFrameSnapshotPtsOfTimeLine(
                    snapshotOfLast
                ))
        }
        Log.e("allowPut", "allowPut = ${allowPut} , size = ${decodeBlockingQueue.size}")
        if (allowPut) {
            decodeBlockingQueue.put(frameSnapshot)
        }
    }

    /**
     * Adds the start of the section whose video path matches. For example, pts 200 in a section
     * starting at 3000 gives 3200. With no matching section the offset is 0, and a null snapshot
     * gives 0.
     */
    fun getFrameSnapshotPtsOfTimeLine(frameSnapshot: FrameSnapshot?): Long {
        if (null == frameSnapshot) {
            return 0
        }
        val segment =
            recordSections.firstOrNull { it.cameraCaptureVideo.videoPath == frameSnapshot.videoPath }
        return frameSnapshot.pts + (segment?.startPts ?: 0);
    }

    /**
     * Blocks until a snapshot is available.
     */
    fun getFrameSnapshot(): FrameSnapshot {
        return decodeBlockingQueue.take()
    }

    fun isBlockingQueueAvailable(): Boolean {
        return decodeBlockingQueue.isNotEmpty()
    }

    fun size(): Int = decodeBlockingQueue.size

    /**
     * Returns null when the deque is empty, including when it empties between the check and the
     * read.
     */
    fun first(): FrameSnapshot? = runCatching {
        if (decodeBlockingQueue.isNotEmpty()) decodeBlockingQueue.first else null
    }.getOrNull()

}
