/*
 * Checks the messenger screen's account drawer: with a second phone of the user on the server, the
 * device spinner lists two accounts, and choosing the other one replaces the conversation list
 * with that phone's conversations. The MessengerHost helpers seed the phones and their messages,
 * and the last assertion reads the second GetConversations request to see that it asked for the
 * chosen device.
 */
package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.waitFor;
import static com.midador.yappy.activities.MessengerHost.*;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.Spinner;

import com.midador.endlessjabber.R;
import com.midador.endlessjabber.TestHost;
import com.midador.stubs.StandInServer;
import com.midador.yappy.dto.Account;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J27: GetAccounts lists the user's phones; choosing another one in the drawer shows its conversations. */
@RunWith(RobolectricTestRunner.class)
public class AccountSwitchTest {
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @Test
    public void switchingTheAccountChangesTheList() throws Exception {
        StandInServer.Device work = otherPhone(server, "15559990000", "Work phone");
        sms(work, 1, false, "15550003333", "Meeting at 3", 5_000_000L, true);
        StandInServer.Device phone = register(server, "15551230000");
        sms(phone, 1, false, "15550001111", "Hi Ann", 1_000_000L, true);

        MessengerActivity activity = open(null).get();
        ListView list = list(activity, Fragment_ConversationList.class);
        // At first the list shows only this phone's conversation.
        waitFor("this phone's conversations", 10, () -> list.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("15550001111"), rows(list));

        Spinner accounts = activity.findViewById(R.id.device_list);
        assertEquals(2, accounts.getAdapter().getCount());
        // The test does not rely on the spinner's order; it finds the work phone's index by
        // comparing unique identifiers.
        int other = accountId(work).equals(((Account) accounts.getAdapter().getItem(0)).getUniqueIdentifier()) ? 0 : 1;
        assertEquals("Work phone", ((Account) accounts.getAdapter().getItem(other)).getNickName());
        accounts.setSelection(other);

        waitFor("the work phone's conversations", 10, () -> rows(list).equals(Collections.singletonList("15550003333")));
        // Index 1 is the second GetConversations request, made after the selection, and it must
        // carry the work phone's DeviceID.
        assertEquals(accountId(work), received(server, "tablet/GetConversations").get(1).path("DeviceID").asText());
    }
}
