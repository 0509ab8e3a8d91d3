/*
 * Collects top-level Android helpers for dp and px conversion, toasts, short vibrations, lenient
 * number parsing, duration formatting and a network check that gates a callback. The image
 * decoders take the image's pixel size as arguments, which the bounds-only readers here can
 * supply, and use it to pick a power-of-two sample size, while GIFs are drawn as one frame.
 * saveVideoToAlbum chains copy and then refreshAlbum on a background thread and continues only
 * when copy returns a non-empty path. Nothing here keeps state of its own beyond what it reads
 * from the system and the application context.
 */
package com.cytelix.core.util

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Movie
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.util.TypedValue
import com.bumptech.glide.Glide
import com.cytelix.core.R
import com.cytelix.module_base.AppContext
import com.cytelix.module_base.util.NetworkUtil
import com.cytelix.module_base.util.ToastUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutionException
import kotlin.concurrent.thread

/**
 * Converts with the system display metrics, not a given context's, so every caller gets the same
 * device density.
 */
val Float.dp: Float
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this,
            Resources.getSystem().displayMetrics)

/**
 * The Int form truncates: 10.dp at density 2.75 gives 27.5, returned as 27.
 */
val Int.dp: Int
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(),
            Resources.getSystem().displayMetrics).toInt()

/**
 * Plain-function forms of the dp extensions share one JVM name and are told apart by parameter
 * type.
 */
@JvmName("getDpOf")
fun getDp(value: Float): Float = value.dp

@JvmName("getDpOf")
fun getDp(value: Int): Int = value.dp

/**
 * Unlike dp, scales by the density of the context passed in.
 */
fun Int.px(context: Context): Int {
    // the full density scales, and only the result is truncated
    val scale = context.getResources().getDisplayMetrics().density
    // E.g. a density of 2.75 gives 10.px = 27, and 0.75 gives 7.
    return (this * scale).toInt()
}

fun toast(context: Context, string: String) {
    ToastUtil.showToast(string)
}

fun toast( str: String) {
    ToastUtil.showToast(str)
}

@JvmName("contextToast")
fun Context.toast(str: String) {
    ToastUtil.showToast(str)
}

/**
 * A null receiver or any text the parser rejects yields zero, so zero can't be told apart from a
 * real "0".
 */
fun String?.safeParseFloat(): Float {
    return try {
        this?.toFloat() ?: 0f
    } catch (t: Throwable) {
        0f
    }
}

fun String?.safeParseLong(): Long {
    return try {
        this?.toLong() ?: 0L
    } catch (t: Throwable) {
        0L
    }
}

/**
 * Decimal text such as "1.5" is rejected by toInt and so gives 0.
 */
fun String?.safeParseInt(): Int {
    return try {
        this?.toInt() ?: 0
    } catch (t: Throwable) {
        0
    }
}
fun Context.justVibrate(milliseconds: Long = 30) {
    // Below API 26 the call does nothing; the cast is a safe cast, so a missing vibrator service
    // is skipped too.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(
                VibrationEffect.createOneShot(milliseconds, 5)
        )
    }
}

@JvmName("justVibrateOf")
fun justVibrate(context: Context, milliseconds: Long = 30) = context.justVibrate(milliseconds)

object ExtUtil {
    // lower-case hex MD5 of the UTF-8 bytes, used as a cache key
    fun computeMD5(string: String): String =
        MessageDigest.getInstance("MD5").digest(string.toByteArray()).joinToString("") { "%02x".format(it) }
}


/**
 * A null receiver gives an empty buffer. Otherwise the bytes from 0 up to the source's limit are
 * copied, and the copy is flipped so it is ready to read from position 0. The source is left
 * rewound to position 0.
 */
fun ByteBuffer?.deepCopy(): ByteBuffer {
    if (this == null) return ByteBuffer.allocate(0)
    val dst = ByteBuffer.allocate(capacity())
    rewind()
    dst.put(this)
    rewind()
    dst.flip()
    return dst
}

