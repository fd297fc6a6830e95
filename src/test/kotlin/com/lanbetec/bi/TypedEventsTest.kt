/*
 * Calls each typed logging helper and checks, at BiServer, the event name it produces and the
 * field its argument lands in. The second test sends params that reuse those fields or eventName,
 * and expects the helpers' own values to win.
 */
package com.lanbetec.bi

import org.junit.Assert.assertEquals
import org.junit.Test

class TypedEventsTest : BlitzBiTestBase() {

    @Test
    fun eachHelperSendsItsEvent() {
        initialiseRegistered()
        val params = mapOf<String, Any>("source" to "shop")
        BlitzBi.logCompleteRegistrationEventWithMethod("email", params)
        BlitzBi.logSubscribeEventWithAmount(9.99, "monthly", params)
        BlitzBi.logSubscriptionRenewalEventWithRenewalCount(3, "monthly", 9.99, params)
        BlitzBi.logSubscriptionCancelEventWithParams("monthly", params)
        BlitzBi.logPurchaseEventWithAmount(4.99, params)
        BlitzBi.logScreenVisitedEventWithScreenName("map")
        BlitzBi.logClickedEventWithWidgetName("play_button", params)
        BlitzBi.logGenericEventWithParams(params)
        // Custom events take three maps of fields and arrive named with a bz_ prefix.
        BlitzBi.logCustomEventWithEventName("level_up", mapOf("hero" to "mage"), mapOf("level" to 7), mapOf("speed" to 1.5))

        tickUntil { receivedNames().contains("bz_level_up") && receivedNames().contains("blitz_generic_event") }
        assertEquals("email", received("blitz_complete_registration")["registrationMethod"])
        assertEquals(9.99, received("blitz_subscribe")["amount"])
        // The expected value is 3.0, not 3, because BiServer parses bodies with Gson, which reads
        // JSON numbers in a Map<String, Object> as Double; the 7 below becomes 7.0 the same way.
        assertEquals(3.0, received("blitz_subscription_renewal")["renewalCount"])
        assertEquals("monthly", received("blitz_subscription_cancel")["subscriptionId"])
        assertEquals(4.99, received("blitz_inapp_purchase")["amount"])
        assertEquals("map", received("blitz_screen_visited")["screenName"])
        assertEquals("play_button", received("blitz_clicked")["widgetName"])
        assertEquals("shop", received("blitz_generic_event")["source"])
        assertEquals(listOf("mage", 7.0, 1.5), received("bz_level_up").let { listOf(it["hero"], it["level"], it["speed"]) })
    }

    @Test
    fun fixedKeysWinOverParams() {
        initialiseRegistered()
        BlitzBi.logPurchaseEventWithAmount(4.99, mapOf("amount" to 100, "eventName" to "free_gift"))
        BlitzBi.logSubscriptionCancelEventWithParams("monthly", mapOf("subscriptionId" to "yearly"))
        BlitzBi.logCustomEventWithEventName("quest", mapOf("eventName" to "plain"), mapOf(), mapOf())

        // The wait expects bz_quest, the name built from the argument, despite eventName "plain"
        // in the params.
        tickUntil { receivedNames().containsAll(listOf("blitz_inapp_purchase", "blitz_subscription_cancel", "bz_quest")) }
        assertEquals(4.99, received("blitz_inapp_purchase")["amount"])
        assertEquals("monthly", received("blitz_subscription_cancel")["subscriptionId"])
    }
}
