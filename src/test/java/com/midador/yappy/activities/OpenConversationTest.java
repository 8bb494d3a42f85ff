package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static com.midador.yappy.activities.MessengerHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.TestHost;
import com.midador.stubs.StandInServer;
import com.midador.yappy.adapters.AccountAdapter;
import com.midador.yappy.adapters.MessagesAdapter;
import com.midador.yappy.dto.Message;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J29: a tap opens the conversation with its newest messages from the server (kept in the local
 * store, so the next opening asks only for newer ones), marks it read on the server, and scrolling
 * to the top loads the older ones.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenConversationTest {
    static final long START = 1_000_000_000L, MINUTE = 60_000L;
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @Test
    public void opensMarksReadAndLoadsOlder() throws Exception {
        StandInServer.Device phone = register(server, "15551230000");
        contact(phone, "7", "Bob", "15550001111");
        for (int i = 1; i <= 20; i++) {
            sms(phone, i, i % 2 == 1, "15550001111", "message " + i, START + i * MINUTE, i < 20);
        }
        MessengerActivity activity = open(null).get();
        ListView list = list(activity, Fragment_ConversationList.class);
        waitFor("the list", 10, () -> list.getAdapter().getCount() == 1);

        tapRow(list, 0);
        ListView messages = list(activity, Fragment_Conversation.class);
        waitFor("the newest messages", 10, () -> messages.getAdapter().getCount() == 15);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("message 20", text(messages, 14));
        waitFor("the read mark", 10, () -> !received(server, "tablet/SetRead").isEmpty());
        JsonNode read = received(server, "tablet/SetRead").get(0);
        assertEquals("15550001111", read.path("Contact").asText());
        assertEquals(START + 20 * MINUTE, read.path("Time").asLong());
        // The local store keeps it read too.
        assertEquals(0, new YappyDatabaseHelper(app()).GetConversations(AccountAdapter.getInstance().GetSelectedAccountID()).get(0).getNumberUnread());

        messages.setSelection(0);
        waitFor("the older messages", 10, () -> messages.getAdapter().getCount() == 20);
        assertEquals("message 1", text(messages, 0));
        assertEquals(START + 6 * MINUTE, last(received(server, "tablet/GetMessages")).path("OlderThan").asLong());

        activity.onBackPressed();
        // No sync run is under way to fetch the new message before the conversation is reopened.
        com.midador.endlessjabber.PhoneHost.settle();
        sms(phone, 21, false, "15550001111", "message 21", START + 21 * MINUTE, false);
        int asked = received(server, "tablet/GetMessages").size();
        tapRow(list, 0);
        // The newest 15 come from the local store, and only the newer one from the server (the
        // conversation's page may have been made anew, and its top row may go on to load older ones).
        ListView reopened = list(activity, Fragment_Conversation.class);
        waitFor("the new message", 10, () -> reopened.getAdapter().getCount() >= 16 && text(reopened, reopened.getAdapter().getCount() - 1).equals("message 21"));
        assertEquals("message 6", text(reopened, reopened.getAdapter().getCount() - 16));
        assertEquals(START + 20 * MINUTE, received(server, "tablet/GetMessages").get(asked).path("NewerThan").asLong());

        // Nothing older is left: the first pull loads the stored ones and finds so, the second has nothing to ask.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) reopened.getParent();
        for (int i = 0; i < 2; i++) {
            pull(refresh);
            waitFor("the spinner's end", 10, () -> !refresh.isRefreshing());
        }
    }

    @Test
    public void sortsTheMessagesThatShareATime() {
        // 32 messages (enough for the sort to merge runs) at one time, but one sent a minute earlier.
        ArrayList<Message> given = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            given.add(new Message(false, "message " + i, i == 16 ? START : START + MINUTE, 1, i + 1, 0, false, 0, false, null, -1));
        }
        MessagesAdapter adapter = MessagesAdapter.getInstance(app());
        adapter.ReloadMessages(given, false, null);
        assertEquals("message 16", ((Message) adapter.getItem(0)).getText());
    }

    static String text(ListView messages, int i) {
        return ((Message) messages.getAdapter().getItem(i)).getText();
    }

    static JsonNode last(List<JsonNode> bodies) {
        assertTrue(bodies.size() > 0);
        return bodies.get(bodies.size() - 1);
    }
}
