/*
 * Checks the event path. Events are stored first and flushed in batches of at most twenty with
 * their common params. They are deleted once accepted and kept when refused, and events from an
 * earlier run's database are sent too. Two tests build a second sender on a fake network that
 * controls when and on which thread answers come, so a reply can be made to race the next batch.
 */
package com.lanbetec.bi

import com.lanbetec.bi.blitzbi.BlitzBiEventHandlerBuilder
import com.lanbetec.bi.blitzbi.BlitzBiEventSendHandler
import com.lanbetec.bi.blitzbi.BlitzBiService
import com.lanbetec.bi.common.BlitzDeviceUtils
import com.lanbetec.bi.db.BlitzAppDatabase
import com.lanbetec.bi.db.entity.BlitzBiEventEntity
import com.lanbetec.bi.networking.BlitzRequestBuilder
import com.lanbetec.bi.networking.interfaces.IBlitzDataTransferService
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class EventsTest : BlitzBiTestBase() {

    @Test
    fun eventsAreStoredThenSentWithTheirCommonParamsAndLeaveTheDatabase() {
        initialiseRegistered()
        BlitzBi.sendEvent(mapOf("eventName" to "level_start", BlitzBiParameterIntDetails1 to 3))
        BlitzBi.sendEvents(listOf(mapOf("eventName" to "item_used"), mapOf("eventName" to "level_end")))
        // The events are stored before any tick, so the flush below is what sends them.
        waitFor { storedEvents().map { it["eventName"] }.containsAll(listOf("level_start", "item_used", "level_end")) }

        tickUntil { receivedNames().containsAll(listOf("level_start", "item_used", "level_end")) }
        // The int comes back in the server's record as the Double 3.0.
        assertEquals(3.0, received("level_start")[BlitzBiParameterIntDetails1])
        assertTrue(received("level_start").containsKey("client_event_time"))
        val commonParams = commonParamsOf("level_end")
        assertEquals(BlitzDeviceUtils.blitzDeviceId, commonParams["blitzDeviceId"])
        for (key in listOf("blitzSessionId", "platformCode", "appVersion", "osId", "timeZone", "connDetails",
                "carrierName", "deviceModel", "userAgent", "adTrackingEnabled", "appTrackingEnabled", "blitzUserId", "adid")) {
            assertTrue(key, commonParams.containsKey(key))
        }
        // Accepted events leave the database after the reply.
        waitFor { storedEvents().none { it["eventName"] == "level_end" } }
    }

    @Test
    fun moreEventsThanABatchGoInBatchesOfTwenty() {
        initialiseRegistered()
        // 45 events at a batch size of 20 need at least 20, 20 and 5. Session events may share
        // those batches, so only the upper bound and one full batch are asserted.
        BlitzBi.sendEvents((1..45).map { mapOf("eventName" to "numbered_$it") })
        tickUntil { receivedNames().filter { it.toString().startsWith("numbered_") }.toSet().size == 45 }
        assertTrue(server.batches.all { (it["events"] as List<*>).size <= 20 })
        assertTrue(server.batches.any { (it["events"] as List<*>).size == 20 })
    }

    /** Bodies that the sender of [senderAnswering] handed to its network. */
    private val sent = CopyOnWriteArrayList<String>()

    /** A second sender, registered, whose network hands each request's listener to [answer]. */
    private fun senderAnswering(batchSize: Int, answer: (IBlitzResponseListener<*>) -> Unit): BlitzBiEventSendHandler {
        // Records each body, then lets the test decide when and on which thread the listener hears
        // back.
        val network = object : IBlitzDataTransferService {
            override fun <T> executeServerCall(requestBuilder: BlitzRequestBuilder<T>, completionBlock: IBlitzResponseListener<T>) {
                sent.add(requestBuilder.httpBody!!)
                answer(completionBlock)
            }

            override fun <T> executeServerCallWithNoCallBack(requestBuilder: BlitzRequestBuilder<T>) {}
        }
        return BlitzBiEventHandlerBuilder().apply { setParams(batchSize, "https://bi-test.example/", appId, TOKEN, network, false, app) }
            .build().also { it.setBlitzDeviceId(appId, "device-1") }
    }

    @Test
    fun anAnswerThatArrivesBeforeTheSenderWaitsIsNotLost() {
        initialiseRegistered()
        val sender = senderAnswering(1) { listener ->
            thread { listener.success(null) }
            // With a batch size of 1 the second event can go only after the first answer is
            // handled, and that answer lands during this sleep, before executeServerCall returns.
            Thread.sleep(200) // the answer comes while the request is still being handed on
        }
        sender.sendEvents(listOf(mapOf("eventName" to "first"), mapOf("eventName" to "second")))
        waitFor { sent.any { it.contains("\"second\"") } }
    }

    @Test
    fun aFullBatchWaitsForTheFlushInFlightAndSendsNothingTwice() {
        initialiseRegistered()
        // Each answer comes 300 ms later on its own thread, so a flush stays in flight for that
        // time.
        val sender = senderAnswering(3) { listener -> thread { Thread.sleep(300); listener.success(null) } }
        sender.onPause()
        waitFor { sent.any { it.contains("blitz_session_pause") } }
        // Three events fill a batch of three while the pause flush is still unanswered.
        sender.sendEvents((1..3).map { mapOf("eventName" to "later_$it") })
        waitFor { sent.any { it.contains("later_3") } }
        // The pause event went in exactly one body, so the full batch did not send it again.
        assertEquals(1, sent.count { it.contains("blitz_session_pause") })
    }

    @Test
    fun aRefusedBatchStaysAndGoesWithALaterFlush() {
        initialiseRegistered()
        // With a wrong token the server answers 401, and the event must stay stored.
        restartServer(appToken = "another app's token")
        BlitzBi.sendEvent(mapOf("eventName" to "kept_back"))
        tickUntil { server.requests.any { it.endsWith("/events 401") } }
        assertTrue(storedEvents().any { it["eventName"] == "kept_back" })

        // Once the right token is back, a later timed flush sends the kept event.
        restartServer()
        tickUntil { receivedNames().contains("kept_back") }
        waitFor { storedEvents().none { it["eventName"] == "kept_back" } }
    }

    @Test
    fun eventsStoredByAnEarlierRunGoOnTheNextFlush() {
        // The earlier run's database is written on another thread, as Room refuses the main
        // thread, and closed before the SDK opens the same database.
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
        // Waits until the SDK has read the param; YES is only the default for when the param is
        // missing.
        waitFor { BlitzBiService.getInstance().getParamForKey("isBlitzTime", "YES") == "NO" }
        BlitzBi.sendEvent(mapOf("eventName" to "untimed"))
        tickUntil { receivedNames().contains("untimed") }
        assertFalse(received("untimed").containsKey("client_event_time"))
    }
}
