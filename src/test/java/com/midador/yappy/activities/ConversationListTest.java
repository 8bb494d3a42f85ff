package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.waitFor;
import static com.midador.yappy.activities.MessengerHost.*;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.midador.endlessjabber.R;
import com.google.firebase.messaging.RemoteMessage;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.services.YappyFirebaseMessagingService;
import com.midador.stubs.StandInServer;
import com.midador.yappy.adapters.ConversationAdapter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J28: the list loads, a pull reloads it from the server, and the search field filters it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @Test
    public void pullReloadsAndSearchFilters() throws Exception {
        StandInServer.Device phone = register(server, "15551230000");
        contact(phone, "7", "Bob", "15550001111");
        // Bob's message is marked read (the last argument is true), so only the list and not a
        // notification depends on it.
        sms(phone, 1, false, "15550001111", "Hi Ann", 1_000_000L, true);
        MessengerActivity activity = open(null).get();
        ListView list = list(activity, Fragment_ConversationList.class);
        // The row count is polled because the list fills from the server off the test thread.
        waitFor("the list", 10, () -> list.getAdapter().getCount() == 1);

        // This message lands on the server only. The list shows it only after the pull below asks
        // the server again.
        sms(phone, 2, false, "15550004444", "New number, it's Carol", 2_000_000L, false);
        pull(activity.findViewById(R.id.swipe_container));
        waitFor("the reloaded list", 10, () -> list.getAdapter().getCount() == 2);
        // The number with no contact shows as itself, and its later time (2,000,000 against Bob's
        // 1,000,000) puts it above Bob.
        assertEquals(Arrays.asList("15550004444", "Bob"), rows(list));

        activity.findViewById(R.id.btnSearch).performClick();
        EditText search = activity.findViewById(R.id.search_field);
        // "Bo" matches only the contact name, while "4444" below matches only the digits of the
        // unknown number, so each filter leaves exactly one row.
        search.setText("Bo");
        assertEquals(Collections.singletonList("Bob"), rows(list));
        search.setText("4444");
        assertEquals(Collections.singletonList("15550004444"), rows(list));
        // A second click on the search button closes the search, and the full list of two rows
        // comes back.
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(2, list.getAdapter().getCount());

        // Carol's conversation goes on the server while a search shows both: the search's rows still draw.
        activity.findViewById(R.id.btnSearch).performClick();
        // "555" occurs in both numbers, so this search keeps both rows before the removal.
        search.setText("555");
        phone.messages.removeIf(m -> m.path("Address").asText().equals("15550004444"));
        // The push names the account and the one number, so the messenger fetches just that
        // conversation and finds it gone.
        Robolectric.buildService(YappyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("x")
                .addData("message", "43|CONVERSATIONUPDATE|" + accountId(phone) + "|15550004444").build());
        // The shared adapter is polled because the removal happens after the push handler returns.
        waitFor("the removal", 10, () -> ConversationAdapter.getInstance().GetConversationByContactIdentifier("15550004444") == null);
        assertEquals(2, rows(list).size());
    }
}
