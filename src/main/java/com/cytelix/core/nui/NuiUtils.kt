/*
 * Derives a stable device id: an MD5 name-based UUID of manufacturer, model and build fingerprint.
 */
package com.cytelix.core.nui

import android.os.Build
import java.util.UUID

object NuiUtils {

    /**
     * 语音 SDK 使用的设备标识：由设备型号与系统指纹生成，同一设备上保持不变
     */
    fun getDeviceId(): String {
        return UUID.nameUUIDFromBytes((Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT).toByteArray()).toString()
    }
}
