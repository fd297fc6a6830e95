/*
 * Gathers the SDK's fixed values in one object: bracketed tag strings, handler names and integer
 * message codes, HTTP method and content-type strings, event type names, storage and payload key
 * strings, fallback device values, the NTP packet layout and limits, and two environment base
 * addresses. Every member is a compile-time const, so Kotlin inlines its value at each use site,
 * and changing one means recompiling every module that reads it. Key strings must stay stable once
 * values have been saved or sent under them, or earlier data can no longer be found.
 */
package com.lanbetec.bi.common

object BlitzConstants {

    /**
     * The time tag begins with the plain tag, so filtering on the base tag still matches time
     * output, while the second segment lets it be filtered on its own.
     */
    const val BLITZ_TAG: String = "[BlitzBi]"
    const val BLITZ_TIME_TAG: String = "[BlitzBi][Time]"
    /**
     * Each pair of integer codes uses 1 and 2, so a code only has meaning next to the other code
     * in its own pair; EVENT_HANDLER and ENQUEUE_EVENTS share the value 1.
     */
    const val BLITZ_NETWORK_HANDLER: Int = 2
    const val BLITZ_EVENT_HANDLER: Int = 1
    const val BLITZ_BI_SERIAL_HANDLER: String = "com.lanbetec.bi.serial.handler"
    const val BLITZ_BI_NETWORK_HANDLER: String = "com.lanbetec.bi.network.handler"
    const val BLITZ_BI_FUNCTIONAL_HANDLER: String = "com.lanbetec.bi.functional.handler"
    const val BLITZ_BI_EVENT_TIMER_HANDLER: String = "com.lanbetec.bi.event.fire.handler"
    const val BLITZ_ENQUEUE_EVENTS: Int = 1
    const val BLITZ_FLUSH_EVENTS: Int = 2
    /**
     * The tracking defaults are the text "false", not Booleans, so whatever reads them has to
     * compare or parse strings.
     */
    const val BLITZ_DEFAULT_APP_TRACKING: String = "false"
    const val BLITZ_DEFAULT_AD_TRACKING: String = "false"
    const val BLITZ_GET_METHOD: String = "GET"
    const val BLITZ_POST_METHOD: String = "POST"
    /**
     * BLITZ_HEADERS is a whole header line, name and value, while BLITZ_CONTENT_TYPE is only the
     * media type with an explicit UTF-8 charset, so the two cannot stand in for each other.
     */
    const val BLITZ_HEADERS: String = "Content-Type: application/json"
    const val BLITZ_CONTENT_TYPE: String = "application/json; charset=utf-8"
    const val BLITZ_CLICKED: String = "blitz_clicked"
    const val BLITZ_INAPP_PURCHASE: String = "blitz_inapp_purchase"
    const val BLITZ_COMPLETE_REGISTRATION: String = "blitz_complete_registration"
    const val BLITZ_GENERIC_EVENT: String = "blitz_generic_event"
    const val BLITZ_SCREEN_VISITED: String = "blitz_screen_visited"
    const val BLITZ_SUBSCRIBE: String = "blitz_subscribe"
    const val BLITZ_SUBSCRIPTION_CANCEL: String = "blitz_subscription_cancel"
    const val BLITZ_SUBSCRIPTION_RENEWAL: String = "blitz_subscription_renewal"
    const val BLITZ_BI_EVENT_ENTITY: String = "BI_EVENT_ENTITY"
    const val BLITZ_DATABASE_NAME: String = "BlitzBiDb"

