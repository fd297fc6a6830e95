package com.lanbetec.bi

import android.app.Application
import android.content.Context
import com.lanbetec.bi.blitzbi.BlitzBiService

/**
 * Public entry point of the Blitz-Bi analytics SDK.
 * All calls are forwarded to the [BlitzBiService] singleton, so this object is the only API
 * exposed to clients.
 */
object BlitzBi {

    /**
     * Resolved on the first call to any method below, not when this object loads. Kotlin's default
     * lazy is synchronized, so concurrent first calls still share one instance.
     */
    private val mBlitzBiService: BlitzBiService by lazy {
        BlitzBiService.getInstance()
    }

    /**
     * When the application starts, it sets up Blitz-Bi with a registered Application ID, a unique
     * user Token and adTracking settings
     * @param context Current applications context
     * @param appId AppId issued by BlitzBi that uniquely identifies the application
     * @param appToken A user unique ID
     * @param adTracking Boolean that dictates whether ad tracking should be enabled or not
     * @param debugEnabled Boolean that dictates if verbose log needs to be printed. during production build make it false
     */
    @JvmStatic
    @JvmOverloads
    fun initailiseWithAppId(
        context: Context,
        appId: String,
        appToken: String,
        adTracking: Boolean,
        debugEnabled: Boolean = false
    ) =
        mBlitzBiService.setUp(context, appId, appToken, adTracking, debugEnabled)

    /**
     * Sets app specific identifier
     * Use this if you need another user identifier for internal usage apart from user token
     * @param identifier The app specific identifier
     */
    @JvmStatic
    fun setAppSpecificIdentifier(identifier: String) {
        mBlitzBiService.setAppSpecificIdentifier(identifier)
    }

    /**
     * Set Blitz Userid
     * @param userId An internal user id
     */
    @JvmStatic
    fun setBlitzUserId(userId: String) {
        mBlitzBiService.setBlitzUserId(userId)
    }

    /**
     * Set Blitz Payer Data
     * @param payerData The payer data
     */
    @JvmStatic
    fun setBlitzPayerData(payerData: String) {
        mBlitzBiService.setBlitzPayerData(payerData)
    }

    /**
     * Set Partner Device Id
     * @param deviceId The partner device identifier
     */
    @JvmStatic
    fun setPartnerDeviceId(deviceId: String) {
        mBlitzBiService.setPartnerDeviceId(deviceId)
    }

    /**
     * Event to indicate that Application is resumed
     */
    @JvmStatic
    fun onApplicationResumed() {
        mBlitzBiService.onApplicationResumed()
    }

    /**
     * Returns an instance of ActivityLifecycle Callbacks.
     * Add this callback to your Application using registerActivityLifecycleCallbacks()
     */
    @JvmStatic
    fun getLifeCycleCallBacks(): Application.ActivityLifecycleCallbacks {
        return mBlitzBiService.getLifeCycleCallBacks()
    }

    /**
     * Main API for user to send event
     */
    @JvmStatic
    fun sendEvent(event: Map<String, Any>) {
        mBlitzBiService.sendEvent(event)
    }

    /**
     * Main API for user to send collection of events
     */
    @JvmStatic
    fun sendEvents(events: List<Map<String, Any>>) {
        mBlitzBiService.sendEvents(events)
    }

    /**
     * Sets up common details like the locale, geo etc.
     * @param key The parameter to be set
     * @param value The value of the param
     * @param sendToServer Explicitly specifies if this field is to be sent to the server
     */
    @JvmStatic
    @JvmOverloads
    fun addCommonParamsWithKey(key: String, value: String, sendToServer: Boolean = false) {
        // The Java two-argument overload passes sendToServer as false.
        mBlitzBiService.addCommonParamsWithKey(key, value, sendToServer)
    }

    /**
     * Returns the current time as long (Epoch)
     */
    @JvmStatic
    fun getCurrentTime(): Long {
        return mBlitzBiService.getCurrentTime()
    }

    /**
     * Complete Registration Event Logging
     * @param registrationMethod The method used for registration
     * @param params Any other parameters that need to be send with this event.
     */
    @JvmStatic
    fun logCompleteRegistrationEventWithMethod(
        registrationMethod: String,
        params: Map<String, Any>
    ) {
        // The caller's map is copied and never changed. Fixed keys are put after putAll, so a
        // caller entry named "eventName" or "registrationMethod" is overwritten.
        var eventParams = HashMap<String, Any>()
        eventParams.putAll(params)
        eventParams.put("eventName", "blitz_complete_registration")
        eventParams.put("registrationMethod", registrationMethod)
        sendEvent(eventParams)
    }

    /**
     * Subscribe Event Logging
     * @param price Price of the subscription
     * @param subscriptionId Identifier of the subscription
     * @param params Any other parameters that need to be send with this event.
     */
    @JvmStatic
    fun logSubscribeEventWithAmount(
        price: Double,
        subscriptionId: String,
        params: Map<String, Any>
    ) {
        // Fixed keys go in after params, so caller entries named "eventName", "subscriptionId" or
        // "amount" are replaced. The price travels under "amount".
        var eventParams = HashMap<String, Any>()
        eventParams.putAll(params)
        eventParams.put("eventName", "blitz_subscribe")
        eventParams.put("subscriptionId", subscriptionId)
        eventParams.put("amount", price)
        sendEvent(eventParams)
    }

