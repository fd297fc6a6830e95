package com.lanbetec.bi

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BiServer
import stubs.SntpServer

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun smoke() {
        val app = RuntimeEnvironment.getApplication()
        println("app: " + app.javaClass)
        val server = BiServer(443, "app1", "token1", mapOf("sessionTimeoutInSeconds" to "240"))
        val sntp = SntpServer(123, 3600_000)
        BlitzBi.enableLogs()
        BlitzBi.initailiseWithAppId(app, "app1", "token1", true, true)
        BlitzBi.sendEvent(mapOf("eventName" to "hello"))
        org.robolectric.shadows.ShadowLog.stream = System.out
        Thread.sleep(3000)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(16))
        for (i in 0 until 100) { if (server.batches.isNotEmpty()) break; Thread.sleep(100); BlitzBi.getCurrentTime() }
        println(server.requests)
        println(server.devices)
        println(server.batches)
        println("time " + (BlitzBi.getCurrentTime() - System.currentTimeMillis()))
        assertTrue(server.batches.isNotEmpty())
    }
}