    //@constants shared preference
    const val BLITZ_PREFERENCE_KEY_FILE: String = "preference_file_key"
    /**
     * Keys here come in two styles: upper-case names ending in _KEY, and camelCase names such as
     * blitzUserId, blitzDeviceId, blitzAppId and adid that match the property names of the user
     * request and response models.
     */
    const val BLITZ_APP_DEVICE_ID_KEY: String = "BLITZ_APP_DEVICE_ID_KEY"
    const val BLITZ_USER_ID: String = "blitzUserId"
    const val BLITZ_DEVICE_ID: String = "blitzDeviceId"
    const val BLITZ_SESSION_ID: String = "blitzSessionId"
    const val BLITZ_GAID: String = "adid"
    const val BLITZ_APP_ID: String = "blitzAppId"
    const val BLITZ_PLATFORM_CODE: String = "platformCode"
    const val BLITZ_CUSTOM: String = "bz"
    const val BLITZ_APP_TRACKING_ENABLED: String = "appTrackingEnabled"
    const val BLITZ_AD_TRACKING_ENABLED: String = "adTrackingEnabled"
    const val BLITZ_WIFI_STATE: String = "wifi"
    /**
     * The network state labels are plain strings, with separate values for no connection, an
     * unknown type and a failure while detecting it.
     */
    const val BLITZ_STATE_2G: String = "2G"
    const val BLITZ_STATE_3G: String = "3G"
    const val BLITZ_STATE_4G: String = "4G"
    const val BLITZ_ANDROID: String = "Android"
    const val BLITZ_NO_INTERNET_STATE: String = "no_internet"
    const val BLITZ_UNKNOWN_STATE: String = "unknown"
    const val BLITZ_UNKNOWN_EXCEPTION_STATE: String = "unknown_exception"
    /**
     * Generic field names give three integer slots and two string slots, numbered from zero.
     */
    const val BLITZ_INT_FIELD0: String = "int_field0"
    const val BLITZ_INT_FIELD1: String = "int_field1"
    const val BLITZ_INT_FIELD2: String = "int_field2"
    const val BLITZ_STR_FIELD0: String = "str_field0"
    const val BLITZ_STR_FIELD1: String = "str_field1"
    const val BLITZ_UNDERSCORE: String = "_"
    /**
     * The upper-case spelling is the one the user models take as their default device type;
     * BLITZ_ANDROID keeps the mixed-case form.
     */
    const val BLITZ_ANDROID_CAPS: String = "ANDROID"
    const val BLITZ_APP_TOKEN: String = "blitzAppToken"
    const val BLITZ_EVENT: String = "event"
    const val BLITZ_APP_DEVICE_ID: String = "appDeviceId"
    const val BLITZ_USER_AGENT: String = "userAgent"
    const val BLITZ_COMMON_PARAMS: String = "commonParams"
    const val BLITZ_PARTNER_DEVICE_ID_KEY: String = "BLITZ_PARTNER_DEVICE_ID_KEY"
    const val BLITZ_BLITZ_USER_ID_KEY: String = "BLITZ_BLITZ_USER_ID_KEY"
    const val BLITZ_DEVICE_ID_KEY: String = "BLITZ_DEVICE_ID_KEY"
    const val BLITZ_COMMON_PARAM_KEY: String = "BLITZ_COMMON_PARAM_KEY"
    const val BLITZ_COMMON_PARAM_KEY_SERVER: String = "BLITZ_COMMON_PARAM_KEY_SERVER"
    /**
     * Session keys cover the last session timestamp, a session counter, cumulative count and
     * length, and the current total length.
     */
    const val BLITZ_LAST_SESSION_TIMESTAMP: String = "lastSessionTimestamp"
    const val BLITZ_SESSION_NUMBER: String = "sessionNumber"
    const val BLITZ_CLIENT_EVENT_TIME: String = "client_event_time"
    const val BLITZ_SESSION_LENGTH: String = "session_length"
    const val BLITZ_CUMULATIVE_SESSION_NUMBER: String = "cumulativeSessionNumber"
    const val BLITZ_CUMULATIVE_SESSION_LENGTH: String = "cumulativeSessionLength"
    const val BLITZ_CURRENT_TOTAL_SESSION_LENGTH: String = "currentTotalSessionLength"
    const val BLITZ_RENEWAL_COUNT: String = "renewalCount"
    const val BLITZ_EVENTS: String = "events"
    const val BLITZ_AMOUNT: String = "amount"
    const val BLITZ_SUBSCRIPTION_ID: String = "subscriptionId"
    const val BLITZ_SCREEN_NAME: String = "screenName"
    const val BLITZ_REGISTRATION_METHOD: String = "registrationMethod"
    const val BLITZ_WIDGET_NAME: String = "widgetName"
    const val BLITZ_EVENT_NAME: String = "eventName"
    const val BLITZ_ID: String = "id"
    /**
     * Each missing-request-part message starts with "***", so these texts stand out from other
     * messages.
     */
    const val BLITZ_UNDEFINED_BASE_URL: String = "*** BaseUrl not defined"
    const val BLITZ_UNDEFINED_PATH: String = "*** Http path not defined"
    const val BLITZ_UNDEFINED_PARAMS: String = "*** Http params not defined"
    const val BLITZ_UNDEFINED_HEADERS: String = "*** Http headers not defined"
    const val BLITZ_UNDEFINED_METHOD: String = "*** Http method not defined"
    const val BLITZ_UNDEFINED_RESPONSE_TYPE: String = "*** Http responseType not defined"
    const val BLITZ_APP_VERSION: String = "appVersion"
    const val BLITZ_OS_ID: String = "osId"
    const val BLITZ_DEVICE_MODEL: String = "deviceModel"
    const val BLITZ_MANUFACTURER: String = "manufacturer"
    const val BLITZ_CARRIER_NAME: String = "carrierName"
    const val BLITZ_TIME_ZONE: String = "timeZone"
    const val BLITZ_CONNECTION_DETAILS: String = "connDetails"
    const val BLITZ_BACKGROUND: String = "background"