    /**
     * Subscription Renewal Event Logging
     * @param renewalCount subscription renewal count
     * @param subscriptionId Identifier of the subscription
     * @param price Price of the subscription
     * @param params Any other parameters that need to be send with this event.
     */
    @JvmStatic
    fun logSubscriptionRenewalEventWithRenewalCount(
        renewalCount: Int,
        subscriptionId: String,
        price: Double,
        params: Map<String, Any>
    ) {
        // The same order applies here. Caller entries with any of the four fixed keys are
        // overwritten by the arguments.
        var eventParams = HashMap<String, Any>()
        eventParams.putAll(params)
        eventParams.put("eventName", "blitz_subscription_renewal")
        eventParams.put("subscriptionId", subscriptionId)
        eventParams.put("renewalCount", renewalCount)
        eventParams.put("amount", price)
        sendEvent(eventParams)
    }

    /**
     * Subscription Cancel Event Logging
     * @param subscriptionId Identifier of the subscription
     * @param params Any other parameters that need to be send with this event.
     */
    @JvmStatic
    fun logSubscriptionCancelEventWithParams(
        subscriptionId: String,
        params: Map<String, Any>
    ) {
        // As in the other helpers, caller entries named "eventName" or "subscriptionId" are
        // overwritten by the fixed values.
        var eventParams = HashMap<String, Any>()
        eventParams.putAll(params)
        eventParams.put("eventName", "blitz_subscription_cancel")
        eventParams.put("subscriptionId", subscriptionId)
        sendEvent(eventParams)
    }

    /**
     * Purchase Event Logging
     * @param price Price of the purchase
     * @param params Any other parameters that need to be send with this event.
     */
    @JvmStatic
    fun logPurchaseEventWithAmount(price: Double, params: Map<String, Any>) {
        // Price is sent under "amount" and is put after params, so it wins over any caller
        // "amount".
        var eventParams = HashMap<String, Any>()
        eventParams.putAll(params)
        eventParams.put("eventName", "blitz_inapp_purchase")
        eventParams.put("amount", price)
        sendEvent(eventParams)
    }

    /**
     * Screen Visited Event Logging
     * @param screenName Name of the visited screen
     */
    @JvmStatic
    fun logScreenVisitedEventWithScreenName(screenName: String) {
        // Exactly two keys are sent. This helper has no way to attach extra params.
        var eventParams = HashMap<String, Any>()
        eventParams.put("eventName", "blitz_screen_visited")
        eventParams.put("screenName", screenName)
        sendEvent(eventParams)
    }

    /**
     * Widget Click Event Logging
     * @param widgetName Name of the widget
     * @param params Any other parameters that need to be send with this event.
     */
    @JvmStatic
    fun logClickedEventWithWidgetName(widgetName: String, params: Map<String, Any>) {
        // Caller entries named "eventName" or "widgetName" are overwritten by the fixed values.
        var eventParams = HashMap<String, Any>()
        eventParams.putAll(params)
        eventParams.put("eventName", "blitz_clicked")
        eventParams.put("widgetName", widgetName)
        sendEvent(eventParams)
    }

    /**
     * Generic Event Logging
     * @param params Any other parameters that need to be send with this event.
     */
    @JvmStatic
    fun logGenericEventWithParams(params: Map<String, Any>) {
        // "eventName" always ends up as "blitz_generic_event", whatever params holds.
        var eventParams = HashMap<String, Any>()
        eventParams.putAll(params)
        eventParams.put("eventName", "blitz_generic_event")
        sendEvent(eventParams)
    }

    /**
     * Custom Event Logging; the event name is sent with a "bz_" prefix
     * @param eventName Name of the custom event
     * @param strParams Any other string parameters that need to be send with this event.
     * @param intParams Any other int parameters that need to be send with this event.
     * @param floatParams Any other float parameters that need to be send with this event.
     */
    @JvmStatic
    fun logCustomEventWithEventName(
        eventName: String,
        strParams: Map<String, String>,
        intParams: Map<String, Number>,
        floatParams: Map<String, Number>
    ) {
        var eventParams = HashMap<String, Any>()
        // On a duplicate key the later map wins: floatParams over intParams over strParams. Both
        // numeric maps accept any Number, so the int/float split is not enforced here.
        eventParams.putAll(strParams)
        eventParams.putAll(intParams)
        eventParams.putAll(floatParams)

        // For example, "level_up" is sent as "bz_level_up". It is put after the merges, so it
        // overrides any "eventName" in the three maps.
        val blitzEventName = String.format("%s%s%s", "bz", "_", eventName)
        eventParams.put("eventName", blitzEventName)
        sendEvent(eventParams)
    }

    /**
     * Blitz Crash Handler Setter - call this API for registering the Blitz crash handler
     */
    @JvmStatic
    fun setBlitzCrashHandler() {
        mBlitzBiService.initialiseBlitzExceptionHandler()
    }

    /**
     * Enables debug mode
     */
    @JvmStatic
    fun enableLogs(){
        mBlitzBiService.enableLogs()
    }

    /**
     * Disables debug mode
     */
    @JvmStatic
    fun disableLogs(){
        mBlitzBiService.disableLogs()
    }
}
