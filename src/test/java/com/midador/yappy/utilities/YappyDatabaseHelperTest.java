/*
 * Stores one conversation holding twenty synced messages and one queued send, then pages through
 * them with YappyDatabaseHelper. GetMessages returns up to a count of messages older than a time
 * bound, oldest first.
 */
package com.midador.yappy.utilities;

import static com.midador.endlessjabber.TestHost.app;
import static org.junit.Assert.assertEquals;

import com.midador.yappy.dto.Conversation;
import com.midador.yappy.dto.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local store's page of messages before a bound (loading older ones) and the newest synced time. */
@RunWith(RobolectricTestRunner.class)
public class YappyDatabaseHelperTest {
    @Test
    public void pagesOlderMessagesAndSkipsQueuedOnes() {
        YappyDatabaseHelper store = new YappyDatabaseHelper(app());
        Conversation convo = new Conversation(0, 1_000L, 0, "15550001111", false, new String[]{""}, new String[]{"Bob"},
                new String[]{"15550001111"}, new String[]{"15550001111"}, null, 0);
        long row = store.AddConversation(convo, 1);
        for (int i = 1; i <= 20; i++) store.AddMessage(row, new Message(i % 2 == 0, "m" + i, i * 1_000L, 1, i, 0, false, 0, false, null, -1));
        Message queued = new Message(true, "sending", 25_000L, 0, Integer.MAX_VALUE - 3, 0, false, 0, false, null, -1);
        queued.setIsQueue(true);
        store.AddMessage(row, queued);

        // With bound 7,000, m7 (exactly 7,000) is left out, so the three newest earlier messages
        // are m4 to m6.
        assertEquals(Arrays.asList("m4", "m5", "m6"), texts(store.GetMessages(row, 3, 7_000L)));
        // With bound 3,000, only m1 and m2 qualify, so fewer than the 15 asked for come back.
        assertEquals(Arrays.asList("m1", "m2"), texts(store.GetMessages(row, 15, 3_000L)));
        // A bound of -1 means no bound: the newest fifteen are m7 to m20 plus the queued send at
        // 25,000.
        assertEquals(15, store.GetMessages(row, 15, -1).size());
        assertEquals("sending", store.GetMessages(row, 15, -1).get(14).getText());
        // The newest time the server may be asked to go past: queued sends do not count.
        assertEquals(20_000L, store.GetLastMessageDate(row));
    }

    /**
     * Maps messages to their texts, keeping their order, so pages compare as plain lists.
     */
    static List<String> texts(List<Message> messages) {
        List<String> out = new ArrayList<>();
        for (Message m : messages) out.add(m.getText());
        return out;
    }
}
