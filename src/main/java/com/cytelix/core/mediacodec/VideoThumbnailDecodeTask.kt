/*
 * Decodes a video to produce evenly spaced thumbnails, each cropped to a centred square and stored
 * through ThumbnailCacheDispatcher under a key built from the path and the thumbnail index.
 * Construction lays out the thumbnail times in milliseconds and decides whether to seek between
 * them. Run drops thumbnails whose key is already cached, hands the full list to the listener, and
 * starts decoding at the first missing time. Each decoded frame is checked against the earliest
 * pending thumbnail, saved and reported, and wide spacing triggers a seek straight to the next
 * one. The thumbnailFrames list is the pending queue shared by run and the frame callback.
 */
package com.cytelix.core.mediacodec

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.core.disklrucache.DiskLruCache
import com.cytelix.core.dispatcher.ThumbnailCacheDispatcher
import com.cytelix.core.extractor.VideoExtractor
import com.cytelix.core.jni.YuvJni
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.VideoInfo
import java.io.IOException

class VideoThumbnailDecodeTask(
    private val videoInfo: VideoInfo,
    private val eosPts: Long,
    thumbnailCount: Int,
    mediaCodecDecodeTaskListener: BaseMediaCodecDecodeTask.MediaCodecDecodeTaskListener?,
    private val thumbnailDecodeListener: ThumbnailDecodeListener
) : BaseMediaCodecDecodeTask(
    videoInfo.videoPath,
    VideoExtractor(),
    mediaCodecDecodeTaskListener
) {

    /**
     * Pending thumbnails in time order; an entry leaves when it is found cached in run or is
     * decoded.
     */
    private val thumbnailFrames = mutableListOf<ThumbnailFrame>()
    private var needSeekEveryTime = false
    private var decodeStartTime = 0L

    companion object {

        private var diskLruCache: DiskLruCache? = null
        private const val diskLruMaxCacheSize = 100 * 1024 * 1024L

        /**
         * If open throws, diskLruCache keeps its previous value, null until a successful call.
         */
        @Throws(IOException::class)
        fun init(context: Context) {
            diskLruCache = DiskLruCache.open(
                FileUtils.getDirectoryAppCache(context, "thumbnail"),
                1, 1, diskLruMaxCacheSize
            )
        }
    }

    init {
        val start = System.currentTimeMillis()
        // A count of zero or less gives interval 0 and no thumbnails. For 60000 ms and 10
        // thumbnails the interval is 6000, which exceeds 5000, so decoding seeks to each thumbnail
        // instead of decoding through the gaps.
        val intervalInThumbnailSection =
            if (thumbnailCount > 0) videoInfo.duration / thumbnailCount else 0L
        if (intervalInThumbnailSection > 5000L) {
            needSeekEveryTime = true
        }
        if (thumbnailCount > 0) {
            var thumbnailPts = 0L
            // Times start at 0 and step by the interval, so the last thumbnail sits one interval
            // before the end: 54000 in that example.
            repeat(thumbnailCount) { i ->
                thumbnailFrames.add(
                    ThumbnailFrame(
                        startTime = thumbnailPts,
                        cacheKey = ThumbnailCacheDispatcher.get().getKey(
                            videoInfo.videoPath,
                            i
                        ),
                        rotation = videoInfo.rotation,
                        videoPath = videoInfo.videoPath
                    )
                )
                thumbnailPts += intervalInThumbnailSection
            }
        }
        // Marks the end of setup; onFrameEOS logs the total time measured from here.
        decodeStartTime = System.currentTimeMillis()
        log("VideoThumbnailDecodeTask cost = ${System.currentTimeMillis() - start}")
    }

    override fun run() {
        // Iterates over a copy so that cached entries can be removed from thumbnailFrames inside
        // the loop.
        val temp = mutableListOf<ThumbnailFrame>()
        temp.addAll(0, thumbnailFrames)
        temp.forEachIndexed { index, thumbnailFrame ->
            val isCache =
                ThumbnailCacheDispatcher.get().cacheAvailable(thumbnailFrame.cacheKey)
            if (isCache) {
                // Matched by startTime alone; when the interval is 0, every entry has startTime 0,
                // and each match removes the first remaining entry.
                thumbnailFrames.find { it.startTime == thumbnailFrame.startTime }?.let {
                    thumbnailFrames.remove(it)
                }
            }
        }
        // The listener receives every thumbnail, cached or not, together with eosPts, before any
        // decoding starts.
        thumbnailDecodeListener.onDataPrepared(temp, eosPts)
        log("run thread = ${Thread.currentThread().name}")
        // When every thumbnail is already cached, the base run is never started.
        if (thumbnailFrames.isNotEmpty()) {
            seekTo(thumbnailFrames[0].startTime)
            super.run()
        }
    }

    override fun onFrameAvailable(
        bufferInfo: MediaCodec.BufferInfo,
        mediaCodec: MediaCodec,
        outputBufferIndex: Int
    ) {
        // A fresh iterator is made for each callback, so only the earliest pending thumbnail is
        // checked against a frame.
        val iterator = thumbnailFrames.iterator()

        val outputImage = mediaCodec.getOutputImage(outputBufferIndex)
        if (!iterator.hasNext()) return

        val thumbnailFrame = iterator.next()
        // startTime is in milliseconds and presentationTimeUs in microseconds: a thumbnail at 6000
        // ms takes the first frame at or after 6000000 us. Only one thumbnail is filled per frame,
        // even if the frame passes several thumbnail times.
        if (thumbnailFrame.startTime * 1000 <= bufferInfo.presentationTimeUs) {
            iterator.remove()
            log("find target thumbnail frame , pts = ${thumbnailFrame.startTime}")
            saveThumbnailImage(
                outputImage,
                videoInfo.videoWidth,
                videoInfo.videoHeight,
                thumbnailFrame.cacheKey
            )
            thumbnailDecodeListener.onThumbnailFrameAvailable(thumbnailFrame)
            // next() steps past the following entry without removing it, so that entry stays
            // pending while decoding seeks to its time.
            if (needSeekEveryTime && iterator.hasNext()) {
                val next = iterator.next()
                log("seek next thumbnail frame , pts = ${next.startTime}")
                seekTo(next.startTime)
            }
        }
    }

    override fun onFrameEOS(): Boolean {
        log("onFrameEOS cost = ${System.currentTimeMillis() - decodeStartTime} , needSeekEveryTime = $needSeekEveryTime")
        return super.onFrameEOS()
    }

    /**
     * Conversion uses the video's recorded width and height rather than the image's own size.
     */
    private fun saveThumbnailImage(image: Image, width: Int, height: Int, cacheKey: String) {
        val yuvBytes = YuvJni.getDataFromImage(image, YuvJni.COLOR_FORMAT_NV21, width, height)
        val yuvImage = YuvImage(yuvBytes, ImageFormat.NV21, width, height, null)
        // For 1920x1080 the side is 1080, with left 420 and top 0, giving Rect(420, 0, 1500,
        // 1080).
        val minWidthHeight = Math.min(width, height)
        val left = width / 2 - minWidthHeight / 2
        val top = height / 2 - minWidthHeight / 2
        // centred square crop
        ThumbnailCacheDispatcher.get().cache(
            cacheKey, yuvImage, Rect(left, top, left + minWidthHeight, top + minWidthHeight)
        )
    }

    private fun saveThumbnailImage(
        mVideoCodec: MediaCodec,
        videoInfo: VideoInfo,
        outputImage: Image,
        cacheKey: String
    ) {
    }

    interface ThumbnailDecodeListener {
        fun onDataPrepared(temp: MutableList<ThumbnailFrame>, eosPts: Long)
        fun onThumbnailFrameAvailable(thumbnailFrame: ThumbnailFrame)
    }

    /**
     * Data-class equality compares all fields, while run matches entries by startTime alone.
     */
    data class ThumbnailFrame(
        val startTime: Long,
        var cacheKey: String = "",
        var startPts: Long = 0,
        var endPts: Long = 0,
        var rotation: Int = 0,
        var videoPath: String = ""
    ) : MultiItemEntity {

        /**
         * Always reports type 2 to multi-item adapters.
         */
        override val itemType: Int get() {
            return 2
        }
    }
}
