package com.midador.endlessjabber.services;

import static com.midador.endlessjabber.PhoneHost.push;
import static com.midador.endlessjabber.PhoneHost.registerPhone;
import static com.midador.endlessjabber.PhoneHost.settle;
import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static com.midador.endlessjabber.services.PushCommandsTest.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.TestHost;
import com.midador.stubs.StandInServer;
import com.midador.yappy.services.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Yap mode turned on by push. In a class of its own: JABBERON restarts the sync services, which
 * the app registers once per process, and a test process holds one application per test.
 */
@RunWith(RobolectricTestRunner.class)
public class YapModePushTest {
    StandInServer server;
    StandInServer.Device phone;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        phone = registerPhone();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    /** Taps a notification action: its service starts with the action's intent. */
    static void tap(Notification.Action action) {
        Robolectric.buildService(NotificationService.class, shadowOf(action.actionIntent).getSavedIntent()).create().startCommand(0, 1);
    }

    @Test
    public void yapModeConnectsTakesHubCommandsAndIsTurnedOffFromItsNotification() throws Exception {
        push("72|JABBERON");
        waitFor("the hub connection", 20, () -> server.hub.connected(phone));
        assertTrue(server.hub.replicate(phone, "73|ISPRO|true", "0"));
        waitFor("the hub's command", 20, () -> PreferenceStorage.GetIsPro(app()));

        Notification ongoing = notification(60000);
        assertEquals("Turn off", ongoing.actions[0].title.toString());
        assertEquals("Got it", ongoing.actions[1].title.toString());
        tap(ongoing.actions[1]);
        assertNull(notification(60000));
        assertTrue(PreferenceStorage.GetJabberMode(app()));

        tap(ongoing.actions[0]);
        assertFalse(PreferenceStorage.GetJabberMode(app()));
        waitFor("the hub to disconnect", 20, () -> !server.hub.connected(phone));
    }
}
