/*
 * Accepts a built request together with the listener that is given its typed outcome.
 */
package com.lanbetec.bi.networking.interfaces

import com.lanbetec.bi.networking.BlitzRequestBuilder

internal interface IBlitzServerHandler {
    fun <T : Any?> serverCall(
        requestBuilder: BlitzRequestBuilder<T>,
        responseListener: IBlitzResponseListener<T>
    )
}
