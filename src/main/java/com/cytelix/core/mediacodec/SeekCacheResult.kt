package com.cytelix.core.mediacodec

/** seek缓存命中结果。 */
data class SeekCacheResult(
    var targetPts: Long = 0L,
    var startPlayPts: Long = 0L,
    var cacheHit: Boolean = false,
    var canceled: Boolean = false
)
