/*
 * Declares Retrofit GET and POST calls that hand back the raw ResponseBody unparsed. The JSON
 * content type is fixed by annotation, while extra headers are supplied on each call.
 */
package com.lanbetec.bi.networking.interfaces

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

internal interface IBlitzHttpExecutor {
    @Headers("Content-Type: application/json")
    @GET
    fun createGetRequest(
        @Url url: String,
        @QueryMap parameters: Map<String, String>,
        @HeaderMap headers: Map<String, String>
    ): Call<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST
    fun createPostRequest(
        @Url url: String, @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody?
    ): Call<ResponseBody>
}
