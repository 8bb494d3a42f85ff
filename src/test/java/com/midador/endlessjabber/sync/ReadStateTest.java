/*
 * Checks that reading a message on the phone sends a read mark to the server, kept in the server
 * state's readMarks map under the number with its formatting stripped. The first test covers a
 * message read before setup and one read after its upload. The second makes the server unreachable
 * while a read is noticed and an earlier read is pushed, then checks that the later local mark
 * still reaches the server. PhoneHost.settle runs between steps and after each test so that
 * background sync tasks end before the next step starts.
 */
package com.midador.endlessjabber.sync;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.midador.endlessjabber.DatabaseHelper;
import com.midador.endlessjabber.PhoneHost;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.stubs.StandInServer;
import com.midador.stubs.SyncRoutes;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: read marks go up to the server, keyed by the stripped number. */
@RunWith(RobolectricTestRunner.class)
public class ReadStateTest {
    /** The test's sync tasks end on its own looper, so the next test can start its own. */
    @After
    public void settle() throws InterruptedException {
        PhoneHost.settle();
    }

    @Test
    public void messagesReadOnThePhoneSendTheirReadMarks() throws Exception {
        StandInServer server = TestHost.start();
        long now = System.currentTimeMillis();
        // This SMS was read an hour before the run; its mark must carry that time and its message
        // id.
        long before = SyncHost.putSms("+1 555 000 1111", "read before setup", 1, now - 3600000, true);
        PreferenceStorage.SaveSyncOld(app(), false);
        StandInServer.Device phone = SyncHost.register("ann@example.com");
        SyncRoutes.State marks = SyncRoutes.state(phone);

        ServiceManager.checkSynchronizationServices(app(), false);
        waitFor("the read mark from before", 20, () -> !marks.readMarks.isEmpty());
        // '+1 555 000 1111' is keyed as 15550001111.
        assertEquals(now - 3600000, marks.readMarks.get("15550001111").path("Time").asLong());
        assertEquals(before, marks.readMarks.get("15550001111").path("MessageID").asLong());

        long time = System.currentTimeMillis();
        long sms = SyncHost.putSms("+1 (555) 000-2222", "new", 1, time, false);
        waitFor("the upload", 20, () -> phone.messages.stream().anyMatch(m -> m.path("Message").asText().equals("new")));
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Setting read to 1 through the content resolver is the change the sync must notice.
        app().getContentResolver().update(Uri.parse("content://sms/" + sms), read, null, null);

        waitFor("the read mark", 20, () -> marks.readMarks.containsKey("15550002222"));
        JsonNode mark = marks.readMarks.get("15550002222");
        assertEquals(time, mark.path("Time").asLong());
        assertEquals(sms, mark.path("MessageID").asLong());
        // Exactly two marks exist, so the second read added a key instead of replacing the earlier
        // mark.
        assertEquals(Set.of("15550001111", "15550002222"), marks.readMarks.keySet());
    }

    /** A read mark the server has not taken yet outlasts an earlier read pushed from elsewhere. */
    @Test
    public void aReadMarkWaitingForTheServerOutlastsAnEarlierReadPushed() throws Exception {
        StandInServer server = TestHost.start();
        PreferenceStorage.SaveSyncOld(app(), false);
        StandInServer.Device phone = SyncHost.register("ann@example.com");
        SyncRoutes.State marks = SyncRoutes.state(phone);
        ServiceManager.checkSynchronizationServices(app(), false);
        waitFor("the first run", 20, () -> Synchronizer.loadedData);
        PhoneHost.settle();
        long time = System.currentTimeMillis();
        long sms = SyncHost.putSms("+15550003333", "new", 1, time, false);
        waitFor("the upload", 20, () -> !phone.messages.isEmpty());
        PhoneHost.settle();

        // While the setting points at port 1 on the loopback address no request reaches the
        // server, so the read stays local; the finally block restores the server URL even if a
        // wait fails.
        System.setProperty(StandInServer.SETTING, "http://127.0.0.1:1/");
        try {
            ContentValues read = new ContentValues();
            read.put("read", 1);
            app().getContentResolver().update(Uri.parse("content://sms/" + sms), read, null, null);
            // The wait ends once the app's database holds a last-read entry for the number, even
            // though its upload could not go through.
            waitFor("the read noticed", 20, () -> new DatabaseHelper(app()).getLastReadOnServer("15550003333") != null);
            PhoneHost.settle();
            // The pushed read time is one minute before the message, so it is older than the mark
            // still waiting for the server.
            PhoneHost.push("90|UPDATEREAD|15550003333|" + (time - 60000));
            PhoneHost.settle();
        } finally {
            System.setProperty(StandInServer.SETTING, server.url());
        }
        // With the server back, a new service check sends the waiting mark; its time must be the
        // message's own, not the pushed one.
        ServiceManager.checkSynchronizationServices(app(), false);
        waitFor("the read mark", 20, () -> marks.readMarks.containsKey("15550003333"));
        assertEquals(time, marks.readMarks.get("15550003333").path("Time").asLong());
    }
}
