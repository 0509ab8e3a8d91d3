/*
 * Converts camera and decoder YUV frames between byte layouts. Kotlin loops copy the planes of an
 * android.media.Image into one packed I420, NV21 or NV12 array, and most other conversions,
 * rotations, scales and crops are external functions bound to the native library loaded when the
 * object initializes. compressToJpeg feeds that plane copy into YuvImage to write a center-square
 * JPEG. getYUVAlignWidthAndAlignHeight infers padded decoder dimensions from a buffer's size, and
 * yuvToI420AndRotateAndScale reads crop, stride and slice height from a MediaFormat before calling
 * the native converter. The object holds no mutable state besides the loaded library.
 */
package com.cytelix.core.jni

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaFormat
import android.os.Build
import android.util.Log

import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * @describe 用途：图片格式转换，内部由原生库 yuv-native-core 实现。
 */
object YuvJni {
    /**
     * Runs once, on first use of the object, so the native library is loaded before any external
     * function below can run; if the library is missing, System.loadLibrary throws
     * UnsatisfiedLinkError and the object fails to initialize.
     */
    init {
        System.loadLibrary("yuv-native-core")
    }

    /**
     * Layout codes read by getDataFromImage and getDataFromCopyImage; as compile-time constants,
     * reading them does not trigger the init block. They differ from OutputImageFormat ordinals:
     * I420 is 1 here but ordinal 0 there.
     */
    const val COLOR_FORMAT_I420 = 1
    const val COLOR_FORMAT_NV21 = 2

    const val COLOR_FORMAT_NV12 = 3

    /**
     * yuvI420ToNV21(Image, Int) compares against the ordinal, not a COLOR_FORMAT_* code, so
     * reordering entries changes its output: I420 is 0 and NV21 is 1. JPEG, ordinal 2, has no
     * branch there, so the chroma planes continue at the offset and stride left after luma, which
     * gives the same bytes as I420.
     */
    enum class OutputImageFormat(private val friendlyName: String) {
        I420("I420"),
        NV21("NV21"),
        JPEG("JPEG");

        override fun toString(): String {
            return friendlyName
        }
    }


