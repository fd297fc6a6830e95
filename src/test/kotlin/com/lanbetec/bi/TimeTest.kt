/*
 * Tests SNTP time through BlitzTimeClient and BlitzBi. In the spoiler test, each spoiler breaks
 * one check on the responder's reply, and the client must throw an IOException naming that check
 * and stay uninitialised; an untouched reply then sets its cached offset. The last test leaves
 * only a responder whose replies are all rejected, and expects the SDK to fall back on BiServer's
 * /timeStamp without crashing any thread.
 */
package com.lanbetec.bi

import com.lanbetec.bi.time.BlitzTimeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class TimeTest : BlitzBiTestBase() {

    /** Answers each request on the socket with a well-formed reply 5 s ahead, spoilt by [spoil]. */
    private fun responder(socket: DatagramSocket, spoil: (ByteArray) -> Unit) = thread(isDaemon = true) {
        val buffer = ByteArray(48)
        while (!socket.isClosed) {
            val request = DatagramPacket(buffer, 48)
            // receive throws once the socket is closed, which ends the thread; closing the socket
            // is how callers stop the responder.
            runCatching { socket.receive(request) }.onFailure { return@thread }
            // Copies the request's transmit timestamp into the originate field, as an NTP server
            // echoes it back.
            System.arraycopy(buffer, 40, buffer, 24, 8)
            // Leap indicator 0, version 3, mode 4 (server). Byte 1 sets stratum 2, and bytes 4 to
            // 11, the root delay and dispersion, are zeroed.
            buffer[0] = 0x1C
            buffer[1] = 2
            buffer.fill(0, 4, 12)
            val now = System.currentTimeMillis() + 5000
            for (offset in intArrayOf(32, 40)) {
                // NTP seconds count from 1900, and 2208988800 is the gap to the Unix epoch. Only
                // the low 32 bits are written, big-endian, with a zero fraction.
                val seconds = now / 1000 + 2208988800L
                for (i in 0..3) buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
                buffer.fill(0, offset + 4, offset + 8)
            }
            spoil(buffer)
            socket.send(DatagramPacket(buffer, 48, request.socketAddress))
        }
    }

    /** Moves the NTP time at [offset] by whole seconds. */
    private fun ByteArray.addSeconds(offset: Int, seconds: Long) {
        // Reads the 32-bit big-endian seconds, adds, and writes back the low 32 bits; for example,
        // bytes 00 00 01 00 plus 20 become 00 00 01 14.
        val value = (0..3).fold(0L) { sum, i -> (sum shl 8) or (this[offset + i].toLong() and 0xff) } + seconds
        for (i in 0..3) this[offset + i] = (value shr (24 - 8 * i)).toByte()
    }

    private fun ask(client: BlitzTimeClient, spoil: (ByteArray) -> Unit) {
        DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { socket ->
            responder(socket, spoil)
            // The use block closes the socket when requestTime returns or throws, and that stops
            // the responder.
            client.requestTime("127.0.0.1", socket.localPort, 100f, 100f, 750, 2000) {}
        }
    }

    @Test
    fun currentTimeComesFromTheTimeServerOnceSynced() {
        initialise()
        waitFor { BlitzBi.getCurrentTime() != 0L }
        assertEquals(SNTP_OFFSET_MILLIS.toDouble(), (BlitzBi.getCurrentTime() - System.currentTimeMillis()).toDouble(), 2000.0)
    }

    @Test
    fun theClientRejectsBadRepliesAndTakesItsOffsetFromAGoodOne() {
        val client = BlitzTimeClient()
        val spoilers = mapOf<String, (ByteArray) -> Unit>(
            "untrusted mode" to { it[0] = 0x1B },                                // a client's mode
            "untrusted stratum" to { it[1] = 0 },
            "unsynchronized" to { it[0] = (it[0].toInt() or 0xC0).toByte() },    // leap indicator 3
            "root_delay" to { it[5] = 0x10 },                                    // 16 s
            "10 seconds" to { it.addSeconds(24, -20); it.addSeconds(40, 20) }     // an old request's echo
        )
        for ((reason, spoil) in spoilers) {
            val error = assertThrows(IOException::class.java) { ask(client, spoil) }
            assertTrue(error.message, error.message!!.contains(reason))
            assertFalse(client.wasInitialized())
        }
        ask(client) {}
        assertTrue(client.wasInitialized())
        assertEquals(5000.0, client.getCachedSntpTime().toDouble(), 1500.0)
    }

    @Test
    fun onceEveryTimeServerFailedTheServersTimeStampIsUsed() {
        // Frees port 123 for a responder whose every reply carries stratum 0, which the client
        // rejects as untrusted.
        sntp!!.stop()
        sntp = null
        val socket = DatagramSocket(InetSocketAddress("127.0.0.1", 123))
        val responder = responder(socket) { it[1] = 0 }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val crashes = mutableListOf<Throwable>()
        // Collects uncaught exceptions from any thread; the test expects none while the SDK falls
        // back from failed syncs.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes.add(error) }
        try {
            initialise()
            waitFor { BlitzBi.getCurrentTime() != 0L }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
            socket.close()
            responder.join() // the port is free for the next test's time server
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertTrue(server.requests.contains("GET bi-test.example/timeStamp 200"))
        // BiServer answers /timeStamp from its own clock in whole seconds, so the SDK's time
        // should match local time within the 2 s tolerance.
        assertEquals(0.0, (BlitzBi.getCurrentTime() - System.currentTimeMillis()).toDouble(), 2000.0)
    }
}
