/*
 * Looks up the characteristics of each camera id in list order and stops at the first whose lens
 * direction equals the requested value.
 */
package com.cytelix.core.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

object CameraUtil {
    /** 第一个朝向为 facing (CameraCharacteristics.LENS_FACING_*) 的相机 id, 没有则为 null */
    fun getFirstCameraIdFacing(cameraManager: CameraManager, facing: Int): String? {
        return cameraManager.cameraIdList.firstOrNull {
            // A camera without LENS_FACING gives null, which never equals an Int, so it is
            // skipped.
            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
        }
    }
}
