/*
 * Base for Callable<String> export tasks, holding a cancel flag for subclasses and an optional
 * progress listener.
 */
package com.cytelix.core.export.task.base

import java.util.concurrent.Callable

/**
 * 导出任务基类
 */
abstract class BaseExportTask : Callable<String> {

    protected var cancel = false

    fun cancel() {
        // The listener is dropped so nothing more is reported through it.
        progressListener = null
        cancel = true
    }

    var progressListener: ProgressListener? = null

    interface ProgressListener {
        fun onProgress(progress: Int)
    }
}
