/*
 * Only HIGH exists, so all prioritized tasks rank the same in the queue.
 */
package com.lanbetec.bi.executor.enums

/**
 * Priority of a background task.
 */
internal enum class BlitzPriority {
    HIGH
}
