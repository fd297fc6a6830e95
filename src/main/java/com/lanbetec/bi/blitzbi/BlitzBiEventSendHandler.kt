/*
 * Persists analytics event maps through a database helper, holds them in memory and uploads them
 * in JSON batches to a configured URL. sendEvent posts each map to a serial HandlerThread, which
 * stamps the client time, stores the event and, once the batch size or deadline is reached, hands
 * a flush to a network HandlerThread. That thread merges current and database-loaded events,
 * splits them into batches and sends each one, blocking until success or failure wakes it.
 * Lifecycle callbacks on another thread keep session ids, numbers and lengths in SharedPreferences
 * and restart a periodic flush timer.
 */
package com.lanbetec.bi.blitzbi

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.text.TextUtils
import com.lanbetec.bi.blitzbi.data.BlitzBiEventDataHandler
import com.lanbetec.bi.blitzbi.interfaces.IBlitzBiLifeCycleCallBacks
import com.lanbetec.bi.common.BlitzConstants.BLITZ_ENQUEUE_EVENTS
import com.lanbetec.bi.common.BlitzConstants.BLITZ_EVENT_HANDLER
import com.lanbetec.bi.common.BlitzConstants.BLITZ_FLUSH_EVENTS
import com.lanbetec.bi.common.BlitzConstants.BLITZ_NETWORK_HANDLER
import com.lanbetec.bi.common.BlitzDeviceUtils
import com.lanbetec.bi.common.boolValue
import com.lanbetec.bi.common.BlitzUtility
import com.lanbetec.bi.db.entity.BlitzBiEventEntity
import com.lanbetec.bi.db.helper.BlitzBiEventDbHelper
import com.lanbetec.bi.executor.BlitzDefaultExecutorSupplier
import com.lanbetec.bi.executor.BlitzPriorityRunnable
import com.lanbetec.bi.executor.enums.BlitzPriority
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * Acts as the response listener for its own upload requests. batchSize replaces the default batch
 * limit, baseUrl is wrapped in BlitzBiConfig, and adTracking decides whether the advertising id
 * joins the common params.
 */
internal class BlitzBiEventSendHandler(batchSize: Int, baseUrl: String, eventDataHandler: BlitzBiEventDataHandler, adTracking: Boolean, context: Context) : IBlitzResponseListener<Any>, IBlitzBiLifeCycleCallBacks {

    //batch size for api
    private var mMaxPendingCount: Int = 20

    //time interval for api
    private val mForceSendAfterSeconds: Int = 15

    /**
     * Guards mPendingEvents and mOldPendingEvents in the synchronized blocks below. The serial,
     * network, timer and crash threads all read or change these lists.
     */
    private val mPendingEventsLock = Any()
    /**
     * Declared as java.lang.Object because Kotlin's Any has no wait() or notify(), and
     * sendPendingEventsToServer needs both.
     */
    private val mNetworkHandlerLock = Object()
    /**
     * Events stored during this process and not yet confirmed as sent. They are added on the
     * serial thread and removed on the network thread after a successful batch.
     */
    private var mPendingEvents = mutableListOf<BlitzBiEventEntity>()
    /**
     * Events found in the database at startup. The whole list is replaced by the background load
     * in setOldEventsWithOldSessionInfoUpdated.
     */
    private var mOldPendingEvents = mutableListOf<BlitzBiEventEntity>()
    private val mPrefs: SharedPreferences
    /**
     * Volatile because failure() writes it on the callback thread and the network thread reads it
     * after waking. It is reset to false before each batch.
     */
    @Volatile
    private var mDidFail = false

    //countdown on background thread to force send eventDicts
    private var mNextFlushTime: Long = 0

    private val mBlitzLogger by lazy { BlitzLogger.getInstance() }
    private val mBiEventDataHandler: BlitzBiEventDataHandler
    private val mBiConfig: BlitzBiConfig
    private var mBlitzAppId: String? = null
    private var mBlitzDeviceId: String? = null
    private val mAdTracking: Boolean
    /**
     * mSerialQueue handles enqueue messages and the first flush step. mNetworkQueue runs the
     * uploads. mFunctionalQueue runs lifecycle work, and mBiEventFireTimer runs the periodic flush
     * check.
     */
    private val mSerialQueue: Handler
    private val mNetworkQueue: Handler
    private val mFunctionalQueue: Handler
    private val mBiEventFireTimer: Handler

