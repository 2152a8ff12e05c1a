/*
 * Stand-in for TrueTime (com.instacart.library.truetime, not served): the time an NTP server gave,
 * carried forward with the monotonic clock. The sync is set up by the builder the app's code calls:
 * build(), withSharedPreferencesCache(Context), withNtpHost(host), withLoggingEnabled(flag),
 * withConnectionTimeout(ms) = UDP timeout, initialize() = sync.
 * initialize() does one SNTP exchange (RFC 4330, over UDP port 123) with the host and, if the
 * answer passes the RFC's checks, sets TrueTime's clock to the server's time; any failure is an
 * IOException, as in the real library. The cache is not kept: each process syncs anew.
 */
package com.instacart.library.truetime;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {

    private static long ntpMillis;
    private static long nanosAtSync;
    private static boolean initialized;

    private static final int NTP_PORT = 123;
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private static final double MAX_ROOT = 0.1; // seconds of root delay or dispersion accepted

    private String host;
    private boolean logging;
    private int timeoutMs = 30000;

    TrueTime() {
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /** The NTP time now; throws IllegalStateException before the first successful sync. */
    public static synchronized Date now() {
        if (!initialized) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(ntpMillis + (System.nanoTime() - nanosAtSync) / 1000000L);
    }

    static synchronized void synced(long ntpMillisAtNanos, long nanos) {
        ntpMillis = ntpMillisAtNanos;
        nanosAtSync = nanos;
        initialized = true;
    }

    public static TrueTime build() {
        return new TrueTime();
    }

    public TrueTime withSharedPreferencesCache(Context context) {
        return this;
    }

    public TrueTime withNtpHost(String ntpHost) {
        host = ntpHost;
        return this;
    }

    public TrueTime withLoggingEnabled(boolean loggingEnabled) {
        logging = loggingEnabled;
        return this;
    }

    public TrueTime withConnectionTimeout(int timeoutInMillis) {
        timeoutMs = timeoutInMillis;
        return this;
    }

    public void initialize() throws IOException {
        // Without withNtpHost this fails, whereas the real library falls back to a default pool
        // host.
        if (host == null) throw new IOException("No NTP host given");
        byte[] request = new byte[48];
        request[0] = 0x23; // LI 0, version 4, mode 3 (client)
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            long t1 = System.currentTimeMillis();
            writeTimestamp(request, 40, t1);
            socket.send(new DatagramPacket(request, request.length, address, NTP_PORT));

            byte[] reply = new byte[48];
            DatagramPacket packet = new DatagramPacket(reply, reply.length);
            socket.receive(packet);
            long nanos = System.nanoTime();
            long t4 = System.currentTimeMillis();

            int leap = (reply[0] >> 6) & 3;
            int mode = reply[0] & 7;
            int stratum = reply[1] & 0xff;
            double rootDelay = readFixed(reply, 4);
            double rootDispersion = readFixed(reply, 8);
            if (packet.getLength() < 48 || mode != 4) throw new IOException("SNTP: not a server reply (mode " + mode + ")");
            if (leap == 3) throw new IOException("SNTP: server clock not synchronized");
            if (stratum < 1 || stratum > 15) throw new IOException("SNTP: bad stratum " + stratum);
            for (int i = 0; i < 8; i++) {
                if (reply[24 + i] != request[40 + i]) throw new IOException("SNTP: reply is not for this request");
            }
            if (rootDelay > MAX_ROOT || rootDispersion > MAX_ROOT) throw new IOException("SNTP: root delay/dispersion too high");
            if (readUnsigned32(reply, 40) == 0 && readUnsigned32(reply, 44) == 0) throw new IOException("SNTP: no transmit time");
            long t2 = readTimestamp(reply, 32);
            long t3 = readTimestamp(reply, 40);

            // The round trip is not checked, unlike the real library, which rejects an answer
            // slower than its server response delay limit.
            long offset = ((t2 - t1) + (t3 - t4)) / 2;
            TrueTime.synced(t4 + offset, nanos);
            if (logging) {
                Log.d("TrueTime", "synced with " + host + ": offset " + offset + " ms, round trip " + ((t4 - t1) - (t3 - t2)) + " ms");
            }
        }
    }

    /** Milliseconds since 1970 to NTP's 64-bit seconds.fraction since 1900. */
    private static void writeTimestamp(byte[] b, int at, long millis) {
        long seconds = millis / 1000L + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (seconds >> (24 - 8 * i));
        for (int i = 0; i < 4; i++) b[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
    }

    private static long readTimestamp(byte[] b, int at) {
        long seconds = readUnsigned32(b, at);
        long fraction = readUnsigned32(b, at + 4);
        return (seconds - SECONDS_1900_TO_1970) * 1000L + fraction * 1000L / 0x100000000L;
    }

    /** NTP's 32-bit 16.16 fixed point, in seconds. */
    private static double readFixed(byte[] b, int at) {
        return readUnsigned32(b, at) / 65536.0;
    }

    private static long readUnsigned32(byte[] b, int at) {
        return ((b[at] & 0xffL) << 24) | ((b[at + 1] & 0xffL) << 16) | ((b[at + 2] & 0xffL) << 8) | (b[at + 3] & 0xffL);
    }
}
