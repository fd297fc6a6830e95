/*
 * Drives a plain Activity through Robolectric's lifecycle with the SDK's lifecycle callbacks
 * registered, then reads the session events and session ids that reached BiServer. The first test
 * keeps its pause short and expects one session id throughout. The second sets a one-second
 * timeout, pauses for longer, and expects a new session.
 */
package com.lanbetec.bi

import android.app.Activity
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class SessionsTest : BlitzBiTestBase() {

    /**
     * BiServer keeps only batches whose commonParams is a map, so this cast holds; the set counts
     * distinct ids across all batches.
     */
    private fun sessionIds() = server.batches.map { (it["commonParams"] as Map<*, *>)["blitzSessionId"] }.toSet()

    private fun resumedActivity(): org.robolectric.android.controller.ActivityController<Activity> {
        initialiseRegistered()
        app.registerActivityLifecycleCallbacks(BlitzBi.getLifeCycleCallBacks())
        return Robolectric.buildActivity(Activity::class.java).setup()
    }

    @Test
    fun activityResumePauseAndDestroyBecomeSessionEvents() {
        val activity = resumedActivity()
        // Lets over a second pass before pausing, so session_length can reach the 1 asserted
        // below.
        Thread.sleep(1100)
        activity.pause()
        waitFor { receivedNames().containsAll(listOf("blitz_session_start", "blitz_session_length", "blitz_session_pause")) }
        assertTrue(received("blitz_session_length")["session_length"].toString().toInt() >= 1)
        val prefs = app.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE)
        assertTrue(prefs.getLong("cumulativeSessionLength", 0) >= 1)

        activity.stop().destroy()
        waitFor { receivedNames().count { it == "blitz_session_pause" } == 2 }
        // Counted before resuming, so the wait below needs a new start rather than matching an
        // earlier one.
        val starts = receivedNames().count { it == "blitz_session_start" }
        BlitzBi.onApplicationResumed()
        tickUntil { receivedNames().count { it == "blitz_session_start" } > starts }
        assertEquals(1, sessionIds().size)
    }

    @Test
    fun aPauseLongerThanTheTimeoutStartsTheDaysNextSession() {
        restartServer(params = mapOf("sessionTimeoutInSeconds" to "1"))
        val activity = resumedActivity()
        activity.pause()
        waitFor { receivedNames().contains("blitz_session_pause") }
        Thread.sleep(2100)
        activity.resume()
        activity.pause()

        waitFor { receivedNames().count { it == "blitz_session_pause" } == 2 }
        assertTrue(receivedNames().contains("user_lifetime_metrics"))
        assertEquals(2, sessionIds().size)
        // Numbers arrive as Double because BiServer parses request bodies with Gson into
        // Map<String, Object>.
        assertEquals(2.0, server.events().last { it["eventName"] == "blitz_session_start" }["int_field0"])
    }
}
