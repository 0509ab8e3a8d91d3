/*
 * Wraps the native library "yuv-core" for YUV format conversion, rotation, scaling, cropping and
 * mirroring, and adds pure-Kotlin copies of android.media.Image planes into packed I420, NV21 or
 * NV12 byte arrays. The MediaFormat overload reads a codec's output geometry and forwards it to
 * the native converter. compressToJpeg chains getDataFromImage with the platform YuvImage to write
 * a JPEG file. The library loads in the object's initializer, so it is present before any external
 * function runs. No state is shared between calls; each method allocates or receives its own
 * buffers.
 */
package com.evviza.media.jni

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaFormat
import android.util.Log

import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * A Kotlin object is created lazily on first access, so the native library loads at that moment,
 * not at app start.
 */
object PQYUVProcessor {
    /**
     * These codes pick the output layout in getDataFromImage, and compressToJpeg always passes
     * COLOR_FORMAT_NV21. They are not the enum ordinals used by yuvI420ToNV21, where 1 means NV21.
     */
    const val COLOR_FORMAT_I420 = 1
    const val COLOR_FORMAT_NV21 = 2
    const val COLOR_FORMAT_NV12 = 3

    /**
     * If loading fails, the UnsatisfiedLinkError escapes the initializer and the whole object
     * cannot be used.
     */
    init {
        System.loadLibrary("yuv-core")
    }

    /**
     * Thin pass-through: every argument goes unchanged to the native function, and its Int result
     * comes back unchanged.
     */
    fun yuvToI420AndRotateAndScale(src_data: ByteArray, src_width: Int, src_height: Int, src_color_format: Int,
                                   crop_top: Int, crop_bottom: Int, crop_left: Int, crop_right: Int,
                                   data_offset: Int, slice_height: Int, stride: Int,
                                   src_rotate: Int, outI420: ByteArray, out_scale_width: Int, out_scale_height: Int): Int {
        return yuvToI420AndRotateAndScale_(src_data, src_width, src_height, src_color_format, crop_top, crop_bottom, crop_left, crop_right,
            data_offset, slice_height, stride, src_rotate, outI420, out_scale_width, out_scale_height);
    }

