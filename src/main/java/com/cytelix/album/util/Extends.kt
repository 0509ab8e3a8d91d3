/*
 * Converts dp values to pixels, and reads how long a GIF file's animation runs, caching that
 * length per path.
 */
package com.cytelix.album.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Movie
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.HashMap

/**
 * Uses the system display metrics, so no Context is needed. For example, at density 2.0, 10f.dp is
 * 20f.
 */
val Float.dp: Float
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)

/**
 * Truncates after conversion. At density 1.5, 3.dp is 4.5, which becomes 4.
 */
val Int.dp: Int
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics).toInt()

/**
 * Does the same conversion through the given context's density, and also truncates.
 */
fun Int.px(context: Context): Int {
    return (this * context.resources.displayMetrics.density).toInt()
}

/**
 * Keyed by path. Once a duration is stored, it is returned without reading the file again, even if
 * the file changes.
 */
private val gifDurationCache: MutableMap<String, Int> = HashMap()

fun getGifDuration(path: String): Int {
    // An empty path returns the 1000 ms default and is not cached.
    if (TextUtils.isEmpty(path)) return 1000
    if (gifDurationCache.containsKey(path)) return gifDurationCache[path]!!
    var duration = 1000
    val start = System.currentTimeMillis()
    var inputStream: InputStream? = null
    try {
        inputStream = FileInputStream(File(path))
        // Takes available() as the file size and reads the whole file into memory before Movie
        // decodes it.
        val size = inputStream.available()
        val array = ByteArray(size)
        inputStream.read(array)
        val gif = Movie.decodeByteArray(array, 0, array.size)
        val result = gif.duration()
        // A zero or negative duration from Movie keeps the 1000 ms default.
        if (result > 0) {
            duration = result
        }
    } catch (e: Exception) {
        // unreadable or undecodable files fall back to the default duration
    } finally {
        try {
            inputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    // Fallback values are cached as well, so a failing path is not tried again.
    gifDurationCache[path] = duration
    Log.e("gifDuration", "cost = ${System.currentTimeMillis() - start}")
    return duration
}
