package com.lanbetec.bi.networking.interfaces

import com.lanbetec.bi.networking.BlitzRequestBuilder

/**
 * Blitz data transfer service functions
 */
internal interface IBlitzDataTransferService {
    /**
     * Runs the request built by requestBuilder and reports the parsed result or the error to
     * completionBlock.
     */
    fun <T : Any?> executeServerCall(
        requestBuilder: BlitzRequestBuilder<T>,
        completionBlock: IBlitzResponseListener<T>
    )
    /**
     * Same request with no listener, so the caller never sees the outcome.
     */
    fun <T : Any?> executeServerCallWithNoCallBack(
        requestBuilder: BlitzRequestBuilder<T>
    )
}
