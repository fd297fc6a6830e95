/*
 * Acts as a process-wide singleton that wires up the analytics client and relays identity, event
 * and parameter data to the backend. setUp must run first: it builds the database, prefs, network
 * service, event handler and lifecycle callbacks, reads the app version, then either reuses the
 * device id already in BlitzDeviceUtils or requests one from the server. Caller-supplied
 * identifiers are kept in fields and sent only once that device id exists, and the device-id
 * success path replays the pending ones. BlitzDeviceUtils holds the state shared with the rest of
 * the library, and most entry points call checkContext, which throws once the context reference is
 * gone.
 */
package com.lanbetec.bi.blitzbi

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.lanbetec.bi.blitzbi.data.BlitzBiUserDataHandler
import com.lanbetec.bi.blitzbi.models.BlitzDeviceRequest
import com.lanbetec.bi.blitzbi.models.BlitzDeviceResponse
import com.lanbetec.bi.blitzbi.models.BlitzParamsResponse
import com.lanbetec.bi.blitzbi.models.BlitzPayerRequest
import com.lanbetec.bi.blitzbi.models.BlitzTimeStampResponse
import com.lanbetec.bi.blitzbi.models.BlitzUpdateCommonParam
import com.lanbetec.bi.blitzbi.models.BlitzUserRequest
import com.lanbetec.bi.blitzbi.models.BlitzUserResponse
import com.lanbetec.bi.common.BaseUrls
import com.lanbetec.bi.common.BlitzDeviceUtils
import com.lanbetec.bi.common.BlitzUtility
import com.lanbetec.bi.db.BlitzAppDatabase
import com.lanbetec.bi.executor.BlitzDefaultExecutorSupplier
import com.lanbetec.bi.executor.BlitzPriorityRunnable
import com.lanbetec.bi.executor.enums.BlitzPriority
import com.lanbetec.bi.networking.BlitzNetworkModuleBuilder
import com.lanbetec.bi.networking.BlitzParser
import com.lanbetec.bi.networking.BlitzServerHandler
import com.lanbetec.bi.networking.interfaces.IBlitzDataTransferService
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import com.lanbetec.bi.time.BlitzTime
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.lang.ref.WeakReference
import java.util.Date
import java.util.HashMap
import java.util.UUID

internal class BlitzBiService private constructor() {

    /**
     * Held weakly so the service does not keep the context alive; once it is cleared, every call
     * guarded by checkContext throws.
     */
    private var mContext: WeakReference<Context>? = null
    /**
     * This and the other lateinit fields are assigned only in setUp, so touching them before setUp
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mAppId: String
    private lateinit var mAppToken: String
    private lateinit var mAppDatabase : BlitzAppDatabase

    /**
     * Stays at this default when the package info cannot be read or its versionName is null.
     */
    private var mAppVersion: String = "0.0.0"
    /**
     * Empty until the background ad-id lookup finishes, so a request built before then with
     * tracking on carries an empty string as its adId.
     */
    private var mGAID: String = ""
    /**
     * The caller's opt-in flag: when false, every request built here sends a null adId and the
     * ad-id update is never triggered.
     */
    private var mIsAdTracking: Boolean = false
    /**
     * Taken from the advertising info and only exposed through getIsLimitAdTrackingEnabled; no
     * request here is gated on it.
     */
    private var mIsLimitAdTrackingEnabled: Boolean = false
    /**
     * This and the next three fields hold caller values until a device id exists; the device-id
     * success path replays the identifier, user id and partner id, but not the payer data.
     */
    private var mAppSpecificDeviceIdentifier: String? = null
    private var mBlitzUserId: String? = null
    private var mDeviceId: String? = null
    private var mBlitzPayerData: String? = null

    private lateinit var mPrefs: SharedPreferences
    private lateinit var mLifeCycleCallBacks: BlitzBiLifeCycleCallBacks
    private lateinit var mBaseUrl: String
    private lateinit var mBaseUrls: BaseUrls
    private lateinit var mBiEventSendHandler : BlitzBiEventSendHandler
    private lateinit var mBiNetworkService : IBlitzDataTransferService
    private lateinit var mBlitzBiUserDataHandler: BlitzBiUserDataHandler
    private var mBlitzExceptionHandler: BlitzExceptionHandler? = null
    private lateinit var mBlitzTime : BlitzTime


