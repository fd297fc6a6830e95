/*
 * Builds and sends HTTP requests for a Blitz backend's device, user, payer, generic-field,
 * parameter and timestamp endpoints. Each method fills a new BlitzRequestBuilder with the HTTP
 * method, base URL, relative path, headers, optional body and a Gson response type. It then passes
 * that builder and the caller's listener to the injected IBlitzDataTransferService and returns
 * whatever executeServerCall returns. The class holds only the base URL and service fixed at
 * construction, so its methods can be called in any order.
 */
package com.lanbetec.bi.blitzbi.data

import com.lanbetec.bi.blitzbi.models.BlitzDeviceResponse
import com.lanbetec.bi.blitzbi.models.BlitzParamsResponse
import com.lanbetec.bi.blitzbi.models.BlitzTimeStampResponse
import com.lanbetec.bi.blitzbi.models.BlitzUserResponse
import com.lanbetec.bi.networking.BlitzRequestBuilder
import com.lanbetec.bi.networking.BlitzRequestType
import com.lanbetec.bi.networking.interfaces.IBlitzDataTransferService
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import com.google.gson.reflect.TypeToken

/**
 * All nine request methods read mBaseUrl and mBiNetworkService, and none of them reassigns either
 * one.
 */
internal class BlitzBiUserDataHandler(
    private val mBaseUrl: String,
    private val mBiNetworkService: IBlitzDataTransferService
) {

    /**
     * The path has no appId, so the app is identified only by the headers. The compiler does not
     * link T to the TypeToken type set below, so keeping the listener's T consistent with
     * BlitzDeviceResponse is up to the caller.
     */
    internal fun <T> updateBlitzDevice(
        appId: String,
        appToken: String,
        data: String,
        completionBlock: IBlitzResponseListener<T>
    ) = mBiNetworkService.executeServerCall(
        requestBuilder = BlitzRequestBuilder<T>().also {
            it.method = "POST"
            it.baseUrl = mBaseUrl
            it.path = "app/device/update"
            // Every method except getTimeStamp sends the app id and token as these two headers.
            it.headers = mapOf(
                Pair("blitzAppId", appId),
                Pair("blitzAppToken", appToken)
            )
            // The data string is assigned unchanged. Because contentType below declares UTF-8
            // JSON, callers are expected to pass JSON that is already serialized.
            it.httpBody = data
            it.reqType = BlitzRequestType.APP_REQUEST
            // The anonymous TypeToken subclass keeps the full generic type at runtime despite
            // erasure. Gson can then deserialize into BlitzDeviceResponse.
            it.responseType = object : TypeToken<BlitzDeviceResponse>() {}.type
            it.contentType = "application/json; charset=utf-8"
        },
        completionBlock = completionBlock
    )

    /**
     * This sends a POST to a device-id endpoint, with appId placed in both the path and the
     * headers.
     */
    internal fun <T> updateDeviceId(
        appId: String,
        appToken: String,
        data: String,
        completionBlock: IBlitzResponseListener<T>
    ) = mBiNetworkService.executeServerCall(
        requestBuilder = BlitzRequestBuilder<T>().also {
            it.method = "POST"
            it.baseUrl = mBaseUrl
            // appId is inserted into the path as-is. For example, appId "abc" gives
            // "app/abc/device/updateDeviceId".
            it.path = "app/$appId/device/updateDeviceId"
            it.headers = mapOf(
                Pair("blitzAppId", appId),
                Pair("blitzAppToken", appToken)
            )
            it.httpBody = data
            it.reqType = BlitzRequestType.APP_REQUEST
            it.responseType = object : TypeToken<BlitzDeviceResponse>() {}.type
            it.contentType = "application/json; charset=utf-8"
        },
        completionBlock = completionBlock
    )

    /**
     * This has the same shape as updateDeviceId, differing only in the final path segment,
     * updateAdId.
     */
    internal fun <T> updateAdId(
        appId: String,
        appToken: String,
        data: String,
        completionBlock: IBlitzResponseListener<T>
    ) = mBiNetworkService.executeServerCall(
        requestBuilder = BlitzRequestBuilder<T>().also {
            it.method = "POST"
            it.baseUrl = mBaseUrl
            it.path = "app/$appId/device/updateAdId"
            it.headers = mapOf(
                Pair("blitzAppId", appId),
                Pair("blitzAppToken", appToken)
            )
            it.httpBody = data
            it.reqType = BlitzRequestType.APP_REQUEST
            it.responseType = object : TypeToken<BlitzDeviceResponse>() {}.type
            it.contentType = "application/json; charset=utf-8"
        },
        completionBlock = completionBlock
    )

    /**
     * This matches updateBlitzDevice except that appId is added to the path. "abc" gives
     * "app/abc/device/update" instead of "app/device/update".
     */
    internal fun <T> updateAppSpecificDeviceId(
        appId: String,
        appToken: String,
        data: String,
        completionBlock: IBlitzResponseListener<T>
    ) = mBiNetworkService.executeServerCall(
        requestBuilder = BlitzRequestBuilder<T>().also {
            it.method = "POST"
            it.baseUrl = mBaseUrl
            it.path = "app/$appId/device/update"
            it.headers = mapOf(
                Pair("blitzAppId", appId),
                Pair("blitzAppToken", appToken)
            )
            it.httpBody = data
            it.reqType = BlitzRequestType.APP_REQUEST
            it.responseType = object : TypeToken<BlitzDeviceResponse>() {}.type
            it.contentType = "application/json; charset=utf-8"
        },
        completionBlock = completionBlock
    )

    /**
     * This posts user data to the per-app user endpoint and expects a BlitzUserResponse rather
     * than a device response.
     */
    internal fun <T> updateAppSpecificUserId(
        appId: String,
        appToken: String,
        data: String,
        completionBlock: IBlitzResponseListener<T>
    ) = mBiNetworkService.executeServerCall(
        requestBuilder = BlitzRequestBuilder<T>().also {
            it.method = "POST"
            it.baseUrl = mBaseUrl
            it.path = "app/$appId/user/update"
            it.headers = mapOf(
                Pair("blitzAppId", appId),
                Pair("blitzAppToken", appToken)
            )
            it.httpBody = data
            it.reqType = BlitzRequestType.APP_REQUEST
            it.responseType = object : TypeToken<BlitzUserResponse>() {}.type
            it.contentType = "application/json; charset=utf-8"
        },
        completionBlock = completionBlock
    )

    /**
     * This has the same headers, body handling and BlitzUserResponse type as
     * updateAppSpecificUserId, only on the updatePayerData path.
     */
    internal fun <T> updateAppSpecificPayerData(
        appId: String,
        appToken: String,
        data: String,
        completionBlock: IBlitzResponseListener<T>
    ) = mBiNetworkService.executeServerCall(
        requestBuilder = BlitzRequestBuilder<T>().also {
            it.method = "POST"
            it.baseUrl = mBaseUrl
            it.path = "app/$appId/user/updatePayerData"
            it.headers = mapOf(
                Pair("blitzAppId", appId),
                Pair("blitzAppToken", appToken)
            )
            it.httpBody = data
            it.reqType = BlitzRequestType.APP_REQUEST
            it.responseType = object : TypeToken<BlitzUserResponse>() {}.type
            it.contentType = "application/json; charset=utf-8"
        },
        completionBlock = completionBlock
    )

    /**
     * This is a GET with no body that still needs the app credentials in its headers. The path is
     * "params" and carries no appId segment.
     */
    internal fun <T> getAllParams(
        appId: String,
        appToken: String,
        completionBlock: IBlitzResponseListener<T>
    ) = mBiNetworkService.executeServerCall(
        requestBuilder = BlitzRequestBuilder<T>().also {
            it.method = "GET"
            it.baseUrl = mBaseUrl
            it.path = "params"
            it.headers = mapOf(
                Pair("blitzAppId", appId),
                Pair("blitzAppToken", appToken)
            )
            it.reqType = BlitzRequestType.APP_REQUEST
            // The query parameters are set to an explicit empty map, so no query values are added
            // by this method.
            it.parameters = mapOf()
            it.responseType = object : TypeToken<BlitzParamsResponse>() {}.type
            it.contentType = "application/json; charset=utf-8"
        },
        completionBlock = completionBlock
    )

    /**
     * This is the only request sent without credentials. It needs no appId or token, so it can be
     * made before any are known.
     */
    internal fun <T> getTimeStamp(
        completionBlock: IBlitzResponseListener<T>
    ) = mBiNetworkService.executeServerCall(
        requestBuilder = BlitzRequestBuilder<T>().also {
            it.method = "GET"
            it.baseUrl = mBaseUrl
            it.path = "timeStamp"
            // The empty header map means neither blitzAppId nor blitzAppToken is sent here.
            it.headers = mapOf()
            it.reqType = BlitzRequestType.APP_REQUEST
            it.parameters = mapOf()
            it.responseType = object : TypeToken<BlitzTimeStampResponse>() {}.type
            it.contentType = "application/json; charset=utf-8"
        },
        completionBlock = completionBlock
    )

    /**
     * This posts generic common field data under the per-app user path and parses the reply as
     * BlitzUserResponse.
     */
    internal fun <T> updateGenericCommonParams(
        appId: String,
        appToken: String,
        data: String,
        completionBlock: IBlitzResponseListener<T>
    ) = mBiNetworkService.executeServerCall(
        requestBuilder = BlitzRequestBuilder<T>()
            .also {
                it.method = "POST"
                it.baseUrl = mBaseUrl
                // With appId "abc", the path becomes "app/abc/user/updateGenericCommonFieldData".
                it.path = "app/$appId/user/updateGenericCommonFieldData"
                it.headers = mapOf(
                    Pair("blitzAppId", appId),
                    Pair("blitzAppToken", appToken)
                )
                it.httpBody = data
                it.reqType = BlitzRequestType.APP_REQUEST
                it.responseType = object : TypeToken<BlitzUserResponse>() {}.type
                it.contentType = "application/json; charset=utf-8"
            },
        completionBlock = completionBlock
    )

}
