/*
 * Binds timeline rows of five kinds to their layouts: width-only spacers, video thumbnail frames,
 * still images, a camera capture view and dividers. Thumbnail frames load from a cached image file
 * under the app's "thumbnail" cache directory when ThumbnailCacheDispatcher reports their key
 * cached, and otherwise from the video path. Cached frames are rotated by the frame's rotation.
 * Full binds go through the two-argument convert. Partial updates carrying a
 * CameraCaptureThumbnailOperation payload only forward that operation to the camera row's view.
 */
package com.cytelix.core.widget.timeline

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.core.R
import com.cytelix.core.bean.CameraCaptureThumbnailOperation
import com.cytelix.core.bean.CameraCaptureVideo
import com.cytelix.core.dispatcher.ThumbnailCacheDispatcher
import com.cytelix.core.mediacodec.VideoThumbnailDecodeTask
import com.cytelix.core.util.FileUtils
import com.cytelix.module_base.AppContext
import java.io.File

class TimeLineAdapter(data: MutableList<MultiItemEntity>) :
    BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {

    /**
     * View type ids; each data class below reports one of these, and init maps it to a layout.
     * Thumbnail and image share a layout, so both bind thumbnail_image_view.
     */
    companion object {
        const val ITEM_TYPE_PLACE_HOLDER = 1
        const val ITEM_TYPE_THUMBNAIL = 2
        const val ITEM_TYPE_IMAGE = 3
        const val ITEM_TYPE_CAMERA = 4
        const val ITEM_TYPE_DIVIDER = 5
    }

    /**
     * Absolute path of the "thumbnail" cache directory, set once in init and read by every
     * thumbnail bind.
     */
    private var thumbnailPath: String = ""

    init {
        addItemType(ITEM_TYPE_PLACE_HOLDER, R.layout.layout_item_distance)
        addItemType(ITEM_TYPE_THUMBNAIL, R.layout.layout_item_thumbnail)
        addItemType(ITEM_TYPE_IMAGE, R.layout.layout_item_thumbnail)
        addItemType(ITEM_TYPE_CAMERA, R.layout.layout_item_time_line_camera)
        addItemType(ITEM_TYPE_DIVIDER, R.layout.layout_item_divider)
        thumbnailPath = FileUtils.getDirectoryAppCache(AppContext.instance(), "thumbnail").absolutePath
    }

    /**
     * Partial rebind: only CameraCaptureThumbnailOperation payloads on camera rows are acted on,
     * and they update the existing view in place instead of resetting its video. Other payloads
     * and row types do nothing here.
     */
    override fun convert(holder: BaseViewHolder, item: MultiItemEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)

        payloads.forEach { payload ->
            if (payload is CameraCaptureThumbnailOperation) {
                when (item.itemType) {
                    ITEM_TYPE_CAMERA -> {
                        holder.getView<CameraCaptureThumbnailView>(R.id.camera_capture_thumbnail_view)
                            .updateOperation(payload)
                    }
                }
            }
        }
    }

    /**
     * Chooses the binding by the holder's view type, so each item must be the class cast for that
     * type or the cast throws.
     */
    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        when (holder.itemViewType) {
            ITEM_TYPE_PLACE_HOLDER -> {
                item as TimeLineDistanceHolder
                // Spacer rows have no content: the item's width in pixels becomes the row width,
                // and requestLayout makes a recycled view take the new width.
                holder.itemView.layoutParams.width = item.width
                holder.itemView.requestLayout()
            }
            ITEM_TYPE_THUMBNAIL -> {
                // Start time for the bind-cost log below.
                val t1 = System.currentTimeMillis()
                item as VideoThumbnailDecodeTask.ThumbnailFrame
                val imageView = holder.getView<ImageView>(R.id.thumbnail_image_view)
                try {
                    // Use the cached thumbnail file when available, otherwise decode from the video
                    val target = if (!ThumbnailCacheDispatcher.get().cacheAvailable(item.cacheKey)) {
                        null
                    } else {
                        // into returns a non-null target, so the video fallback below runs only
                        // when the cache check failed and target is null.
                        Glide.with(context)
                            .load(thumbnailPath + File.separator + item.cacheKey + ".0")
                            .transform(object : BitmapTransformation(context) {
                                override fun transform(
                                    pool: BitmapPool,
                                    toTransform: Bitmap,
                                    outWidth: Int,
                                    outHeight: Int
                                ): Bitmap? {
                                    // Only 90, 180 and 270 rotate; 0 or any other value passes the
                                    // decoded bitmap through unchanged.
                                    return (item.rotation == 90
                                            || item.rotation == 270
                                            || item.rotation == 180).run {
                                        if (this) {
                                            rotateBitmap(
                                                item.rotation,
                                                toTransform
                                            )
                                        } else {
                                            toTransform
                                        }
                                    }
                                }

                                // Glide keys transformed results by this id, so including the
                                // rotation keeps one frame's results for different rotations
                                // apart.
                                override fun getId(): String {
                                    return item.cacheKey +
                                            "_new_" + item.rotation
                                }
                            })
                            .dontAnimate()
                            .placeholder(imageView.drawable)
                            .into(imageView)
                    }
                    target ?: Glide.with(context)
                        .load(item.videoPath)
                        .asBitmap()
                        .centerCrop()
                        .into(imageView)
                } catch (t: Throwable) {
                }
                // Logs how many milliseconds the thumbnail bind took, under the tag scrollCost.
                Log.e("scrollCost", "${System.currentTimeMillis() - t1}")
            }
            ITEM_TYPE_IMAGE -> {
                val imageView = holder.getView<ImageView>(R.id.thumbnail_image_view)

                // Image rows always load straight from the image path, centre-cropped, with no
                // cache lookup or rotation.
                Glide.with(context)
                    .load((item as TimeLineImage).imagePath)
                    .asBitmap()
                    .centerCrop()
                    .into(imageView)
            }
            ITEM_TYPE_CAMERA -> {
                // Camera rows must hold a CameraCaptureVideo; its view gets the video path, the
                // captured thumbnail images and totalDurationUs.
                val cameraVideo = item as CameraCaptureVideo
                holder.getView<CameraCaptureThumbnailView>(R.id.camera_capture_thumbnail_view)
                    .setCameraCaptureVideo(
                        cameraVideo.videoPath,
                        cameraVideo.captureThumbnailImages,
                        cameraVideo.totalDurationUs
                    )
            }
        }
    }

    // 旋转图片
    fun rotateBitmap(rotation: Int, originBitmap: Bitmap): Bitmap {
        val rotateBitmap: Bitmap
        val width = originBitmap.width
        val height = originBitmap.height
        val matrix = Matrix()
        // Rotates about the bitmap centre. createBitmap sizes the result to the rotated bounds, so
        // at 90 or 270 a 160x90 source becomes 90x160. The false filter flag copies pixels without
        // smoothing.
        matrix.setRotate(rotation.toFloat(), originBitmap.width / 2f, originBitmap.height / 2f);
        rotateBitmap = Bitmap.createBitmap(
            originBitmap,
            0,
            0,
            width,
            height,
            matrix,
            false
        )
        // The source is left to its owner: Glide pools it again once the transformation returns.
        return rotateBitmap
    }

    /**
     * Spacer item; its width in pixels becomes its row width.
     */
    data class TimeLineDistanceHolder(val width: Int) :
        MultiItemEntity {
        override val itemType: Int get() {
            return ITEM_TYPE_PLACE_HOLDER
        }
    }

    /**
     * Still image covering startPts to endPts; TimeLineDecoration reads these bounds to draw
     * record bars under it.
     */
    data class TimeLineImage(val imagePath: String, val startPts: Long, val endPts: Long) :
        MultiItemEntity {
        override val itemType: Int get() {
            return ITEM_TYPE_IMAGE
        }
    }

    data class TimeLineCamera(val imagePath: String) :
        MultiItemEntity {
        override val itemType: Int get() {
            return ITEM_TYPE_CAMERA
        }
    }

    data class TimeLineDivider(val width: Int) :
        MultiItemEntity {
        override val itemType: Int get() {
            return ITEM_TYPE_DIVIDER
        }
    }
}
