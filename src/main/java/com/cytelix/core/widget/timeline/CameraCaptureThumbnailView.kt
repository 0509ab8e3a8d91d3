/*
 * Shows a recording's thumbnails as a horizontal strip, where each item's width grows with the
 * time recorded after that thumbnail's pts, up to one full item width for every five seconds.
 * setCameraCaptureVideo must run first: it sets the video path, the total duration and the
 * starting list. updateOperation then acts only on operations for that same path. Those operations
 * append thumbnails, move the total duration forward, or signal that the newest thumbnail's cached
 * image is ready. Duration and cache events rebind only the last item with a string payload, which
 * the adapter uses to redo just the width or just the image.
 */
package com.cytelix.core.widget.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.core.R
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_ADD
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_CACHE_READY
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_COMPLETE_UPDATE
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_DURATION
import com.cytelix.core.bean.CameraCaptureThumbnailOperation
import com.cytelix.core.bean.CaptureThumbnailImage
import com.cytelix.core.dispatcher.ThumbnailCacheDispatcher
import com.cytelix.core.util.FileUtils
import com.cytelix.module_base.adapter.BaseQuickExpandAdapter
import com.cytelix.module_base.extends_.disableRecyclerViewChangeAnimations
import com.cytelix.module_base.widget.recyclerview.NoScrollRecyclerView
import java.io.File
import kotlinx.android.synthetic.main.layout_camera_capture_thumb_view.view.*
import org.jetbrains.anko.runOnUiThread

class CameraCaptureThumbnailView : FrameLayout {
    private var mAdapter: Adapter;
    private val thumbnailImageItemWidth = context.resources.getDimensionPixelSize(R.dimen.time_image_width)
    private val thumbnailImageItemHeight = context.resources.getDimensionPixelSize(R.dimen.time_image_height)
    /**
     * Cached thumbnails are read from this directory as "<cacheKey>.0" files.
     */
    private var thumbnailPath = FileUtils.getDirectoryAppCache(context, "thumbnail").absolutePath;
    private var captureVideoPath: String = "";
    /**
     * Pixels per millisecond, so that five seconds of recording fill exactly one item width; with
     * an item width of 100 px this is 0.02.
     */
    private var pxOfDuration = thumbnailImageItemWidth / (5 * 1000f);
    /**
     * Microseconds; calculateWidth reads it when it runs, so it always uses the latest duration
     * set.
     */
    private var totalDurationUs = 0L;

