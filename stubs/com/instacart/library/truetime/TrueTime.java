/*
 * Stand-in for TrueTime (com.instacart.library.truetime, not served): the time an NTP server gave,
 * carried forward with the monotonic clock. The sync itself is done by the builder, which the
 * app's code reaches under its obfuscated name `e` (e.fW()...initialize()).
 */
package com.instacart.library.truetime;

import java.util.Date;

public class TrueTime {

    private static long ntpMillis;
    private static long nanosAtSync;
    private static boolean initialized;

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
}
