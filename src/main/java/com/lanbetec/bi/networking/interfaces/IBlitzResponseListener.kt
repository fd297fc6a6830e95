/*
 * Receives a request's outcome: typed data that may be null, or an error with extra text.
 */
package com.lanbetec.bi.networking.interfaces

interface IBlitzResponseListener<T : Any?> {
    fun success(data: T?)
    fun failure(error: Throwable, extraInfo: String)
}
