/*
 * Records an encoded frame's output PTS, source presentationTimeUs, encoded-buffer flags and video
 * path; equality and hashing use only the three numeric fields.
 */
package com.cytelix.core.mediacodec

data class FrameSnapshot(
    val pts: Long = 0L,            // 写入媒体时 PTS
    var realPts: Long = 0L,     // 原始帧 presentationTimeUs
    val markUse: Boolean = false,  // 已经用过
    var flags: Int = 0,  // 编码后数据的标志
    var videoPath: String = "",  // 对应的视频地址
) {
    // 只比较 pts、realPts 和 flags
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FrameSnapshot

        if (pts != other.pts) return false
        if (realPts != other.realPts) return false
        if (flags != other.flags) return false

        return true
    }

    override fun hashCode(): Int {
        // realPts and flags are var yet hashed, so changing them while the snapshot is in a hash
        // set or map loses it.
        var result = pts.hashCode()
        result = 31 * result + realPts.hashCode()
        result = 31 * result + flags
        return result
    }

    override fun toString(): String {
        return "FrameSnapshot(pts=$pts, originPts=$realPts, flags=$flags)"
    }

}
