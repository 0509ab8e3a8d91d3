/*
 * Holds the outcome of a seek's cache preparation: the target pts and file to decode, a playback
 * start pts, and whether it was canceled.
 */
package com.cytelix.core.mediacodec

data class CameraSeekCacheResult(
    var targetPts: Long = 0,
    var startPlayPts: Long = 0,
    var canceled: Boolean = false,
    var videoPath: String = "",
) {
    override fun toString(): String {
        return "CameraSeekCacheResult(targetPts=$targetPts, startPlayPts=$startPlayPts, canceled=$canceled, videoPath='$videoPath')"
    }
}
