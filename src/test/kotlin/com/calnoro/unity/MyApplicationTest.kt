/*
 * Checks MyApplication's static helpers under Robolectric: the manifest start and its MoEngage
 * setup, encryption round trips under a key store alias, the device and advertising ids, and the
 * settings intent. Each test reads the application that Robolectric created, so the start-up work
 * has already run.
 */
package com.calnoro.unity

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.moengage.unity.wrapper.MoEInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class MyApplicationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun androidStartsTheAppFromItsManifestAndMoEngageGetsTheIcon() {
        // The cast fails unless the manifest names MyApplication as the application class.
        val app = app as MyApplication
        assertSame(app.applicationContext, MyApplication.getAppContext())
        // getIdentifier returns 0 when the package has no such drawable.
        val icon = app.resources.getIdentifier("icon_0", "drawable", "com.calnoro.bl")
        assertNotEquals(0, icon)
        val moEngage = MoEInitializer.initialized
        assertSame(app, moEngage.application)
        assertEquals(MyApplication.moEngageAPIKey, moEngage.appId)
        assertEquals(listOf(icon, icon), listOf(moEngage.notificationConfig.smallIcon, moEngage.notificationConfig.largeIcon))
    }

    @Test
    fun encryptAndDecryptRoundTripUntilTheAliasGetsANewKey() {
        // The key store provider must be registered before encrypt can create a key for the alias.
        Security.addProvider(AndroidKeyStoreProvider())
        val (first, firstIv) = MyApplication.encrypt("some text", "alias").split(",")
        assertEquals("some text", MyApplication.decrypt(first, "alias", firstIv))

        val (second, secondIv) = MyApplication.encrypt("other text", "alias").split(",")
        assertEquals("other text", MyApplication.decrypt(second, "alias", secondIv))
        // The second encrypt gave the alias a new key, so the first cipher text no longer decrypts
        // to its text.
        assertNotEquals("some text", MyApplication.decrypt(first, "alias", firstIv))
        // Input that cannot be decrypted gives null.
        assertNull(MyApplication.decrypt("garbled", "alias", secondIv))
    }

    @Test
    fun ifvIsTheAndroidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e71d04b86")
        assertEquals("5f3a9c2e71d04b86", MyApplication.getIfv())
    }

    @Test
    fun idfaIsTheAdvertisingIdOfPlayServices() {
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).id, MyApplication.getIdfa())
    }

    @Test
    fun openAppSettingsOpensTheAppsDetailsScreen() {
        MyApplication.openAppSettings()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.calnoro.bl"), intent.data)
        // The mask keeps only the new-task bit, which an activity started from a non-Activity
        // context needs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
