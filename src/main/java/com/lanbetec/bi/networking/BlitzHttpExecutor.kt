/*
 * Sends one request per call through a Retrofit built on the base URL and turns each outcome into
 * exactly one onHttpResponse call. A 2xx reply goes to the listener as the response; any other
 * status or a transport error goes as a throwable.
 */
package com.lanbetec.bi.networking

import com.lanbetec.bi.common.BaseUrls
import com.lanbetec.bi.networking.interfaces.IBlitzHttpResponseListener
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Runs each request asynchronously on Retrofit, with the base URL of mBaseUrls, and reports the
 * outcome to the listener. An HTTP error status arrives as a failure, an HttpException.
 */
internal class BlitzHttpExecutor(mBaseUrls: BaseUrls) {

    /**
     * No converter is added, so requests must come back as Call<ResponseBody>; Retrofit also
     * rejects a base URL that does not end in a slash.
     */
    private val mRetrofit: Retrofit = Retrofit.Builder().baseUrl(mBaseUrls.BASE_URL).build()

    internal fun <T> executeRequest(requestBuilder: BlitzRequestBuilder<T>, responseListener: IBlitzHttpResponseListener) {
        // enqueue returns at once; the listener hears back later on Retrofit's callback thread.
        requestBuilder.generateRequest(mRetrofit).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    responseListener.onHttpResponse(requestBuilder, response)
                } else {
                    // A non-2xx reply, such as the 401 for a wrong token, reaches the listener as
                    // HttpException(response) carrying its status code.
                    responseListener.onHttpResponse(requestBuilder, throwable = HttpException(response))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                responseListener.onHttpResponse(requestBuilder, throwable = t)
            }
        })
    }
}