    /**
     * Replaced as a whole by a successful getAllParams response; while it is empty, getParamForKey
     * returns the caller's default.
     */
    private lateinit var mBlitzParamsMap: Map<String, String>
    /**
     * Created on the first logging call.
     */
    private val mBlitzLogger by lazy {
        BlitzLogger.getInstance()
    }

    internal fun getAppVersion(): String {
        return this.mAppVersion
    }

    companion object {
        @Volatile
        private var instance: BlitzBiService? = null

        /**
         * Double-checked creation. The outer null test avoids taking the class lock after the
         * first call, and the inner test stops two threads that both saw null from each building
         * an instance. The field is volatile, so no thread sees a partly built instance.
         */
        internal fun getInstance(): BlitzBiService {
            if (instance == null) {
                synchronized(BlitzBiService::class.java) {
                    if (instance == null) {
                        instance = BlitzBiService()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Order matters here. The database, prefs, network service, event handler and user data
     * handler are built before checkForDeviceId, which uses mBiEventSendHandler and
     * mBlitzBiUserDataHandler. initializeSync runs first so mAppVersion is already set. The ad id
     * lookup and time init go to a background task, since AdvertisingIdClient must not be called
     * on the main thread.
     */
    internal fun setUp(context: Context, appId: String, appToken: String, adTracking: Boolean, debugEnabled: Boolean) {
        this.mContext = WeakReference(context)
        this.mAppId = appId
        this.mAppToken = appToken
        this.mIsAdTracking = adTracking
        // All network components below derive from this URL, so the debug flag decides which
        // backend every request goes to.
        this.mBaseUrl = if (debugEnabled) {
            "https://bi-test.example/"
        } else {
            "https://bi-prod.example/"
        }
        this.mBaseUrls = BaseUrls(this.mBaseUrl)
        mAppDatabase = BlitzAppDatabase.buildDatabase(getContext())
        mPrefs = getContext().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE)
        mBiNetworkService = BlitzNetworkModuleBuilder().apply { setParams(mBaseUrls, BlitzServerHandler(mBaseUrls)) }.build()
        mBiEventSendHandler = BlitzBiEventHandlerBuilder().apply { setParams(20, mBaseUrl, appId, appToken, mBiNetworkService, adTracking, context) }.build()
        mLifeCycleCallBacks = BlitzBiLifeCycleCallBacks(mBiEventSendHandler)
        this.mBlitzBiUserDataHandler = BlitzBiUserDataHandler(mBaseUrl , mBiNetworkService)
        mBlitzTime = BlitzTime()
        // Also clears params fetched by an earlier setUp, so lookups fall back to defaults until
        // the next fetch succeeds.
        mBlitzParamsMap = emptyMap()
        initializeSync()
        checkForDeviceId(appId, appToken)
        initializeAsync()
    }

    /**
     * Forwards to the lifecycle callbacks built in setUp; calling it before setUp throws on the
     * uninitialised field.
     */
    internal fun onApplicationResumed() {
        mLifeCycleCallBacks.onApplicationResumed()
    }

    internal fun setAppSpecificIdentifier(identifier: String) {
        // The value is stored before checkContext runs, so even if the check throws it is kept and
        // sent later from the device-id success path.
        this.mAppSpecificDeviceIdentifier = identifier
        checkContext()
        updateAppSpecificIdentifier()
    }

    /**
     * Setting the user id first matters: updateBlitzUserId copies it into
     * BlitzDeviceUtils.blitzUserId, which payer data and common params need before they send
     * anything.
     */
    internal fun setBlitzUserId(userId: String) {
        this.mBlitzUserId = userId
        checkContext()
        updateBlitzUserId()
    }

    /**
     * Payer data is sent only when BlitzDeviceUtils already has both a user id and a device id;
     * otherwise it is just stored and nothing resends it.
     */
    internal fun setBlitzPayerData(payerData: String) {
        this.mBlitzPayerData = payerData
        checkContext()
        updateBlitzPayerData()
    }

    /**
     * The partner id is sent only when it differs from BlitzDeviceUtils.blitzPartnerDeviceId, so
     * setting the same id twice makes one request.
     */
    internal fun setPartnerDeviceId(deviceId: String) {
        this.mDeviceId = deviceId
        checkContext()
        updateDeviceId()
    }

    /**
     * Hands the event to the event handler built in setUp; batching and delivery happen there.
     */
    internal fun sendEvent(event: Map<String, Any>) {
        checkContext()
        mBiEventSendHandler.sendEvent(event)
    }

    internal fun sendEvents(events: List<Map<String, Any>>) {
        checkContext()
        mBiEventSendHandler.sendEvents(events)
    }

    internal fun enableLogs() {
        this.mBlitzLogger.enableLogs()
    }

    internal fun disableLogs() {
        this.mBlitzLogger.disableLogs()
    }

    /**
     * Lets the event handler record the crash through onAppCrash.
     */
    internal fun handleException() {
        checkContext()
        this.mBiEventSendHandler.onAppCrash()
    }

    /**
     * BlitzDeviceUtils keeps two maps: blitzCommonParams holds the values and
     * blitzCommonParamsServer holds whether each key has reached the server.
     */
    internal fun addCommonParamsWithKey(key: String, value: String, sendToServer: Boolean) {
        checkContext()
        this.mBlitzLogger.d("[BlitzBi]", "addCommonParamsWithKey: ${key} ${value}")
        // A new or changed value resets the key's sent flag. For example, with "level" at "3" and
        // its flag true, setting "3" again changes nothing, while setting "4" stores it and marks
        // the flag false.
        if (BlitzDeviceUtils.blitzCommonParams.get(key) == null || !BlitzDeviceUtils.blitzCommonParams.get(key).equals(value)){
            // Both maps are copied, changed and reassigned rather than edited in place.
            BlitzDeviceUtils.blitzCommonParams = BlitzDeviceUtils.blitzCommonParams.toMutableMap().apply {
                this[key] = value
            }
            BlitzDeviceUtils.blitzCommonParamsServer = BlitzDeviceUtils.blitzCommonParamsServer.toMutableMap().apply {
                this[key] = false
            }
        }
        // With sendToServer false the value is still recorded with a false flag, so a later call
        // with true for the same key sends it. A key already marked true is skipped.
        if (sendToServer && BlitzDeviceUtils.blitzCommonParamsServer[key] != true){
            val params: MutableMap<String, String> = HashMap()
            params[key] = value
            this.mBlitzLogger.d("[BlitzBi]", "addCommonParamsWithKey: ${params}")
            updateCommonParamsToServer(params)
        }
    }

    private fun updateCommonParamsToServer(commonParamMap: Map<String, String>) {
        // Without a user id this returns quietly and the flags stay false, so a later
        // addCommonParamsWithKey call for the key can try again.
        if (BlitzDeviceUtils.blitzUserId.isNullOrEmpty()){
            return
        }
        this.mBlitzLogger
            .d("[BlitzBi]", "networkRequestToUpdateCommonParamsToServer: ${commonParamMap}")

        val blitzUserUpdate = BlitzUpdateCommonParam(BlitzDeviceUtils.blitzUserId, commonParamMap)
        val stringRequest: String = BlitzUtility.getJsonStringFromClass(blitzUserUpdate, BlitzUpdateCommonParam::class.java)
        this.mBlitzLogger.d("[BlitzBi]", "networkRequestToUpdateCommonParamsToServer: ${stringRequest}")
        this@BlitzBiService.mBlitzBiUserDataHandler.updateGenericCommonParams(this.mAppId, this.mAppToken, stringRequest, object :
            IBlitzResponseListener<BlitzUserResponse> {
            override fun success(data: BlitzUserResponse?) {
                // Only keys from the map just sent are marked as delivered; on failure their flags
                // stay false.
                for (entry in commonParamMap.entries) {
                    BlitzDeviceUtils.blitzCommonParamsServer = BlitzDeviceUtils.blitzCommonParamsServer.toMutableMap().apply {
                        put(entry.key, true)
                    }
                }
            }

            override fun failure(error: Throwable, extraInfo: String) {
                this@BlitzBiService.mBlitzLogger.e(
                    "[BlitzBi]",
                    "Error occurred while initializeDeviceId updateDeviceId with extraInfo: $extraInfo"
                )
            }

        })
    }

    /**
     * The !! follows checkContext, which has already thrown if the reference was null or cleared.
     */
    internal fun getContext(): Context {
        checkContext()
        return mContext?.get()!!
    }

    internal fun getDatabase(): BlitzAppDatabase {
        checkContext()
        return mAppDatabase
    }

    internal fun getPrefs(): SharedPreferences {
        checkContext()
        return mPrefs
    }

    internal fun getLifeCycleCallBacks(): Application.ActivityLifecycleCallbacks {
        checkContext()
        return mLifeCycleCallBacks
    }

    /**
     * Returns whatever mBlitzTime.now() gives in epoch milliseconds, and 0 when that is null or
     * throws, so callers have to read 0 as no time available.
     */
    internal fun getCurrentTime(): Long {
        this.checkContext()
        try {
            val currentTime: Date? = this.mBlitzTime.now()
            if (currentTime != null) {
                return currentTime.time
            }
        }catch (e: java.lang.Exception) {
            this.mBlitzLogger.w(
                "[BlitzBi]",
                "Error while getting getCurrentTime formatted date.")
        }
        return 0
    }

    /**
     * Same lookup as getCurrentTime, but falls back to the device clock instead of 0, so it always
     * returns a usable time.
     */
    internal fun getCurrentTimeInternal(): Long {
        this.checkContext()
        try {
            val currentTime: Date? = this.mBlitzTime.now()
            if (currentTime != null) {
                return currentTime.time
            }
        }catch (e: java.lang.Exception) {
            this.mBlitzLogger.w(
                "[BlitzBi]",
                "Error while getting getCurrentTimeInternal formatted date.")
        }
        return Date().time
    }

    /**
     * Asks the server for its time and hands the epoch value to mBlitzTime. A null response is
     * only logged, and the cached time is left unchanged.
     */
    internal fun getTimeStamp() {
        this.mBlitzLogger.i("[BlitzBi][Time]", "Started fetching getTimeStamp")
        this@BlitzBiService.mBlitzBiUserDataHandler.getTimeStamp(object :
            IBlitzResponseListener<BlitzTimeStampResponse> {
            override fun success(data: BlitzTimeStampResponse?) {
                if (data != null) {
                    // Converting through toString means any epochTime type works, as long as its
                    // text is a plain integer.
                    val epochTime: Long = data.epochTime.toString().toLong()
                    this@BlitzBiService.mBlitzTime.saveAndCacheBlitzTimeInfo(epochTime)
                    this@BlitzBiService.mBlitzLogger
                        .d("[BlitzBi][Time]", "Successfully fetched time from getTimeStamp with epochTime: $epochTime")
                } else {
                    this@BlitzBiService.mBlitzLogger.e("[BlitzBi][Time]", "Error while getting getTimeStamp with error")
                }
            }

            override fun failure(error: Throwable, extraInfo: String) {
                this@BlitzBiService.mBlitzLogger.e(
                    "[BlitzBi]",
                    "Error while getting getTimeStamp with error $extraInfo"
                )
            }

        })
    }

    /**
     * Returns the fetched value for the key, or the default when the map lacks the key or the
     * stored value is null. For example, with params {"a":"1"}, asking for "b" with default "x"
     * gives "x".
     */
    internal fun getParamForKey(key: String, defaultValue: String): String {
        var value = defaultValue
        try {
            if (!this.mBlitzParamsMap.isEmpty() && this.mBlitzParamsMap.containsKey(key)) {
                value = this.mBlitzParamsMap.get(key) ?: defaultValue
            }
        }catch (e: java.lang.Exception) {
            this.mBlitzLogger.w("[BlitzBi]", "Error while getting Param for key $key")
        }
        return value
    }

    /**
     * Catches both a service that was never set up and a context that has since been
     * garbage-collected.
     */
    private fun checkContext() {
        if (mContext == null || mContext?.get() == null) {
            throw RuntimeException("context isn't initialised or can't be null.")
        }
    }

    /**
     * Runs synchronously inside setUp. Any failure is logged and leaves mAppVersion at "0.0.0".
     */
    private fun setAppVersion() {
        try {
            val context = getContext()
            val packageName = context.packageName
            if (packageName != null) {
                val info = context.packageManager.getPackageInfo(packageName, 0)
                if (info != null) {
                    val versionName = info.versionName
                    mAppVersion = versionName ?: "0.0.0"
                }
            }
        } catch (e: Exception) {
            this.mBlitzLogger.w("[BlitzBi]", "Error while setting AppVersion with exception ${e.message}")
        }
    }

    /**
     * Runs on the background executor. The ad id is pushed to the server only when it is non-empty
     * and the caller opted into ad tracking.
     */
    private fun setAdvertisingIdInfo(){
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext())
            if (adInfo != null) {
                // A null id is stored as an empty string, which blocks the update below.
                mGAID = adInfo.id ?: ""
                mIsLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled
                mBlitzLogger.d("[BlitzBi]" , "setAdvertisingIdInfo success with mGAID: $mGAID and mIsAdTrackingEnabled: $mIsLimitAdTrackingEnabled")
                if (!TextUtils.isEmpty(mGAID) && mIsAdTracking) {
                    updateAdId()
                }
            }

        } catch(e: Exception) {
            mBlitzLogger.w("[BlitzBi]" , "setAdvertisingIdInfo failed for ${e.message}")
        }
    }

    /**
     * A device id already in BlitzDeviceUtils is reused at once and the params are fetched;
     * otherwise the server is asked to register a new device.
     */
    private fun checkForDeviceId(appId: String, appToken: String) {
        BlitzDeviceUtils.blitzDeviceId?.let { deviceId ->
            mBiEventSendHandler.setBlitzDeviceId(appId, deviceId)
            this.getAllParams(appId, appToken)
        } ?: initializeDeviceId(appId, appToken)
    }

    /**
     * A successful response replaces the params map; a null response or a failure leaves the
     * previous map in place.
     */
    private fun getAllParams(appId: String, appToken: String) {
        this@BlitzBiService.mBlitzBiUserDataHandler.getAllParams(appId, appToken, object: IBlitzResponseListener<BlitzParamsResponse> {
            override fun success(data: BlitzParamsResponse?) {
                data?.let {
                    this@BlitzBiService.mBlitzParamsMap = data
                }
            }

            override fun failure(error: Throwable, extraInfo: String) {
                this@BlitzBiService.mBlitzLogger.e("[BlitzBi]", "Error occurred while getAllParams with extraInfo: $extraInfo")
            }

        })
    }

    /**
     * Generates a random UUID on the client and registers it. The id the server returns, not this
     * UUID, becomes BlitzDeviceUtils.blitzDeviceId.
     */
    private fun initializeDeviceId(appId: String, appToken: String) {
        try {
            val deviceId = UUID.randomUUID().toString()
            // This runs in setUp before the background ad-id lookup has stored mGAID, so with
            // tracking on the adId sent here may still be the empty default.
            val adId = if (mIsAdTracking) mGAID else null
            val blitzDeviceRequest = BlitzDeviceRequest(deviceId = deviceId, appId = appId, adId = adId)
            val stringRequest = BlitzParser.getInstance().getmGson().toJson(blitzDeviceRequest)
            // An empty serialised request is not sent, and the device id stays unset.
            if (TextUtils.isEmpty(stringRequest)) {
                return
            }
            this@BlitzBiService.mBlitzBiUserDataHandler.updateBlitzDevice(appId, appToken, stringRequest, object :
                IBlitzResponseListener<BlitzDeviceResponse> {
                override fun success(data: BlitzDeviceResponse?) {
                    // A null response or a missing id leaves the device id unset, so on a later
                    // setUp, if BlitzDeviceUtils.blitzDeviceId is still null, registration is
                    // tried again.
                    data?.blitzDeviceId?.let {
                        BlitzDeviceUtils.blitzDeviceId = it
                        this@BlitzBiService.mBiEventSendHandler.setBlitzDeviceId(appId, it)
                        // The caller's identifiers may have been set before the device id existed,
                        // when their updates did nothing; they are replayed here. The user id goes
                        // before params and sets BlitzDeviceUtils.blitzUserId.
                        this@BlitzBiService.updateAppSpecificIdentifier()
                        this@BlitzBiService.updateBlitzUserId()
                        this@BlitzBiService.updateDeviceId()
                        this@BlitzBiService.getAllParams(appId, appToken)
                    }
                }

                override fun failure(error: Throwable, extraInfo: String) {
                    this@BlitzBiService.mBlitzLogger.e(
                        "[BlitzBi]",
                        "Error occurred while initializeDeviceId updateDeviceId with extraInfo: $extraInfo"
                    )
                }

            })
        } catch (exception : java.lang.Exception) {
            this.mBlitzLogger.w("[BlitzBi]", "Error occurred while initializeDeviceId with extraInfo: $exception")
        }
    }

    /**
     * Holds the setup work that must finish before checkForDeviceId; at present that is only the
     * app version.
     */
    private fun initializeSync() {
        setAppVersion()
    }

    /**
     * Runs at high priority on the shared background executor, so setUp returns before the ad id
     * or time is ready.
     */
    private fun initializeAsync() {
        BlitzDefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(object : BlitzPriorityRunnable(BlitzPriority.HIGH) {
            override fun run() {
                setAdvertisingIdInfo()
                initializeBlitzTime()
            }
        })
    }

    private fun initializeBlitzTime() {
        try {
            this.mBlitzTime.initialize()
        }catch (e: java.lang.Exception) {
            this.mBlitzLogger.w("[BlitzBi]", "Something went wrong when trying to initialize BlitzTime", e)
        }
    }

    /**
     * Sends nothing until both the device id and the app-specific identifier exist. On success,
     * the server's appSpecificDeviceId is stored in BlitzDeviceUtils.appDeviceId.
     */
    private fun updateAppSpecificIdentifier() {
        try {
            if ((BlitzDeviceUtils.blitzDeviceId != null) && (mAppSpecificDeviceIdentifier != null)) {
                val deviceId = BlitzDeviceUtils.blitzDeviceId!!
                val appSpecificDeviceId = mAppSpecificDeviceIdentifier!!
                val adId = if (mIsAdTracking) mGAID else null
                val blitzDeviceRequest = BlitzDeviceRequest(mAppId, deviceId, appSpecificDeviceId = appSpecificDeviceId, adId = adId)
                val stringRequest = BlitzParser.getInstance().getmGson().toJson(blitzDeviceRequest)
                if(TextUtils.isEmpty(stringRequest)){
                    return
                }
                this@BlitzBiService.mBlitzBiUserDataHandler.updateAppSpecificDeviceId(mAppId, mAppToken, stringRequest, object :
                    IBlitzResponseListener<BlitzDeviceResponse> {
                    override fun success(data: BlitzDeviceResponse?) {
                        data?.appSpecificDeviceId?.let {
                            BlitzDeviceUtils.appDeviceId = it
                        }
                    }

                    override fun failure(error: Throwable, extraInfo: String) {
                        this@BlitzBiService.mBlitzLogger.e(
                            "[BlitzBi]",
                            "Error occurred while updateAppSpecificDeviceIdentifier updateAppSpecificDeviceId with extraInfo: $extraInfo"
                        )
                    }

                })
            }
        } catch (exception : java.lang.Exception) {
            this.mBlitzLogger.w("[BlitzBi]", "Error occurred while updateAppSpecificDeviceIdentifier with extraInfo: $exception")
        }
    }

    private fun updateBlitzUserId() {
        try {
            val blitzDeviceId: String? = BlitzDeviceUtils.blitzDeviceId
            this.mBlitzLogger.d("[BlitzBi]", "updateBlitzUserId: $blitzDeviceId")
            // BlitzDeviceUtils.blitzUserId is set only here and only once a device id exists, so
            // until then payer data and common params are skipped.
            if (blitzDeviceId != null && mBlitzUserId != null) {
                BlitzDeviceUtils.blitzUserId = this.mBlitzUserId!!
                this.mBlitzLogger.d("[BlitzBi]", "updateBlitzUserId: $mBlitzUserId")
                val adId = if (mIsAdTracking) mGAID else null
                val userRequest = BlitzUserRequest(mAppId, blitzDeviceId, this.mBlitzUserId!!, adid = adId)
                val stringRequest = BlitzParser.getInstance().getmGson().toJson(userRequest)
                if(TextUtils.isEmpty(stringRequest)){
                    return
                }
                this@BlitzBiService.mBlitzBiUserDataHandler.updateAppSpecificUserId(mAppId, mAppToken, stringRequest, object :
                    IBlitzResponseListener<BlitzUserResponse> {
                    override fun success(data: BlitzUserResponse?) {
                        this@BlitzBiService.mBlitzLogger.d("[BlitzBi]", "userRequest updated. $data")
                    }

                    override fun failure(error: Throwable, extraInfo: String) {
                        this@BlitzBiService.mBlitzLogger.e(
                            "[BlitzBi]",
                            "Error occurred while updateAppSpecificUserIdentifier updateAppSpecificUserId with extraInfo: $extraInfo"
                        )
                    }

                })
            }
        } catch (exception: java.lang.Exception) {
            this.mBlitzLogger.w(
                "[BlitzBi]",
                "Error occurred while updateAppSpecificUserIdentifier with extraInfo: $exception"
            )
        }
    }

    private fun updateBlitzPayerData() {
        try {
            // Without a shared user id this returns early and the payer data stays only in
            // mBlitzPayerData.
            val userId = BlitzDeviceUtils.blitzUserId
            if (userId == null) {
               return
            }
            if (BlitzDeviceUtils.blitzDeviceId != null && mBlitzPayerData != null) {
                val adId = if (mIsAdTracking) mGAID else null
                val payerRequest = BlitzPayerRequest(userId, mBlitzPayerData!!, adId)
                val stringRequest = BlitzParser.getInstance().getmGson().toJson(payerRequest)
                if(TextUtils.isEmpty(stringRequest)){
                    return
                }
                this@BlitzBiService.mBlitzBiUserDataHandler.updateAppSpecificPayerData(mAppId, mAppToken, stringRequest, object :
                    IBlitzResponseListener<BlitzUserResponse> {
                    override fun success(data: BlitzUserResponse?) {
                        this@BlitzBiService.mBlitzLogger.d("[BlitzBi]", "Updated Blitz Payer Data successfully.")
                    }

                    override fun failure(error: Throwable, extraInfo: String) {
                        this@BlitzBiService.mBlitzLogger.e(
                            "[BlitzBi]",
                            "Error occurred while updateBlitzPayerData updateAppSpecificPayerData with extraInfo: $extraInfo"
                        )
                    }

                })
            }
        } catch (exception: java.lang.Exception) {
            this.mBlitzLogger.w("[BlitzBi]", "Error occurred while updateBlitzPayerData with extraInfo: $exception")
        }
    }

    /**
     * Called only from setAdvertisingIdInfo after the tracking and empty checks, so mGAID is sent
     * as it is. Without a device id or an app-specific identifier, the update is dropped.
     */
    private fun updateAdId() {
        try {
            BlitzDeviceUtils.blitzDeviceId?.let { deviceId ->
                if (mAppSpecificDeviceIdentifier != null) {
                    val appSpecificDeviceId = mAppSpecificDeviceIdentifier!!
                    val blitzDeviceRequest = BlitzDeviceRequest(mAppId, deviceId, appSpecificDeviceId = appSpecificDeviceId, adId = mGAID)
                    val stringRequest = BlitzParser.getInstance().getmGson().toJson(blitzDeviceRequest)
                    if(TextUtils.isEmpty(stringRequest)){
                        return
                    }
                    this@BlitzBiService.mBlitzBiUserDataHandler.updateAdId(mAppId, mAppToken, stringRequest, object :
                        IBlitzResponseListener<BlitzDeviceResponse> {
                        override fun success(data: BlitzDeviceResponse?) {
                            this@BlitzBiService.mBlitzLogger.d("[BlitzBi]", "updated AdId --> $mGAID successfully TO Server")
                        }

                        override fun failure(error: Throwable, extraInfo: String) {
                            this@BlitzBiService.mBlitzLogger.e(
                                "[BlitzBi]",
                                "Error occurred while updateAdId with extraInfo: $extraInfo"
                            )
                        }

                    })
                }
            }
        } catch (exception: java.lang.Exception) {
            this.mBlitzLogger.w("[BlitzBi]", "Error occurred while updateAdId with extraInfo: $exception")
        }
    }

    private fun updateDeviceId() {
        try {
            // Needs both the device id and a partner id; with either missing, nothing is stored or
            // sent.
            BlitzDeviceUtils.blitzDeviceId?.let { deviceId ->
                mDeviceId?.let { partnerDeviceId ->
                    // Nothing to send when the stored partner device id is already the current one
                    val storedPartnerDeviceId = BlitzDeviceUtils.blitzPartnerDeviceId
                    if (partnerDeviceId == storedPartnerDeviceId) {
                        return
                    }

                    // Stored before the request is sent, so a repeat call with the same id sends
                    // nothing, whether or not this request succeeded.
                    BlitzDeviceUtils.blitzPartnerDeviceId = partnerDeviceId
                    val adId = if (mIsAdTracking) mGAID else null
                    val blitzRequest = BlitzDeviceRequest(appId = mAppId, deviceId = deviceId, appSpecificDeviceId = mAppSpecificDeviceIdentifier, adId = adId, partnerDeviceId = partnerDeviceId)
                    val stringRequest = BlitzParser.getInstance().getmGson().toJson(blitzRequest)
                    if(TextUtils.isEmpty(stringRequest)){
                        return
                    }
                    this@BlitzBiService.mBlitzBiUserDataHandler.updateDeviceId(mAppId, mAppToken, stringRequest, object :
                        IBlitzResponseListener<BlitzDeviceResponse> {
                        override fun success(data: BlitzDeviceResponse?) {
                            this@BlitzBiService.mBlitzLogger.e("[BlitzBi]", "updated partner device id : $mDeviceId")
                        }

                        override fun failure(error: Throwable, extraInfo: String) {
                            this@BlitzBiService.mBlitzLogger.e(
                                "[BlitzBi]",
                                "Error occurred while updating partner device id with extraInfo: $extraInfo"
                            )
                        }

                    })
                }
            }
        } catch (exception: java.lang.Exception) {
            this.mBlitzLogger.w("[BlitzBi]", "Error occurred while updating partner device id with extraInfo: $exception")
        }
    }



    /**
     * Reports the value from the last ad-id lookup; it stays false until the background lookup
     * succeeds.
     */
    internal fun getIsLimitAdTrackingEnabled(): Boolean {
        return mIsLimitAdTrackingEnabled
    }

    /**
     * Empty until the background ad-id lookup stores a value.
     */
    internal val gaid: String
        get() {
            return mGAID
        }


    /**
     * Only obtains the handler's shared instance and keeps a reference to it; nothing else in this
     * class reads the field.
     */
    internal fun initialiseBlitzExceptionHandler() {
        mBlitzExceptionHandler = BlitzExceptionHandler.getInstance()
    }
}
