/*
 * Wraps one IBlitzServerHandler as the data transfer service. setParams must run before build(),
 * and every call on the built service goes straight to that handler. The no-callback variant still
 * gives the handler a listener, one whose methods do nothing.
 */
package com.lanbetec.bi.networking

import com.lanbetec.bi.common.BaseUrls
import com.lanbetec.bi.networking.interfaces.IBlitzDataTransferService
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import com.lanbetec.bi.networking.interfaces.IBlitzServerHandler

/**
 * Builds the data transfer service that hands every request to the server handler.
 */
internal class BlitzNetworkModuleBuilder {

    /**
     * This stays unset until setParams runs; calling build() before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mServerHandler: IBlitzServerHandler

    // Must run before build(). The server handler already holds the base URLs.
    internal fun setParams(baseUrls: BaseUrls, serverHandler: IBlitzServerHandler) {
        mServerHandler = serverHandler
    }

    internal fun build(): IBlitzDataTransferService {
        // The handler is copied to a local, so the built service keeps this handler even if
        // setParams runs again later.
        val serverHandler = mServerHandler
        return object : IBlitzDataTransferService {
            override fun <T> executeServerCall(requestBuilder: BlitzRequestBuilder<T>, completionBlock: IBlitzResponseListener<T>) {
                serverHandler.serverCall(requestBuilder, completionBlock)
            }

            // The outcome is ignored.
            override fun <T> executeServerCallWithNoCallBack(requestBuilder: BlitzRequestBuilder<T>) {
                // The handler always gets a listener, so the call takes the same path as one with
                // a callback.
                serverHandler.serverCall(requestBuilder, object : IBlitzResponseListener<T> {
                    override fun success(data: T?) {}

                    override fun failure(error: Throwable, extraInfo: String) {}
                })
            }
        }
    }
}
