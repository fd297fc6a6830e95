/*
 * Checks that an uncaught crash is recorded and passed on to the earlier handler, and that the
 * [BlitzBi] log tag is written only while logs are enabled.
 */
package com.lanbetec.bi

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class CrashAndLogsTest : BlitzBiTestBase() {

    @Test
    fun aCrashIsStoredAndFlushedThenHandedToThePreviousHandler() {
        initialiseRegistered()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // This is installed before setBlitzCrashHandler, so the SDK's handler finds it as the
        // previous handler and passes the crash to it.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn = error }
        try {
            BlitzBi.setBlitzCrashHandler()
            val crash = IllegalStateException("game over")
            // join waits until the thread has died and its crash has gone through the handlers.
            Thread { throw crash }.apply { start() }.join()

            assertSame(crash, handedOn)
            waitFor { receivedNames().containsAll(listOf("user_lifetime_metrics", "blitz_session_length", "blitz_session_pause")) }
            // The crash event may still be in the database or may already be sent, and either one
            // counts.
            waitFor { "blitz_app_crash" in receivedNames() + storedEvents().map { it["eventName"] } }
        } finally {
            // Restored so that later tests run with the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun logsAreWrittenOnlyWhileEnabled() {
        initialiseRegistered()
        fun logged() = ShadowLog.getLogsForTag("[BlitzBi]").size

        BlitzBi.enableLogs()
        val before = logged()
        BlitzBi.addCommonParamsWithKey(BlitzBiCommonParameterGeo, "DE")
        assertTrue(logged() > before)

        BlitzBi.disableLogs()
        val disabled = logged()
        BlitzBi.addCommonParamsWithKey(BlitzBiCommonParameterGeo, "FR")
        assertTrue(logged() == disabled)
    }
}
