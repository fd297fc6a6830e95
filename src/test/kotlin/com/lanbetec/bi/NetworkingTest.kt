/*
 * Exercises BlitzServerHandler and BlitzRequestBuilder three ways: a real GET to BiServer with a
 * wrong token, a ready-made 204 reply passed straight to onHttpResponse, and generateRequest on
 * builders lacking a path or a method. Outcomes land in a CompletableFuture that the listener
 * completes from whichever callback fires, and the test thread blocks on it with a timeout.
 */
package com.lanbetec.bi

import com.lanbetec.bi.common.BaseUrls
import com.lanbetec.bi.networking.BlitzRequestBuilder
import com.lanbetec.bi.networking.BlitzServerHandler
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class NetworkingTest : BlitzBiTestBase() {
    private val baseUrl = "https://bi-test.example/"

    /** Completes with the data on success and with the error on failure. */
    private fun listener(outcome: CompletableFuture<Any?>) = object : IBlitzResponseListener<Any> {
        override fun success(data: Any?) {
            outcome.complete(data)
        }

        override fun failure(error: Throwable, extraInfo: String) {
            // Both callbacks complete the same future, so a test tells them apart by the value: a
            // Throwable means failure, anything else, null included, means success. Once the
            // future is completed, later calls to complete are ignored.
            outcome.complete(error)
        }
    }

    @Test
    fun anHttpErrorReachesTheListenerAsAFailure() {
        val outcome = CompletableFuture<Any?>()
        val request = BlitzRequestBuilder<Any>().also {
            it.method = "GET"
            it.baseUrl = baseUrl
            it.path = "params"
            // blitzAppId is the test app's own, so BiServer's header check fails on the token
            // alone and refuses the request before routing it.
            it.headers = mapOf("blitzAppId" to appId, "blitzAppToken" to "not the app's token")
            it.parameters = mapOf()
            it.responseType = Map::class.java
        }
        BlitzServerHandler(BaseUrls(baseUrl)).serverCall(request, listener(outcome))
        // If no callback fires within 20 s, get throws TimeoutException and the test fails instead
        // of hanging.
        assertEquals(401, (outcome.get(20, TimeUnit.SECONDS) as HttpException).code())
    }

    @Test
    fun aSuccessWithoutABodyStillCompletesTheCall() {
        val outcome = CompletableFuture<Any?>()
        val request = BlitzRequestBuilder<Any>().also { it.responseBlock = listener(outcome) }
        BlitzServerHandler(BaseUrls(baseUrl)).onHttpResponse(request, Response.success<ResponseBody>(204, null))
        // A null outcome can only come from success(null), because failure always completes the
        // future with a Throwable.
        assertNull(outcome.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun aRequestWithoutPathOrMethodThrowsItsOwnMessage() {
        val retrofit = Retrofit.Builder().baseUrl(baseUrl).build()
        val withoutPath = BlitzRequestBuilder<Any>().also {
            it.baseUrl = baseUrl
            it.method = "GET"
        }
        val withoutMethod = BlitzRequestBuilder<Any>().also {
            it.baseUrl = baseUrl
            it.path = "params"
        }
        assertEquals("*** Http path not defined", assertThrows(RuntimeException::class.java) { withoutPath.generateRequest(retrofit) }.message)
        assertEquals("*** Http method not defined", assertThrows(RuntimeException::class.java) { withoutMethod.generateRequest(retrofit) }.message)
    }
}