    /**
     * The three constructors do the same setup, and mAdapter must be assigned in each because it
     * has no initializer.
     */
    constructor(context: Context) : super(context) {

        LayoutInflater.from(context).inflate(R.layout.layout_camera_capture_thumb_view, this, true);
        recycler_view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mAdapter = Adapter();
        recycler_view.adapter = mAdapter;
        recycler_view.disableRecyclerViewChangeAnimations()
    }

    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes) {
        LayoutInflater.from(context).inflate(R.layout.layout_camera_capture_thumb_view, this, true);
        recycler_view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mAdapter = Adapter();
        recycler_view.adapter = mAdapter;
        recycler_view.disableRecyclerViewChangeAnimations()
    }

    constructor(context: Context, attributes: AttributeSet?, defStyle: Int) : super(context, attributes, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.layout_camera_capture_thumb_view, this, true);
        recycler_view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mAdapter = Adapter();
        recycler_view.adapter = mAdapter;
        recycler_view.disableRecyclerViewChangeAnimations()
    }

    /**
     * Replaces the whole list, so any thumbnails from an earlier video are dropped.
     */
    fun setCameraCaptureVideo(captureVideoPath: String, captureThumbnailImages: List<CaptureThumbnailImage>, totalDurationUs: Long) {
        Log.e("updateRecordDurationUs", "setCameraCaptureVideo , exist data = ${mAdapter.data.size} ," +
                " init data = ${captureThumbnailImages.size} , totalDurationUs = $totalDurationUs")
        if (captureThumbnailImages.isNotEmpty()) {
            Log.e("updateRecordDurationUs", "init first thumb pts = ${captureThumbnailImages.first().pts} , cacheKey = ${captureThumbnailImages.first().cacheKey}")
        }
        // The adapter gets its own mutable copy, so the appends made on ADD never touch the
        // caller's list.
        val data = mutableListOf<CaptureThumbnailImage>();
        data.addAll(captureThumbnailImages);
        this.captureVideoPath = captureVideoPath;
        this.totalDurationUs = totalDurationUs;
        mAdapter.setNewInstance(data)
    }

    fun updateOperation(cameraCaptureThumbnailOperation: CameraCaptureThumbnailOperation) {
        // A null video gives a null path, which never equals captureVideoPath, so such operations
        // are ignored as well.
        if (cameraCaptureThumbnailOperation.cameraCaptureVideo?.videoPath != captureVideoPath) return;
        when (cameraCaptureThumbnailOperation.operation) {
            CAMERA_CAPTURE_THUMBNAIL_OPERATION_ADD -> {
                // Only the newest thumbnail of the operation's list is taken, so each ADD can add
                // at most one item.
                val newAdd = cameraCaptureThumbnailOperation.cameraCaptureVideo.captureThumbnailImages.last();
                // A pts that is not greater than the current last one is treated as a duplicate or
                // an out-of-order frame and is dropped, which keeps the list strictly ascending by
                // pts.
                if (!mAdapter.data.isEmpty() && mAdapter.data.last().pts >= newAdd.pts) {
                    return
                }
                mAdapter.data.add(newAdd)
                // A full rebind, so every visible item recomputes its width against the current
                // totalDurationUs.
                mAdapter.notifyDataSetChanged();
                Log.e("updateRecordDurationUs", "add new thumb pts = ${newAdd.pts}")
            }
            CAMERA_CAPTURE_THUMBNAIL_OPERATION_DURATION -> {
                updateRecordingDurationUs(cameraCaptureThumbnailOperation.cameraCaptureVideo.totalDurationUs);
            }
            CAMERA_CAPTURE_THUMBNAIL_OPERATION_COMPLETE_UPDATE -> {
                cameraCaptureThumbnailOperation.cameraCaptureVideo?.let {
                    updateRecordingDurationUs(it.totalDurationUs)
                }
            }
            // Only the newest item can still be waiting for its cache file, so only that item's
            // image is reloaded.
            CAMERA_CAPTURE_THUMBNAIL_OPERATION_CACHE_READY -> {
                if (!mAdapter.data.isEmpty()) {
                    mAdapter.notifyItemChanged(mAdapter.data.lastIndex, "thumbnailUpdate");
                }
            }
        }
    }

    /**
     * Only the last item is rebound. Earlier items keep the width from their last full bind.
     */
    private fun updateRecordingDurationUs(durationUs: Long) {
        Log.e("thumb", "updateRecordDurationUs ... originDurationUs = $totalDurationUs , updated totalDurationUs = $durationUs , data.size = ${mAdapter.data.size}")
        totalDurationUs = durationUs;
        if (!mAdapter.data.isEmpty()) {
            mAdapter.notifyItemChanged(mAdapter.data.lastIndex, "durationUpdate");
        }
    }

    inner class Adapter(layoutResId: Int = R.layout.layout_item_camera_thumbnail,
                        data: MutableList<CaptureThumbnailImage> = mutableListOf())
        : BaseQuickExpandAdapter<CaptureThumbnailImage, BaseViewHolder>(layoutResId, data) {

        override fun convert(holder: BaseViewHolder, item: CaptureThumbnailImage, payloads: List<Any>) {
            super.convert(holder, item, payloads)
        }

        /**
         * Each payload chooses a partial update: "durationUpdate" resizes the item and
         * "thumbnailUpdate" reloads its image. Any other payload does nothing here.
         */
        override fun convert(helper: BaseViewHolder, item: CaptureThumbnailImage, position: Int, payloads: MutableList<Any>) {
            super.convert(helper, item, position, payloads)
            Log.e("thumb", "updateRecordDurationUs payload update --- ")
            payloads.forEach {
                if (it is String && it == "durationUpdate") {
                    calculateWidth(helper, item)
                } else if (it is String && it == "thumbnailUpdate") {
                    loadThumbImageView(helper, item)
                }
            }
        }

        /**
         * A full bind sets both the width and the image.
         */
        override fun convert(helper: BaseViewHolder, item: CaptureThumbnailImage) {
            calculateWidth(helper, item)
            loadThumbImageView(helper, item)
        }

        /**
         * If the cache reports no file for this key, nothing is loaded and the ImageView keeps
         * whatever it showed before.
         */
        private fun loadThumbImageView(helper: BaseViewHolder, item: CaptureThumbnailImage) {
            val thumbImageView = helper.getView<ImageView>(R.id.thumbnail_image_view);
            if (ThumbnailCacheDispatcher.get().cacheAvailable(item.cacheKey)) {
                Glide.with(context).load(
                    "$thumbnailPath${File.separator}${item.cacheKey}.0"
                ).transform(object : BitmapTransformation(context) {
                    // The rotation is part of this id, so Glide caches the results for the same
                    // file at different rotations separately.
                    override fun getId(): String {
                        return "${item.cacheKey}_new_${item.rotation}"
                    }

                    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int)
                            : Bitmap {
                        // Any other rotation value, 0 included, returns Glide's bitmap unchanged.
                        val rotationBitmap = if (item.rotation == 90 || item.rotation == 270 || item.rotation == 180) {
                            rotateBitmap(item.rotation, toTransform)
                        } else toTransform;
                        return rotationBitmap;
                    }
                }).dontAnimate().override(thumbnailImageItemWidth, thumbnailImageItemHeight).into(thumbImageView)
            }
        }

        /**
         * Example with an item width of 100 px: totalDurationUs 3,000,000 and pts 1,000,000 give
         * 2000 ms, and 2000 × 0.02 = 40 px; a gap of 5000 ms or more is capped at 100 px.
         */
        fun calculateWidth(helper: BaseViewHolder, item: CaptureThumbnailImage) {
            context.runOnUiThread {
                // Microseconds are turned into milliseconds to match pxOfDuration.
                val timeOffset = (totalDurationUs - item.pts) / 1000
                val containerWidth = Math.min(thumbnailImageItemWidth, (pxOfDuration * timeOffset).toInt());
                val itemContainerView = helper.getView<View>(R.id.thumbnail_item_container)
                // A pts later than totalDurationUs gives a negative offset, which is clamped to a
                // zero width.
                itemContainerView.layoutParams.width = Math.max(0, containerWidth)
                Log.e("thumb", "width = $containerWidth , pts = ${item.pts} , totalDurationUs = $totalDurationUs")
                itemContainerView.requestLayout()
            }
        }

        private fun rotateBitmap(rotation: Int, originBitmap: Bitmap): Bitmap {
            val w = originBitmap.width
            val h = originBitmap.height
            val m = Matrix()
            m.setRotate(rotation.toFloat(), originBitmap.width / 2.toFloat(),
                originBitmap.height / 2.toFloat())// 90表示顺时针旋转90度
            // The whole source is used. The result is sized to the rotated bounds, so 90 and 270
            // swap width and height.
            // The source stays Glide's, which pools it again once the transformation returns.
            val newBitmap: Bitmap = Bitmap.createBitmap(originBitmap, 0, 0, w, h, m, false)
            return newBitmap
        }

        /**
         * A reused holder starts at zero width and stays that way until calculateWidth sets it
         * again.
         */
        override fun onViewRecycled(holder: BaseViewHolder) {
            super.onViewRecycled(holder)
            val itemContainerView = holder.getView<View>(R.id.thumbnail_item_container)
            itemContainerView.layoutParams.width = 0
            itemContainerView.requestLayout();
        }
    }
}