fun saveVideoToAlbum(path: String, context: Context, success: ((destPath: String) -> Unit)? = null) {
    // Runs on a new thread, so success is invoked off the main thread.
    thread {
        val albumPath =
            Environment.getExternalStorageDirectory().absolutePath + File.separator + "DCIM/Camera"
        val dir = File(albumPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // A millisecond timestamp names the file, so two saves in the same millisecond would pick
        // the same path.
        val destPath = albumPath + File.separator + System.currentTimeMillis() + ".mp4"
        if (copy(path, destPath).isEmpty()) return@thread
        refreshAlbum(context, destPath)
        success?.invoke(destPath)
    }
}

/**
 * Returns the destination path on success and an empty string when any exception is thrown,
 * streaming through an 8 KiB buffer.
 */
fun copy(srcPathStr: String?, desPathStr: String): String {
    var result = ""
    try {
        File(desPathStr).createNewFile()
        val inputStream = FileInputStream(srcPathStr)
        val fileOutputStream = FileOutputStream(desPathStr)
        val datas = ByteArray(1024 * 8)
        var len = 0
        while (inputStream.read(datas).also { len = it } != -1) {
            fileOutputStream.write(datas, 0, len)
        }
        inputStream.close()
        fileOutputStream.close()
        result = desPathStr
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return result
}

fun refreshAlbum(context: Context, filePath: String?) {
    // Asks the media scanner to index the new file so that gallery apps can list it.
    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
    val uri = Uri.fromFile(File(filePath))
    intent.data = uri
    context.sendBroadcast(intent)
}

@Throws(InterruptedException::class, ExecutionException::class)
fun loadBitmapFromGlide(context: Context, imagePath: String, surfaceWidth: Int,surfaceHeight:Int): Bitmap {
    // Blocks the calling thread until Glide finishes decoding; the declared exceptions come from
    // the future's get.
    return Glide.with(context)
        .load(imagePath)
        .asBitmap()
        .fitCenter()
        .into(surfaceWidth,surfaceHeight).get()

}

fun imagePathToBitmap(
    filePath: String, imageWidth: Int, imageHeight: Int, surfaceWidth: Int,surfaceHeight: Int): Bitmap = when {
    // The suffix check is case-sensitive, so ".GIF" goes to loadBitmap. Only the frame at the
    // movie's current time is drawn, into an ARGB_8888 bitmap of the given size.
    filePath.endsWith(".gif") -> {
        val movie = Movie.decodeFile(filePath)
        val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        movie.draw(canvas, 0f, 0f)
        bitmap
    }
    else -> loadBitmap(filePath,imageWidth,imageHeight,surfaceWidth,surfaceHeight)
}
/**
 * For example, a 4000x3000 image on a 1080x1920 surface has a limit of 2420; 4000 exceeds it, so
 * the sample size becomes 2, and 2000 fits, giving roughly a 2000x1500 decode.
 */
fun loadBitmap(imagePath: String,imageWidth: Int, imageHeight: Int,surfaceWidth:Int,surfaceHeight:Int):Bitmap{
    val options: BitmapFactory.Options = BitmapFactory.Options()
    var sampleSize = 1
    var imageMaxSize = imageWidth.coerceAtLeast(imageHeight)
    val surfaceMaxSize = surfaceWidth.coerceAtLeast(surfaceHeight) + 500
    // double the sample size until the image fits the surface plus a margin
    while (imageMaxSize > surfaceMaxSize) {
        sampleSize *= 2
        imageMaxSize = imageWidth.coerceAtLeast(imageHeight) / sampleSize
    }
    options.inSampleSize = sampleSize
    val decodeBitmap = BitmapFactory.decodeFile(imagePath, options)
    Log.e("loadBitmap", "imageWidth = ${imageWidth} , imageHeight = ${imageHeight} , surfaceWidth = ${surfaceWidth} , surfaceHeight = ${surfaceHeight} , sampleSize = ${sampleSize} , finalWidth = ${decodeBitmap.width} , finalHeight = ${decodeBitmap.height} ,")
    return decodeBitmap
}
fun getImageWidthHeight(path: String?): IntArray {
    val options = BitmapFactory.Options()
    // Reads only the header, so no pixel memory is allocated.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(path, options)
    return intArrayOf(options.outWidth, options.outHeight)
}

fun getImageWidthHeightAdjustRotation(imagePath:String): IntArray {
    val widthHeight = IntArray(2)
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(imagePath, options);
    val rotation = Rotation.fromInt(ExifInterfaceCompat.getExifOrientation(imagePath))

    // A quarter-turn EXIF rotation swaps the pair so that it matches the image as displayed.
    if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
        widthHeight[0] = options.outHeight
        widthHeight[1] = options.outWidth
    } else {
        widthHeight[0] = options.outWidth
        widthHeight[1] = options.outHeight
    }
    return widthHeight;
}


@Suppress("UNCHECKED_CAST")
fun <T: Parcelable> copyParcelable(input: Parcelable): T {
    // Writes the object into a Parcel and reads it back with the input's class loader, producing a
    // separate instance; the parcel is recycled whether or not reading succeeded.
    val p = Parcel.obtain()
    var copy: T? = null
    try {
        p.writeParcelable(input, 0)
        p.setDataPosition(0)
        copy = p.readParcelable<Parcelable>(input::class.java.classLoader) as? T
    }
    catch (e: Throwable) {
        // the copy stays null on failure
    }

    p.recycle()
    return copy as T
}
fun formatVoiceDuration(durationMs: Int): String {
    return formatVoiceRoundDuration(durationMs)
}
private fun formatVoiceRoundDuration(duration: Int): String {
    // rint rounds halves to even: 1500 ms gives 2 and 2500 ms also gives 2.
    val round = Math.rint(duration / 1000.toDouble()).toInt()
    if (round in 0..59) {
        return round.toString() + "\""
    } else {
        // For example, 75400 ms rounds to 75 and is shown as 1'15".
        return (round / 60).toString() + "'" + (round % 60) + "\""
    }
}

fun formatSeconds(seconds: Long): String {
    // For example, 45 gives "00:45", 125 gives "02:05", and 3725 gives "01:02:05".
    return when {
        seconds <= 0 -> "00:00"
        seconds < 60 -> String.format(Locale.getDefault(), "00:%02d", seconds % 60)
        seconds < 60 * 60 -> String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % (60))
        else -> String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
    }
}

fun checkNetWorkAvailable(callback: () -> Unit) {
    // The callback runs synchronously and only when connected; otherwise the user sees the
    // network-error toast instead.
    if (NetworkUtil.isConnected(AppContext.instance())) {
        callback.invoke()
    } else {
        ToastUtil.showToast(AppContext.instance().getString(R.string.error_network))

    }
}
