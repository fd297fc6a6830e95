/*
 * Checks SDK start-up against BiServer: device registration, the params fetch, time sync and a
 * single first session start carrying the device id, app version and advertising id. The other
 * tests check that a second initialise skips registration, that debug off targets the production
 * host, and that calls made before initialising throw.
 */
package com.lanbetec.bi

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.lanbetec.bi.blitzbi.BlitzBiService
import com.lanbetec.bi.common.BlitzDeviceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : BlitzBiTestBase() {
    /**
     * This value can't equal the SDK's fallback of "240", so the wait below passes only once the
     * fetched params are in use.
     */
    override val params = mapOf("sessionTimeoutInSeconds" to "300")

    @Test
    fun initialiseRegistersTheDeviceFetchesParamsAndStartsTheSession() {
        initialiseRegistered()

        val deviceId = BlitzDeviceUtils.blitzDeviceId
        // BiServer mints a fresh random id for each registration, so a single key equal to the
        // SDK's id shows one registration whose answer the SDK kept.
        assertEquals(setOf(deviceId), server.devices.keys)
        assertTrue(server.requests.contains("POST bi-test.example/app/device/update 200"))
        waitFor { BlitzBiService.getInstance().getParamForKey("sessionTimeoutInSeconds", "240") == "300" }
        waitFor { BlitzBi.getCurrentTime() != 0L }
        tickUntil { receivedNames().contains("blitz_session_start") }
        assertEquals(1, receivedNames().count { it == "blitz_session_start" })
        val commonParams = commonParamsOf("blitz_session_start")
        assertEquals(deviceId, commonParams["blitzDeviceId"])
        assertEquals("2024.04.0519", commonParams["appVersion"])
        // AdvertisingIdClient here gives one id per process, so the test's own call sees the same
        // id the SDK sent.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).id, commonParams["adid"])
    }

    @Test
    fun aStoredDeviceIdIsNotRegisteredAgain() {
        initialiseRegistered()
        waitFor { server.requests.count { it.endsWith("/params 200") } == 1 }
        initialise()
        waitFor { server.requests.count { it.endsWith("/params 200") } == 2 }
        assertEquals(1, server.requests.count { it.contains("/app/device/update") })
    }

    @Test
    fun withoutDebugTheProductionServerIsUsed() {
        initialise(debugEnabled = false)
        waitFor { server.requests.contains("POST bi-prod.example/app/device/update 200") }
    }

    @Test
    fun callsBeforeInitialisingThrow() {
        val error = assertThrows(RuntimeException::class.java) { BlitzBi.sendEvent(mapOf("eventName" to "early")) }
        assertEquals("context isn't initialised or can't be null.", error.message)
    }
}
