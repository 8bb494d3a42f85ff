package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static com.midador.yappy.activities.MessengerHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.Spinner;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.TestHost;
import com.midador.stubs.StandInServer;
import com.midador.yappy.dto.Account;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J26 and J29 on a tablet: the two panes, the user's phone as the account, its list and its first conversation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
public class MessengerTabletTest {
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @Test
    public void showsThePhonesConversationsInTwoPanes() throws Exception {
        StandInServer.Device phone = otherPhone(server, "15551230000", "Pixel");
        contact(phone, "7", "Bob", "15550001111");
        sms(phone, 1, false, "15550001111", "Lunch?", 3_000_000L, false);
        sms(phone, 2, true, "15550002222", "Done", 1_000_000L, true);
        // The override is saved before the activity is built, alongside the sw600dp qualifiers on
        // the class.
        PreferenceStorage.SetTabletOverride(app(), true);
        // With a null phone, register leaves this device unverified.
        register(server, null);

        MessengerActivity activity = open(null).get();

        assertNull(activity.findViewById(R.id.pager));
        assertNotNull(activity.findViewById(R.id.messageFragment));
        Spinner accounts = activity.findViewById(R.id.device_list);
        assertEquals(accountId(phone), ((Account) accounts.getSelectedItem()).getUniqueIdentifier());
        ListView list = list(activity, Fragment_ConversationList.class);
        // The list fills after the account sync, so its size is polled rather than read once.
        waitFor("the conversations", 10, () -> list.getAdapter().getCount() == 2);
        // Bob's message at 3,000,000 ms is newer than the other number's at 1,000,000 ms, so Bob
        // comes first; the other number has no contact, so its row shows the number.
        assertEquals(Arrays.asList("Bob", "15550002222"), rows(list));
        // The right pane opens the newest conversation by itself and marks it read.
        ListView messages = list(activity, Fragment_Conversation.class);
        // Bob's conversation holds one message, so a count of one means the right pane has loaded
        // it.
        waitFor("the first conversation", 10, () -> messages.getAdapter().getCount() == 1);
        assertEquals("Bob", conversationTitle(activity));
        waitFor("the read mark", 10, () -> !received(server, "tablet/SetRead").isEmpty());
        // The read mark names the phone number, not the contact's name.
        assertEquals("15550001111", received(server, "tablet/SetRead").get(0).path("Contact").asText());
    }
}
