package com.midador.endlessjabber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.signalR.HubConnectionFactory;
import com.midador.stubs.DeviceHost;
import com.midador.stubs.StandInServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The host's part in tests: the stand-in server, the device's stores, and waiting for the app. */
public class TestHost {
    public static StandInServer server;

    /**
     * Starts the stand-in server (once per JVM: the app's background threads outlive a test) with no
     * device registered, boots the device's part and unlinks the app, as a fresh device is, from
     * what an earlier test left.
     */
    public static StandInServer start() throws Exception {
        if (server == null) server = new StandInServer().start();
        // An earlier test's sync runs end first: one that found its device gone would unlink the app and exit.
        else PhoneHost.settle(false);
        server.requests.clear();
        server.devices.clear();
        DeviceHost.boot();
        Utils.Unlink(app(), null, false);
        // A fresh process: the per-process parts that ServiceManager starts are not running yet.
        for (String part : new String[] {"smsObserver", "contactsObserver", "connectivityMonitor"}) {
            ReflectionHelpers.setStaticField(ServiceManager.class, part, null);
        }
        ReflectionHelpers.setStaticField(ServiceManager.class, "alarmsSet", false);
        // Nor has it a hub connection (the unlink above stopped an earlier one).
        ReflectionHelpers.setStaticField(HubConnectionFactory.class, "mInstance", null);
        // Nor is a send task (the last test's looper may have dropped its finish), nor the
        // messages adapter with its store of the last test's app.
        ReflectionHelpers.setStaticField(com.midador.endlessjabber.synchronizers.Synchronizer.class, "messengerSendSynchronizer", null);
        com.midador.yappy.adapters.MessagesAdapter.KillInstance();
        return server;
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
