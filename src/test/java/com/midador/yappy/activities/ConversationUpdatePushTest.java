/*
 * Checks how the messenger reacts to a conversation-update push on a tablet layout, where the list
 * and the open conversation show side by side. Each test puts messages on a second device, sets
 * the tablet override, and registers this device before opening the messenger. It then adds newer
 * messages on the server and delivers a push that names their numbers. The first test checks the
 * new order, the open conversation's extra message and its sound, a notification for the other
 * conversation, and the request sent to the server. The second test checks that a newer message
 * lifts one of 32 same-time conversations to the top.
 */
package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static com.midador.yappy.activities.MessengerHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.services.YappyFirebaseMessagingService;
import com.midador.stubs.StandInServer;
import com.midador.yappy.adapters.ConversationAdapter;
import com.midador.yappy.utilities.SoundPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * J30: a CONVERSATIONUPDATE push makes the messenger fetch the named conversations: the list
 * changes, the open conversation gets its new message with the sound, and a conversation that is
 * not open gets a notification. On a tablet, which shows SMS notifications by default (a phone
 * leaves them to its SMS app).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
public class ConversationUpdatePushTest {
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @Test
    public void pushUpdatesListSoundAndNotification() throws Exception {
        // The conversations belong to a separate device made by otherPhone. The register call
        // below passes no number of its own.
        StandInServer.Device phone = otherPhone(server, "15551230000", "Pixel");
        contact(phone, "7", "Bob", "15550001111");
        contact(phone, "8", "Carol", "15550004444");
        sms(phone, 1, false, "15550001111", "Hi Ann", 1_000_000L, true);
        // The override is set before register and open, so the messenger starts in its tablet
        // behaviour.
        PreferenceStorage.SetTabletOverride(app(), true);
        register(server, null);
        MessengerActivity activity = open(null).get();
        ListView list = list(activity, Fragment_ConversationList.class);
        waitFor("the list", 10, () -> list.getAdapter().getCount() == 1);
        ListView messages = list(activity, Fragment_Conversation.class);
        // Waiting on the conversation pane without tapping a row shows that the tablet layout
        // opens the first conversation, Bob's, by itself.
        waitFor("Bob's conversation", 10, () -> messages.getAdapter().getCount() == 1);

        sms(phone, 2, false, "15550001111", "Are you there?", 2_000_000L, false);
        // Both new messages are unread and exist only on the server until the push makes the
        // messenger fetch them.
        sms(phone, 3, false, "15550004444", "Carol here", 3_000_000L, false);
        YappyFirebaseMessagingService push = Robolectric.buildService(YappyFirebaseMessagingService.class).create().get();
        // The push lists both numbers, comma-separated, after the account id, so both
        // conversations are fetched in one update.
        push.onMessageReceived(new RemoteMessage.Builder("x")
                .addData("message", "41|CONVERSATIONUPDATE|" + accountId(phone) + "|15550001111,15550004444").build());

        // Carol's new message (3,000,000) is later than Bob's (2,000,000), so her row moves above
        // his.
        waitFor("the updated list", 10, () -> rows(list).equals(Arrays.asList("Carol", "Bob")));
        waitFor("Bob's new message", 10, () -> messages.getAdapter().getCount() == 2);
        // Reflection reads the private static pool by its field name, so renaming that field in
        // SoundPlayer breaks this line.
        SoundPool sound = ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool");
        assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.message));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected: Bob's conversation is open and gets the sound
        // instead, so only Carol is notified.
        waitFor("Carol's notification", 10, () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification carol = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Carol", carol.extras.getString(Notification.EXTRA_TITLE));
        // The expected text ends in a newline, so the notification body is built line by line from
        // the unread messages.
        assertEquals("Carol here\n", carol.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<com.fasterxml.jackson.databind.JsonNode> update = received(server, "tablet/GetConversationUpdate");
        // The first GetConversationUpdate request the server recorded must list Carol's number
        // first under FullUpdate.
        assertEquals("15550004444", update.get(0).path("FullUpdate").get(0).asText());
    }

    @Test
    public void sortsConversationsThatShareATime() throws Exception {
        // 32 conversations (enough for the sort to merge runs) whose last messages share a time.
        StandInServer.Device phone = otherPhone(server, "15551230000", "Pixel");
        // The numbers run from 15550001000 to 15550001031, all read and all at time 1,000,000.
        for (int i = 0; i < 32; i++) sms(phone, i + 1, false, String.valueOf(15550001000L + i), "Hi", 1_000_000L, true);
        PreferenceStorage.SetTabletOverride(app(), true);
        register(server, null);
        MessengerActivity activity = open(null).get();
        ListView list = list(activity, Fragment_ConversationList.class);
        waitFor("the list", 10, () -> list.getAdapter().getCount() == 32);

        // Message 33 goes to the 17th number (index 16) at the later time 2,000,000, so that
        // number alone should lead the list after the update.
        sms(phone, 33, false, "15550001016", "Later", 2_000_000L, true);
        Robolectric.buildService(YappyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("x")
                .addData("message", "42|CONVERSATIONUPDATE|" + accountId(phone) + "|15550001016").build());
        waitFor("the newer conversation on top", 10,
                () -> ConversationAdapter.getInstance().GetConversations().get(0).getUniqueIdentifier().equals("15550001016"));
    }
}
