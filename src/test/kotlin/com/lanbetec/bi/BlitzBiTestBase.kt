/*
 * Base class for the SDK's Robolectric tests. Before each test it clears BlitzBiService's
 * remembered state by reflection and starts a fresh BiServer and SntpServer, and after each test
 * it stops them. Subclasses call initialise or initialiseRegistered first, then drive BlitzBi and
 * poll the server's records with waitFor or tickUntil.
 */
package com.lanbetec.bi

import android.app.Application
import com.lanbetec.bi.blitzbi.BlitzBiService
import com.lanbetec.bi.common.BlitzDeviceUtils
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import stubs.BiServer
import stubs.SntpServer
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Each test is a new process of the app: the SDK's service forgets its context and ids, and the
 * stand-ins start for an app id of the test's own, so that what earlier tests left running is
 * refused by the server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BlitzBiTestBase {
    /**
     * JUnit builds one instance per test, so every test gets a new id.
     */
    protected val appId = "app-" + UUID.randomUUID()
    protected lateinit var app: Application
    protected lateinit var server: BiServer
    protected var sntp: SntpServer? = null

    /**
     * Subclasses override this to give the server other remote params.
     */
    protected open val params = mapOf("sessionTimeoutInSeconds" to "240")

    @Before
    fun startStandIns() {
        val service = BlitzBiService.getInstance()
        // Each name must match a declared field of BlitzBiService, or getDeclaredField throws
        // NoSuchFieldException and every test fails in setup.
        for (name in listOf("mContext", "mAppSpecificDeviceIdentifier", "mBlitzUserId", "mDeviceId", "mBlitzPayerData")) {
            BlitzBiService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(service, null)
        }
        app = RuntimeEnvironment.getApplication()
        server = BiServer(443, appId, TOKEN, params)
        // Port 123 serves a time SNTP_OFFSET_MILLIS ahead of the device clock.
        sntp = SntpServer(123, SNTP_OFFSET_MILLIS)
    }

    @After
    fun stopStandIns() {
        server.stop()
        sntp?.stop()
    }

    protected fun initialise(debugEnabled: Boolean = true) {
        BlitzBi.initailiseWithAppId(app, appId, TOKEN, true, debugEnabled)
    }

    /** Initialises and waits until the SDK keeps the device id that the server answered. */
    protected fun initialiseRegistered() {
        initialise()
        // This waits until the SDK has taken in the server's registration reply.
        waitFor { BlitzDeviceUtils.blitzDeviceId != null }
    }

    /** Replaces the server stand-in on its port, for another token or other params. */
    protected fun restartServer(appToken: String = TOKEN, params: Map<String, String> = this.params) {
        // The old server stops first so the new one can bind the same port, 443.
        server.stop()
        server = BiServer(443, appId, appToken, params)
    }

    /** Waits for the condition while the 15 s flush timer ticks, as time passes on a device. */
    protected fun tickUntil(condition: () -> Boolean) = waitFor {
        // A failed check gives false and moves the clock 16 s, past the 15 s timer, so each poll
        // can set off one flush; three misses move the clock 48 s.
        condition() || false.also { ShadowSystemClock.advanceBy(Duration.ofSeconds(16)) }
    }

    protected fun receivedNames(): List<Any?> = server.events().map { it["eventName"] }

    protected fun received(eventName: String): Map<String, Any> = server.events().first { it["eventName"] == eventName }

    /** The commonParams of the batch that carried the event. */
    protected fun commonParamsOf(eventName: String): Map<*, *> = server.batches.first { batch ->
        (batch["events"] as List<*>).any { (it as Map<*, *>)["eventName"] == eventName }
    }["commonParams"] as Map<*, *>

    /** The events in the SDK's database, read off the main thread as Room requires. */
    protected fun storedEvents(): List<Map<String, Any>> =
        database.submit(Callable { BlitzBiService.getInstance().getDatabase().biEventDao().getAllBiEvents().map { it.event!! } }).get()

    /**
     * Checks every 50 ms and fails with an IllegalStateException after 20 s.
     */
    protected fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }

    companion object {
        const val TOKEN = "token-1"
        const val SNTP_OFFSET_MILLIS = 3_600_000L
        /**
         * One worker thread is shared by all tests, so database reads never run in parallel.
         */
        private val database = Executors.newSingleThreadExecutor()
    }
}
