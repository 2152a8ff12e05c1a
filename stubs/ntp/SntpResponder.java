/*
 * Stand-in for the NTP server the app syncs with (time.google.com, an outside server): a small
 * SNTP server (RFC 4330, unicast mode 4 replies) that answers on this machine with its clock.
 * Plain Java. The name time.google.com is pointed at 127.0.0.1 by a setting, not by code: the
 * hosts file stubs/hosts, which the JVM reads with -Djdk.net.hosts.file=stubs/hosts.
 * Port 123 needs root (or CAP_NET_BIND_SERVICE).
 *
 *   startShared()  starts it once per JVM on 127.0.0.1:123 (tests)
 *   setOffset(ms)  makes it serve this machine's clock plus ms (tests that need a given day and
 *                  hour; 0 serves the clock as it is). Kept in a System property, so the instance
 *                  answering, which may come from another class loader, serves it too.
 *   main(args)     runs it standalone: java ntp.SntpResponder [port]
 */
package ntp;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class SntpResponder {

    public static final int PORT = 123;
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private static final String OFFSET_PROPERTY = "ntp.SntpResponder.offsetMillis";

    private static SntpResponder shared;

    private final DatagramSocket socket;
    private final Thread thread;

    public SntpResponder(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        thread = new Thread(this::serve, "sntp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Starts the responder on 127.0.0.1:123 once. If the port is already taken (an earlier
     * instance, e.g. in another class loader, or a standalone run), that one answers.
     */
    public static synchronized void startShared() throws IOException {
        if (shared == null) {
            try {
                shared = new SntpResponder(PORT);
            } catch (BindException e) {
                // already answering
            }
        }
    }

    /** Serves this machine's clock plus the given milliseconds from now on. */
    public static void setOffset(long millis) {
        System.setProperty(OFFSET_PROPERTY, Long.toString(millis));
    }

    /** The time served: this machine's clock plus the offset set by setOffset. */
    private static long now() {
        return System.currentTimeMillis() + Long.getLong(OFFSET_PROPERTY, 0L);
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = now();
                byte[] reply = answer(buffer, request.getLength(), received);
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            } catch (SocketException e) {
                return; // closed
            } catch (IOException e) {
                // a bad datagram: go on with the next one
            }
        }
    }

    /** The reply to one request, or null if it is not a client request. */
    static byte[] answer(byte[] request, int length, long receivedMillis) {
        int version = (request[0] >> 3) & 7;
        int mode = request[0] & 7;
        if (length < 48 || mode != 3 || version < 1 || version > 4) {
            return null;
        }
        byte[] reply = new byte[48];
        reply[0] = (byte) ((version << 3) | 4); // LI 0 (no warning), the client's version, mode 4 (server)
        reply[1] = 1;                             // stratum 1: a primary reference (this machine's clock)
        reply[2] = request[2];                    // poll interval, as asked
        reply[3] = (byte) -20;                    // precision about a microsecond
        // root delay 0; root dispersion about 1 ms (16.16 fixed point)
        reply[10] = 0;
        reply[11] = 66;
        reply[12] = 'L';
        reply[13] = 'O';
        reply[14] = 'C';
        reply[15] = 'L';
        writeTimestamp(reply, 16, receivedMillis);        // reference: the clock is its own reference
        System.arraycopy(request, 40, reply, 24, 8);      // originate = the client's transmit time
        writeTimestamp(reply, 32, receivedMillis);        // receive
        // The time served is this machine's clock plus the offset, so with no offset it agrees
        // with a device clock running on the same machine, unlike an outside server.
        writeTimestamp(reply, 40, now());                 // transmit
        return reply;
    }

    private static void writeTimestamp(byte[] b, int at, long millis) {
        long seconds = millis / 1000L + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (seconds >> (24 - 8 * i));
        for (int i = 0; i < 4; i++) b[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new SntpResponder(port);
        System.out.println("SNTP responder on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
