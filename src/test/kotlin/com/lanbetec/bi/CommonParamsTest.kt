/*
 * Checks when a common param goes to the user record on the server and when it only rides in event
 * batches. It also checks that a value the server confirmed is not sent again, and that nothing is
 * sent before a user id exists.
 */
package com.lanbetec.bi

import com.lanbetec.bi.common.BlitzDeviceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CommonParamsTest : BlitzBiTestBase() {

    /**
     * This is null until the server stores user-6 with its commonParams.
     */
    private fun userParams() = server.users["user-6"]?.get("commonParams") as Map<*, *>?

    private fun updates() = server.requests.count { it.contains("/user/updateGenericCommonFieldData") }

    private fun withUser() {
        initialiseRegistered()
        BlitzBi.setBlitzUserId("user-6")
        waitFor { server.users.containsKey("user-6") }
    }

    @Test
    fun aCommonParamRidesInBatchesAndReachesTheUserWhenAsked() {
        withUser()
        BlitzBi.addCommonParamsWithKey(BlitzBiCommonParameterGeo, "DE", true)
        // Without the true flag this param stays out of the user update, as the last assertion
        // checks.
        BlitzBi.addCommonParamsWithKey(BlitzBiCommonParameterLocaleCode, "de_DE")
        waitFor { userParams()?.get(BlitzBiCommonParameterGeo) == "DE" }

        BlitzBi.sendEvent(mapOf("eventName" to "with_params"))
        tickUntil { receivedNames().contains("with_params") }
        assertEquals("DE", commonParamsOf("with_params")[BlitzBiCommonParameterGeo])
        assertEquals("de_DE", commonParamsOf("with_params")[BlitzBiCommonParameterLocaleCode])
        assertFalse(userParams()!!.containsKey(BlitzBiCommonParameterLocaleCode))
    }

    @Test
    fun aConfirmedValueIsNotSentAgainButAChangedOneIs() {
        withUser()
        BlitzBi.addCommonParamsWithKey(BlitzBiCommonParameterGeo, "DE", true)
        // Waits until the SDK marks Geo as confirmed by the server, before repeating the same
        // value.
        waitFor { BlitzDeviceUtils.blitzCommonParamsServer[BlitzBiCommonParameterGeo] == true }
        BlitzBi.addCommonParamsWithKey(BlitzBiCommonParameterGeo, "DE", true)
        BlitzBi.addCommonParamsWithKey(BlitzBiCommonParameterGeo, "FR", true)
        waitFor { userParams()?.get(BlitzBiCommonParameterGeo) == "FR" }
        // This leaves time for a late extra update before counting; the count of two is DE once
        // and FR once.
        Thread.sleep(300)
        assertEquals(2, updates())
    }

    @Test
    fun withoutAUserIdNothingIsSentUntilThereIsOne() {
        initialiseRegistered()
        BlitzBi.addCommonParamsWithKey(BlitzBiCommonParameterGeo, "DE", true)
        BlitzBi.setBlitzUserId("user-6")
        waitFor { server.users.containsKey("user-6") }
        // The param was set while there was no user id, so nothing went then, and setting the user
        // later did not send it either.
        assertEquals(0, updates())

        // Adding it again now that a user id exists sends it.
        BlitzBi.addCommonParamsWithKey(BlitzBiCommonParameterGeo, "DE", true)
        waitFor { userParams()?.get(BlitzBiCommonParameterGeo) == "DE" }
    }
}
