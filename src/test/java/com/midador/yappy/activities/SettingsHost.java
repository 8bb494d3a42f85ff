package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.customComponents.SettingsCheckbox;
import com.midador.endlessjabber.services.FirebaseInstanceIDService;
import com.midador.stubs.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The settings screens as a registered phone or tablet opens them. */
class SettingsHost {
    StandInServer server;
    ActivityController<SetupActivity> controller;
    SetupActivity activity;

    /** A fresh device, registered as the wizard registers it. */
    SettingsHost register() throws Exception {
        server = TestHost.start();
        shadowOf(app()).grantPermissions(SetupWizardTest.PERMISSIONS);
        PreferenceStorage.SaveEmail(app(), "ann@example.com");
        new FirebaseInstanceIDService().onTokenRefresh();
        PreferenceStorage.SavePhoneVerified(app(), true);
        return this;
    }

    StandInServer.Device device() {
        return server.devices.get(PreferenceStorage.GetToken(app()));
    }

    SetupActivity open(Intent intent) {
        controller = Robolectric.buildActivity(SetupActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    SetupActivity open() {
        return open(new Intent(app(), SetupActivity.class));
    }

    void close() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** The tab's fragment, as the pager made it. */
    <T extends Fragment> T tab(Class<T> kind) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) return kind.cast(f);
        }
        throw new AssertionError("no " + kind.getSimpleName() + " tab");
    }

    SettingsCheckbox box(Fragment tab, int id) {
        return tab.getView().findViewById(id);
    }

    /** A tap on the row, as the user taps it. */
    void tap(Fragment tab, int id) {
        box(tab, id).findViewById(com.midador.endlessjabber.R.id.settingsLayout).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's clock run (its timers, the background tasks' results) until the condition holds. */
    static void runUntil(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    /** Waits (the app's threads talk to the server) until the condition on the server's record holds. */
    void waitForServer(String what, BooleanSupplier condition) throws InterruptedException {
        TestHost.waitFor(what, 10, condition);
    }

    /** Waits until the server has had no request for half a second, then returns how many it had. */
    int quietRequests() throws InterruptedException {
        int n;
        do {
            n = server.requests.size();
            Thread.sleep(500);
            idle();
        } while (n != server.requests.size());
        return n;
    }
}