    /**
     * A new session is detected by comparing this id with "blitzSessionId" in the prefs. It is
     * replaced only on a session timeout.
     */
    private var mBlitzSessionId = BlitzDeviceUtils.sessionId
    private var mSessionStartTimeStamp: Long = 0
    /**
     * A value of 0 means no pause has happened yet, and onResume then skips the timeout check.
     */
    private var mSessionPauseTimeStamp: Long = 0
    private var mIsAppIdValidated = false
    private val mBiEventsDBHelper = BlitzBiEventDbHelper()
    private val mContext: Context = context

    /**
     * Order matters here. The queues and mPrefs must exist before
     * fireInitialOldUserLifeTimeMetrics calls sendEvent, and the timer and functional handlers
     * must exist before onResume posts to them. Metrics from the previous run are fired before the
     * current cumulative length is reset to 0.
     */
    init {
        mBiEventDataHandler = eventDataHandler
        mBiConfig = BlitzBiConfig(baseUrl)
        mAdTracking = adTracking
        mSerialQueue = getHandlerAfterRestartWorkerThread("com.lanbetec.bi.serial.handler")
        mNetworkQueue = getHandlerAfterRestartWorkerThread("com.lanbetec.bi.network.handler")
        mIsAppIdValidated = false
        setOldEventsWithOldSessionInfoUpdated()
        mPendingEvents = ArrayList()
        updateNextFlushTime()
        mPrefs = mContext.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE)
        setBatchSize(batchSize)
        mBiEventFireTimer = Handler(getDefaultBackgroundLooper("com.lanbetec.bi.event.fire.handler"))
        mFunctionalQueue = Handler(getDefaultBackgroundLooper("com.lanbetec.bi.functional.handler"))
        fireInitialOldUserLifeTimeMetrics()
        resetCurrentCumulativeSessionLength()
        onResume()
    }

    /**
     * The work runs on the functional thread, so session fields there are changed on one thread in
     * order with onPause.
     */
    override fun onResume() {
        mFunctionalQueue.post(object : Runnable {
            override fun run() {
                mBlitzLogger.d("[BlitzBi]", "onResume")
                mSessionStartTimeStamp = getCurrentEpochTime()
                val blitzSessionTimeoutConfigString = BlitzBiService.getInstance().getParamForKey("sessionTimeoutInSeconds", "240")
                mBlitzLogger.d("[BlitzBi]", "sessionTimeoutInSeconds = $blitzSessionTimeoutConfigString")
                // A config value that is not numeric makes toLong throw on the functional thread.
                val blitzSessionTimeoutInSeconds = blitzSessionTimeoutConfigString.toLong()
                // Example: a pause at 1,000,000 ms and a resume at 1,300,000 ms gives 300 s, which
                // is more than the default 240, so a new session id is taken and lifetime metrics
                // are fired.
                if (mSessionPauseTimeStamp != 0L && ((mSessionStartTimeStamp - mSessionPauseTimeStamp) / 1000) > blitzSessionTimeoutInSeconds) {
                    mBlitzLogger.d("[BlitzBi]", "sessionTimedOut")
                    onSessionTimedOut()
                    fireLastUserLifeTimeMetricsData()
                    resetCurrentCumulativeSessionLength()
                }


                // This must run before fireSessionStartEvent. getSessionNumber saves the new
                // session id, after which this comparison would find the ids equal and skip the
                // count.
                setCumulativeSessionNumber()
                fireSessionStartEvent()

                // Removing the pending tick first keeps only one self-reposting chain of
                // mTimerTicked alive after repeated resumes.
                invalidateTimer()
                //fires repeated Timer to attempt flush
                startRepeatedTimerToAttemptFlush()
            }
        })
    }

    /**
     * The lengths are saved before the events are fired. Both helpers read the pause and start
     * timestamps set for this foreground period, and the final forced flush uploads the new
     * events.
     */
    override fun onPause() {
        mFunctionalQueue.post(object : Runnable {
            override fun run() {
                mBlitzLogger.d("[BlitzBi]", "onPause")
                mSessionPauseTimeStamp = getCurrentEpochTime()
                saveCumulativeCurrentSessionLength()
                saveCumulativeSessionLength()
                fireSessionLengthEvent()
                fireSessionPauseEvent()
                flush()
            }
        })
    }

    /**
     * Adds this foreground period to the lifetime total in seconds. Example: a stored 600 plus a
     * start at 0 and a pause at 90,500 ms stores 690.
     */
    private fun saveCumulativeSessionLength() {
        val totalSessionLengthFromSharedPref = mPrefs.getLong("cumulativeSessionLength", 0)
        val currentSessionLength = getLastSessionLength()
        val totalSessionLength = totalSessionLengthFromSharedPref + currentSessionLength
        mPrefs.edit().putLong("cumulativeSessionLength", totalSessionLength).commit()
    }

    /**
     * Counts only while the stored session id equals the current one. The total therefore spans
     * every foreground period of one session id and is reset at construction and on timeout.
     */
    private fun saveCumulativeCurrentSessionLength() {
        val prevBlitzSessionId = mPrefs.getString("blitzSessionId", "")
        if (prevBlitzSessionId == mBlitzSessionId) {
            mBlitzLogger.d("[BlitzBi]", "saveCumulativeCurrentSessionLength")
            val currentCumulativeLength = getCurrentCumulativeSessionLength()
            val newCumulativeLength = currentCumulativeLength + getLastSessionLength()
            mPrefs.edit().putLong("currentTotalSessionLength", newCumulativeLength).commit()
        }
    }


    /**
     * Runs on the caller's thread rather than the functional queue. The crash event goes straight
     * into the pending list, while the other events go through the serial queue before the forced
     * flush.
     */
    override fun onAppCrash() {
        mBlitzLogger.d("[BlitzBi]", "OnAppCrash")
        fireAppCrashEvent()
        fireLastUserLifeTimeMetricsData()
        fireSessionLengthEvent()
        fireSessionPauseEvent()
        flush()
    }

    private fun resetCurrentCumulativeSessionLength() {
        mPrefs.edit().putLong("currentTotalSessionLength", 0).commit()
    }

    /**
     * A positive stored session count means an earlier run existed. That run's figures are
     * reported before the constructor zeroes the current cumulative length.
     */
    private fun fireInitialOldUserLifeTimeMetrics() {
        if (getCumulativeSessionNumber() > 0) {
            mBlitzLogger.d("[BlitzBi]", "fireInitialOldUserLifeTimeMetrics ")
            fireLastUserLifeTimeMetricsData()
        }
    }

    /**
     * Unlike onPause, this sets the pause time but does not add to the stored cumulative lengths.
     */
    override fun onDestroy() {
        mBlitzLogger.d("[BlitzBi]", "onDestroy")
        mSessionPauseTimeStamp = getCurrentEpochTime()

        fireSessionLengthEvent()
        fireSessionPauseEvent()
        flush()
    }

    private fun getCurrentEpochTime(): Long {
        return System.currentTimeMillis()
    }

    /**
     * int_field1 holds the seconds for the current session id and int_field2 holds the lifetime
     * seconds, both read from the prefs.
     */
    private fun fireLastUserLifeTimeMetricsData() {
        mBlitzLogger.d("[BlitzBi]", "fireLastUserLifeTimeMetricsData")
        val params = mutableMapOf<String, Any>()
        params["eventName"] = "user_lifetime_metrics"
        params["str_field0"] = "update"
        params["str_field1"] = "session_end"
        params["int_field0"] = getCumulativeSessionNumber()
        params["int_field1"] = getCurrentCumulativeSessionLength()
        params["int_field2"] = getCumulativeSessionLengthInSecs()
        sendEvent(params)
    }

    private fun getCurrentCumulativeSessionLength(): Long {
        return mPrefs.getLong("currentTotalSessionLength", 0)
    }

    private fun fireSessionLengthEvent() {
        val params = mutableMapOf<String, Any>()
        params["eventName"] = "blitz_session_length"
        // Example: a start at 10,000 ms with the time now at 75,400 ms gives "65" after integer
        // division.
        params["session_length"] = ((getCurrentEpochTime() - mSessionStartTimeStamp) / 1000).toString()
        sendEvent(params)
    }

    private fun fireSessionStartEvent() {
        val params = mutableMapOf<String, Any>()
        params["eventName"] = "blitz_session_start"
        params["int_field0"] = getSessionNumber()
        sendEvent(params)
    }

    /**
     * Keeps a per-day session counter. Example: with a new session id, a stored 3 and a last
     * session yesterday, the count goes to 4 and is then reset to 1. On the same day the result is
     * 4. The timestamp and id are stored afterwards for the next comparison.
     */
    private fun getSessionNumber(): Int {
        val prevBlitzSessionId = mPrefs.getString("blitzSessionId", "")
        if (prevBlitzSessionId != mBlitzSessionId) {
            incrementSessionNumber()
        }

        if (!isSameDaySession())
            resetSessionNumber()



        mPrefs.edit().putLong("lastSessionTimestamp", System.currentTimeMillis()).commit()
        mPrefs.edit().putString("blitzSessionId", mBlitzSessionId).commit()
        return mPrefs.getInt("sessionNumber", 0)
    }

    /**
     * Compares calendar dates in the default time zone. A missing timestamp defaults to 0, the
     * epoch date, so the first session counts as a new day.
     */
    private fun isSameDaySession(): Boolean {
        val now = Calendar.getInstance()
        val calendarLastSession = Calendar.getInstance()
        calendarLastSession.setTimeInMillis(mPrefs.getLong("lastSessionTimestamp", 0))
        return now.get(Calendar.DAY_OF_MONTH) == calendarLastSession.get(Calendar.DAY_OF_MONTH) &&
                now.get(Calendar.MONTH) == calendarLastSession.get(Calendar.MONTH) &&
                now.get(Calendar.YEAR) == calendarLastSession.get(Calendar.YEAR)
    }

    private fun resetSessionNumber() {
        mPrefs.edit().putInt("sessionNumber", 1).commit()
    }

    private fun incrementSessionNumber() {
        val sessionNumber = mPrefs.getInt("sessionNumber", 0) + 1
        mPrefs.edit().putInt("sessionNumber", sessionNumber).commit()
    }

    private fun fireSessionPauseEvent() {
        val params = mutableMapOf<String, Any>()
        params["eventName"] = "blitz_session_pause"
        sendEvent(params)
    }

    /**
     * Each call starts its own single-thread executor. The event is added to mPendingEvents
     * directly, so the serial queue's flush check is skipped and any exception is only logged.
     */
    private fun fireAppCrashEvent() {
        val singleExecutor = Executors.newSingleThreadExecutor()
        singleExecutor.execute(object : Runnable {
            override fun run() {
                try {
                    val requestBodyMap = mutableMapOf<String, Any>()

                    requestBodyMap["eventName"] = "blitz_app_crash"
                    addClientEventTime(requestBodyMap)
                    val event = mBiEventsDBHelper.insertEvent(requestBodyMap)

                    synchronized(mPendingEventsLock) {
                        mPendingEvents.add(event)
                        mBlitzLogger.d("[BlitzBi]", "added crash event in pending events")
                    }


                } catch (e: Exception) {
                    mBlitzLogger.e("[BlitzBi]", "Error in firing app crash event")
                }
            }
        })
        // The queued task still runs; the thread then ends.
        singleExecutor.shutdown()
    }

    /**
     * Counts both the current and the old lists, so leftover database events also trigger a forced
     * flush. Reposting in finally keeps the timer going even if the check throws.
     */
    private val mTimerTicked = object : Runnable {
        override fun run() {
            try {
                mBlitzLogger.d("[BlitzBi]", "Repeated code to attempt background flush called on background thread")
                val pendingEventSize: Int
                synchronized(mPendingEventsLock) { pendingEventSize = mPendingEvents.size + mOldPendingEvents.size }
                mBlitzLogger.d("[BlitzBi]", "PendingEvent size when FlushTimerTicked: " + pendingEventSize)
                if (pendingEventSize > 0) {
                    flush()
                }
            } finally {
                mBiEventFireTimer.postDelayed(this, (mForceSendAfterSeconds * 1000).toLong())
            }
        }
    }

    private fun  startRepeatedTimerToAttemptFlush() {
        mBiEventFireTimer.post(mTimerTicked)
    }

    private fun invalidateTimer() {
        mBiEventFireTimer.removeCallbacks(mTimerTicked)
    }

    /**
     * The next getSessionNumber and setCumulativeSessionNumber then see an id that differs from
     * the stored one and count a new session.
     */
    private fun onSessionTimedOut() {
        mBlitzLogger.d("[BlitzBi]", "Session timeout out. Setting new value for session Id.")
        mBlitzSessionId = BlitzDeviceUtils.sessionId
    }

    /**
     * Until this runs, isAppIdAvailable is false and every flush returns early. Events collected
     * meanwhile go out with the next flush.
     */
    internal fun setBlitzDeviceId(appId: String?, deviceId: String?) {
        mBlitzAppId = appId
        this.mBlitzDeviceId = deviceId
        mIsAppIdValidated = true
    }

    private fun flushEmergency() {
        val shouldFlushEvents = shouldFlushEvents()
        val isBlitzDeviceIdAvailable = isAppIdAvailable()
        if (!shouldFlushEvents) {
            return
        }

        if (!isBlitzDeviceIdAvailable) {
            return
        }

        val pendingEventsCopy: MutableList<BlitzBiEventEntity>

        synchronized(mPendingEventsLock) {
            pendingEventsCopy = ArrayList(mPendingEvents)
        }


        val batches = getBatchesToFlush(pendingEventsCopy)
        batches.forEachIndexed { index, batchToSend ->

            mBlitzLogger.d("[BlitzBi]", "Going to emergency flush " +
                    "batch with batchsize:" + batchToSend.size + ", " +
                    "batchNo:" + (index + 1) + ", " +
                    "totalBatches:" + batches.size + " with total events count:" + pendingEventsCopy.size)

            val eventDataJsonForBatch = getJSONDataForBatch(batchToSend)
            if (TextUtils.isEmpty(eventDataJsonForBatch)) { return    }

            val baseUrl = mBiConfig.mBaseUrl
            // fire and forget
            mBiEventDataHandler.processJsonRequestWithoutResponse<Any>(baseUrl, eventDataJsonForBatch, true)
        }
    }



    /**
     * Each map becomes its own message. The serial thread works on a toMutableMap copy, so the
     * caller's map is not changed.
     */
    internal fun sendEvent(eventDict: Map<String, Any>) {
        sendEvents(listOf(eventDict))
    }

    internal fun sendEvents(events: List<Map<String, Any>>) {
        events.forEach { enqueueEvent(it) }
    }

    /*
    this method simplifies msg object params
    */
    private fun flush(isForced: Boolean = true) {
        // arg1 is the handler that takes the flush's next step, and obj carries isForced as a
        // boxed Boolean.
        val msg = Message.obtain()
        msg.what = BLITZ_FLUSH_EVENTS
        msg.obj = isForced // isForced flag
        msg.arg1 = BLITZ_EVENT_HANDLER // step 1 for flushing
        // Going through the serial queue first puts this flush behind every enqueue message
        // already posted. Events sent before it are therefore already in mPendingEvents when the
        // network step runs.
        mSerialQueue.sendMessage(msg)
    }


    /*
    this method actually checks conditions
    */
    private fun checkAndFlush(isForced: Boolean) {
        // A forced flush skips the size and time check but never the device id check. Moving the
        // deadline 15 s ahead before sending keeps unforced flushes from firing again at once.
        val shouldFlushEvents = shouldFlushEvents()
        val isBlitzDeviceIdAvailable = isAppIdAvailable()
        if (!isForced && !shouldFlushEvents) { return  }
        if (!isBlitzDeviceIdAvailable) {        return   }
        updateNextFlushTime()

        val pendingEventsCopy: MutableList<BlitzBiEventEntity>
        synchronized(mPendingEventsLock) {
            pendingEventsCopy = ArrayList(mPendingEvents)
            // An event stored while the old ones were loaded is in both lists; it goes once.
            pendingEventsCopy.addAll(mOldPendingEvents.filter { old -> mPendingEvents.none { it.id == old.id } })
        }

        sendPendingEventsToServer(pendingEventsCopy)

    }


    private fun enqueueEvent(eventDict: Map<String, Any>) {
        val msg = Message.obtain()
        msg.what = BLITZ_ENQUEUE_EVENTS // converting json object to pojo and add time as well to get insert id
        msg.obj = eventDict  // event dict
        mSerialQueue.sendMessage(msg)
    }


    /**
     * Wakes the network thread blocked in sendPendingEventsToServer, with mDidFail still false.
     */
    override fun success(data: Any?) {
        mBlitzLogger.d("[BlitzBi]", "Bi events sending request success")
        synchronized(mNetworkHandlerLock) {
            mNetworkHandlerLock.notify()
        }
    }

    /**
     * mDidFail is set before notify, so the woken thread sees it and stops. The unsent batches
     * stay in memory and the database for a later flush.
     */
    override fun failure(error: Throwable, extraInfo: String) {
        mDidFail = true
        mBlitzLogger.d("[BlitzBi]", "Bi events sending request failed")
        synchronized(mNetworkHandlerLock) {
            mNetworkHandlerLock.notify()
        }
    }



    /**
     * Batches are sent in order. Any failure, interruption or empty JSON ends the loop, leaving
     * that batch and later ones pending.
     */
    private fun sendPendingEventsToServer(pendingEventsCopy: MutableList<BlitzBiEventEntity>) {
        val batches = getBatchesToFlush(pendingEventsCopy)
        for (i in batches.indices) {
            val batchToSend = batches[i]
            if (batchToSend.isEmpty()) {
                continue
            }

            mBlitzLogger.d("[BlitzBi]", "Going to normal flush " +
                    "batch with batchsize:" + batchToSend.size + ", " +
                    "batchNo:" + (i + 1) + ", " +
                    "totalBatches:" + batches.size + " with total events count:" + pendingEventsCopy.size)
            mDidFail = false


            // Prepare data JSON
            val jsonStringData= getJSONDataForBatch(batchToSend)

            if (TextUtils.isEmpty(jsonStringData)) { return        }

            val baseUrl = mBiConfig.mBaseUrl

            // Blocks this network-queue thread until success() or failure() calls notify, so
            // batches go out one at a time and each result is known before the next request. The
            // request starts under the lock, so an early answer waits for wait() to release it.
            try {
                synchronized(mNetworkHandlerLock) {
                    mBiEventDataHandler.processJsonRequest(baseUrl, jsonStringData, this)
                    mNetworkHandlerLock.wait()
                }
            } catch (e: InterruptedException) {
                mBlitzLogger.w("[BlitzBi]", "Network handler thread got interrupted while it was supposed to wait peacefully")
                return
            }

            // The failed batch is not removed, so the next flush sends it again.
            if (mDidFail) { return }
            val batchNumber = i + 1
            mBlitzLogger.d("[BlitzBi]", "Successfully sent (normal flush) batchNo:$batchNumber")

            // Removes only the events of this batch. Events enqueued meanwhile stay pending, and
            // old events from the database leave mOldPendingEvents only once they are sent.
            synchronized(mPendingEventsLock) {
                // removeAll here relies on the entity's equals, while the old list is matched by
                // id.
                mPendingEvents.removeAll(batchToSend)
                mOldPendingEvents.removeAll { old -> batchToSend.any { it.id == old.id } }
            }
            // Removing the batch from the database after the memory lists means a sent event no
            // longer returns when events are reloaded at startup.
            mBiEventsDBHelper.removeEvents(batchToSend)
        }
    }



    /**
     * Each call starts a new background-priority HandlerThread with the same message logic. Which
     * branch runs depends on the sender: mSerialQueue gets enqueue messages and the first flush
     * step, and mNetworkQueue gets the second step.
     */
    private fun getHandlerAfterRestartWorkerThread(threadName: String): Handler {
        val handlerThread = HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND)
        handlerThread.start()

        return object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message) {
                if (msg.what == BLITZ_ENQUEUE_EVENTS) {
                    // This message carries an event map from enqueueEvent. The client time is stamped
                    // here on the serial thread, when the message is handled, not when sendEvent
                    // was called.
                    val eventDict = msg.obj as Map<String, Any>
                    val eventDictWithTime = eventDict.toMutableMap()
                    addClientEventTime(eventDictWithTime)
                    val event = mBiEventsDBHelper.insertEvent(eventDictWithTime)

                    synchronized(mPendingEventsLock) {
                        mPendingEvents.add(event)
                    }


                    // Example: with a batch size of 20 and 19 events already pending, the new
                    // event makes 20, which is at least 20, so an unforced flush is requested.
                    val shouldFlush = shouldFlushEvents()
                    if (!shouldFlush) {
                        return
                    }
                    // Goes through the network queue, so only one flush sends at a time.
                    flush(false)

                } else if (msg.what == BLITZ_FLUSH_EVENTS) {
                    // The first step only forwards the isForced value in obj. The blocking upload
                    // therefore never holds up the serial thread.
                    if (msg.arg1 == BLITZ_EVENT_HANDLER) {
                        val nextMsg = Message.obtain() //0. create anew message instance for message queue
                        nextMsg.what = BLITZ_FLUSH_EVENTS
                        nextMsg.arg1 = BLITZ_NETWORK_HANDLER
                        nextMsg.obj = msg.obj
                        mNetworkQueue.sendMessage(nextMsg) //1. Switch the queue to network queue
                    } else if (msg.arg1 == BLITZ_NETWORK_HANDLER) {
                        val isForced = msg.obj as Boolean
                        checkAndFlush(isForced) //2. call the method which checks condition for which it is blocking/not blocking
                    }
                }
            }
        }

    }

    /**
     * Each call starts a new background-priority thread and returns its looper for a plain
     * Handler.
     */
    private fun getDefaultBackgroundLooper(threadName: String): Looper {
        val handlerThread = HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND)
        handlerThread.start()
        return handlerThread.looper
    }

    /**
     * Example: 45 events with a limit of 20 give the ranges [0,20), [20,40) and [40,45). Each
     * batch is a subList view of the copy, and an empty copy yields no batches.
     */
    private fun getBatchesToFlush(pendingEventsCopy: MutableList<BlitzBiEventEntity>): MutableList<MutableList<BlitzBiEventEntity>> {
        val batches = mutableListOf<MutableList<BlitzBiEventEntity>>()
        var index = 0
        val totalPendingEvents = pendingEventsCopy.size
        while (index < totalPendingEvents) {
            val numberOfEventsNeedToFlushInThisBatch = Math.min(totalPendingEvents - index, mMaxPendingCount)
            val nextBatchEndPosition = index + numberOfEventsNeedToFlushInThisBatch
            val nextBatch = pendingEventsCopy.subList(index, nextBatchEndPosition)
            batches.add(nextBatch)
            index = nextBatchEndPosition
        }
        return batches
    }

    /**
     * Runs on a HIGH priority background executor. Every stored event, including ones left from
     * earlier runs, becomes part of the next flush.
     */
    private fun setOldEventsWithOldSessionInfoUpdated() {
        mBlitzLogger.d("[BlitzBi]", "setOldEventsWithOldSessionInfoUpdated")
        val highPriorityTask = object : BlitzPriorityRunnable(BlitzPriority.HIGH) {
            override fun run() {
                val oldEvents = mBiEventsDBHelper.getAllEvents()
                mOldPendingEvents = oldEvents.toMutableList()

            }
        }
        BlitzDefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(highPriorityTask)
    }

    /**
     * Only mPendingEvents is counted here. Example: with a limit of 20 and 5 pending, the result
     * is true only after mNextFlushTime has passed.
     */
    private fun shouldFlushEvents(): Boolean {
        val totalPendingEvents: Int
        synchronized(mPendingEventsLock) {
            totalPendingEvents = mPendingEvents.size
        }

        val batchSizeLimitReached = totalPendingEvents >= mMaxPendingCount
        val currentTime = System.currentTimeMillis()
        val timeLimitReached = currentTime > mNextFlushTime
        return batchSizeLimitReached || timeLimitReached
    }

    private fun isAppIdAvailable(): Boolean {
        // check if appid validated and mBlitzDeviceId is also ready  then only we will send the event
        return mIsAppIdValidated && mBlitzDeviceId != null
    }

    private fun updateNextFlushTime() {
        // Example: a current time of 1,000,000 ms gives 1,015,000.
        mNextFlushTime = System.currentTimeMillis() + mForceSendAfterSeconds * 1000
    }

    private fun setBatchSize(batchSize: Int) {
        mMaxPendingCount = batchSize
    }

    /**
     * Called only after isAppIdAvailable has passed, so mBlitzDeviceId is non-null. Entries from
     * blitzCommonParams can overwrite the fixed keys, and blitzUserId and adid are set after them.
     */
    private fun getCommonParams(): MutableMap<String, String> {
        val commonParams = mutableMapOf<String, String>()

        commonParams["blitzDeviceId"] = mBlitzDeviceId!!
        commonParams["platformCode"] = BlitzDeviceUtils.platformCode
        commonParams["blitzSessionId"] = mBlitzSessionId
        commonParams["appVersion"] = BlitzDeviceUtils.appVersion
        commonParams["timeZone"] = BlitzDeviceUtils.timeZone
        commonParams["osId"] = BlitzDeviceUtils.osId
        commonParams["connDetails"] = BlitzDeviceUtils.connDetails
        commonParams["manufacturer"] = BlitzDeviceUtils.manufacturer
        commonParams["deviceModel"] = BlitzDeviceUtils.deviceModel
        commonParams["carrierName"] = BlitzDeviceUtils.carrierName
        commonParams["adTrackingEnabled"] = BlitzDeviceUtils.adTrackingEnabled
        commonParams["appTrackingEnabled"] = BlitzDeviceUtils.appTrackingEnabled
        commonParams["userAgent"] = BlitzDeviceUtils.userAgent

        commonParams.putAll(BlitzDeviceUtils.blitzCommonParams)


        commonParams["blitzUserId"] = BlitzDeviceUtils.blitzUserId ?: ""

        if (mAdTracking) {
            commonParams["adid"] = BlitzDeviceUtils.gaid
        }
        return commonParams

    }

    private fun addClientEventTime(eventDict: MutableMap<String, Any>) {
        // The "isBlitzTime" param defaults to "YES". When it converts to true, the service's
        // current time is added as a string.
        val isBlitzTimePermitted = BlitzBiService.getInstance().getParamForKey("isBlitzTime", "YES").boolValue
        if (isBlitzTimePermitted) {
            eventDict["client_event_time"] = BlitzBiService.getInstance().getCurrentTimeInternal().toString()
        }
    }

    /**
     * Builds {"commonParams": {...}, "events": [...]}, so every entity in the batch must carry a
     * non-null event map.
     */
    private fun  getJSONDataForBatch(batch: List<BlitzBiEventEntity>): String {
        val eventJsonArray = mutableListOf<Map<String, Any>>()
        for (item in  batch){
            val eventMap = item.event!!
            eventJsonArray.add(eventMap)
        }

        val eventDataMap = mutableMapOf<String, Any>()
        eventDataMap["commonParams"] = getCommonParams()
        eventDataMap["events"] = eventJsonArray

        return BlitzUtility.getJsonStringFromDictionary(eventDataMap)
    }



    private fun getLastSessionLength(): Long {
        // Integer division truncates, so 59,999 ms gives 59 seconds. It is used only after a pause
        // time has been set.
        return (mSessionPauseTimeStamp - mSessionStartTimeStamp) / 1000
    }

    private fun getCumulativeSessionLengthInSecs(): Long {
        return mPrefs.getLong("cumulativeSessionLength", 0)
    }

    /**
     * Counts sessions over the app's lifetime, increasing only when the current id differs from
     * the stored one.
     */
    private fun setCumulativeSessionNumber() {
        val prevBlitzSessionId = mPrefs.getString("blitzSessionId", "")
        if (prevBlitzSessionId != mBlitzSessionId) {
            val cumulativeSessionNumber = mPrefs.getInt("cumulativeSessionNumber", 0) + 1
            mPrefs.edit().putInt("cumulativeSessionNumber", cumulativeSessionNumber).commit()
        }
    }

    private fun getCumulativeSessionNumber(): Int {
        return mPrefs.getInt("cumulativeSessionNumber", 0)
    }

}
