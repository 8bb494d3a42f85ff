/*
 * Loads server message batches into the singleton messages adapter for one stored conversation and
 * compares what the list shows with what the local database keeps, each row written as
 * "id:text:state". Setup discards the singleton and stores a fresh conversation, keeping its row
 * id so that stored() reads the conversation's messages back. The tests cover a local queued send
 * being replaced by the server's copy, and a load for a conversation the user has already left.
 */
package com.midador.yappy.adapters;

import static com.midador.endlessjabber.TestHost.app;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.midador.yappy.dto.Conversation;
import com.midador.yappy.dto.Message;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the server's messages are merged into the shown conversation and the local store. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAdapterTest {
    MessagesAdapter adapter;
    YappyDatabaseHelper store;
    Conversation convo;

    @Before
    public void setUp() {
        MessagesAdapter.KillInstance();
        adapter = MessagesAdapter.getInstance(app(), null, new Handler(Looper.getMainLooper()));
        store = new YappyDatabaseHelper(app());
        convo = new Conversation(0, 1_000L, 0, "15550001111", false, new String[]{""}, new String[]{"Bob"},
                new String[]{"15550001111"}, new String[]{"15550001111"}, null, 0);
        // The row id returned by the store is what stored() reads messages by.
        convo.setUniqueRowID(store.AddConversation(convo, 1));
    }

    static Message message(int id, boolean fromMe, String text, long time, int state) {
        return new Message(fromMe, text, time, state, id, 0, false, 0, false, null, -1);
    }

    List<String> shown() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Message m = (Message) adapter.getItem(i);
            out.add(m.getMessageID() + ":" + m.getText() + ":" + m.getState());
        }
        return out;
    }

    List<String> stored() {
        List<String> out = new ArrayList<>();
        for (Message m : store.GetMessages(convo.getUniqueRowID(), 50, -1)) out.add(m.getMessageID() + ":" + m.getText() + ":" + m.getState());
        return out;
    }

    @Test
    public void serverCopiesReplaceChangedAndSentOnes() {
        // The first batch shows both messages; then a locally queued send is added without a
        // server id of its own.
        adapter.ReloadMessages(new ArrayList<>(Arrays.asList(message(1, false, "Hi", 1_000L, 1), message(2, true, "Hey", 2_000L, 0))), true, convo);
        // A send of this device: queued, then uploaded (its local copy stays until the server's arrives).
        Message sent = message(Integer.MAX_VALUE - 5, true, "On my way", 3_000L, 0);
        sent.setWasQueue(true);
        adapter.ReloadMessages(new ArrayList<>(Arrays.asList(sent)), false, convo);
        assertEquals(Arrays.asList("1:Hi:1", "2:Hey:0", (Integer.MAX_VALUE - 5) + ":On my way:0"), shown());

        // The server's answer brings new states and the sent message under id 7 at time 3100; the
        // local copy is replaced, not kept beside it, and the earlier message's state moves from 0
        // to 1.
        adapter.ReloadMessages(new ArrayList<>(Arrays.asList(message(1, false, "Hi", 1_000L, 1), message(2, true, "Hey", 2_000L, 1),
                message(7, true, "On my way", 3_100L, 1))), true, convo);

        assertEquals(Arrays.asList("1:Hi:1", "2:Hey:1", "7:On my way:1"), shown());
        assertEquals(Arrays.asList("1:Hi:1", "2:Hey:1", "7:On my way:1"), stored());
    }

    @Test
    public void aLoadForAConversationLeftMeanwhileIsDropped() throws Exception {
        Conversation other = new Conversation(0, 1_000L, 0, "15550002222", false, new String[]{""}, new String[]{"Carol"},
                new String[]{"15550002222"}, new String[]{"15550002222"}, null, 0);
        // The facade's thread hands Bob's messages to the list, then the user opens Carol's conversation.
        Thread load = new Thread(() -> adapter.ReloadMessages(new ArrayList<>(Arrays.asList(message(1, false, "Hi", 1_000L, 1))), true, convo));
        load.start();
        load.join();
        // Switching to another conversation with no messages, then idling, runs whatever the
        // earlier load posted.
        adapter.ReloadMessages(null, false, other);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();

        // Neither the list nor the store for the first conversation keeps the late load.
        assertEquals(0, adapter.getCount());
        assertEquals(0, stored().size());
    }
}
