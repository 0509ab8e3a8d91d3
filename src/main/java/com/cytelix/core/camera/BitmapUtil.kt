package com.cytelix.core.camera

object BitmapUtil {
    /** I420 (Y, U, V) 转 NV21 (Y, VU 交错), 供 YuvImage 使用 */
    fun I420Tonv21(i420: ByteArray, width: Int, height: Int): ByteArray {
        val ySize = width * height
        val chromaSize = ySize / 4
        val nv21 = ByteArray(ySize * 3 / 2)
        System.arraycopy(i420, 0, nv21, 0, ySize)
        for (i in 0 until chromaSize) {
            nv21[ySize + 2 * i] = i420[ySize + chromaSize + i]
            nv21[ySize + 2 * i + 1] = i420[ySize + i]
        }
        return nv21
    }
}
