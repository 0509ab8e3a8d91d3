/*
 * Serves decoded YUV frames for one video from a disk cache, and keeps a bounded deque of frame
 * snapshots that drives decoding. The snapshot list is loaded once from the extractor at
 * construction and maps a requested pts to the extractor pts used in cache keys. prepareSnapshots
 * fills the deque from a seek position and picks the first uncached queued frame as the real seek
 * target. The decoder then feeds the deque through putBlockingQueueIfNecessary, and consumers
 * drain it with getFrameSnapshot. getFrame reads a processed frame first; otherwise it converts a
 * stored origin frame, replaces the origin entry with the result and remembers its size.
 */
package com.cytelix.core.dispatcher

import android.media.MediaCodec
import android.util.Log
import com.cytelix.core.bean.VideoFrameInfo
import com.cytelix.core.extractor.ExtractorUtil
import com.cytelix.core.jni.YuvJni
import com.cytelix.core.mediacodec.FrameSnapshot
import com.cytelix.core.mediacodec.SeekCacheResult
import com.cytelix.core.mediacodec.YuvFrame
import com.cytelix.core.util.ExtUtil
import com.cytelix.core.util.VideoInfo
import com.cytelix.core.util.mmkv.MMKVUtil
import java.io.File
import java.util.concurrent.LinkedBlockingDeque

