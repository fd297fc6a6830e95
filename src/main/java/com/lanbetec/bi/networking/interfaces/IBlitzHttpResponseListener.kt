package com.lanbetec.bi.networking.interfaces

import com.lanbetec.bi.networking.BlitzRequestBuilder
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Interface to hold callback of raw data transfer
 */
internal interface IBlitzHttpResponseListener {
    /**
     * Raw transport callback. Callers pass either the response or the throwable, and both default
     * to null.
     */
    fun <T : Any?> onHttpResponse(
        requestBuilder: BlitzRequestBuilder<T>,
        response: Response<ResponseBody>? = null, throwable: Throwable? = null
    )
}
