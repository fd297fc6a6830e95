package com.lanbetec.bi.common

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.lanbetec.bi.blitzbi.BlitzBiService
import com.lanbetec.bi.blitzbi.BlitzLogger
import com.lanbetec.bi.networking.BlitzParser
import com.google.gson.reflect.TypeToken
import java.util.TimeZone
import java.util.UUID

/**
 * Every getter catches its own exceptions, logs a warning and returns a fallback value, so reading
 * device info never throws to the caller.
 */
object BlitzDeviceUtils {
    /**
     * Lazy, so the logger singleton is fetched on the first warning rather than when this object
     * is loaded.
     */
    private val mBlitzLogger: BlitzLogger by lazy {
        BlitzLogger.getInstance()
    }

    // Get the current session Id
    internal val sessionId: String
        get() = UUID.randomUUID().toString()

    // Get the current Blitz Device ID
    internal var blitzDeviceId: String?
        get() {
            // Null means either that no id has been stored yet or that the prefs could not be
            // read; callers cannot tell the two apart.
            return try{
                val pref =  BlitzBiService.getInstance().getPrefs()
                pref.getString("BLITZ_DEVICE_ID_KEY", null)
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting Blitz Device Id with error, " + e.message)
                return null
            }
        }
        set(id) {
            try {
                val pref =  BlitzBiService.getInstance().getPrefs()
                val editor = pref.edit()
                editor.putString("BLITZ_DEVICE_ID_KEY", id)
                // apply() updates the in-memory prefs at once and writes to disk later. Passing
                // null removes the key rather than storing an empty value.
                editor.apply()
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in setting Blitz Device Id with error, " + e.message)
            }
        }

    // Get the current Blitz Partner Device ID
    internal var blitzPartnerDeviceId: String?
        get() {
            // Same pattern as the device id under its own key; the keys must stay distinct or the
            // ids overwrite each other.
            return try{
                val pref =  BlitzBiService.getInstance().getPrefs()
                pref.getString("BLITZ_PARTNER_DEVICE_ID_KEY", null)
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting Blitz Partner Device Id with error, " + e.message)
                return null
            }
        }
        set(id) {
            try {
                val pref =  BlitzBiService.getInstance().getPrefs()
                val editor = pref.edit()
                editor.putString("BLITZ_PARTNER_DEVICE_ID_KEY", id)
                editor.apply()
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in setting Blitz Partner Device Id with error, " + e.message)
            }
        }

    // Get the application passed device Id
    internal var appDeviceId: String?
        get() {
            return try {
                val pref =  BlitzBiService.getInstance().getPrefs()
                pref.getString("BLITZ_APP_DEVICE_ID_KEY", null)
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting App Device Id with error, " + e.message)
                null
            }
        }
        set(id) {
            // set the Device ID
            try {
                val pref =  BlitzBiService.getInstance().getPrefs()
                val editor = pref.edit()
                editor.putString("BLITZ_APP_DEVICE_ID_KEY", id)
                editor.apply()
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in setting App Device Id with error, " + e.message)
            }

        }

    // Get the application passed user Id
    internal var blitzUserId: String?
        get() {
            return try {
                val pref =  BlitzBiService.getInstance().getPrefs()
                pref.getString("BLITZ_BLITZ_USER_ID_KEY", null)
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting Blitz User Id with error, " + e.message)
                null
            }
        }
        set(id) {
            // set the User ID
            try {
                val pref =  BlitzBiService.getInstance().getPrefs()
                val editor = pref.edit()
                editor.putString("BLITZ_BLITZ_USER_ID_KEY", id)
                editor.apply()
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in setting Blitz User Id with error, " + e.message)
            }

        }

    // Get the application passed Server common set of parameter
    internal var blitzCommonParamsServer: Map<String, Boolean>
        get() {
            // initialize the empty params
            var map: Map<String, Boolean> = emptyMap()
            try {
                // get the value from preference and cast it back to Map
                val pref =  BlitzBiService.getInstance().getPrefs()
                // With nothing stored, the getter returns the empty map, never null.
                val prefValue = pref.getString("BLITZ_COMMON_PARAM_KEY_SERVER", null) ?: return map
                val type = object : TypeToken<Map<String, Any>>() {

                }.type

                // parse attributes
                map = BlitzParser.getInstance().getmGson().fromJson(prefValue, type)
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting Blitz Common Params Server with error, " + e.message)
            }

            // Empty when the key is missing, the prefs are unreadable or the JSON fails to parse.
            return map
        }
        set(commonParams) {
            // set the common parameter for server-side
            try {
                val pref =  BlitzBiService.getInstance().getPrefs()
                val editor = pref.edit()
                // set the json string to pref
                editor.putString("BLITZ_COMMON_PARAM_KEY_SERVER", BlitzParser.getInstance().getmGson().toJson(commonParams))
                editor.apply()
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in setting common params Server with error, " + e.message)
            }

        }