    const val BLITZ_EPOCH_TIME: String = "epochTime"


    const val BLITZ_DEFAULT_OS_ID = ""
    const val BLITZ_DEFAULT_MANUFACTURER = ""
    const val BLITZ_DEFAULT_DEVICE_MODEL = ""
    const val BLITZ_DEFAULT_APP_VERSION = "0.0.0"
    const val BLITZ_DEFAULT_CARRIER_NAME: String = "default"
    const val BLITZ_DEFAULT_TIME_ZONE = ""
    const val BLITZ_DEFAULT_CONN_DETAILS: String = "default"
    const val BLITZ_DEFAULT_VERSION = "0.0.0"
    const val BLITZ_DEFAULT_USER_AGENT = ""
    const val BLITZ_DEFAULT_GAID = ""


    //@SNTP_CODES
    const val BLITZ_NTP_PACKET_SIZE = 48
    /**
     * The NTP version and client mode used in the request header, and the standard NTP port.
     */
    const val BLITZ_NTP_VERSION = 3
    const val BLITZ_NTP_PORT = 123
    /**
     * Mode 3 marks a client request. The offset below is 25,567 days times 86,400 seconds, or
     * 2,208,988,800, the gap between the 1900-based NTP seconds count and Unix seconds.
     */
    const val BLITZ_NTP_MODE = 3

    // Number of seconds between Jan 1, 1900 and Jan 1, 1970
    // 70 years plus 17 leap days
    const val BLITZ_OFFSET_1900_TO_1970 =
        (365L * 70L + 17L) * 24L * 60L * 60L

    // Message Format:
    //        0                   1                   2                   3
    //        0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
    //       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //       |LI | VN  |Mode |    Stratum    |     Poll      |  Precision   |
    //       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //       |                          Root Delay                           |
    //       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //       |                       Root Dispersion                         |
    //       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //       |                     Reference Identifier                      |
    //       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //       |                    Reference Timestamp (64)                   |
    //       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //       |                    Originate Timestamp (64)                   |
    //       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //       |                     Receive Timestamp (64)                    |
    //       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //       |                     Transmit Timestamp (64)                   |
    //       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    const val BLITZ_UDP_SOCKET_TIMEOUT_IN_MILLIS = 10000
    /**
     * These are upper limits on the response delay and on the server's root delay and root
     * dispersion; the delay limit is an Int, while the two root limits are Floats.
     */
    const val BLITZ_SERVER_RESPONSE_DELAY_MAX = 750
    const val BLITZ_ROOT_DELAY_MAX = 100f
    const val BLITZ_ROOT_DISPERSION_MAX = 100f
    /**
     * These are byte offsets into the 48-byte packet drawn above. Byte 0 holds LI, VN and Mode,
     * root delay fills bytes 4–7 and dispersion fills 8–11. The reference identifier (12–15) and
     * reference timestamp (16–23) get no index. Originate, receive and transmit times start at 24,
     * 32 and 40 and are 8 bytes each, so transmit ends at byte 47.
     */
    const val BLITZ_INDEX_VERSION = 0
    const val BLITZ_INDEX_ROOT_DELAY = 4
    const val BLITZ_INDEX_ROOT_DISPERSION = 8
    const val BLITZ_INDEX_ORIGINATE_TIME = 24
    const val BLITZ_INDEX_RECEIVE_TIME = 32
    const val BLITZ_INDEX_TRANSMIT_TIME = 40

    /**
     * defines the constants for response packet
     */
    const val BLITZ_RESPONSE_INDEX_ORIGINATE_TIME = 0
    /**
     * Indices 0 to 7 name the slots of an 8-element response array, and SIZE equals that count, so
     * adding a slot means a new index and raising SIZE.
     */
    const val BLITZ_RESPONSE_INDEX_RECEIVE_TIME = 1
    const val BLITZ_RESPONSE_INDEX_TRANSMIT_TIME = 2
    const val BLITZ_RESPONSE_INDEX_RESPONSE_TIME = 3
    const val BLITZ_RESPONSE_INDEX_ROOT_DELAY = 4
    const val BLITZ_RESPONSE_INDEX_DISPERSION = 5
    const val BLITZ_RESPONSE_INDEX_STRATUM = 6
    const val BLITZ_RESPONSE_INDEX_RESPONSE_TICKS = 7
    const val BLITZ_RESPONSE_INDEX_SIZE = 8

    /**
     * The production and test base addresses pick the network environment; each ends in a slash.
     */
    const val BLITZ_PROD_URL: String = "https://prod-analytics.example/"
    const val BLITZ_TEST_URL: String = "https://test-analytics.example/"
}
