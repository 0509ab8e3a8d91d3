/*
 * Holds codec MIME constants and finds the first encoder that lists a given MIME type, scanning
 * MediaCodecList in index order.
 */
package com.cytelix.core.mediacodec

import android.media.MediaCodecInfo
import android.media.MediaCodecList

object MediaCodecSupport {

    val H264_MIME = "video/avc"
    val AAC_MIME = "audio/mp4a-latm"


    val OMX_GOOGLE_AAC_ENCODER = "OMX.google.aac.encoder"

    /**
     *  是否支持mime 编码
     */
    fun isSupport(mimeType: String): MediaCodecInfo? {
        val codecCount = MediaCodecList.getCodecCount()
        if (codecCount > 0) {
            for (i in 0 until codecCount) {
                val m: MediaCodecInfo = MediaCodecList.getCodecInfoAt(i)
                if (!m.isEncoder) {  // 排除解码器
                    continue
                }
                val supportedTypes = m.supportedTypes
                for (j in supportedTypes.indices) {
                    // The match ignores case, so "VIDEO/AVC" finds the same encoder as H264_MIME.
                    if (supportedTypes[j].equals(mimeType, true)) {
                        return m  // 表示支持该编码
                    }
                }
            }
        }
        // Null means no encoder lists the type, including when the codec count is zero.
        return null
    }
}
