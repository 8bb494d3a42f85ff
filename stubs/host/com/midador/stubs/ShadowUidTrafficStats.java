/*
 * Stand-in for the device's per-app traffic counters (android.net.TrafficStats.getUidRxBytes /
 * getUidTxBytes, which Robolectric reports as unsupported, -1): they hold what the caller (a test,
 * the start) sets for an app's uid, and stay unsupported for any other. Registered by the tests
 * that read the data use (@Config(shadows = ...)).
 */
package com.midador.stubs;

import android.net.TrafficStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowUidTrafficStats extends ShadowTrafficStats {
    private static final Map<Integer, long[]> counters = new ConcurrentHashMap<>();

    /** The bytes this uid has received and sent since boot. */
    public static void setUidBytes(int uid, long received, long sent) {
        counters.put(uid, new long[] {received, sent});
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        long[] c = counters.get(uid);
        return c == null ? TrafficStats.UNSUPPORTED : c[0];
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        long[] c = counters.get(uid);
        return c == null ? TrafficStats.UNSUPPORTED : c[1];
    }

    @Resetter
    public static void reset() {
        counters.clear();
    }
}
