/*
 * Snapshots an android Image into plain data: copy reads each plane's strides and buffer plus the
 * crop rectangle, and release clears the plane buffers afterwards.
 */
package com.cytelix.core.mediacodec

import android.graphics.Rect
import android.media.Image
import android.util.Log
import com.cytelix.core.util.deepCopy
import java.nio.ByteBuffer

class ImageData {
    var planes: Array<Plane> = emptyArray()
    var cropRect: Rect = Rect()

    data class Plane(
        val rowStride: Int,
        val pixelStride: Int,
        val buffer: ByteBuffer
    )

    companion object {
        fun copy(
            image: Image,
            deepCopy: Boolean = true
        ): ImageData {
            val start = System.currentTimeMillis()
            val imageData = ImageData()
            val planes = Array(image.planes.size) {
                val plane = image.planes[it]
                // Without deepCopy the Plane keeps the Image's own buffer, which is only valid
                // until that Image is closed.
                var buffer = plane.buffer
                if (deepCopy) {
                    // 这里耗时过多了，数据量会很大
                    buffer = buffer.deepCopy()
                }
                Plane(
                    plane.rowStride,
                    plane.pixelStride,
                    buffer
                )
            }
            imageData.cropRect = image.cropRect
            imageData.planes = planes
            // Logs the elapsed milliseconds at error level on every call.
            Log.e("ImageData", "copy cost = ${System.currentTimeMillis() - start}")
            return imageData
        }
    }

    fun release() {
        //只是清空索引哦，内存没真正释放，期望过段时间再 GC
        planes.forEach {
            // After release the planes array still holds the buffers, each now with position 0 and
            // limit at capacity.
            it.buffer.clear()
        }
    }
}
