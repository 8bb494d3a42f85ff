/*
 * Runs SmsSynchronizer directly, forward or backward, on the thread pool and checks which stored
 * messages reach the server, in what order, with which fields, and which saved dates move. setUp
 * starts the server, registers the phone, sets Synchronizer.registered and rounds now down to
 * whole seconds. run blocks up to 20 seconds for the task's result, so assertions after it see a
 * finished run, and uploaded lists the Message texts in arrival order.
 */
package com.midador.endlessjabber.synchronizers;

import static com.midador.endlessjabber.SyncHost.putMms;
import static com.midador.endlessjabber.SyncHost.putSms;
import static com.midador.endlessjabber.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.fasterxml.jackson.databind.JsonNode;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.TestHost;
import com.midador.stubs.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which messages a forward and a backward run upload, and what the server receives. */
@RunWith(RobolectricTestRunner.class)
public class SmsSynchronizerTest {
    static final long DAY = 86400000L;
    StandInServer server;
    StandInServer.Device phone;
    long now;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        phone = SyncHost.register("ann@example.com");
        // Set directly because these tests start the synchronizer without a service check; the
        // field is static, so it holds for the whole test.
        Synchronizer.registered = true;
        // MMS dates are kept in seconds in the store, so rounding lets expected times such as now
        // - 10000 match exactly; 12345 becomes 12000.
        now = System.currentTimeMillis() / 1000 * 1000;
    }

    void run(boolean backwards) throws Exception {
        // get with a timeout turns a hung run into a TimeoutException instead of a blocked test.
        new SmsSynchronizer(backwards).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app()).get(20, TimeUnit.SECONDS);
    }

    List<String> uploaded() {
        List<String> texts = new ArrayList<>();
        for (JsonNode m : phone.messages) texts.add(m.path("Message").asText());
        return texts;
    }

    @Test
    public void aForwardRunUploadsWhatCameInAfterTheLastUploadOldestFirst() throws Exception {
        PreferenceStorage.SaveLastMessageDate(app(), now - 60000);
        // At 61 seconds back this one is older than the saved date, so the forward run leaves it
        // out.
        putSms("+15550001111", "before", 1, now - 61000, true);
        putMms("+15550001111", null, "picture", "a.png", new byte[]{9}, now - 10000);
        putSms("+15550001111", "sent", 2, now - 30000, true);
        putSms("+15550001111", "received", 1, now - 50000, false);
        // Type 3 is the draft type in Android's Telephony columns, and this message must not be
        // uploaded.
        putSms("+15550001111", "draft", 3, now - 20000, false);

        run(false);

        // The order is by date, oldest first: received at -50 s, sent at -30 s, picture at -10 s;
        // the draft at -20 s is skipped.
        assertEquals(Arrays.asList("received", "sent", "picture"), uploaded());
        // The type 2 message, a sent one, goes up with FromMe true.
        assertTrue(phone.messages.get(1).path("FromMe").asBoolean());
        // The last message date moves to the newest upload, the MMS at now - 10000.
        assertEquals(now - 10000, PreferenceStorage.GetLastMessageDate(app()));
    }

    @Test
    public void aBackwardRunUploadsTheLastFourteenDaysOnceThenCompletesAndAProAccountGetsAll() throws Exception {
        PreferenceStorage.SaveFirstMessageDate(app(), -1);
        putSms("+15550001111", "3 days", 1, now - 3 * DAY, true);
        putSms("+15550001111", "13 days", 2, now - 13 * DAY, true);
        putSms("+15550001111", "15 days", 1, now - 15 * DAY, true);

        // The second backward run must add nothing, because the first covered the window and
        // marked the old sync complete.
        run(true);
        run(true);

        // Within the fourteen-day window uploads arrive oldest first; the message at fifteen days
        // lies outside it and is left out.
        assertEquals(Arrays.asList("13 days", "3 days"), uploaded());
        assertTrue(PreferenceStorage.GetSyncOldComplete(app()));

        // With Pro on and the completion flag cleared, another backward run uploads what lies
        // beyond the window, here only '15 days'.
        PreferenceStorage.SaveIsPro(app(), true);
        PreferenceStorage.SaveSyncOldComplete(app(), false);
        run(true);

        assertEquals(Arrays.asList("13 days", "3 days", "15 days"), uploaded());
    }

    @Test
    public void aMessageThatCouldNotBeUploadedIsUploadedByALaterRun() throws Exception {
        PreferenceStorage.SaveLastMessageDate(app(), now - 60000);
        putSms("+15550001111", "while offline", 1, now - 1000, false);

        // Pointing the server setting at port 1 on the loopback address makes the first run's
        // upload fail; the second run, with the URL restored, must still send the message.
        System.setProperty(StandInServer.SETTING, "http://127.0.0.1:1/");
        run(false);
        System.setProperty(StandInServer.SETTING, server.url());
        run(false);

        // The check polls, so the upload may arrive after run has returned.
        TestHost.waitFor("the upload", 10, () -> uploaded().contains("while offline"));
    }

    @Test
    public void theServerReceivesEachMessageWithItsFields() throws Exception {
        PreferenceStorage.SaveLastMessageDate(app(), now - 60000);
        // A thread with two recipients makes the SMS a group message; its GroupAddresses must list
        // both numbers stripped and separated by '|'.
        long group = Telephony.Threads.getOrCreateThreadId(app(), new HashSet<>(Arrays.asList("+15550001111", "+1 (555) 000-2222")));
        ContentValues sms = new ContentValues();
        sms.put("address", "+1 (555) 000-2222");
        sms.put("body", "hi all");
        sms.put("type", 1);
        sms.put("date", now - 50000);
        sms.put("thread_id", group);
        // The row id is the last path segment of the URI that insert returns, and it must come
        // back as MessageId.
        long id = Long.parseLong(app().getContentResolver().insert(Uri.parse("content://sms"), sms).getLastPathSegment());
        long mms = putMms("+15550003333", "Holiday", "look", "beach.jpg", new byte[]{1, 2, 3}, now - 40000);

        run(false);

        List<JsonNode> posted = phone.messages;
        assertEquals(2, posted.size());
        JsonNode text = posted.get(0);
        // Comparing the exact field set catches added or missing JSON keys; an SMS still carries
        // the MMS fields.
        assertEquals(new HashSet<>(Arrays.asList("MessageId", "FromMe", "Address", "Message", "Time", "IsRead", "IsFailed",
                "IsGroupMessage", "GroupAddresses", "IsMMS", "MmsSubject", "MmsAttachments")), fields(text));
        assertEquals(id, text.path("MessageId").asLong());
        assertEquals("15550002222", text.path("Address").asText());
        assertEquals("hi all", text.path("Message").asText());
        assertEquals(now - 50000, text.path("Time").asLong());
        assertFalse(text.path("IsRead").asBoolean());
        assertFalse(text.path("IsMMS").asBoolean());
        assertTrue(text.path("IsGroupMessage").asBoolean());
        // The group addresses are split on '|' and compared as sets, so their order does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("15550001111", "15550002222")),
                new HashSet<>(Arrays.asList(text.path("GroupAddresses").asText().split("\\|"))));

        JsonNode picture = posted.get(1);
        assertEquals(mms, picture.path("MessageId").asLong());
        assertTrue(picture.path("IsMMS").asBoolean());
        assertEquals("Holiday", picture.path("MmsSubject").asText());
        assertEquals("look", picture.path("Message").asText());
        assertEquals("15550003333", picture.path("Address").asText());
        JsonNode attachment = picture.path("MmsAttachments").get(0);
        assertEquals(new HashSet<>(Arrays.asList("FileName", "FileType", "FileData")), fields(attachment));
        assertEquals("beach.jpg", attachment.path("FileName").asText());
        // The attachment is expected to go up as image/jpeg for a file named beach.jpg.
        assertEquals("image/jpeg", attachment.path("FileType").asText());
        // Base64 of the bytes 1, 2, 3.
        assertEquals("AQID", attachment.path("FileData").asText());
    }

    @Test
    public void anImagePartThatCannotBeReadIsLeftOutOfItsMms() throws Exception {
        PreferenceStorage.SaveLastMessageDate(app(), now - 60000);
        long mms = putMms("+15550001111", null, "two pictures", "a.png", new byte[]{1, 2}, now - 10000);
        // A second picture whose bytes never reached the store.
        ContentValues part = new ContentValues();
        part.put("ct", "image/png");
        part.put("name", "b.png");
        app().getContentResolver().insert(Uri.parse("content://mms/" + mms + "/part"), part);

        run(false);

        assertEquals(Arrays.asList("two pictures"), uploaded());
        assertEquals("a.png", phone.messages.get(0).path("MmsAttachments").get(0).path("FileName").asText());
        // Only the readable part remains, and the message itself is still uploaded.
        assertEquals(1, phone.messages.get(0).path("MmsAttachments").size());
    }

    /** Low memory mode sends eleven at a time, the ones next to the saved date, SMS and MMS by date. */
    @Test
    public void inLowMemoryModeEachBatchIsTheElevenNextToTheSavedDate() throws Exception {
        PreferenceStorage.SaveLowMemory(app(), true);
        // A first message date one day back leaves the thirteen two-day-old messages for the
        // backward run.
        PreferenceStorage.SaveFirstMessageDate(app(), now - DAY);
        for (int i = 0; i < 13; i++) putSms("+15550001111", "old " + i, 1, now - 2 * DAY + 60000 * i, true);
        run(true);
        // All thirteen arrive from a single run, more than one batch of eleven.
        assertEquals(13, uploaded().size());

        PreferenceStorage.SaveLastMessageDate(app(), now - 60000);
        // The new SMS start 59.5 s back and step by one second, so new 0 to new 10 run from -59500
        // to -49500; the MMS at -55000 falls between new 4 at -55500 and new 5 at -54500.
        for (int i = 0; i < 11; i++) putSms("+15550001111", "new " + i, 1, now - 59500 + 1000 * i, false);
        putMms("+15550001111", null, "picture", "a.png", new byte[]{9}, now - 55000);
        run(false);
        // The first forward batch is the eleven right after the saved date: new 0 to new 9 plus
        // the picture, with new 10 left out.
        assertEquals(Arrays.asList("new 0", "new 1", "new 2", "new 3", "new 4", "picture", "new 5", "new 6", "new 7", "new 8", "new 9"),
                uploaded().subList(13, 24));
        // "new 10", left for later, makes the run schedule a sync run: it ends within this test.
        com.midador.endlessjabber.PhoneHost.settle();
    }

    /**
     * Collects a JSON object's field names so they can be compared as a set.
     */
    static HashSet<String> fields(JsonNode node) {
        HashSet<String> names = new HashSet<>();
        node.fieldNames().forEachRemaining(names::add);
        return names;
    }
}
