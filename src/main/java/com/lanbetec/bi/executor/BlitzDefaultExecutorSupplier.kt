/*
 * Holds one process-wide thread pool for the SDK's background work, created lazily. The pool's
 * core size equals its maximum, so tasks start on new threads until all of them are busy. Only
 * after that do tasks wait in the PriorityBlockingQueue, ordered by BlitzPriority. A task that is
 * not a BlitzPriorityRunnable gives null, which compareBy orders ahead of any priority.
 */
package com.lanbetec.bi.executor

import android.os.Process
import java.util.concurrent.Executor
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Process-wide executors of the SDK. Background tasks run on background-priority threads; queued
 * ones start in the order of their BlitzPriority.
 */
internal class BlitzDefaultExecutorSupplier private constructor() {

    /**
     * Twice the number of cores: on 8 cores the pool has 16 threads.
     */
    private val mThreadCount = Runtime.getRuntime().availableProcessors() * 2

    private val mBackgroundTasks = ThreadPoolExecutor(
        mThreadCount, mThreadCount, 60L, TimeUnit.SECONDS,
        PriorityBlockingQueue<Runnable>(11, compareBy { (it as? BlitzPriorityRunnable)?.priority })
    ) { runnable ->
        Thread({
            // The runnable here is the pool's worker, so the priority is set once per thread and
            // holds for every task that thread runs.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            runnable.run()
        }, "com.lanbetec.bi.background")
    }

    internal fun forBackgroundTasks(): Executor {
        return mBackgroundTasks
    }

    companion object {
        /**
         * The volatile field and the second null check under the lock make sure only one instance
         * is built and that every thread sees it fully constructed.
         */
        @Volatile
        private var instance: BlitzDefaultExecutorSupplier? = null

        internal fun getInstance(): BlitzDefaultExecutorSupplier {
            if (instance == null) {
                synchronized(BlitzDefaultExecutorSupplier::class.java) {
                    if (instance == null) {
                        instance = BlitzDefaultExecutorSupplier()
                    }
                }
            }
            return instance!!
        }
    }
}
