package com.lanbetec.bi.time

import com.lanbetec.bi.blitzbi.BlitzBiService
import com.lanbetec.bi.blitzbi.BlitzLogger
import com.lanbetec.bi.common.BlitzConstants.BLITZ_NTP_PORT
import com.lanbetec.bi.common.BlitzConstants.BLITZ_ROOT_DELAY_MAX
import com.lanbetec.bi.common.BlitzConstants.BLITZ_ROOT_DISPERSION_MAX
import com.lanbetec.bi.common.BlitzConstants.BLITZ_SERVER_RESPONSE_DELAY_MAX
import com.lanbetec.bi.common.BlitzConstants.BLITZ_UDP_SOCKET_TIMEOUT_IN_MILLIS
import com.lanbetec.bi.executor.BlitzDefaultExecutorSupplier
import com.lanbetec.bi.executor.BlitzPriorityRunnable
import com.lanbetec.bi.executor.enums.BlitzPriority
import java.io.IOException
import java.util.Date

// connecting to Blitz correct time
internal class BlitzTime {
    private val mBlitzBiService: BlitzBiService by lazy { BlitzBiService.getInstance() }
    private var mNtpIndex = 0
    private var isSerialQueueJobSubmitted = false
    private var isBlitzServerEpochTimeJobSubmitted = false
    private val mSntpClient: BlitzTimeClient by lazy { BlitzTimeClient() }
    private val mBlitzLogger: BlitzLogger by lazy { BlitzLogger.getInstance() }

    /**
     * Tried strictly in this order, one server per attempt; mNtpIndex points at the next one to
     * try.
     */
    private val mBlitzSyncNtpServers = arrayOf(
        "time.apple.com", "time.google.com", "time.cloudflare.com", "time.facebook.com", "time.windows.com", "time.nist.gov"
    )

    /**
     * Synchronized with the background path so two callers cannot start overlapping requests;
     * IOException from the client is rethrown here.
     */
    @Synchronized
    @Throws(IOException::class)
    internal fun initialize() {
        if (isInitialized()) {
            mBlitzLogger.i("[BlitzBi]", "---- BlitzTime already initialized from previous init")
            return
        }
        requestTime()
    }

    /**
     * return correct blitz time if already initialized, else start fetching it and return null
     *
     */
    internal fun now(): Date? {

        // 1. check if time is already initialized
        if (isInitialized()) {
            // use cached Ntp offset
            return Date(System.currentTimeMillis() + mSntpClient.getCachedSntpTime())
        }

        // 2. check if all ntp servers have been completed
        if (!areAllNTPServerFetched()) {

            // At most one NTP request is queued at a time; the flag is cleared by the client's
            // completion callback.
            synchronized(isSerialQueueJobSubmitted) {
                if (!isSerialQueueJobSubmitted) {

                    if (!areAllNTPServerFetched()) {
                        mBlitzLogger.i("[BlitzBi][Time]", "Fetching time for " + mBlitzSyncNtpServers[mNtpIndex])
                    }

                    // Runs on a background thread because the UDP exchange blocks for up to the
                    // 10000 ms socket timeout.
                    BlitzDefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(object : BlitzPriorityRunnable(BlitzPriority.HIGH) {
                        override fun run() {
                            // A failed server is logged here; the next call moves to the next one.
                            try {
                                requestTime()
                            } catch (e: Exception) {
                                mBlitzLogger.w("[BlitzBi][Time]", "Fetching time failed", e)
                            }
                        }
                    })
                }
            }
        } else {
            // Fallback after every NTP server has been tried. The flag is never reset, so the
            // server timestamp is requested once per instance.
            if (!isBlitzServerEpochTimeJobSubmitted) {
                // last resort , get from Blitz
                mBlitzLogger.i("[BlitzBi][Time]", "Fetching time for BlitzBi Server.")
                isBlitzServerEpochTimeJobSubmitted = true
                BlitzBiService.getInstance().getTimeStamp()
            }
        }

        // Null until an offset has been cached, so callers must handle this and call again later.
        return null
    }

    private fun isInitialized(): Boolean {
        return mSntpClient.wasInitialized()
    }

    @Throws(IOException::class)
    private fun requestTime() {
        // Both guards make extra calls no-ops while a request is in flight or the list is
        // exhausted.
        if (areAllNTPServerFetched()) return
        if (isSerialQueueJobSubmitted) return

        isSerialQueueJobSubmitted = true
        val ntpServer = mBlitzSyncNtpServers[mNtpIndex]

        // Port 123 is the NTP port. Root delay and dispersion are capped at 100 ms, round-trip
        // delay at 750 ms, and the socket timeout is 10000 ms.
        mSntpClient.requestTime(
            ntpServer, BLITZ_NTP_PORT, BLITZ_ROOT_DELAY_MAX,
            BLITZ_ROOT_DISPERSION_MAX, BLITZ_SERVER_RESPONSE_DELAY_MAX, BLITZ_UDP_SOCKET_TIMEOUT_IN_MILLIS
        ) {
            // Runs after success and after failure, so the next attempt always moves to the next
            // server.
            mNtpIndex++
            isSerialQueueJobSubmitted = false
        }
    }

    /**
     * Blitz Server EPOCH TIME : seconds
     */
    internal fun saveAndCacheBlitzTimeInfo(epochTimeResponse: Long) {
        // diff in time between SERVER current time and DEVICE current time
        val serverCurrentTime = Date(epochTimeResponse * 1000L)
        val currentTime = Date()
        // The server sends seconds, so they are scaled to ms first. For example, server 1000 s
        // against device 999500 ms gives an offset of +500 ms, which now() adds to device time.
        val sntpTime = serverCurrentTime.time - currentTime.time
        // The offset goes first, so now() never reads a stale one once initialized.
        mSntpClient.mSntpOffset.set(sntpTime)
        mSntpClient.mSntpInitialized.set(true)
    }

    private fun areAllNTPServerFetched(): Boolean {
        return mNtpIndex >= mBlitzSyncNtpServers.size
    }
}
