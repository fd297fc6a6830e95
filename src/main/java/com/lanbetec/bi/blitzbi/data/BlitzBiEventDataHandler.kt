/*
 * Builds POST requests that send a caller-supplied JSON string to the app's events path under a
 * given base URL, with the app id and token sent as headers. Each request is handed to the
 * injected network service. Both methods fill the request the same way. processJsonRequest passes
 * a listener that receives the outcome, while processJsonRequestWithoutResponse uses the service's
 * call that takes no callback.
 */
package com.lanbetec.bi.blitzbi.data

import com.lanbetec.bi.blitzbi.models.BlitzBiResponse
import com.lanbetec.bi.networking.BlitzRequestBuilder
import com.lanbetec.bi.networking.BlitzRequestType
import com.lanbetec.bi.networking.interfaces.IBlitzDataTransferService
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import com.google.gson.reflect.TypeToken

internal class BlitzBiEventDataHandler(private val mAppId: String, private val mAppToken: String, private val mNetworkService: IBlitzDataTransferService)
{
    /**
     * The placeholder is replaced with the app id; for example, an app id of "abc" gives the path
     * "app/abc/events".
     */
    private val EVENT_URI = "app/{appId}/events"
    private fun getRequestHeaders(): Map<String,String>
    {
        // The header names are fixed here, and their values are the id and token given to the
        // constructor.
        return mapOf(Pair("blitzAppId",mAppId),Pair("blitzAppToken",mAppToken))
    }

    internal fun <T> processJsonRequest(url:String, data: String, completion: IBlitzResponseListener<T>)
    {
        val uri = EVENT_URI.replace("{appId}",mAppId)
        var requestData: BlitzRequestBuilder<T> = BlitzRequestBuilder()
        requestData.method = "POST"
        requestData.baseUrl = url
        requestData.path = uri
        requestData.headers = getRequestHeaders()
        requestData.httpBody = data
        requestData.reqType = BlitzRequestType.BI_REQUEST
        requestData.contentType = "application/json; charset=utf-8"
        // The response type is always BlitzBiResponse, whatever T the caller chooses.
        requestData.responseType = object : TypeToken<BlitzBiResponse>(){}.type
        mNetworkService.executeServerCall(requestData, completionBlock = completion)
    }

    internal fun <T> processJsonRequestWithoutResponse(url:String, data: String, isEmergency: Boolean)
    {
        val uri = EVENT_URI.replace("{appId}",mAppId)
        var requestData: BlitzRequestBuilder<T> = BlitzRequestBuilder()
        requestData.method = "POST"
        requestData.baseUrl = url
        requestData.path = uri
        requestData.headers = getRequestHeaders()
        requestData.httpBody = data
        requestData.reqType = BlitzRequestType.BI_REQUEST
        requestData.contentType = "application/json; charset=utf-8"
        requestData.responseType = object : TypeToken<BlitzBiResponse>(){}.type
        // No listener is passed, so the caller gets neither the response nor any failure from this
        // call.
        mNetworkService.executeServerCallWithNoCallBack(requestData)
    }

}
