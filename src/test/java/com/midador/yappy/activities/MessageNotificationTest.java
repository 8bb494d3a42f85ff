/*
 * Checks SMS notifications on a phone after turning off the setting that limits notifications to
 * Yappy messages. The first test taps one notification, feeds the recorded intent back into the
 * running activity, and checks that the conversation opens and the server gets a SetRead. It then
 * fires another notification's second action through NotificationService. Other tests open from a
 * SelectedDevice extra, keep a later-chosen conversation across recreation, and notify once for 32
 * same-time unread messages served by a swapped-in route. byTitle finds a notification by title,
 * so the order of notifications does not matter.
 */
package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static com.midador.yappy.activities.MessengerHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.TestHost;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.midador.stubs.StandInServer;
import com.midador.yappy.adapters.AccountAdapter;
import com.midador.yappy.adapters.ConversationAdapter;
import com.midador.yappy.services.NotificationService;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * J31: unread conversations get notifications (here on a phone whose user turned off "Yappy
 * messages only"); tapping one opens its conversation and marks it read, and the Read action marks
 * another read.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @Test
    public void tapOpensTheConversationAndReadMarksIt() throws Exception {
        StandInServer.Device phone = register(server, "15551230000");
        // The setting is turned off before open, so unread SMS on a phone raise notifications.
        PreferenceStorage.SaveMessengerYappyNotificationOnly(app(), false);
        contact(phone, "8", "Carol", "15550004444");
        contact(phone, "9", "Dave", "15550005555");
        sms(phone, 1, false, "15550004444", "Carol here", 2_000_000L, false);
        sms(phone, 2, false, "15550005555", "Dave here", 3_000_000L, false);
        ActivityController<MessengerActivity> controller = open(null);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are expected, one for each unread conversation.
        waitFor("the notifications", 10, () -> shadowOf(manager).getAllNotifications().size() == 2);
        Notification carol = byTitle(shadowOf(manager).getAllNotifications(), "Carol");
        Notification dave = byTitle(shadowOf(manager).getAllNotifications(), "Dave");

        carol.contentIntent.send();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        // newIntent delivers the tap to the running activity instead of building a second one.
        controller.newIntent(tap);
        MessengerActivity activity = controller.get();
        ListView messages = list(activity, Fragment_Conversation.class);
        waitFor("Carol's conversation", 10, () -> messages.getAdapter().getCount() == 1);
        // Page 1 of the pager is the conversation, which shows the notification switched away from
        // the list.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Carol", conversationTitle(activity));
        waitFor("Carol's read mark", 10, () -> contacts(received(server, "tablet/SetRead")).contains("15550004444"));
        // Opening Carol's conversation clears her notification and leaves Dave's.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // The test relies on the Read action being the notification's second action.
        dave.actions[1].actionIntent.send();
        Intent read = shadowOf(app()).getNextStartedService();
        // The action's intent starts a service, which Robolectric only records. The test builds
        // NotificationService from that intent and runs one start command.
        Robolectric.buildService(NotificationService.class, read).create().startCommand(0, 1);
        waitFor("Dave's read mark", 10, () -> contacts(received(server, "tablet/SetRead")).contains("15550005555"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void opensFromOneBeforeAnAccountIsSelected() throws Exception {
        StandInServer.Device phone = register(server, "15551230000");
        // The intent names the device before any account is chosen, and the next line checks that
        // it becomes the selected account.
        open(new Intent().putExtra("SelectedDevice", accountId(phone)));
        assertEquals(accountId(phone), AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier());
        settleMessenger();
    }

    @Test
    public void recreatingKeepsTheConversationOpenedSince() throws Exception {
        StandInServer.Device phone = register(server, "15551230000");
        PreferenceStorage.SaveMessengerYappyNotificationOnly(app(), false);
        sms(phone, 1, false, "15550004444", "Carol here", 4_000_000L, false);
        // Only Carol's message is unread, so there is one notification. Dave's later, read message
        // puts his row at the top.
        sms(phone, 2, false, "15550005555", "Dave here", 5_000_000L, true);
        open(null);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", 10, () -> shadowOf(manager).getAllNotifications().size() == 1);
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        // The tapped notification's intent opens a fresh messenger, which selects Carol's
        // conversation.
        ActivityController<MessengerActivity> controller = open(shadowOf(app()).getNextStartedActivity());
        assertEquals("15550004444", ConversationAdapter.getInstance().GetSelectedConversation().getUniqueIdentifier());

        controller.get().onBackPressed();
        // Row 0 is Dave's, and choosing it after the notification opened Carol's is what must
        // survive recreation.
        tapRow(list(controller.get(), Fragment_ConversationList.class), 0);
        controller.recreate();
        // Idling lets the recreated activity finish restoring before the selection is read.
        idle();
        assertEquals("15550005555", ConversationAdapter.getInstance().GetSelectedConversation().getUniqueIdentifier());
        settleMessenger();
    }

    @Test
    public void notifiesUnreadMessagesThatShareATime() throws Exception {
        StandInServer.Device phone = register(server, "15551230000");
        PreferenceStorage.SaveMessengerYappyNotificationOnly(app(), false);
        sms(phone, 1, false, "15550004444", "Carol here", 6_000_000L, false);
        // The server lists 32 unread messages (enough for the sort to merge runs) in its own order:
        // all at one time but one, sent a minute earlier.
        ArrayNode unread = JSON.createArrayNode();
        for (int i = 0; i < 32; i++) {
            // Message 17 (index 16) is at 5,940,000, which is 60,000 ms before the others at
            // 6,000,000.
            unread.addObject().put("FromMe", false).put("Text", "line " + i).put("Time", i == 16 ? 5_940_000L : 6_000_000L)
                    .put("MessageID", i + 1).put("YapMessage", false).put("IsMMS", false).put("ViewedTime", -1L);
        }
        // The private routes map is read by reflection so the original handler can be saved and
        // restored.
        StandInServer.Route messages = ReflectionHelpers.<Map<String, StandInServer.Route>>getField(server, "routes").get("tablet/GetMessages");
        // The replacement answers every GetMessages request with the same array, whatever the
        // request body.
        server.route("tablet/GetMessages", (d, b) -> unread);
        try {
            open(null);
            NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            // One notification is expected for Carol's conversation, built from the 32 served
            // messages.
            waitFor("the notification", 10, () -> shadowOf(manager).getAllNotifications().size() == 1);
        } finally {
            // The route is restored in finally, so it comes back even if the wait fails.
            server.route("tablet/GetMessages", messages);
        }
    }

    /**
     * Returns the first notification whose title equals the given one, and throws AssertionError
     * when none matches, so a missing notification fails the test.
     */
    static Notification byTitle(List<Notification> all, String title) {
        for (Notification n : all) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        throw new AssertionError("No notification " + title);
    }
}
