/*
 * Runs the whole SDK path in one Robolectric test: the app started from the manifest, BlitzBi's
 * device registration, the user and events, a pause that sends them, the server clock, then
 * MyApplication's key store and settings helpers. It starts the local SntpServer and BiServer
 * first, and registers the lifecycle callbacks before it builds an activity. Between steps it
 * waits on the server's records, because every reply arrives on background threads. Last it prints
 * everything the server recorded and stops both servers.
 */
package com.calnoro.example

import android.app.Activity
import android.provider.Settings
import com.calnoro.unity.MyApplication
import com.lanbetec.bi.BlitzBi
import com.lanbetec.bi.BlitzBiCommonParameterGeo
import com.lanbetec.bi.BlitzBiParameterIntDetails1
import com.lanbetec.bi.BlitzBiParameterStringDetails1
import com.moengage.unity.wrapper.MoEInitializer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider
import stubs.BiServer
import stubs.SntpServer
import java.security.Security

/**
 * The start: Android (Robolectric) creates MyApplication from the manifest, then this plays the
 * game's part against the stand-ins of stubs/ and prints what came back and what the server got.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        // The host's side, as a device and its network would give it.
        Security.addProvider(AndroidKeyStoreProvider())
        val app = RuntimeEnvironment.getApplication()
        // getIfv() returns this ANDROID_ID, as MyApplicationTest checks, and it is set before any
        // SDK call.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e71d04b86")
        // The time server answers on port 123 with a clock SNTP_OFFSET_MILLIS ahead of the device,
        // and the offset printed later should show that.
        val sntp = SntpServer(123, SNTP_OFFSET_MILLIS)
        // The server accepts only this app id and token and hands out these remote params;
        // EventsTest shows that isBlitzTime NO leaves client_event_time out of events.
        val server = BiServer(443, APP_ID, APP_TOKEN, mapOf("sessionTimeoutInSeconds" to "240", "isBlitzTime" to "YES"))

        // This is set while the application is created, before the test body runs, so reading it
        // shows that the manifest start happened.
        val moEngage = MoEInitializer.initialized
        println("Android created ${app.javaClass.name} from the manifest; MoEngage got app id ${moEngage.appId}" +
            " and icon_0 as ${moEngage.notificationConfig.smallIcon} / ${moEngage.notificationConfig.largeIcon}")

        // The game's part.
        BlitzBi.initailiseWithAppId(app, APP_ID, APP_TOKEN, true, true)
        // Without this registration, activity resume and pause would not reach the SDK.
        app.registerActivityLifecycleCallbacks(BlitzBi.getLifeCycleCallBacks())
        // setup() takes the activity through create, start and resume, so the registered callbacks
        // see a resume.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        waitFor("the device registration") { server.devices.isNotEmpty() }

        BlitzBi.setAppSpecificIdentifier("player-1842")
        BlitzBi.setBlitzUserId("user-1842")
        BlitzBi.setPartnerDeviceId("partner-77")
        waitFor("the user") { server.users.isNotEmpty() }
        BlitzBi.setBlitzPayerData("{\"tier\":\"gold\"}")
        BlitzBi.addCommonParamsWithKey(BlitzBiCommonParameterGeo, "DE", true)

        BlitzBi.sendEvent(mapOf("eventName" to "level_start", BlitzBiParameterIntDetails1 to 3))
        BlitzBi.sendEvents(listOf(
            mapOf("eventName" to "item_used", BlitzBiParameterStringDetails1 to "potion"),
            mapOf("eventName" to "level_end", BlitzBiParameterIntDetails1 to 3)
        ))
        BlitzBi.logScreenVisitedEventWithScreenName("shop")
        BlitzBi.logPurchaseEventWithAmount(4.99, mapOf("currency" to "EUR"))
        BlitzBi.logCustomEventWithEventName("boss_defeated", mapOf("boss" to "golem"), mapOf("tries" to 2), mapOf("seconds" to 81.5))

        // The pause hands the queued events on; the wait is for the last custom event, which the
        // server sees as bz_boss_defeated.
        activity.pause()
        waitFor("the events") { server.events().any { it["eventName"] == "bz_boss_defeated" } }
        activity.resume()
        // getCurrentTime() stays 0 until the SDK has a time; with the time server an hour ahead,
        // the printed offset should be about 3600 s.
        waitFor("the time") { BlitzBi.getCurrentTime() != 0L }
        val offset = BlitzBi.getCurrentTime() - System.currentTimeMillis()
        println("getCurrentTime(): ${BlitzBi.getCurrentTime()}, ${offset / 1000} s from the device's clock (the time servers are set ${SNTP_OFFSET_MILLIS / 1000} s ahead)")

        // encrypt returns the cipher text and the IV joined by a comma; the newlines removed for
        // printing come from the encoded text.
        val encrypted = MyApplication.encrypt("some text", "alias")
        val (cipherText, iv) = encrypted.split(",")
        println("encrypt(\"some text\", \"alias\"): ${encrypted.replace("\n", "")}")
        println("decrypt(...): ${MyApplication.decrypt(cipherText, "alias", iv)}")
        // A new encrypt under the same alias gives the alias a new key, so the earlier cipher text
        // no longer decrypts to its text, as MyApplicationTest asserts.
        MyApplication.encrypt("newer text", "alias")
        println("decrypt(...) after a newer encrypt under the alias: ${MyApplication.decrypt(cipherText, "alias", iv)}")
        // Input that cannot be decrypted gives null rather than throwing.
        println("decrypt(\"garbled\", ...): ${MyApplication.decrypt("garbled", "alias", iv)}")
        println("getIfv(): ${MyApplication.getIfv()}")
        println("getIdfa(): ${MyApplication.getIdfa()}")
        MyApplication.openAppSettings()
        // Robolectric records the started intent instead of opening a settings screen.
        val settings = shadowOf(app).nextStartedActivity
        println("openAppSettings() started: ${settings.action} for ${settings.data}")

        println("The server stand-in received:")
        server.requests.forEach { println("  $it") }
        println("  devices: ${server.devices}")
        println("  users: ${server.users}")
        server.batches.forEach { println("  batch: $it") }
        server.stop()
        sntp.stop()
    }

    /**
     * Checks the condition every 100 ms on the test thread and fails with an IllegalStateException
     * from check after 30 s.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "no $what within 30 s" }
            Thread.sleep(100)
        }
    }

    private companion object {
        const val APP_ID = "calnoro-bl"
        const val APP_TOKEN = "calnoro-token"
        /**
         * 3,600,000 ms is one hour, so dividing by 1000 prints 3600 s.
         */
        const val SNTP_OFFSET_MILLIS = 3_600_000L
    }
}
