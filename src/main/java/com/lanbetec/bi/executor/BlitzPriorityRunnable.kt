package com.lanbetec.bi.executor

import com.lanbetec.bi.executor.enums.BlitzPriority

/**
 * A background task with its priority.
 */
internal abstract class BlitzPriorityRunnable(internal val priority: BlitzPriority) : Runnable
