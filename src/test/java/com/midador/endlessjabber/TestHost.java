package com.midador.endlessjabber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.midador.stubs.DeviceHost;
import com.midador.stubs.StandInServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part in tests: the stand-in server, the device's stores, and waiting for the app. */
public class TestHost {
    public static StandInServer server;

    /** Starts the stand-in server, registers the device's stores and clears what a test left behind. */
    public static StandInServer start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new StandInServer().start();
        DeviceHost.boot();
        PreferenceStorage.Clear(app());
        return server;
    }

    public static void stop() {
        if (server != null) server.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
