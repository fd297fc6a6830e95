/*
 * Checks that the device ids, the user id and the payer data reach the server, including values
 * set before registration finished. It also checks that a repeated partner id is not sent again
 * and that payer data set before any user id is not sent.
 */
package com.lanbetec.bi

import com.lanbetec.bi.common.BlitzDeviceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class IdentityTest : BlitzBiTestBase() {

    /**
     * This needs a registered device id; before there is one, the !! throws instead of giving
     * false to waitFor.
     */
    private fun device() = server.devices.getValue(BlitzDeviceUtils.blitzDeviceId!!)

    @Test
    fun deviceIdentifiersReachTheServer() {
        initialiseRegistered()
        BlitzBi.setAppSpecificIdentifier("player-9")
        BlitzBi.setPartnerDeviceId("partner-9")
        waitFor { device()["appSpecificDeviceId"] == "player-9" && device()["partnerDeviceId"] == "partner-9" }
        // The SDK keeps the app-specific id once its update has gone through.
        waitFor { BlitzDeviceUtils.appDeviceId == "player-9" }

        // The next start finds the device id stored and sends the ad id it looks up.
        initialise()
        waitFor { server.requests.any { it.endsWith("/device/updateAdId 200") } }
    }

    @Test
    fun theUserAndPayerDataReachTheServerAndTheUserIdRidesInBatches() {
        initialiseRegistered()
        BlitzBi.setBlitzUserId("user-5")
        waitFor { server.users.containsKey("user-5") }
        // The user record carries the device id from registration.
        assertEquals(BlitzDeviceUtils.blitzDeviceId, server.users.getValue("user-5")["blitzDeviceId"])
        BlitzBi.setBlitzPayerData("whale")
        waitFor { server.users.getValue("user-5")["payerData"] == "whale" }

        BlitzBi.sendEvent(mapOf("eventName" to "after_login"))
        tickUntil { receivedNames().contains("after_login") }
        assertEquals("user-5", commonParamsOf("after_login")["blitzUserId"])
    }

    @Test
    fun valuesSetBeforeRegistrationGoOutFromItsCallback() {
        initialise()
        // Right after initialise the registration reply has not come yet, so the three values
        // below are set while there is no device id.
        assertNull(BlitzDeviceUtils.blitzDeviceId)
        BlitzBi.setAppSpecificIdentifier("early-player")
        BlitzBi.setPartnerDeviceId("early-partner")
        BlitzBi.setBlitzUserId("early-user")

        // These values go out once registration completes.
        waitFor { server.users.containsKey("early-user") }
        waitFor { device()["appSpecificDeviceId"] == "early-player" && device()["partnerDeviceId"] == "early-partner" }
    }

    @Test
    fun payerDataBeforeAnyUserIdAndARepeatedPartnerIdAreNotSent() {
        initialiseRegistered()
        BlitzBi.setBlitzPayerData("whale")
        BlitzBi.setPartnerDeviceId("partner-1")
        BlitzBi.setPartnerDeviceId("partner-1")
        BlitzBi.setPartnerDeviceId("partner-2")
        fun partnerUpdates() = server.requests.count { it.contains("/device/updateDeviceId") }
        // partner-1 goes once and partner-2 once, because the repeat is dropped.
        waitFor { partnerUpdates() == 2 }
        // This leaves time for a late third update before the final count.
        Thread.sleep(300)
        assertEquals(2, partnerUpdates())
        // Payer data set before any user id is never sent.
        assertFalse(server.requests.any { it.contains("/user/updatePayerData") })
    }
}
