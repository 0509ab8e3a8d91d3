/*
 * Pairs an output width and height with an android.media.MediaFormat.
 */
package com.cytelix.core.bean

import android.media.MediaFormat

data class VideoFrameInfo(
    val outputWidth: Int,
    val outputHeight: Int,
    val mediaFormat: MediaFormat,
)
