package com.lanbetec.bi.executor

import android.os.Process
import com.lanbetec.bi.blitzbi.BlitzLogger
import java.util.concurrent.Executor
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Process-wide executors of the SDK. Background tasks run on background-priority threads; queued
 * ones start in the order of their BlitzPriority, and a task's failure is logged.
 */
internal class BlitzDefaultExecutorSupplier private constructor() {

    private val mThreadCount = Runtime.getRuntime().availableProcessors() * 2

    private val mBackgroundTasks = ThreadPoolExecutor(
        mThreadCount, mThreadCount, 60L, TimeUnit.SECONDS,
        PriorityBlockingQueue<Runnable>(11, compareBy { (it as? BlitzPriorityRunnable)?.priority })
    ) { runnable ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            try {
                runnable.run()
            } catch (e: Exception) {
                // A failed task, such as a time server that did not answer, must not end the app.
                BlitzLogger.getInstance().w("[BlitzBi]", "Background task failed", e)
            }
        }, "com.lanbetec.bi.background")
    }

    internal fun forBackgroundTasks(): Executor {
        return mBackgroundTasks
    }

    companion object {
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
