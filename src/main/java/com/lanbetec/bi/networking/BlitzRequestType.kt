/*
 * Kind of request; the builder uses APP_REQUEST when none is set.
 */
package com.lanbetec.bi.networking

enum class BlitzRequestType {
    APP_REQUEST,
    BI_REQUEST,
    ERROR_FREE_REQUEST,
    PARALLEL_REQUEST,
    PARALLEL_ERROR_FREE_REQUEST
}
