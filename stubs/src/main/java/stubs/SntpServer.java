/*
 * Answers SNTP client requests on a loopback UDP port from a daemon thread, which runs until stop
 * closes the socket and so ends its receive loop.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Stand-in for the public time servers that BlitzTime asks, which this machine can't reach: a
 * small SNTP server on UDP 127.0.0.1:port that answers each client request from its own clock,
 * shifted by offsetMillis so that a run can tell the time it taught from the device's own.
 */
public final class SntpServer {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private final Thread thread;
    private final long offsetMillis;

    public SntpServer(int port, long offsetMillis) throws SocketException {
        this.offsetMillis = offsetMillis;
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        thread = new Thread(this::serve, "sntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Returns once the port is free again. */
    public void stop() throws InterruptedException {
        socket.close();
        thread.join();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                long received = System.currentTimeMillis() + offsetMillis;
                if (packet.getLength() < 48 || (buffer[0] & 0x7) != 3) {
                    continue; // only client-mode requests get an answer
                }
                // The request's transmit time goes back as the originate time.
                System.arraycopy(buffer, 40, buffer, 24, 8);
                buffer[0] = (byte) ((buffer[0] & 0x38) | 4); // leap 0, the client's version, server mode
                buffer[1] = 2; // stratum: synchronised from a primary source
                buffer[2] = 6; // poll
                buffer[3] = (byte) -20; // precision, about a microsecond
                java.util.Arrays.fill(buffer, 4, 12, (byte) 0); // root delay and dispersion
                buffer[12] = 'L';
                buffer[13] = 'O';
                buffer[14] = 'C';
                buffer[15] = 'L';
                // The reference time is set to the receive time here, whereas a real server gives
                // the time its clock was last set.
                writeTime(buffer, 16, received);
                writeTime(buffer, 32, received);
                writeTime(buffer, 40, System.currentTimeMillis() + offsetMillis);
                socket.send(new DatagramPacket(buffer, 48, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("sntp stand-in: " + e);
                }
            }
        }
    }

    private static void writeTime(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
