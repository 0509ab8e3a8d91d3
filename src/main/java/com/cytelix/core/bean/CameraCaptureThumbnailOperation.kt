/*
 * Pairs an operation code with the video it concerns, which may be null.
 */
package com.cytelix.core.bean

data class CameraCaptureThumbnailOperation(
    val operation: Int,
    val cameraCaptureVideo: CameraCaptureVideo?
)
