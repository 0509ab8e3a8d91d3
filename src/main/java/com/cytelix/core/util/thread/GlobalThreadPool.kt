/*
 * Runs work on one shared, lazily created pool. SynchronousQueue hands each task straight to an
 * idle or new thread, and a thread that sits idle for 60 seconds ends.
 */
package com.cytelix.core.util.thread

import java.util.concurrent.ExecutorService
import java.util.concurrent.FutureTask
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object GlobalThreadPool {
    private val executorService: ExecutorService by lazy {
        ThreadPoolExecutor(
            0, Int.MAX_VALUE,60L, TimeUnit.SECONDS, SynchronousQueue()
        )
    }

    fun execute(thread: Thread) {
        executorService.execute(thread)
    }


    fun submit(runnable: Runnable) {
        // The returned Future is dropped, so callers cannot wait on the result.
        executorService.submit(runnable)
    }

    fun <T> submit(futureTask: FutureTask<T>) {
        executorService.submit(futureTask)
    }
}
