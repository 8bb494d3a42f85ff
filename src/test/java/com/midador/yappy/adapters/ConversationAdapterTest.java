/*
 * Feeds batches of server conversations to the singleton conversation adapter from a background
 * thread, then compares the list it shows with what the local database holds for the selected
 * account. Setup makes fresh singletons around one selected account before each test, so no state
 * carries over. Rows are read back as formatted names from the adapter and as "id:unread" pairs
 * from the store.
 */
package com.midador.yappy.adapters;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.TestHost;
import com.midador.yappy.dto.Account;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How server conversations are merged into the list and the local store, and how search filters them. */
@RunWith(RobolectricTestRunner.class)
public class ConversationAdapterTest {
    ConversationAdapter adapter;
    long account;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // The messenger stays off, so choosing the account starts no list refresh of its own.
        PreferenceStorage.SaveEnableMessenger(app(), false);
        // Both adapters are singletons, so they are discarded and rebuilt for each test.
        AccountAdapter.KillInstance();
        ConversationAdapter.KillInstance();
        AccountAdapter.getInstance().RefreshAccounts(new Account[]{new Account("15551230000", "Pixel", "acc-1", true, "")});
        // The idle lets the selection take effect before its id is read.
        shadowOf(Looper.getMainLooper()).idle();
        account = AccountAdapter.getInstance().GetSelectedAccountID();
        adapter = ConversationAdapter.getInstance(new Handler(Looper.getMainLooper()));
    }

    static Conversation full(String phone, String name, long time, int unread) {
        // A complete conversation, with names and numbers, as the server sends for a new one.
        return new Conversation(0, time, unread, phone, false, new String[]{""}, new String[]{name}, new String[]{phone},
                new String[]{phone}, null, unread);
    }

    static Conversation counters(String phone, long time, int unread) {
        // Counters only: no names or numbers, just the time and the unread count.
        return new Conversation(0, time, unread, phone, false, null, null, null, null, null, unread);
    }

    /** Merges as the facade does: off the main thread, which the merge waits for. */
    void update(Conversation... conversations) throws InterruptedException {
        Thread t = new Thread(() -> adapter.UpdateConversations(conversations, "acc-1"));
        t.start();
        // Polls until the merging thread has ended.
        waitFor("the merge", 10, () -> !t.isAlive());
    }

    List<String> shown() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(((Conversation) adapter.getItem(i)).getFormattedNames());
        return out;
    }

    List<String> stored() {
        List<String> out = new ArrayList<>();
        for (Conversation c : new YappyDatabaseHelper(app()).GetConversations(account)) out.add(c.getUniqueIdentifier() + ":" + c.getNumberUnread());
        return out;
    }

    @Test
    public void mergeAddsUpdatesAndRemoves() throws Exception {
        update(full("15550001111", "Ann", 1_000L, 0), full("15550002222", "Bob", 2_000L, 1));
        // Newer first: the conversation at time 2000 comes before the one at 1000, in the list and
        // in the store alike.
        assertEquals(Arrays.asList("Bob", "Ann"), shown());
        assertEquals(Arrays.asList("15550002222:1", "15550001111:0"), stored());

        // Counters only for Ann, Bob removed, and a removal for a conversation the list never had.
        update(counters("15550001111", 3_000L, 2), counters("15550002222", -1L, 0), counters("15550003333", -1L, 0));
        // A time of -1 removes a conversation, or is ignored when the list never had it, while
        // counters alone update the remaining one's unread count to 2 and its time to 3000 and
        // keep its name.
        assertEquals(Arrays.asList("Ann"), shown());
        assertEquals(Arrays.asList("15550001111:2"), stored());
        assertEquals(3_000L, ((Conversation) adapter.getItem(0)).getLastMessageTime());
    }

    @Test
    public void searchMatchesNamesAndNumbers() throws Exception {
        update(full("15550001111", "Ann", 1_000L, 0), full("15550002222", "Bob", 2_000L, 0));
        // Search matches part of a name ("An") or of a number ("2222"), shows nothing for no
        // match, and an empty search brings back all rows in time order.
        adapter.SetSearch("An");
        assertEquals(Arrays.asList("Ann"), shown());
        adapter.SetSearch("2222");
        assertEquals(Arrays.asList("Bob"), shown());
        adapter.SetSearch("Zed");
        assertEquals(0, adapter.getCount());
        adapter.SetSearch("");
        assertEquals(Arrays.asList("Bob", "Ann"), shown());
    }
}