    // Get the application passed common set of parameter
    internal var blitzCommonParams: Map<String, String>
        get() {
            // initialize the empty params
            var map: Map<String, String> = emptyMap()
            try {
                // get the value from preference and cast it back to Map
                val pref =  BlitzBiService.getInstance().getPrefs()
                // With nothing stored, the getter returns the empty map, never null.
                val prefValue = pref.getString("BLITZ_COMMON_PARAM_KEY", null) ?: return map
                val type = object : TypeToken<Map<String, Any>>() {

                }.type

                // parse attributes
                map = BlitzParser.getInstance().getmGson().fromJson(prefValue, type)
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting Blitz Common Params with error, " + e.message)
            }

            return map
        }
        set(commonParams) {
            // set the common parameter
            try {
                val pref =  BlitzBiService.getInstance().getPrefs()
                val editor = pref.edit()
                // set the json string to pref
                editor.putString("BLITZ_COMMON_PARAM_KEY", BlitzParser.getInstance().getmGson().toJson(commonParams))
                editor.apply()
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in setting common params with error, " + e.message)
            }

        }

    // Get the App Version
    internal val appVersion: String
        get() {
            return try {
                BlitzBiService.getInstance().getAppVersion()
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting App version with error, " + e.message)
                // "0.0.0" is the fallback when the service cannot supply a version.
                return "0.0.0"
            }
        }

    // Get the Time Zone
    internal val timeZone: String
        get() {
            return try {
                val zone = TimeZone.getDefault()
                // The long display name, such as "Central European Standard Time", not an id like
                // "Europe/Paris". It depends on the default locale.
                zone.displayName
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting Time Zone with error, " + e.message)
                ""
            }
        }

    // Get the Google ADVERTISER ID
    internal val gaid: String
        get() {
            return try {
                BlitzBiService.getInstance().gaid
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting GAID with error, " + e.message)
                // An empty string, not null, signals that the id was unavailable.
                ""
            }
        }

    // Get the platform code
    internal val platformCode: String
        get() = "Android"

    // Get the OS ID
    internal val osId: String
        get() {
            return try {
                // The API level as a decimal string, for example "33".
                Build.VERSION.SDK_INT.toString()
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting OS Id with error, " + e.message)
                ""
            }
        }

