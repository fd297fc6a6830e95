package com.lanbetec.bi

import com.lanbetec.bi.blitzbi.BlitzBiService
import com.lanbetec.bi.common.BlitzDeviceUtils
import com.lanbetec.bi.db.BlitzAppDatabase
import com.lanbetec.bi.db.entity.BlitzBiEventEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Executors

class EventsTest : BlitzBiTestBase() {

    @Test
    fun eventsAreStoredThenSentWithTheirCommonParamsAndLeaveTheDatabase() {
        initialiseRegistered()
        BlitzBi.sendEvent(mapOf("eventName" to "level_start", BlitzBiParameterIntDetails1 to 3))
        BlitzBi.sendEvents(listOf(mapOf("eventName" to "item_used"), mapOf("eventName" to "level_end")))
        waitFor { storedEvents().map { it["eventName"] }.containsAll(listOf("level_start", "item_used", "level_end")) }

        tickUntil { receivedNames().containsAll(listOf("level_start", "item_used", "level_end")) }
        assertEquals(3.0, received("level_start")[BlitzBiParameterIntDetails1])
        assertTrue(received("level_start").containsKey("client_event_time"))
        val commonParams = commonParamsOf("level_end")
        assertEquals(BlitzDeviceUtils.blitzDeviceId, commonParams["blitzDeviceId"])
        for (key in listOf("blitzSessionId", "platformCode", "appVersion", "osId", "timeZone", "connDetails",
                "carrierName", "deviceModel", "userAgent", "adTrackingEnabled", "appTrackingEnabled", "blitzUserId", "adid")) {
            assertTrue(key, commonParams.containsKey(key))
        }
        waitFor { storedEvents().none { it["eventName"] == "level_end" } }
    }

    @Test
    fun moreEventsThanABatchGoInBatchesOfTwenty() {
        initialiseRegistered()
        BlitzBi.sendEvents((1..45).map { mapOf("eventName" to "numbered_$it") })
        tickUntil { receivedNames().filter { it.toString().startsWith("numbered_") }.toSet().size == 45 }
        assertTrue(server.batches.all { (it["events"] as List<*>).size <= 20 })
        assertTrue(server.batches.any { (it["events"] as List<*>).size == 20 })
    }

    @Test
    fun aRefusedBatchStaysAndGoesWithALaterFlush() {
        initialiseRegistered()
        restartServer(appToken = "another app's token")
        BlitzBi.sendEvent(mapOf("eventName" to "kept_back"))
        tickUntil { server.requests.any { it.endsWith("/events 401") } }
        assertTrue(storedEvents().any { it["eventName"] == "kept_back" })

        restartServer()
        tickUntil { receivedNames().contains("kept_back") }
        waitFor { storedEvents().none { it["eventName"] == "kept_back" } }
    }

    @Test
    fun eventsStoredByAnEarlierRunGoOnTheNextFlush() {
        Executors.newSingleThreadExecutor().submit {
            val earlierRun = BlitzAppDatabase.buildDatabase(app)
            earlierRun.biEventDao().insert(BlitzBiEventEntity(event = mapOf("eventName" to "from_earlier_run")))
            earlierRun.close()
        }.get()

        initialiseRegistered()
        tickUntil { receivedNames().contains("from_earlier_run") }
        waitFor { storedEvents().none { it["eventName"] == "from_earlier_run" } }
    }

    @Test
    fun isBlitzTimeNoLeavesTheClientEventTimeOut() {
        restartServer(params = mapOf("isBlitzTime" to "NO"))
        initialiseRegistered()
        waitFor { BlitzBiService.getInstance().getParamForKey("isBlitzTime", "YES") == "NO" }
        BlitzBi.sendEvent(mapOf("eventName" to "untimed"))
        tickUntil { receivedNames().contains("untimed") }
        assertFalse(received("untimed").containsKey("client_event_time"))
    }
}
