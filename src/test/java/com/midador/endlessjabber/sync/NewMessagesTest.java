/*
 * Checks that messages put into the phone's store after the first full run are uploaded once the
 * store changes. uploaded searches the registered device's received messages by text, so waitFor
 * can poll until one arrives. The test covers an SMS, an MMS with a subject and an image, the last
 * message date saved once the server answers, and a read MMS that names no sender.
 */
package com.midador.endlessjabber.sync;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.Telephony;

import com.fasterxml.jackson.databind.JsonNode;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: new SMS and MMS reach the server when the store changes. */
@RunWith(RobolectricTestRunner.class)
public class NewMessagesTest {
    /**
     * Set by register; uploaded reads its messages list, which grows as uploads arrive.
     */
    StandInServer.Device phone;

    JsonNode uploaded(String text) {
        // Returns the first message whose Message field equals the text, or null while none has
        // arrived.
        for (JsonNode m : phone.messages) if (m.path("Message").asText().equals(text)) return m;
        return null;
    }

    @Test
    public void anSmsAndAnMmsPutIntoTheStoreReachTheServer() throws Exception {
        TestHost.start();
        phone = SyncHost.register("ann@example.com");
        ServiceManager.checkSynchronizationServices(app(), false);
        // Waits until the first run has loaded its data and finished the old-message pass, so the
        // inserts below are new messages to a finished run.
        waitFor("the first run", 20, () -> Synchronizer.loadedData && PreferenceStorage.GetSyncOldComplete(app()));

        long time = System.currentTimeMillis();
        long sms = SyncHost.putSms("+1 (555) 000-2222", "hello", 1, time, false);

        waitFor("the SMS upload", 20, () -> uploaded("hello") != null);
        JsonNode hello = uploaded("hello");
        assertEquals(sms, hello.path("MessageId").asLong());
        // The address reaches the server without the plus sign, spaces, brackets and dashes: '+1
        // (555) 000-2222' becomes 15550002222.
        assertEquals("15550002222", hello.path("Address").asText());
        assertEquals(time, hello.path("Time").asLong());
        assertFalse(hello.path("FromMe").asBoolean());
        assertFalse(hello.path("IsRead").asBoolean());
        assertFalse(hello.path("IsMMS").asBoolean());

        long mms = SyncHost.putMms("+15550003333", "Holiday", "look", "beach.jpg", new byte[]{1, 2, 3}, time + 2000);

        waitFor("the MMS upload", 20, () -> uploaded("look") != null);
        JsonNode look = uploaded("look");
        assertEquals(mms, look.path("MessageId").asLong());
        assertTrue(look.path("IsMMS").asBoolean());
        assertEquals("Holiday", look.path("MmsSubject").asText());
        assertEquals("15550003333", look.path("Address").asText());
        assertEquals("beach.jpg", look.path("MmsAttachments").get(0).path("FileName").asText());
        // FileData is the Base64 form of the bytes 1, 2, 3, which is AQID. The last message date
        // awaited next is time cut to whole seconds plus the MMS's 2000 ms: a time of 12345 gives
        // 12000 + 2000 = 14000.
        assertEquals("AQID", look.path("MmsAttachments").get(0).path("FileData").asText());
        // The app moves its last upload date once the server has answered.
        waitFor("the last upload date", 20, () -> PreferenceStorage.GetLastMessageDate(app()) == time / 1000 * 1000 + 2000);

        // A read MMS whose sender the store does not name.
        ContentValues pdu = new ContentValues();
        pdu.put("thread_id", Telephony.Threads.getOrCreateThreadId(app(), "+15550004444"));
        // The MMS date column takes seconds; this one lies four seconds after the SMS time.
        pdu.put("date", time / 1000 + 4);
        pdu.put("m_type", 132);
        pdu.put("read", 1);
        app().getContentResolver().insert(Uri.parse("content://mms/inbox"), pdu);
        // A count of three shows that this MMS, which has no address part, is uploaded alongside
        // the SMS and the first MMS.
        waitFor("the MMS without a sender", 20, () -> phone.messages.size() == 3);
    }
}