    /**
     * @describe 用途：实现YUV格式转换功能.
     * 参数：@param colorFormat 输出格式，取 OutputImageFormat 的 ordinal
     */
    fun yuvI420ToNV21(image: Image, colorFormat: Int = OutputImageFormat.NV21.ordinal): ByteArray {
        // Output dimensions come from the crop rectangle itself, unlike getDataFromImage, which
        // takes them as arguments.
        val crop = image.cropRect
        val format = image.format
        val width = crop.width()
        val height = crop.height()
        val planes = image.planes
        // Size comes from the format's bits per pixel; for YUV_420_888, which reports 12, a
        // 640x480 crop gives 640*480*12/8 = 460800 bytes, exactly three packed planes.
        val data = ByteArray(width * height * ImageFormat.getBitsPerPixel(format) / 8)
        // Scratch row for the strided path; it must hold length bytes of any plane's row, e.g. 639
        // for a 320-sample chroma row with pixel stride 2.
        val rowData = ByteArray(planes[0].rowStride)
        // 写入位置和步长在各平面间延续，未匹配的格式沿用上一平面的值
        var channelOffset = 0
        var outputStride = 1
        for (planeIndex in planes.indices) {
            when (planeIndex) {
                0 -> {
                    channelOffset = 0
                    outputStride = 1
                }
                // For a 640x480 crop, I420 puts U right after the 307200 luma bytes and V at
                // 384000; NV21 writes V from 307200 and U from 307201, each stepping by 2 so the
                // two interleave.
                1 -> if (colorFormat == OutputImageFormat.I420.ordinal) {
                    channelOffset = width * height
                    outputStride = 1
                } else if (colorFormat == OutputImageFormat.NV21.ordinal) {
                    channelOffset = width * height + 1
                    outputStride = 2
                }
                2 -> if (colorFormat == OutputImageFormat.I420.ordinal) {
                    channelOffset = (width * height * 1.25).toInt()
                    outputStride = 1
                } else if (colorFormat == OutputImageFormat.NV21.ordinal) {
                    channelOffset = width * height
                    outputStride = 2
                }
            }
            val buffer = planes[planeIndex].buffer
            val rowStride = planes[planeIndex].rowStride
            val pixelStride = planes[planeIndex].pixelStride
            // 色度平面宽高减半
            val shift = if (planeIndex == 0) 0 else 1
            val w = if (planeIndex == 0) width else width shr 1
            val h = if (planeIndex == 0) height else height shr 1
            // Seek to the crop origin with halved chroma coordinates: a crop at left 10, top 20
            // starts chroma at row 10, sample 5, i.e. 10*rowStride + 5*pixelStride.
            buffer.position((crop.top shr shift) * rowStride + (crop.left shr shift) * pixelStride)
            var row = 0
            while (row < h) {
                val length: Int
                // A bulk copy works only when source samples are adjacent and the destination is
                // planar; otherwise each sample is copied one by one.
                if (pixelStride == 1 && outputStride == 1) {
                    length = w
                    buffer[data, channelOffset, length]
                    channelOffset += length
                } else {
                    // General case that works for packed, padded or with a different output stride
                    length = (w - 1) * pixelStride + 1 // 读取覆盖w个像素的字节，像素间隔为pixelStride
                    buffer[rowData, 0, length]
                    var col = 0
                    while (col < w) {
                        // Takes every pixelStride-th byte of the row just read; the bytes in
                        // between are skipped.
                        data[channelOffset] = rowData[col * pixelStride]
                        channelOffset += outputStride
                        col++
                    }
                }
                // Advance past the row's padding to the next row start. This is skipped on the
                // last row, where the jump could go past the buffer's limit and make position()
                // throw.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length)
                }
                row++
            }
        }
        return data
    }

    /**
     * 函数功能：用于Camera产生的Yuv格式数据压缩并保存为Jpeg格式图片到本地，保证存储效率减小存储大小；
     */
    fun compressToJpeg(fileName: String, image: Image, width: Int, height: Int) {
        // Writes the centered square of an NV21 copy of the frame as a quality-20 JPEG and logs
        // the elapsed milliseconds; width and height must fit the frame's planes, since
        // getDataFromImage reads that many samples.
        val startTime = System.currentTimeMillis()
        // A file that cannot be opened is rethrown unchecked, so callers see a RuntimeException
        // wrapping the IOException.
        val output: FileOutputStream = try {
            FileOutputStream(fileName)
        } catch (ioe: IOException) {
            throw RuntimeException("Unable to create output file $fileName", ioe)
        }
        val img = YuvImage(getDataFromImage(image, COLOR_FORMAT_NV21, width, height), ImageFormat.NV21, width, height, null)
        val imageWidth = Math.min(width, height)
        // 以较短边为边长，居中裁剪出正方形区域
        val rect = Rect(width / 2 - imageWidth / 2, height / 2 - imageWidth / 2, width / 2 - imageWidth / 2 + imageWidth, height / 2 - imageWidth / 2 + imageWidth)
        // use closes the stream once compression returns or throws.
        output.use { img.compressToJpeg(rect, 20, it) }
        Log.e("compressToJpeg", "cost = " + (System.currentTimeMillis() - startTime) + " , " + fileName)
    }

    /**
     * Native entry points: they return nothing, so results come back only through the destination
     * array the caller allocates and passes in.
     */
    external fun yuvI420ToARGBWithScale(argb: ByteArray, y: ByteBuffer, strideY: Int, u: ByteBuffer, strideU: Int, v: ByteBuffer, strideV: Int, width: Int, height: Int, scale: Int)
    external fun yuvI420ToRGBAIPhone(i420Src: ByteArray, width: Int, height: Int, dst_stride: Int, rgbaDst: ByteArray)
    external fun yuvI420ToNV21(i420Src: ByteArray, width: Int, height: Int, nv21Dst: ByteArray)
    external fun yuvI420ToNv12(i420Src: ByteArray, width: Int, height: Int, nv12Dst: ByteArray)
    external fun yuvI420ToRGBAMac(i420Src: ByteArray, width: Int, height: Int, dst_stride: Int, rgbaMacDst: ByteArray)
    external fun yuvI420ToARGBMac(i420Src: ByteArray, width: Int, height: Int, dst_stride: Int, argbMacDst: ByteArray)
    external fun yuvARGBMacToI420(argbMacSrc: ByteArray, width: Int, height: Int, i420Dst: ByteArray)
    external fun yuvRGB24ToARGB(rgb24Src: ByteArray, width: Int, height: Int, dst_stride: Int, argbDst: ByteArray)
    external fun yuvRGB24ToI420(rgb24Src: ByteArray?, width: Int, height: Int, i420Dst: ByteArray?)

    /**
     * The empty deprecation message still makes each call compile with a warning.
     */
    @Deprecated("")
    external fun yuvMirrorI420(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray)

    external fun yuvCompress(nv21Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray, dst_width: Int, dst_height: Int, mode: Int, degree: Int, isMirror: Boolean)
    external fun yuvCropI420(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray, dst_width: Int, dst_height: Int, left: Int, top: Int)
    external fun yuvI420Copy(i420Src: ByteArray?, width: Int, height: Int, dst_stride: Int, i420Dst: ByteArray?)
    external fun yuvMirrorI420LeftRight(i420Src: ByteArray?, width: Int, height: Int, i420Dst: ByteArray?)
    external fun yuvMirrorI420UpDown(i420Src: ByteArray?, width: Int, height: Int, i420Dst: ByteArray?)
    external fun yuvNV12ToI420(nv12Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray)

    /**
     * 函数功能：处理nv21类型格式
     */
    external fun yuvNV21ToI420(nv21Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray)
    external fun yuvRotateI420(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray, degree: Int)
    external fun yuvScaleI420(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray, dstWidth: Int, dstHeight: Int, mode: Int)
    external fun yuvNV21ToI420AndRotate(nv21Src: ByteArray?, width: Int, height: Int, i420Dst: ByteArray?, degree: Int)

    /**
     * 函数功能：按colorFormat（I420/NV21/NV12）将各平面的数据拷贝为连续的YUV420数组。
     */
    fun getDataFromImage(imageCropRect: Rect, planes: Array<Image.Plane>, colorFormat: Int, width: Int, height: Int): ByteArray {
        // Same plane walk as yuvI420ToNV21(Image, Int), but NV12 is also handled and the output is
        // always width*height*3/2 bytes from the given dimensions. Those dimensions must fit
        // inside the planes from the crop origin.
        val rowData = ByteArray(planes[0].rowStride)
        // 写入位置和步长在各平面间延续，未匹配的格式沿用上一平面的值
        var channelOffset = 0
        var outputStride = 1
        val out = ByteArray(width * height * 3 / 2)
        for (planeIndex in planes.indices) {
            when (planeIndex) {
                0 -> {
                    channelOffset = 0
                    outputStride = 1
                }
                // NV12 is NV21 with the chroma order swapped: U at width*height and V one byte
                // later, both at stride 2. For 4x2, Y fills 0..7, U lands at 8 and 10, and V at 9
                // and 11.
                1 -> if (colorFormat == COLOR_FORMAT_I420) {
                    channelOffset = width * height
                    outputStride = 1
                } else if (colorFormat == COLOR_FORMAT_NV21) {
                    channelOffset = width * height + 1
                    outputStride = 2
                } else if (colorFormat == COLOR_FORMAT_NV12) {
                    channelOffset = width * height
                    outputStride = 2
                }
                2 -> if (colorFormat == COLOR_FORMAT_I420) {
                    // width*height*1.25 skips luma plus the quarter-size U plane; toInt()
                    // truncates, which is exact for even sizes, e.g. 4x2 gives 10.
                    channelOffset = (width * height * 1.25).toInt()
                    outputStride = 1
                } else if (colorFormat == COLOR_FORMAT_NV21) {
                    channelOffset = width * height
                    outputStride = 2
                } else if (colorFormat == COLOR_FORMAT_NV12) {
                    channelOffset = width * height + 1
                    outputStride = 2
                }
            }
            val buffer = planes[planeIndex].buffer
            val rowStride = planes[planeIndex].rowStride
            val pixelStride = planes[planeIndex].pixelStride
            // 色度平面宽高减半
            val shift = if (planeIndex == 0) 0 else 1
            val w = if (planeIndex == 0) width else width shr 1
            val h = if (planeIndex == 0) height else height shr 1
            // Each plane's buffer position is moved here and by the reads below, so every call
            // seeks again before copying.
            buffer.position((imageCropRect.top shr shift) * rowStride + (imageCropRect.left shr shift) * pixelStride)
            var row = 0
            while (row < h) {
                val length: Int
                if (pixelStride == 1 && outputStride == 1) {
                    length = w
                    buffer[out, channelOffset, length]
                    channelOffset += length
                } else {
                    // General case that works for packed, padded or with a different output stride
                    length = (w - 1) * pixelStride + 1
                    buffer[rowData, 0, length]
                    var col = 0
                    while (col < w) {
                        out[channelOffset] = rowData[col * pixelStride]
                        channelOffset += outputStride
                        col++
                    }
                }
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length)
                }
                row++
            }
        }
        return out
    }

    external fun yuvNV12ToI420AndRotate(nv12Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray?, degree: Int)
    external fun yuvI420ToUYVY(i420Src: ByteArray, width: Int, height: Int, dst_stride: Int, uyvyDst: ByteArray)

    /**
     * @describe 用途：取出Image的裁剪区域与各平面，按colorFormat拷贝为连续的YUV420数组。
     */
    fun getDataFromImage(image: Image, colorFormat: Int, width: Int, height: Int): ByteArray {
        // Delegates with the Image's own crop rectangle and planes; width and height remain the
        // caller's, not cropRect's.
        val cropRect = image.cropRect
        val planes = image.planes
        return getDataFromImage(cropRect, planes, colorFormat, width, height)
    }

    /**
     * Performs the same crop-aware copy as getDataFromImage(Rect, ...) for the same arguments,
     * returning a new width*height*3/2 array and leaving each plane buffer's position moved by the
     * reads.
     */
    fun getDataFromCopyImage(imageCropRect: Rect, planes: Array<Image.Plane>, colorFormat: Int, width: Int, height: Int): ByteArray {
        val rowData = ByteArray(planes[0].rowStride)
        // 写入位置和步长在各平面间延续，未匹配的格式沿用上一平面的值
        var channelOffset = 0
        var outputStride = 1
        val out = ByteArray(width * height * 3 / 2)
        for (planeIndex in planes.indices) {
            when (planeIndex) {
                0 -> {
                    channelOffset = 0
                    outputStride = 1
                }
                1 -> if (colorFormat == COLOR_FORMAT_I420) {
                    channelOffset = width * height
                    outputStride = 1
                } else if (colorFormat == COLOR_FORMAT_NV21) {
                    channelOffset = width * height + 1
                    outputStride = 2
                } else if (colorFormat == COLOR_FORMAT_NV12) {
                    channelOffset = width * height
                    outputStride = 2
                }
                2 -> if (colorFormat == COLOR_FORMAT_I420) {
                    channelOffset = (width * height * 1.25).toInt()
                    outputStride = 1
                } else if (colorFormat == COLOR_FORMAT_NV21) {
                    channelOffset = width * height
                    outputStride = 2
                } else if (colorFormat == COLOR_FORMAT_NV12) {
                    channelOffset = width * height + 1
                    outputStride = 2
                }
            }
            val buffer = planes[planeIndex].buffer
            val rowStride = planes[planeIndex].rowStride
            val pixelStride = planes[planeIndex].pixelStride
            // 色度平面宽高减半
            val shift = if (planeIndex == 0) 0 else 1
            val w = if (planeIndex == 0) width else width shr 1
            val h = if (planeIndex == 0) height else height shr 1
            buffer.position((imageCropRect.top shr shift) * rowStride + (imageCropRect.left shr shift) * pixelStride)
            var row = 0
            while (row < h) {
                val length: Int
                if (pixelStride == 1 && outputStride == 1) {
                    length = w
                    buffer[out, channelOffset, length]
                    channelOffset += length
                } else {
                    // General case that works for packed, padded or with a different output stride
                    length = (w - 1) * pixelStride + 1
                    buffer[rowData, 0, length]
                    var col = 0
                    while (col < w) {
                        out[channelOffset] = rowData[col * pixelStride]
                        channelOffset += outputStride
                        col++
                    }
                }
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length)
                }
                row++
            }
        }
        return out
    }

    /**
     * 函数功能：根据MediaCodec解码出来的字节数组，帮助找到对齐的realWidth和realHeight；
     */
    fun getYUVAlignWidthAndAlignHeight(videoWidth: Int, videoHeight: Int, buffer: ByteArray, alignW: Int, alignH: Int): IntArray {
        // Returns [width, height]: the video size when its 4:2:0 byte count already equals
        // buffer.size, otherwise the aligned dimensions found below.
        var align_width = alignW
        var align_height = alignH
        val results = IntArray(2)
        // A search runs only when alignH is 0; a non-zero alignH is used as given, together with
        // alignW.
        if (align_height == 0) {
            if (align_width == 0) {
                // Try column multiples 16, 32, 64 and 128, and for each, row multiples from 16 up
                // to it, rounding the size up to those multiples. For 1920x1080 with a
                // 3133440-byte buffer, the first pair matches: 1080 rounds up to 1088, and
                // 1920*1088*3/2 equals that size.
                var tmp_a = 16
                while (tmp_a <= 128) {
                    var tmp_b = 16
                    while (tmp_b <= tmp_a) {
                        align_width = tmp_a * ((videoWidth - 1) / tmp_a + 1)
                        align_height = tmp_b * ((videoHeight - 1) / tmp_b + 1)
                        if (align_width * align_height * 3 / 2 == buffer.size) {
                            break
                        }
                        tmp_b = tmp_b shl 1
                    }
                    // The match test repeats here to stop the outer loop too, since the inner
                    // break leaves only the inner one.
                    if (align_width * align_height * 3 / 2 == buffer.size) {
                        break
                    }
                    tmp_a = tmp_a shl 1
                }
            } else {
                // With the column alignment given, only the row multiple is searched, again over
                // 16 to 128.
                var tmp2 = 16
                while (tmp2 <= 128) {
                    align_height = tmp2 * ((videoHeight - 1) / tmp2 + 1)
                    if (align_width * align_height * 3 / 2 == buffer.size) {
                        break
                    }
                    tmp2 = tmp2 shl 1
                }
            }
            // When no multiple fits, this falls back to the plain video size rather than the last
            // candidate tried.
            if (align_width * align_height * 3 / 2 != buffer.size) {
                align_width = videoWidth
                align_height = videoHeight
            }
        }
        var real_width = videoWidth
        var real_height = videoHeight
        if (videoWidth * videoHeight * 3 / 2 != buffer.size) { // shape错了
            real_width = align_width
            real_height = align_height
        }
        results[0] = real_width
        results[1] = real_height
        return results
    }

    /**
     * 函数功能：帮助根据视频的宽高，将传入的updateMediaFormat，进行宽高的修改；
     */
    fun updateMediaFormatVideoSize(width: Int, height: Int, updateMediaFormat: MediaFormat) {
        // Non-positive sizes are ignored, and a key is written only when its value differs from
        // the current one.
        if (width > 0 && width != updateMediaFormat.getInteger(MediaFormat.KEY_WIDTH)) {
            updateMediaFormat.setInteger(MediaFormat.KEY_WIDTH, width)
        }
        if (height > 0 && height != updateMediaFormat.getInteger(MediaFormat.KEY_HEIGHT)) {
            updateMediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height)
        }
    }

    /**
     * @describe 用途：原始yuv数据，转换成i420, 提供宽高基本数据表示，
     *
     * @param out_scale_width  输出的宽
     * @param out_scale_height 输出的高
     */
    fun yuvToI420AndRotateAndScale(src_data: ByteArray, outputFormat: MediaFormat, src_rotate: Int, outI420: ByteArray, out_scale_width: Int, out_scale_height: Int): Int {
        // Gathers crop, stride and slice height from the decoder's output format and passes them,
        // with a data offset of 0, to the native converter, returning its result. video_width and
        // video_height are only logged.
        val video_width = 1
        val video_height = 1
        val color_format = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT)
        val width = outputFormat.getInteger(MediaFormat.KEY_WIDTH)
        val height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT)

        Log.e("宽高对比", "native video_width=" + video_width + " video_height=" + video_height + " width=" + width + " height=" + height + " color_format=" + color_format + " src_data_size=" + src_data.size + " \noutputFormat=" + outputFormat)
        var crop_top = 0
        var crop_bottom = 0
        var crop_left = 0
        var crop_right = 0
        // The four crop keys are read together; if any read throws, all four are reset to the full
        // frame, e.g. 0..1919 by 0..1079 for 1920x1080.
        try {
            crop_left = outputFormat.getInteger("crop-left")
            crop_right = outputFormat.getInteger("crop-right")
            crop_top = outputFormat.getInteger("crop-top")
            crop_bottom = outputFormat.getInteger("crop-bottom")
        } catch (e: Exception) {
            Log.e("rect get", e.message, e)
            crop_top = 0
            crop_right = width - 1
            crop_bottom = height - 1
            crop_left = 0
        }

        // 对齐的宽高
        var stride = width
        var slice_height = height
        // KEY_STRIDE and KEY_SLICE_HEIGHT exist from API 23, so older devices keep width and
        // height.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                if (outputFormat.containsKey(MediaFormat.KEY_STRIDE)) {
                    stride = outputFormat.getInteger(MediaFormat.KEY_STRIDE)
                }
            } catch (e: Exception) {
                Log.e("KEY_STRIDE", e.message, e)
                // A failed stride read yields 0, which the clamp below turns back into width.
                stride = 0
            }
            try {
                if (outputFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) {
                    slice_height = outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT)
                }
            } catch (e: Exception) {
                Log.e("KEY_SLICE_HEIGHT", e.message, e)
            }
        }
        // Stride and slice height may only pad the frame: values below width or height are raised
        // to them, so a stride of 1900 for a 1920-wide frame becomes 1920.
        if (stride == 0 || stride < width) {
            stride = width
        }
        if (slice_height == 0 || slice_height < height) {
            slice_height = height
        }
        // For a 90 or 270 degree rotation, the crop's right and bottom come from the swapped
        // sizes, and any padding read above is dropped as stride and slice height return to width
        // and height.
        if (src_rotate == 90 || src_rotate == 270) { // 横竖交换
            crop_bottom = width - 1
            crop_right = height - 1
            stride = width
            slice_height = height
        }
        return yuvToI420AndRotateAndScale_(src_data, width, height, color_format, crop_top, crop_bottom, crop_left, crop_right, 0, slice_height, stride, src_rotate, outI420, out_scale_width, out_scale_height)
    }

    /**
     * Its Int result goes back unchanged through the Kotlin wrapper above.
     */
    external fun yuvToI420AndRotateAndScale_(
            src_data: ByteArray, src_width: Int, src_height: Int, src_color_format: Int, crop_top: Int, crop_bottom: Int, crop_left: Int, crop_right: Int, data_offset: Int, slice_height: Int, stride: Int, src_rotate: Int, outI420: ByteArray, out_scale_width: Int, out_scale_height: Int): Int

    /**
     * More native conversions that return nothing; nullable parameters let a null array reach the
     * native side.
     */
    external fun yuvI420ToRGB24(i420Src: ByteArray?, width: Int, height: Int, rgb24Dst: ByteArray?)
    external fun yuvNV12ToRGB565(nv12Src: ByteArray?, width: Int, height: Int, rgb565Dst: ByteArray?)
    external fun yuvUYVYToI420(uyvySrc: ByteArray?, width: Int, height: Int, i420Dst: ByteArray?)
    external fun yuvI420ToYUY2(i420Src: ByteArray?, width: Int, height: Int, dst_stride: Int, yuy2Dst: ByteArray?)
    external fun yuvYUY2ToI420(yuy2Src: ByteArray?, width: Int, height: Int, i420Dst: ByteArray?)
    external fun yuvI420ToYV12(i420Src: ByteArray?, width: Int, height: Int, dst_stride: Int, yv12Dst: ByteArray?)
    external fun yuvYV12ToI420(yv12Src: ByteArray?, width: Int, height: Int, i420Dst: ByteArray?)
    external fun yuvI420ToARGB4444(i420Src: ByteArray?, width: Int, height: Int, dst_stride: Int, argb4444Dst: ByteArray?)
    external fun yuvI420ToARGB1555(i420Src: ByteArray?, width: Int, height: Int, dst_stride: Int, argb1555Dst: ByteArray?)
    external fun yuvI420ToARGB(i420Src: ByteArray?, width: Int, height: Int, dst_stride: Int, argbDst: ByteArray?)
    external fun yuvI420ToRGB565(i420Src: ByteArray?, width: Int, height: Int, rgb565Dst: ByteArray?)

    external fun yuvI420ToRGB565Android(i420Src: ByteArray, width: Int, height: Int, rgb565Dst: ByteArray)
}