    /**
     * getInteger throws when a key is absent, so every key except slice height must be in the
     * format.
     */
    fun yuvToI420AndRotateAndScale(src_data: ByteArray, outputFormat: MediaFormat, src_rotate: Int, outI420: ByteArray,
                                   out_scale_width: Int, out_scale_height: Int): Int {
        var crop_right = outputFormat.getInteger(MediaFormat.KEY_CROP_RIGHT);
        var src_color_format = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        var stride = outputFormat.getInteger(MediaFormat.KEY_STRIDE);
        var crop_bottom = outputFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM)
        var crop_left = outputFormat.getInteger(MediaFormat.KEY_CROP_LEFT)
        var width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
        var top = outputFormat.getInteger(MediaFormat.KEY_CROP_TOP);
        var height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // Without a slice height, the height is used. This means the chroma data is taken to
        // follow the luma plane right after height rows of stride bytes.
        var slice = if (outputFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) {
            outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
        }else {
            height;
        }
        // For a quarter turn, the crop, stride and slice come from the frame size instead of the
        // format. For example, 1920x1080 at 90 gives crop_right 1079, crop_bottom 1919, stride
        // 1920 and slice 1080. crop_left and the crop top still come from the format.
        if (src_rotate == 90 || src_rotate == 270) {
            crop_right = height - 1;
            crop_bottom = width - 1;

            stride = width;
            slice = height;
        }
        // The data offset is always 0 here, so src_data must start at the first luma byte.
        return yuvToI420AndRotateAndScale_(src_data, width, height, src_color_format, top, crop_bottom, crop_left, crop_right,
            0, slice, stride, src_rotate, outI420, out_scale_width, out_scale_height);
    }

    /**
     * Native entry point shared by both overloads. Its Int result is passed through untouched by
     * the Kotlin wrappers.
     */
    external fun yuvToI420AndRotateAndScale_(
        src_data: ByteArray,
        src_width: Int,
        src_height: Int,
        src_color_format: Int,
        crop_top: Int,
        crop_bottom: Int,
        crop_left: Int,
        crop_right: Int,
        data_offset: Int,
        slice_height: Int,
        stride: Int,
        src_rotate: Int,
        outI420: ByteArray,
        out_scale_width: Int,
        out_scale_height: Int
    ): Int

    /**
     * yuvI420ToNV21 compares its colorFormat argument against ordinals, so I420 is 0, NV21 is 1
     * and JPEG is 2. Reordering the entries changes what callers' integers mean.
     */
    enum class OutputImageFormat(private val friendlyName: String) {
        I420("I420"),
        NV21("NV21"),
        JPEG("JPEG");

        /**
         * friendlyName is exactly the entry's own name for every entry.
         */
        override fun toString(): String = friendlyName
    }

    /**
     * Convert a YUV_420_888 image to NV21 or I420.
     * NV21 is a 4:2:0 YCbCr, For 1 NV21 pixel: YYYYYYYY VUVU
     *
     */
    fun yuvI420ToNV21(
        image: Image,
        colorFormat: Int = OutputImageFormat.NV21.ordinal
    ): ByteArray {
        val crop = image.cropRect
        val format = image.format
        val width = crop.width()
        val height = crop.height()
        val planes = image.planes
        // For YUV_420_888, getBitsPerPixel reports 12, so a 640x480 crop gives 640*480*12/8 =
        // 460800 bytes. That is the same size as I420 or NV21.
        val data = ByteArray(width * height * ImageFormat.getBitsPerPixel(format) / 8)
        // The actual row data may be longer than the width of image.
        // It happens when the rowStride is longer than the width
        val rowData = ByteArray(planes[0].rowStride)
        // channelOffset is the next write index into data. It advances by outputStride after each
        // sample, so NV21 chroma lands on every other byte.
        var channelOffset = 0
        var outputStride = 1
        for (i in planes.indices) {
            when (i) {
                0 -> {
                    // The Y values always occupy the size of "width*height".
                    channelOffset = 0
                    outputStride = 1
                }

                1 -> {
                    if (colorFormat == OutputImageFormat.I420.ordinal) {
                        channelOffset = width * height
                        outputStride = 1
                    } else if (colorFormat == OutputImageFormat.NV21.ordinal) {
                        // NV21 stores V then U in pairs after the luma, so U samples take the odd
                        // indices starting at width*height+1.
                        channelOffset = width * height + 1
                        outputStride = 2
                    }
                }

                2 -> {
                    if (colorFormat == OutputImageFormat.I420.ordinal) {
                        // In I420 the U plane follows the luma and holds a quarter of its size, so
                        // V starts at 1.25*width*height. For 640x480 that is U at 307200 and V at
                        // 384000.
                        channelOffset = (width * height * 1.25).toInt()
                        outputStride = 1
                    } else if (colorFormat == OutputImageFormat.NV21.ordinal) {
                        // When NV21 format, the V values occupy the even index of the pixel
                        channelOffset = width * height
                        outputStride = 2
                    }
                }
            }
            val buffer = planes[i].buffer
            val rowStride = planes[i].rowStride
            val pixelStride = planes[i].pixelStride
            // For example: for YUV 4:2:0, the depth of U and V is reduced to half of the actual
            // dimensions.
            // So shift is 0 for Y and 1 for U and V.
            val shift = if (i == 0) 0 else 1
            val w = width shr shift
            val h = height shr shift
            // Move the buffer to the first index of this cycle
            buffer.position(rowStride * (crop.top shr shift) + pixelStride * (crop.left shr shift))
            for (row in 0 until h) {
                var length: Int
                // Fast path: when the source samples are packed and the destination is planar, a
                // whole row copies in one bulk get.
                if (pixelStride == 1 && outputStride == 1) {
                    // Now copy the actual row data into "data" ByteArray.
                    length = w
                    buffer.get(data, channelOffset, length)
                    channelOffset += length
                } else {
                    // Reads only up to the last sample of the row, not a full stride. For w=320
                    // and pixelStride 2, that is 639 bytes, which also stays inside rowData, sized
                    // to the luma row stride.
                    length = (w - 1) * pixelStride + 1
                    buffer[rowData, 0, length]
                    for (col in 0 until w) {
                        // Takes every pixelStride-th byte, dropping the interleaved bytes of the
                        // other chroma plane.
                        data[channelOffset] = rowData[col * pixelStride]
                        channelOffset += outputStride
                    }
                }
                // Skip the padding at the end of each row, except after the final row,
                // where the buffer may hold fewer than rowStride bytes.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length)
                }
            }
        }
        return data
    }

    /**
     * The output rectangle and YuvImage use the crop size, while width and height size the
     * converted buffer. Both pairs are expected to match, or the NV21 layout will not line up. The
     * JPEG quality is fixed at 20.
     */
    fun compressToJpeg(fileName: String, image: Image, width: Int, height: Int) {
        // FileOutputStream signals a bad path with FileNotFoundException, an IOException, which is
        // rethrown unchecked with the file name.
        val file = try {
            FileOutputStream(fileName)
        } catch (e: IOException) {
            throw RuntimeException("Unable to create output file $fileName", e)
        }
        val crop = image.cropRect
        val rect = Rect(0, 0, crop.width(), crop.height())
        val imageBytes = getDataFromImage(image, COLOR_FORMAT_NV21, width, height)
        val yuv = YuvImage(imageBytes, ImageFormat.NV21, crop.width(), crop.height(), null)
        // use closes the stream after compressToJpeg returns or throws.
        file.use { out ->
            yuv.compressToJpeg(rect, 20, out)
        }
    }

    /**
     * Same plane-walking copy as yuvI420ToNV21, but the output layout is chosen by the
     * COLOR_FORMAT_* codes, and NV12 is also supported. The size comes from the width and height
     * arguments, not the crop. An unknown code leaves the chroma offsets where the previous plane
     * ended.
     */
    fun getDataFromImage(image: Image, colorFormat: Int, width: Int, height: Int): ByteArray {
        val crop = image.cropRect
        Log.d("getDataFromImage", "crop width: ${crop.width()}, height: ${crop.height()}")
        val planes = image.planes
        val rowData = ByteArray(planes[0].rowStride)
        // Full luma plus two quarter-size chroma planes, for example 1280x720 gives 1382400 bytes.
        val data = ByteArray(width * height * 3 / 2)
        var offset = 0
        var outputStride = 1
        for (i in planes.indices) {
            val buffer: ByteBuffer
            val rowStride: Int
            val pixelStride: Int
            if (i == 0) {
                offset = 0
                outputStride = 1
            } else if (i == 1) {
                if (colorFormat == COLOR_FORMAT_I420) {
                    offset = width * height
                    outputStride = 1
                } else if (colorFormat == COLOR_FORMAT_NV21) {
                    // NV21 puts U at odd indices after the luma, while NV12 below puts U at even
                    // indices from width*height.
                    offset = width * height + 1
                    outputStride = 2
                } else if (colorFormat == COLOR_FORMAT_NV12) {
                    offset = width * height
                    outputStride = 2
                }
            } else if (i == 2) {
                if (colorFormat == COLOR_FORMAT_I420) {
                    offset = (width * height * 1.25).toInt()
                    outputStride = 1
                } else if (colorFormat == COLOR_FORMAT_NV21) {
                    offset = width * height
                    outputStride = 2
                } else if (colorFormat == COLOR_FORMAT_NV12) {
                    // In NV12, V fills the odd indices, interleaved with the U bytes written for
                    // plane 1.
                    offset = width * height + 1
                    outputStride = 2
                }
            }
            buffer = planes[i].buffer
            rowStride = planes[i].rowStride
            pixelStride = planes[i].pixelStride
            // 4:2:0 chroma planes are half the luma size in each dimension, so a shift of 1 halves
            // the width, the height and the crop origin.
            val shift = if (i == 0) 0 else 1
            val w = width shr shift
            val h = height shr shift
            buffer.position(rowStride * (crop.top shr shift) + pixelStride * (crop.left shr shift))
            for (row in 0 until h) {
                val length: Int
                if (pixelStride == 1 && outputStride == 1) {
                    length = w
                    buffer[data, offset, length]
                    offset += length
                } else {
                    length = (w - 1) * pixelStride + 1
                    buffer[rowData, 0, length]
                    for (col in 0 until w) {
                        data[offset] = rowData[col * pixelStride]
                        offset += outputStride
                    }
                }
                // The position is not advanced after the last row, because a plane buffer may end
                // right after its final sample instead of a full stride.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length)
                }
            }
        }
        return data
    }

    /**
     * copy yuvI420 data to dst.
     */
    external fun yuvI420Copy(i420Src: ByteArray, width: Int, height: Int,dst_stride: Int, i420Dst: ByteArray)

    /**
     * crop yuvI420 data to dst.
     */
    external fun yuvCropI420(i420Src: ByteArray, width: Int, height: Int,
                             i420Dst: ByteArray, dst_width: Int, dst_height: Int,
                             left: Int, top: Int)

    /**
     * compress yuv data to dst data.
     */
    external fun yuvCompress(nv21Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray,
                             dst_width: Int, dst_height: Int, mode: Int, degree: Int, isMirror: Boolean)



    /**
     * scale yuv data to dst.
     */
    external fun yuvScaleI420(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray, dstWidth: Int, dstHeight: Int, mode : Int)

    /**
     * rotate yuv data to dst.
     */
    external fun yuvRotateI420(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray, degree: Int)

    /**
     * mirror yuv data (based left or right) to dst.
     */
    external fun yuvMirrorI420LeftRight(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray)

    /**
     * mirror yuv data (based up or down) to dst.
     */
    external fun yuvMirrorI420UpDown(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray)

    /**
      * mirror yuv data to dst.
    */
    @Deprecated("")
    external fun yuvMirrorI420(i420Src: ByteArray, width: Int,height: Int, i420Dst: ByteArray)

    /**
     * Like every external below, the Kotlin side checks no sizes. The destination arrays are
     * written by native code, so the caller must size them for the target format at width by
     * height.
     */
    external fun yuvI420ToRGBAIPhone(i420Src: ByteArray, width: Int,height: Int, dst_stride: Int, rgbaDst: ByteArray)

    /**
     * The NV21 source holds width*height luma bytes followed by width*height/2 interleaved V and U
     * bytes, the same packing getDataFromImage produces.
     */
    external fun yuvNV21ToI420(nv21Src: ByteArray, width: Int,height: Int, i420Dst: ByteArray)

    external fun yuvNV21ToI420AndRotate(nv21Src: ByteArray, width: Int,height: Int, i420Dst: ByteArray, degree: Int)

    /**
     * The NV12 input matches getDataFromImage with COLOR_FORMAT_NV12, where U comes first in each
     * chroma pair.
     */
    external fun yuvNV12ToI420(nv12Src: ByteArray, width: Int,height: Int, i420Dst: ByteArray)

    external fun yuvNV12ToI420AndRotate(nv12Src: ByteArray, width: Int,height: Int, i420Dst: ByteArray, degree: Int)

    external fun yuvRGB24ToI420(rgb24Src: ByteArray, width: Int,height: Int, i420Dst: ByteArray)

    external fun yuvI420ToRGB24(i420Src: ByteArray, width: Int,height: Int, rgb24Dst: ByteArray)

    /**
     * Convert I420 planes to ARGB with scaling.
     **/
    external fun yuvI420ToARGBWithScale(argb: ByteArray, y: ByteBuffer, rowStride: Int, u: ByteBuffer, uRowStride: Int, v: ByteBuffer, vRowStride: Int, width: Int,height: Int, scale: Int)

    external fun yuvI420ToARGB(i420Src: ByteArray, width: Int,height: Int, dst_stride: Int, argbDst: ByteArray)

    external fun yuvI420ToARGBMac(i420Src: ByteArray, width: Int,height: Int, dst_stride: Int, argbMacDst: ByteArray)

    external fun yuvARGBMacToI420(argbMacSrc: ByteArray, width: Int,height: Int, i420Dst: ByteArray)

    external fun yuvI420ToARGB4444(i420Src: ByteArray, width: Int,height: Int, dst_stride: Int, argb4444Dst: ByteArray)

    external fun yuvI420ToARGB1555(i420Src: ByteArray, width: Int,height: Int, dst_stride: Int, argb1555Dst: ByteArray)

    external fun yuvI420ToRGB565(i420Src: ByteArray, width: Int,height: Int, rgb565Dst: ByteArray)

    external fun yuvI420ToRGB565Android(i420Src: ByteArray, width: Int,height: Int, rgb565Dst: ByteArray)

    external fun yuvI420ToRGBAMac(i420Src: ByteArray, width: Int,height: Int, dst_stride: Int, rgbaMacDst: ByteArray)

    external fun yuvI420ToYV12(i420Src: ByteArray, width: Int,height: Int, dst_stride: Int, yv12Dst: ByteArray)

    external fun yuvI420ToYUY2(i420Src: ByteArray, width: Int,height: Int, dst_stride: Int, yuy2Dst: ByteArray)

    external fun yuvI420ToUYVY(i420Src: ByteArray, width: Int,height: Int, dst_stride: Int, uyvyDst: ByteArray)

    /**
     * Does in native code the reverse of yuvNV21ToI420, writing width*height*3/2 bytes into
     * nv21Dst.
     */
    external fun yuvI420ToNV21(i420Src: ByteArray, width: Int,height: Int, nv21Dst: ByteArray)

    external fun yuvI420ToNv12(i420Src: ByteArray, width: Int,height: Int, nv12Dst: ByteArray)

    external fun yuvUYVYToI420(uyvySrc: ByteArray, width: Int,height: Int, i420Dst: ByteArray)

    external fun yuvYV12ToI420(yv12Src: ByteArray, width: Int,height: Int, i420Dst: ByteArray)

    external fun yuvYUY2ToI420(yuy2Src: ByteArray, width: Int,height: Int, i420Dst: ByteArray)

    external fun yuvRGB24ToARGB(rgb24Src: ByteArray, width: Int,height: Int, dst_stride: Int, argbDst: ByteArray)

    /**
     * Goes straight from the NV12 layout to RGB565, without passing through I420 on the Kotlin
     * side.
     */
    external fun yuvNV12ToRGB565(nv12Src: ByteArray, width: Int,height: Int, rgb565Dst: ByteArray)
}
