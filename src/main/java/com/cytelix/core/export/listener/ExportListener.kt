/*
 * Callback contract that reports an export's progress, its final output path or an error.
 */
package com.cytelix.core.export.listener

/**
 * 导出进度监听接口
 */
interface ExportListener {
    fun onProgress(progress: Int)
    fun onComplete(outputPath: String)
    fun onError(message: String)
}
