/*
 * Camera frame helpers. One chooses an output size close to a requested one. The other copies a
 * YUV_420_888 Image into a packed byte array in I420 or NV21 layout, honouring the crop rectangle
 * and each plane's row and pixel stride.
 */
package com.cytelix.core.camera

import android.media.Image
import android.util.Size
import kotlin.math.abs

object CameraHelper {
    /** 与 width×height 面积最接近的尺寸 (同比例优先); 没有可选尺寸时就用 width×height */
    fun getOptimalSize(sizes: Array<Size>?, width: Int, height: Int): Size {
        if (sizes.isNullOrEmpty()) return Size(width, height)
        // Each size is scored: a size within 0.01 of the target aspect ratio gets no penalty,
        // others get 2^40, and then the area difference is added. Any matching-ratio size
        // therefore beats the rest. For target 1280×720, 1920×1080 scores 1152000 while 1024×768
        // scores 2^40 + 135168.
        val ratio = width.toFloat() / height
        return sizes.minByOrNull {
            val ratioDiff = abs(it.width.toFloat() / it.height - ratio)
            (if (ratioDiff < 0.01f) 0L else 1L shl 40) + abs(it.width.toLong() * it.height - width.toLong() * height)
        }!!
    }

    /**
     * YUV_420_888 的 Image 读成连续的 YUV 数据
     * @param colorFormat 1: I420 (Y, U, V), 2: NV21 (Y, VU 交错)
     */
    fun getDataFromImage(image: Image, colorFormat: Int): ByteArray {
        // The output covers only the crop rectangle, not the whole buffer.
        val width = image.cropRect.width()
        val height = image.cropRect.height()
        val cropLeft = image.cropRect.left
        val cropTop = image.cropRect.top
        // Y takes width×height bytes and each chroma plane a quarter of that, 1.5 bytes per pixel
        // in total.
        val data = ByteArray(width * height * 3 / 2)
        val planes = image.planes
        val chromaSize = width / 2 * (height / 2)
        planes.forEachIndexed { i, plane ->
            val shift = if (i == 0) 0 else 1
            val planeWidth = width shr shift
            val planeHeight = height shr shift
            // I420: U 在 Y 之后, V 在 U 之后; NV21: V、U 交错在 Y 之后
            var offset = when {
                i == 0 -> 0
                colorFormat == 1 -> width * height + (i - 1) * chromaSize
                else -> width * height + (2 - i)
            }
            // In NV21 each chroma byte lands two apart, so the planes interleave: plane 1 starts
            // one byte after Y ends and plane 2 starts right at the end of Y.
            val step = if (i == 0 || colorFormat == 1) 1 else 2
            val buffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            // One row buffer, sized by the stride, is reused for every row of the plane.
            val row = ByteArray(rowStride)
            for (y in 0 until planeHeight) {
                // The start of this row inside the crop. The horizontal offset is scaled by
                // pixelStride because a chroma plane may use a stride of 2.
                val start = ((cropTop shr shift) + y) * rowStride + (cropLeft shr shift) * pixelStride
                // Reads up to the last needed byte rather than a full stride, since a plane's
                // final row can be shorter than rowStride.
                val length = (planeWidth - 1) * pixelStride + 1
                buffer.position(start)
                buffer.get(row, 0, length)
                for (x in 0 until planeWidth) {
                    // Takes every pixelStride-th byte: 1 for tightly packed planes, 2 for
                    // interleaved chroma.
                    data[offset] = row[x * pixelStride]
                    offset += step
                }
            }
        }
        return data
    }
}
