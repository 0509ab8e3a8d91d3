/*
 * Holds one captured frame as I420 bytes with its size, index, rotation and time step.
 */
package com.cytelix.core.bean

import com.cytelix.core.util.Rotation

data class CameraCaptureImage(
    val i420bytes: ByteArray,
    val width: Int,
    val height: Int,
    val frameIndex: Int,
    val rotation: Rotation,
    val frameDeltaTimeUs: Double,
)