class FrameCacheManager(
    private val videoInfo: VideoInfo,
) : BaseFrameCacheManager() {

    private val TAG = "FrameCacheManager"

    /**
     * Bounded to SNAPSHOT_QUEUE_SIZE. put blocks while the deque is full and take blocks while it
     * is empty, so producer and consumer threads pace each other through it.
     */
    private val decodeBlockingQueue: LinkedBlockingDeque<FrameSnapshot> =
        LinkedBlockingDeque(SNAPSHOT_QUEUE_SIZE)
    /**
     * Set by cancelPrepare and reset at the start of each prepareSnapshots call; only that method
     * reads it.
     */
    private var cancelPrepare = false
    private val frameSnapshots: MutableList<FrameSnapshot> = mutableListOf()

    init {
        // getFrameSnapShot takes the first entry whose pts is not below the request. That is the
        // nearest following frame only if this list is in ascending pts order.
        frameSnapshots.addAll(ExtractorUtil.getFrameSnapshots(videoInfo.videoPath))
    }

    /**
     * Zero means unknown. In that case getYuvFrame loads both values from MMKV, under keys derived
     * from the video path.
     */
    private var yuvWidth = 0
    private var yuvHeight = 0

    private var videoFrameInfo: VideoFrameInfo? = null

    /**
     * Returns null for a null pts, or when no size is known in memory or in MMKV; in those cases
     * the disk is not read. Otherwise the request is snapped to a snapshot, and the frame carries
     * that snapshot's pts and flags rather than the requested pts.
     */
    fun getYuvFrame(pts: Long?): YuvFrame? {
        if (pts == null) {
            return null
        }
        var yuvFrame: YuvFrame? = null
        var width = yuvWidth
        var height = yuvHeight
        if (width == 0 || height == 0) {
            width = MMKVUtil.getInt(getCachedYuvWidthKey(), 0)
            height = MMKVUtil.getInt(getCachedYuvHeightKey(), 0)
            yuvWidth = width
            yuvHeight = height
        }
        if (width != 0 && height != 0) {
            val frameSnapShot = getFrameSnapShot(pts)
            val diskCachedYuvData = getDiskCachedYuvData(frameSnapShot.pts)
            diskCachedYuvData?.let {
                yuvFrame = YuvFrame(
                    it,
                    width,
                    height,
                    frameSnapShot.pts,
                    frameSnapShot.flags
                )
            }
        }
        return yuvFrame
    }

    /**
     * Writes to MMKV only when the size changes, so repeated calls with the same size skip the
     * writes.
     */
    fun setYuvWidthAndHeight(yuvWidth: Int, yuvHeight: Int) {
        if (this.yuvWidth != yuvWidth || this.yuvHeight != yuvHeight) {
            MMKVUtil.putInt(getCachedYuvWidthKey(), yuvWidth)
            MMKVUtil.putInt(getCachedYuvHeightKey(), yuvHeight)
            this.yuvWidth = yuvWidth
            this.yuvHeight = yuvHeight
        }
    }

    private fun getCachedYuvWidthKey(): String {
        return videoInfo.videoPath + "_yuvWidth"
    }

    private fun getCachedYuvHeightKey(): String {
        return videoInfo.videoPath + "_yuvHeight"
    }

    /**
     * 获取最后一帧的帧快照
     */
    fun getEosFrameSnapShot(): FrameSnapshot {
        // Throws if the snapshot list is empty.
        return frameSnapshots[frameSnapshots.lastIndex]
    }

    /**
     * 返回第一个 pts 不小于传入值的帧快照，找不到时返回最后一帧
     */
    private fun getFrameSnapShot(pts: Long): FrameSnapshot {
        // With snapshots at 0, 33 and 66, pts 40 gives 66 and pts 100 falls back to 66, the last
        // one. An empty list makes last() throw.
        val index = frameSnapshots.indexOfFirst { frameSnapshot -> frameSnapshot.pts >= pts }
        return if (index != -1) frameSnapshots[index] else frameSnapshots.last()
    }

    /**
     * 按 realPts 查找帧快照
     */
    fun getFrameSnapShotFromRealPts(realPts: Long): FrameSnapshot? {
        return frameSnapshots.firstOrNull { it.realPts == realPts }
    }

    /**
     * 此处传入mediaExtractor的pts
     */
    private fun getCacheKey(pts: Long): String {
        // The same path and pts always hash to the same key. Origin keys hash a prefixed string
        // and carry the prefix, so the two kinds never collide.
        return ExtUtil.computeMD5(videoInfo.videoPath + "_" + pts)
    }

    private fun getOriginCacheKey(pts: Long): String {
        val md5 = ExtUtil.computeMD5("origin_" + videoInfo.videoPath + "_" + pts)
        return "origin_" + md5
    }

    /**
     * 此处传入mediaExtractor的pts
     */
    private fun getDiskCachedYuvData(pts: Long): ByteArray? {
        return getDataFromDiskCache(getCacheKey(pts))
    }

    /**
     * 此处传入mediaExtractor的pts
     */
    private fun getDiskCachedOriginYuvData(pts: Long): ByteArray? {
        return getDataFromDiskCache(getOriginCacheKey(pts))
    }

    /**
     * 此处传入mediaExtractor的pts
     */
    fun isYuvFrameCacheAvailableFromFile(pts: Long): Boolean {
        // DiskLruCache keeps value index 0 of an entry in a file named key.0, so this checks the
        // files directly. The origin entry is checked first, and either file counts as available.
        val originCacheKey = getOriginCacheKey(pts) + ".0"
        val originAbsolutePath = diskLruCacheDirectory + File.separator + originCacheKey
        val originFile = File(originAbsolutePath)
        if (originFile.exists()) {
            return true
        }

        val cacheKey = getCacheKey(pts) + ".0"
        val absolutePath = diskLruCacheDirectory + File.separator + cacheKey
        val fromFile = File(absolutePath)
        return fromFile.exists()
    }

    fun touchYuvDiskFrame(pts: Long) {
        // Both keys are touched on yuvDiskCacheHandler, off the caller's thread, so whichever of
        // the two entries exists gets touched.
        yuvDiskCacheHandler.post {
            touchCacheFile(getCacheKey(pts))
            touchCacheFile(getOriginCacheKey(pts))
        }
    }

    fun cacheOriginFrameInfoToDisk(pts: Long, byteArray: ByteArray) {
        cacheDataToDisk(getOriginCacheKey(pts), byteArray)
    }

    fun cacheFrameToDisk(yuvFrame: YuvFrame) {
        cacheDataToDisk(getCacheKey(yuvFrame.pts), yuvFrame.yuvData)
    }

    fun cancelPrepare() {
        this.cancelPrepare = true
    }

    /**
     * 从 seekPts 对应的帧开始填充解码队列，并把队列中第一个没有磁盘缓存的帧作为实际的 seek 目标
     */
    fun prepareSnapshots(seekPts: Long): SeekCacheResult {
        this.cancelPrepare = false

        val startTime = System.currentTimeMillis()
        val seekCacheResult = SeekCacheResult()

        val seekFrameSnapShot = getFrameSnapShot(seekPts)
        var nextSnapshotToSeek =
            frameSnapshots.indexOf(seekFrameSnapShot)
        // The deque is not cleared here, so entries already queued stay ahead and count toward
        // capacity. Snapshots are appended in order from the snapped index. At the last index the
        // index stays put, so the last snapshot is appended again on each pass until the deque is
        // full.
        while (decodeBlockingQueue.size < SNAPSHOT_QUEUE_SIZE && nextSnapshotToSeek < frameSnapshots.size) {
            val nextSnapshot = frameSnapshots[nextSnapshotToSeek]
            if (nextSnapshotToSeek == frameSnapshots.lastIndex) {
                decodeBlockingQueue.add(nextSnapshot)
            } else {
                decodeBlockingQueue.add(nextSnapshot)
                nextSnapshotToSeek++
            }

            // Checked after each appended snapshot. A cancelPrepare call from another thread
            // therefore stops the fill early, with canceled set and no target pts.
            if (cancelPrepare) {
                Log.e(TAG, "cancel prepare")
                seekCacheResult.canceled = true
                return seekCacheResult
            }
        }

        // Scans the whole deque, including entries queued before this call, for the first frame
        // with neither an origin nor a processed cache file. Decoding can then start there and
        // skip frames already on disk.
        val targetSeekFrame = decodeBlockingQueue.firstOrNull {
            !isYuvFrameCacheAvailableFromFile(it.pts)
        }
        if (targetSeekFrame != null) {
            seekCacheResult.targetPts = targetSeekFrame.pts
        } else {
            // Every queued frame is cached here. The target becomes the snapshot at the next
            // index, or the first snapshot if that index is out of range.
            val seekSnapshot =
                if (nextSnapshotToSeek < frameSnapshots.size) frameSnapshots[nextSnapshotToSeek] else frameSnapshots[0]
            seekCacheResult.targetPts = seekSnapshot.pts
        }

        Log.e(
            TAG,
            "onSeekSnapshotPrepared want seek to pts = ${seekPts} , but seekCacheResult target pts = ${seekCacheResult.targetPts}, blockingSize = ${decodeBlockingQueue.size} , cost = ${System.currentTimeMillis() - startTime}"
        )

        if (decodeBlockingQueue.isNotEmpty()) {
            // last and first throw on an empty deque. runCatching keeps this log from failing if a
            // consumer drains the deque after the isNotEmpty check.
            kotlin.runCatching {
                Log.e(
                    TAG,
                    "onSeekSnapshotPrepared available cache frame count = ${decodeBlockingQueue.size} , cost = ${System.currentTimeMillis() - startTime} , blockingQueue available duration = ${(decodeBlockingQueue.last.pts - decodeBlockingQueue.first.pts) / 1000}"
                )
            }
        }

        // A cancel that arrives after the loop still marks the result, even though targetPts is
        // already set.
        if (cancelPrepare) {
            seekCacheResult.canceled = true
        }

        return seekCacheResult
    }

    /**
     * Admits a decoded snapshot when the deque is empty, when its pts is strictly above the
     * tail's, or when the tail's flags equal BUFFER_FLAG_END_OF_STREAM exactly. With the tail at
     * 66, a frame at 33 or a repeated 66 is dropped. put blocks the decoder thread while the deque
     * is full.
     */
    fun putBlockingQueueIfNecessary(frameSnapshot: FrameSnapshot) {
        val lastSnapShot = if (decodeBlockingQueue.isEmpty()) {
            null
        } else {
            decodeBlockingQueue.last
        }

        var allowPut = false
        if (lastSnapShot != null) {
            allowPut =
                lastSnapShot.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM || frameSnapshot.pts > lastSnapShot.pts
        } else {
            allowPut = true
        }


        Log.e(
            TAG,
            "解码了${frameSnapshot.pts} , lastSnapShot.pts = ${lastSnapShot?.pts} , allowPut = $allowPut , frameBlockingQueue size = ${decodeBlockingQueue.size}"
        )

        if (allowPut) {
            decodeBlockingQueue.put(frameSnapshot)
        }
    }

    fun getFrameSnapshot(): FrameSnapshot {
        // Blocks until a snapshot is available.
        return decodeBlockingQueue.take()
    }

    fun isBlockingQueueAvailable(): Boolean {
        return decodeBlockingQueue.isNotEmpty()
    }

    fun size(): Int {
        return decodeBlockingQueue.size
    }

    fun remainingCapacity(): Int {
        return decodeBlockingQueue.remainingCapacity()
    }

    fun handleYuvImmediately(): Boolean {
        // True once strictly more than half the capacity is filled; the division rounds down.
        return decodeBlockingQueue.size > SNAPSHOT_QUEUE_SIZE / 2
    }

    fun clearAllCachedFrame() {
        decodeBlockingQueue.clear()
    }

    fun putVideoFrameInfo(videoFrameInfo: VideoFrameInfo) {
        this.videoFrameInfo = videoFrameInfo
    }

    /**
     * Falls back to the origin entry only when no processed frame exists and putVideoFrameInfo has
     * been called; otherwise it returns null.
     */
    fun getFrame(pts: Long): YuvFrame? {
        val yuvFrame = getYuvFrame(pts)
        Log.e("getFrame", "handleYuv = ${yuvFrame}")
        yuvFrame?.let {
            return yuvFrame
        }

        videoFrameInfo?.let { videoFrameInfo ->
            val originYuvData = getDiskCachedOriginYuvData(getFrameSnapShot(pts).pts)
            originYuvData?.let {
                // Each side is halved unless both are under 1280, then rounded down to a multiple
                // of 16. A 1920x1080 output gives 960x528 and an I420 buffer of 960*528*3/2 =
                // 760320 bytes.
                var needHalf =
                    !(videoFrameInfo.outputWidth < 1280 && videoFrameInfo.outputHeight < 1280)
                val width = (if (needHalf) videoFrameInfo.outputWidth / 2 else videoFrameInfo.outputWidth) / 16 * 16
                val height = (if (needHalf) videoFrameInfo.outputHeight / 2 else videoFrameInfo.outputHeight) / 16 * 16

                val decodeYuvFrame =
                    ByteArray(width * height * 3 / 2)
                val ret = YuvJni.yuvToI420AndRotateAndScale(
                    originYuvData,
                    videoFrameInfo.mediaFormat,
                    0,
                    decodeYuvFrame,
                    width,
                    height
                )
                // On success the origin entry is removed and replaced by the converted frame. The
                // new size is saved so later getYuvFrame calls can read it back. A negative ret
                // leaves the origin entry in place and returns null.
                if (ret >= 0) {
                    diskLruCache.remove(getOriginCacheKey(getFrameSnapShot(pts).pts))
                    val frame = YuvFrame(decodeYuvFrame, width, height, getFrameSnapShot(pts).pts)
                    cacheFrameToDisk(frame)
                    setYuvWidthAndHeight(width, height)
                    return frame
                }
            }
        }
        return null
    }
}
