/*
 * Collects the settings of one HTTP call and turns them into a Retrofit call through
 * IBlitzHttpExecutor. Optional getters fall back to defaults, while required ones throw on read,
 * so generateRequest fails before building anything when a needed value is missing.
 */
package com.lanbetec.bi.networking

import com.lanbetec.bi.networking.interfaces.IBlitzHttpExecutor
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import java.lang.reflect.Type
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class BlitzRequestBuilder<T> {

    internal var startTime:Long = 0
    internal var requestTotalTime : Long = 0

    internal var reqType: BlitzRequestType? = null
        get() = field ?: BlitzRequestType.APP_REQUEST
    internal var contentType: String? = null
        get() = field ?: "application/json; charset=utf-8"
    /**
     * Reading any still-unset required field throws here, so the !! uses below never fire.
     */
    internal var path: String? = null
        get() = field ?: throw RuntimeException("*** Http path not defined")
    internal var baseUrl: String? = null
        get() = field ?: throw RuntimeException("*** BaseUrl not defined")
    /**
     * An unset POST body is sent as an empty JSON object.
     */
    internal var httpBody: String? = null
        get() = field ?: "{}"
    internal var method: String? = null
        get() = field ?: throw RuntimeException("*** Http method not defined")
    internal var headers: Map<String, String>? = null
        get() = field ?: throw RuntimeException("*** Http headers not defined")
    internal var parameters: Map<String, String>? = null
        get() = field ?: throw RuntimeException("*** Http params not defined")
    internal var responseType: Type? = null
        get() = field ?: throw RuntimeException("*** Http responseType not defined")

    /**
     * Set by BlitzServerHandler.serverCall before the call runs and read back when the answer
     * arrives.
     */
    internal var responseBlock : IBlitzResponseListener<T>? = null

    internal fun generateRequest(retrofit: Retrofit):Call<ResponseBody>{
        // Plain concatenation adds no slash: base "a/" with path "b" gives "a/b".
        val url = baseUrl + path
        // Matching is case-sensitive, so "get" throws.
        return when (method) {
            "GET" -> {
                val service = retrofit.create(IBlitzHttpExecutor::class.java)
                service.createGetRequest(url, parameters!!, headers!!)
            }
            "POST" -> {
                val service = retrofit.create(IBlitzHttpExecutor::class.java)
                // POST sends headers and body but no query parameters.
                val mediaType = MediaType.parse(contentType!!)
                val reqBody = RequestBody.create(mediaType, httpBody!!)
                service.createPostRequest(url, headers!!, reqBody)
            }
            else ->throw RuntimeException("*** Http method not defined")
        }

    }
}
