package com.lanbetec.bi.time

import android.os.SystemClock
import com.lanbetec.bi.blitzbi.BlitzLogger
import com.lanbetec.bi.common.BlitzConstants.BLITZ_INDEX_ORIGINATE_TIME
import com.lanbetec.bi.common.BlitzConstants.BLITZ_INDEX_RECEIVE_TIME
import com.lanbetec.bi.common.BlitzConstants.BLITZ_INDEX_ROOT_DELAY
import com.lanbetec.bi.common.BlitzConstants.BLITZ_INDEX_ROOT_DISPERSION
import com.lanbetec.bi.common.BlitzConstants.BLITZ_INDEX_TRANSMIT_TIME
import com.lanbetec.bi.common.BlitzConstants.BLITZ_INDEX_VERSION
import com.lanbetec.bi.common.BlitzConstants.BLITZ_NTP_PACKET_SIZE
import com.lanbetec.bi.common.BlitzConstants.BLITZ_OFFSET_1900_TO_1970
import com.lanbetec.bi.common.BlitzConstants.BLITZ_RESPONSE_INDEX_DISPERSION
import com.lanbetec.bi.common.BlitzConstants.BLITZ_RESPONSE_INDEX_ORIGINATE_TIME
import com.lanbetec.bi.common.BlitzConstants.BLITZ_RESPONSE_INDEX_RECEIVE_TIME
import com.lanbetec.bi.common.BlitzConstants.BLITZ_RESPONSE_INDEX_RESPONSE_TICKS
import com.lanbetec.bi.common.BlitzConstants.BLITZ_RESPONSE_INDEX_RESPONSE_TIME
import com.lanbetec.bi.common.BlitzConstants.BLITZ_RESPONSE_INDEX_ROOT_DELAY
import com.lanbetec.bi.common.BlitzConstants.BLITZ_RESPONSE_INDEX_SIZE
import com.lanbetec.bi.common.BlitzConstants.BLITZ_RESPONSE_INDEX_STRATUM
import com.lanbetec.bi.common.BlitzConstants.BLITZ_RESPONSE_INDEX_TRANSMIT_TIME
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class BlitzTimeClient {
    internal val mSntpOffset: AtomicLong = AtomicLong()
    internal val mSntpInitialized: AtomicBoolean = AtomicBoolean()
    private val mBlitzLogger: BlitzLogger by lazy { BlitzLogger.getInstance() }

    init {
        mSntpInitialized.set(false)
    }

    /**
     * Serializes exchanges on this client. Any failure is rethrown only after the socket is closed
     * and onOperationCompleted has run.
     */
    @Synchronized
    @Throws(IOException::class)
    internal fun requestTime(ntpHost: String, ntpPort: Int, rootDelayMax: Float, rootDispersionMax: Float, serverResponseDelayMax: Int, timeoutInMillis: Int, onOperationCompleted: Runnable) {

        var socket: DatagramSocket? = null
        try {
            val buffer = ByteArray(BLITZ_NTP_PACKET_SIZE)
            val address = InetAddress.getByName(ntpHost)
            val request = DatagramPacket(buffer, buffer.size, address, ntpPort)

            writeVersion(buffer)

            // -----------------------------------------------------------------------------------
            // get current time and write it to the request packet
            // -----------------------------------------------------------------------------------
            val requestTime = System.currentTimeMillis()
            // The monotonic clock measures the round trip, so wall-clock changes during the
            // exchange do not skew responseTime.
            val requestTicks = SystemClock.elapsedRealtime()

            // Our transmit time, which the server echoes back as the originate timestamp.
            writeTimeStamp(buffer, BLITZ_INDEX_TRANSMIT_TIME, requestTime)

            socket = DatagramSocket()
            socket.soTimeout = timeoutInMillis
            socket.send(request)

            // -----------------------------------------------------------------------------------
            // read the response.
            // -----------------------------------------------------------------------------------
            val timeInfo = LongArray(BLITZ_RESPONSE_INDEX_SIZE)
            // The response reuses and overwrites the request buffer, so the 48 bytes are read
            // after receive.
            val response = DatagramPacket(buffer, BLITZ_NTP_PACKET_SIZE)
            socket.receive(response)
            val responseTicks = SystemClock.elapsedRealtime()
            timeInfo[BLITZ_RESPONSE_INDEX_RESPONSE_TICKS] = responseTicks
            val originateTime = readTimeStamp(buffer, BLITZ_INDEX_ORIGINATE_TIME)
            val receiveTime = readTimeStamp(buffer, BLITZ_INDEX_RECEIVE_TIME)
            val transmitTime = readTimeStamp(buffer, BLITZ_INDEX_TRANSMIT_TIME)
            // Wall-clock request time plus the elapsed ticks.
            val responseTime = requestTime + (responseTicks - requestTicks)
            timeInfo[BLITZ_RESPONSE_INDEX_ORIGINATE_TIME] = originateTime
            timeInfo[BLITZ_RESPONSE_INDEX_RECEIVE_TIME] = receiveTime
            timeInfo[BLITZ_RESPONSE_INDEX_TRANSMIT_TIME] = transmitTime
            timeInfo[BLITZ_RESPONSE_INDEX_RESPONSE_TIME] = responseTime

            // -----------------------------------------------------------------------------------
            // Extract relevant info from the packet header and validate Sntp response
            // check validity of response.
            // -----------------------------------------------------------------------------------
            timeInfo[BLITZ_RESPONSE_INDEX_ROOT_DELAY] = read(buffer, BLITZ_INDEX_ROOT_DELAY)
            // Root delay is 16.16 fixed point, so it is converted to ms before comparing with the
            // limit.
            val rootDelay = doubleMillis(timeInfo[BLITZ_RESPONSE_INDEX_ROOT_DELAY])
            if (rootDelay > rootDelayMax) {
                mBlitzLogger.i("[BlitzBi][Time]", "Fetching time failed for $ntpHost")
                throw InvalidNtpServerResponseException(this@BlitzTimeClient, "Invalid response from NTP server. %s violation. %f [actual] > %f [expected]", "root_delay", rootDelay.toFloat(), rootDelayMax)
            }
            timeInfo[BLITZ_RESPONSE_INDEX_DISPERSION] = read(buffer, BLITZ_INDEX_ROOT_DISPERSION)
            val rootDispersion = doubleMillis(timeInfo[BLITZ_RESPONSE_INDEX_DISPERSION])
            if (rootDispersion > rootDispersionMax) {
                mBlitzLogger.i("[BlitzBi][Time]", "Fetching time failed for $ntpHost")
                throw InvalidNtpServerResponseException(this@BlitzTimeClient, "Invalid response from NTP server. %s violation. %f [actual] > %f [expected]", "root_dispersion", rootDispersion.toFloat(), rootDispersionMax)
            }
            // The low three bits hold the mode; only server (4) or broadcast (5) replies are
            // accepted.
            val mode = buffer[BLITZ_INDEX_VERSION].toInt() and 0x7
            if (mode != 4 && mode != 5) {
                mBlitzLogger.i("[BlitzBi][Time]", "Fetching time failed for $ntpHost")
                throw InvalidNtpServerResponseException(this@BlitzTimeClient, "untrusted mode value for BlitzTime: $mode")
            }
            val stratum = buffer[1].toInt() and 0xff
            timeInfo[BLITZ_RESPONSE_INDEX_STRATUM] = stratum.toLong()
            // Stratum 0 and 16 or higher are rejected; only 1..15 count as synchronized sources.
            if (stratum < 1 || stratum > 15) {
                mBlitzLogger.i("[BlitzBi][Time]", "Fetching time failed for $ntpHost")
                throw InvalidNtpServerResponseException(this@BlitzTimeClient, "untrusted stratum value for BlitzTime: $stratum")
            }
            // The top two bits are the leap indicator, where 3 marks an unsynchronized server.
            val leap = buffer[BLITZ_INDEX_VERSION].toInt() shr 6 and 0x3
            if (leap == 3) {
                mBlitzLogger.i("[BlitzBi][Time]", "Fetching time failed for $ntpHost")
                throw InvalidNtpServerResponseException(this@BlitzTimeClient, "unsynchronized server responded for BlitzTime")
            }
            // Round trip minus server processing time. For example, T0=1000, T1=1100, T2=1105 and
            // T3=1025 give |25 - 5| = 20 ms.
            val delay = Math.abs(responseTime - originateTime - (transmitTime - receiveTime)).toDouble()
            if (delay >= serverResponseDelayMax) {
                mBlitzLogger.i("[BlitzBi][Time]", "Fetching time failed for $ntpHost")
                throw InvalidNtpServerResponseException(this@BlitzTimeClient, "%s too large for comfort %f [actual] >= %f [expected]", "server_response_delay", delay.toFloat(), serverResponseDelayMax.toFloat())
            }
            // validate originate time = time sent from client
            val diffOriginateTime = Math.abs(originateTime - System.currentTimeMillis())
            // The echoed originate time must be within 10 s of the current wall clock, or the
            // reply is treated as stale or mismatched.
            if (diffOriginateTime >= 10 * 1000) {
                // Originate Time is initially sent by the client, and contains the time of sending of the client request.
                mBlitzLogger.i("[BlitzBi][Time]", "Fetching time failed for $ntpHost")
                throw InvalidNtpServerResponseException(this@BlitzTimeClient, "Request was sent more than 10 seconds back $diffOriginateTime")
            }

            // if valid response was successfully received, process time info

            mBlitzLogger.i("[BlitzBi][Time]", "Fetching time success for $ntpHost")
            cacheBlitzTimeInfo(timeInfo)
            // Set after the offset is cached, so now() never reads a stale one once initialized.
            mSntpInitialized.set(true)
            socket.close()
            onOperationCompleted.run()
        } catch (e: Exception) {
            // on exception call back to main service with current ntp server has failed to provide correct time
            // so main service can move on next ntp servers
            mBlitzLogger.i("[BlitzBi][Time]", "Fetching time failed for $ntpHost")
            socket?.close()
            onOperationCompleted.run()
            throw e

        } catch (e: Throwable) {
            socket?.close()
            onOperationCompleted.run()
            throw e
        }

    }

    internal fun wasInitialized(): Boolean {
        return mSntpInitialized.get()
    }

    internal fun getCachedSntpTime(): Long {
        return mSntpOffset.get()
    }

    /**
     * Cache Blitz Time info for consequent Blitz time calculation (for th current session)
     * : mSntpOffset : the offset in milliseconds that shall be added to the device time, to obtain the intenet network time
     */
    private fun cacheBlitzTimeInfo(timeInfo: LongArray) {
        val blitzOffset = sntpTime(timeInfo)
        mSntpOffset.set(blitzOffset)
    }

    private fun sntpTime(timeInfo: LongArray): Long {
        return getClockOffset(timeInfo)
    }

    /**
     * NTP packet: 48 bytes
     * Bits 0 - 2: Clients Ntp version: 011 = 3
     * Bits 3 - 5: Mode: 011 = 3 (client)
     */
    private fun writeVersion(buffer: ByteArray) {
        // Writes bits 011 representing version 3 (100 representing version 4)
        // and 011 mode for client request
        buffer[BLITZ_INDEX_VERSION] = 0x1B
    }

    private fun writeTimeStamp(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000L
        // Shifts Unix seconds to NTP's 1900-based seconds.
        val value = seconds + BLITZ_OFFSET_1900_TO_1970

        buffer[offset  ] = (value shr 24).toByte()
        buffer[offset + 1] = (value shr 16).toByte()
        buffer[offset + 2] = (value shr 8).toByte()
        buffer[offset + 3] = (value shr 0).toByte()

        // fractional seconds, the last byte is filled with random noise
        var join = (time - seconds * 1000L) * 4294967296L / 1000
        buffer[offset + 4] = (join shr 24).toByte()
        buffer[offset + 5] = (join shr 16).toByte()
        buffer[offset + 6] = (join shr 8).toByte()

        join = (Math.random() * 255.0).toLong()
        buffer[offset + 7] = (join shr 0).toByte()
    }

    /**
     * NTP uses a timestamp format of 64 bits to represent time:
     *    Seconds fields (32bit),  since January 1, 1900 00:00
     *    Fraction part(32bit) in picoseconds sort of. 1bit = (2^(-32)) * 1e12 = 232 picoseconds
     */
    private fun readTimeStamp(buffer: ByteArray, offset: Int): Long {

        val seconds = read(buffer, offset)
        val fraction = read(buffer, offset + 4)
        // The same shift as in writeTimeStamp brings the result back to Unix ms.
        return (seconds - BLITZ_OFFSET_1900_TO_1970) * 1000 +
                (fraction * 1000L) / 0x100000000L

    }

    /**
     * Reads an unsigned 32 bit big endian integer from an array of bytes
     */
    private fun read(buffer: ByteArray, offset: Int): Long {

        val char0 = buffer[offset]
        val char1 = buffer[offset + 1]
        val char2 = buffer[offset + 2]
        val char3 = buffer[offset + 3]

        // Each byte is masked to unsigned and the result is a Long, so values of 2^31 and above
        // stay positive.
        return ui(char0).toLong() shl 24 and -0x1000000 or (ui(char1).toLong() shl 16 and 0x00FF0000) or
                (ui(char2).toLong() shl 8 and 0x0000FF00) or (ui(char3).toLong() and 0x000000FF)
    }

    /**
     * SNTP clock offset calculation
     * offset = ( (T1 - T0) + (T2 - T3) ) / 2
     */
    private fun getClockOffset(timeInfo: LongArray): Long {

        val responseOriginTime = timeInfo[BLITZ_RESPONSE_INDEX_ORIGINATE_TIME]
        val responseReceiveTime = timeInfo[BLITZ_RESPONSE_INDEX_RECEIVE_TIME]
        val responseTransmitTime = timeInfo[BLITZ_RESPONSE_INDEX_TRANSMIT_TIME]
        val responseTime = timeInfo[BLITZ_RESPONSE_INDEX_RESPONSE_TIME]

        // -----------------------------------------------------------------------------------
        // Calculate clock offset with the
        //      multiple timing information of the client and server data
        // -----------------------------------------------------------------------------------
        return (responseReceiveTime - responseOriginTime + (responseTransmitTime - responseTime)) / 2
    }

    /**
     * Converts a NTP 16.16 fixed point number to milliseconds.
     *
     * @param fix a NTP 16.16 fixed point number
     */
    private fun doubleMillis(fix: Long): Double = fix / 65.536

    private fun ui(b: Byte): Int {
        return b.toInt() and 0xFF
    }

    internal class InvalidNtpServerResponseException : IOException {

        private val client: BlitzTimeClient
        private val property: String
        private val expectedValue: Float
        private val actualValue: Float

        /**
         * For non-numeric failures the property is "na" and both values are 0.
         */
        constructor(client: BlitzTimeClient, detailMessage: String) : super(detailMessage) {
            this.client = client
            this.property = "na"
            this.expectedValue = 0f
            this.actualValue = 0f
        }

        /**
         * Formatted with the default locale, so decimal separators in the message follow the
         * device setting.
         */
        constructor(client: BlitzTimeClient, message: String, property: String, actualValue: Float, expectedValue: Float) : super(java.lang.String.format(Locale.getDefault(), message, property, actualValue, expectedValue)) {
            this.client = client
            this.property = property
            this.actualValue = actualValue
            this.expectedValue = expectedValue
        }
    }

}
