package com.midador.yappy.services;

import static com.midador.endlessjabber.PhoneHost.push;
import static com.midador.endlessjabber.PhoneHost.registerPhone;
import static com.midador.endlessjabber.PhoneHost.settle;
import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.fasterxml.jackson.databind.JsonNode;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.TestHost;
import com.midador.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class YappyNotificationListenerTest {
    StandInServer server;
    YappyNotificationListener listener;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        registerPhone();
        PreferenceStorage.SaveSyncNotifications(app(), true);
        // the user grants notification access: the system binds the listener
        listener = Robolectric.buildService(YappyNotificationListener.class).create().get();
        listener.onListenerConnected();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    ShadowNotificationListenerService shadow() {
        return shadowOf(listener);
    }

    List<String> activeKeys() {
        List<String> keys = new ArrayList<>();
        // Keys in the order the shadow keeps them, which the last assertion compares against.
        for (StatusBarNotification sbn : listener.getActiveNotifications()) keys.add(sbn.getKey());
        return keys;
    }

    StatusBarNotification active(String key) {
        // Null when no active notification has the key.
        for (StatusBarNotification sbn : listener.getActiveNotifications()) if (sbn.getKey().equals(key)) return sbn;
        return null;
    }

    static Notification notification(String title, String text, long when, Notification.Action... actions) {
        // Builds on a "chat" channel; the actions passed in become the notification's buttons.
        Notification.Builder b = new Notification.Builder(app(), "chat").setContentTitle(title).setContentText(text)
                .setWhen(when).setSmallIcon(android.R.drawable.sym_action_chat);
        for (Notification.Action a : actions) b.addAction(a);
        return b.build();
    }

    static List<JsonNode> received(StandInServer server, String path, int atLeast) throws Exception {
        // Polls up to ten seconds for at least the given number of requests; server.received
        // throws a checked exception, which the lambda can only pass on wrapped.
        waitFor(path, 10, () -> {
            try {
                return server.received(path).size() >= atLeast;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return server.received(path);
    }

    @Test
    public void postedAndRemovedNotificationsGoToTheServer() throws Exception {
        List<ResolveInfo> listeners = app().getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app().getPackageName()), 0);
        // The listener must be the app's service declared for the notification-listener interface,
        // or the system would not bind it.
        assertEquals(YappyNotificationListener.class.getName(), listeners.get(0).serviceInfo.name);

        PendingIntent reply = PendingIntent.getBroadcast(app(), 0, new Intent("com.chat.REPLY"), PendingIntent.FLAG_IMMUTABLE);
        String key = shadow().addActiveNotification("com.chat", 7, notification("Bob", "Lunch?", 1000,
                new Notification.Action.Builder(null, "Reply", reply).build()));
        StatusBarNotification sbn = active(key);

        listener.onNotificationPosted(sbn);
        JsonNode posted = received(server, "sms/PostNotification", 1).get(0);
        assertEquals(key, posted.path("Key").asText());
        assertEquals("com.chat", posted.path("App").asText());
        assertEquals("Bob", posted.path("Title").asText());
        assertEquals("Lunch?", posted.path("Text").asText());
        // Actions go to the server by their titles.
        assertEquals("Reply", posted.path("Actions").get(0).asText());

        listener.onNotificationRemoved(sbn);
        // Removal sends only the key.
        assertEquals(key, received(server, "sms/PostNotificationCancel", 1).get(0).path("Key").asText());
    }

    @Test
    public void pushesDismissRunAndClearThePhonesNotifications() throws Exception {
        PendingIntent reply = PendingIntent.getBroadcast(app(), 0, new Intent("com.chat.REPLY"), PendingIntent.FLAG_IMMUTABLE);
        String chat = shadow().addActiveNotification("com.chat", 7, notification("Bob", "Lunch?", 1000,
                new Notification.Action.Builder(null, "Reply", reply).build()));
        String other = shadow().addActiveNotification("com.chat", 8, notification("Ann", "Hi", 1000));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sms");
        long now = System.currentTimeMillis();
        String readSms = shadow().addActiveNotification("com.sms", 1, notification("555", "Old", now - 5000));
        String newSms = shadow().addActiveNotification("com.sms", 2, notification("555", "New", now + 60000));
        // Keys contain '|', the push field separator, so pushes carry them with '^' in its place.
        assertTrue(chat.contains("|"));

        // Runs action 0 of the chat notification, which sends the Reply broadcast.
        push("200|EXECUTENOTIFICATION|" + chat.replace('|', '^') + "|0");
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "com.chat.REPLY".equals(i.getAction())));

        push("201|DISMISSNOTIFICATION|" + other.replace('|', '^'));
        // Marks SMS read up to a time: default-SMS-app notifications posted before it (5 seconds
        // ago) go, later ones (a minute ahead) stay.
        push("202|UPDATEREAD|5551234567|" + (now - 1000));
        // What remains is the chat notification and the newer SMS; the dismissed one and the older
        // SMS are gone.
        assertEquals(List.of(chat, newSms), activeKeys());
    }
}