    // Get the Connection Details
    internal val connDetails: String
        get() {
            try {
                // Get the connectivity manager
                val cm = BlitzBiService.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE)
                // The type check also covers getSystemService returning null.
                if (cm is ConnectivityManager) {
                    // get the active network info
                    val activeNetwork = cm.activeNetworkInfo
                    // if network info is available
                    if (activeNetwork != null) {
                        // Order matters: a disconnected network reports "no_internet" even when
                        // its type is wifi or mobile.
                        when {
                            // if network is not connected, return no_internet
                            !activeNetwork.isConnected -> return "no_internet"
                            // else, check if network type is wifi
                            activeNetwork.type == ConnectivityManager.TYPE_WIFI -> return "wifi"
                            // else if network type is mobile
                            activeNetwork.type == ConnectivityManager.TYPE_MOBILE -> {
                                // depending on the subtype of mobile network return the type
                                return when (activeNetwork.subtype) {

                                    // For 2G type network: GPRS, EDGE, CDMA, 1xRTT, IDEN
                                    1, 2, 4, 7, 11 -> "2G"

                                    // For 3G type network: UMTS, EVDO_0, EVDO_A, HSDPA, HSUPA, HSPA, EVDO_B, EHRPD, HSPAP
                                    3, 5, 6, 8, 9, 10, 12, 14, 15 -> "3G"

                                    // For 4G type network: LTE
                                    13 -> "4G"

                                    // Default type
                                    else -> "unknown"
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting Connection Details with error, " + e.message)
                // "default" marks a failure. "unknown" is returned when no network is active, the
                // manager is unavailable, or the type is neither wifi nor mobile.
                return "default"
            }

            return "unknown"
        }

    // Get the Manufacturer Details
    internal val manufacturer: String
        get() {
            return try {
                Build.MANUFACTURER
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting Manufacturer with error, " + e.message)
                ""
            }
        }

    // Get the Device Model Details
    internal val deviceModel: String
        get() {
            return try {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                // Avoids repeating the brand: manufacturer "HTC" with model "HTC One" gives "HTC
                // One", while "samsung" with "SM-G991B" gives "Samsung SM-G991B". The match is
                // case-sensitive.
                if (model.startsWith(manufacturer)) {
                    capitalize(model)
                } else {
                    // Only the manufacturer is capitalized here; the model is appended unchanged.
                    capitalize(manufacturer) + " " + model
                }
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting Device Model with error, " + e.message)
                ""
            }
        }

    // Get the UserAgent used
    internal val userAgent: String
        get() {
            return try {
                // get the user agent from system
                val userAgent: String? = System.getProperty("http.agent")

                // else, try to get the default user agent
                if (userAgent != null)
                    userAgent
                else
                    defaultUserAgent

            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting UserAgent with error, " + e.message)
                ""
            }

        }

    // Default user agent
    private val defaultUserAgent: String
        get() {
            // Builds "Dalvik/<vm version> (Linux; U; Android <release>; <model> Build/<id>)",
            // leaving out any part whose source is empty.
            val version = Build.VERSION.RELEASE
            val id = Build.ID
            val model = Build.MODEL
            val builder = StringBuilder(64)
            builder.append("Dalvik/")
            builder.append(System.getProperty("java.vm.version"))
            builder.append(" (Linux; U; Android ")

            // An empty release string falls back to "1.0".
            builder.append(if (version.length > 0) version else "1.0")
            // The model appears only when the codename is "REL"; other codenames leave it out.
            if ("REL" == Build.VERSION.CODENAME && model.length > 0) {
                builder.append("; ")
                builder.append(model)
            }
            if (id.length > 0) {
                builder.append(" Build/")
                builder.append(id)
            }
            builder.append(")")
            return builder.toString()
        }

    // Get the Carrier Name
    internal val carrierName: String
        get() {
            // "default" is returned both when the lookup fails and when the operator name is
            // empty.
            var carrierName = "default"
            try {
                // get the telephone manager
                val manager = BlitzBiService.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE)
                if (manager is TelephonyManager) {
                    // get and check if Carrier Name is not empty set it or user default name
                    val operatorName = manager.networkOperatorName
                    if (!TextUtils.isEmpty(operatorName)) {
                        carrierName = operatorName
                    }
                }
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting Carrier name with error, " + e.message)
            }

            return carrierName
        }

    // Capitalize the input string
    private fun capitalize(str: String): String {
        // Empty input is returned unchanged.
        if (TextUtils.isEmpty(str)) {
            return str
        }

        val arr = str.toCharArray()
        var capitalizeNext = true
        val buffer = StringBuilder()
        for (c: Char in arr) {
            // Uppercases the first letter after each whitespace and leaves everything else as is:
            // "samsung galaxy" gives "Samsung Galaxy". Leading non-letters keep the flag set, so
            // "1abc" gives "1Abc".
            if (capitalizeNext && Character.isLetter(c)) {
                buffer.append(Character.toUpperCase(c))
                capitalizeNext = false
                continue
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true
            }

            buffer.append(c)
        }
        return buffer.toString()
    }

    // Get the Ad Tracking enabled
    internal val adTrackingEnabled: String
        get() {
            try {
                // The boolean is rendered as "true" or "false"; "false" is also the fallback on
                // failure.
                return BlitzBiService.getInstance().getIsLimitAdTrackingEnabled().toString()
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting Ad Tracking Enabled with error, " + e.message)
                return "false"
            }
        }

    // Get the App Tracking enabled
    internal val appTrackingEnabled: String
        get() {
            try {
                return BlitzBiService.getInstance().getIsLimitAdTrackingEnabled().toString()
            } catch (e: Exception) {
                mBlitzLogger.w("[BlitzBi]", "Error in getting App Tracking Enabled with error, " + e.message)
                return "false"
            }
        }

    // Get the iOS IFV, which is always empty on Android
    internal val ifv: String
        get() = ""

}
