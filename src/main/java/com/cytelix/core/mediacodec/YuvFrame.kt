/*
 * Immutable-size YUV frame with dimensions, presentation timestamp and flags.
 */
package com.cytelix.core.mediacodec

/**
 * YUV 帧数据
 */
data class YuvFrame(
    val yuvData:ByteArray? = null,
    val yuvWidth:Int = 0,
    val yuvHeight:Int = 0,
    var pts: Long = 0,
    var flags: Int = 0,
){
    /**
     * Prints only the buffer size, not its bytes.
     */
    override fun toString(): String {
        return "YuvFrame(dataSize=${yuvData?.size}, yuvWidth=$yuvWidth, yuvHeight=$yuvHeight, pts=$pts, flags=$flags)"
    }
}
