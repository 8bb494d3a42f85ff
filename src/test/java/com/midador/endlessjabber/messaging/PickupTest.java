/*
 * Covers how the phone sends messages the server has queued for it. The server queues a pickup, a
 * push or the periodic sync run makes the app fetch and send it through the shadow SmsManager, the
 * test fires the radio's sent intents with a result code, and the app reports to the server on the
 * confirm-send or confirm-fail path. Other tests cover which pickups become an MMS, how often the
 * sync run checks the queue and where the mmsc address comes from. Each test starts from a fresh
 * server and registered phone and ends by settling sync work.
 */
package com.midador.endlessjabber.messaging;

import static com.midador.endlessjabber.PhoneHost.mmsSent;
import static com.midador.endlessjabber.PhoneHost.push;
import static com.midador.endlessjabber.PhoneHost.radio;
import static com.midador.endlessjabber.PhoneHost.registerPhone;
import static com.midador.endlessjabber.PhoneHost.settle;
import static com.midador.endlessjabber.PhoneHost.smsSent;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.synchronizers.SendQueueSynchronizer;
import com.midador.stubs.CommandRoutes;
import com.midador.stubs.StandInServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PickupTest {
    StandInServer server;
    StandInServer.Device phone;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        phone = registerPhone();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    /** Waits until the server has the phone's report for this pickup, and tells which route it took. */
    String confirmed(String id) throws Exception {
        // One-element array because the lambda cannot assign a local; it holds the path whose body
        // carries this MessageID.
        String[] route = new String[1];
        waitFor("the send report of " + id, 10, () -> {
            // server.received can throw a checked exception, which the BooleanSupplier cannot, so
            // it is rethrown unchecked.
            try {
                // Both paths are checked on every poll; if both held this id, the fail path,
                // checked last, would win.
                for (String path : new String[] {"sms/ConfirmMMSSend", "sms/ConfirmMMSFail"}) {
                    if (server.received(path).stream().anyMatch(b -> b.path("MessageID").asText().equals(id))) route[0] = path;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return route[0] != null;
        });
        return route[0];
    }

    @Test
    public void pickupPushSendsTheQueuedSmsAndConfirmsIt() throws Exception {
        // No subject and no attachment, so the pickup goes out as a plain SMS.
        String id = CommandRoutes.queuePickup(phone, "5551234567", "Dinner at 8?", null);

        push("10|SENDSMSPICKUP|5551234567|" + id);
        ShadowSmsManager.TextMultipartParams sms = radio().getLastSentMultipartTextMessageParams();
        assertEquals("5551234567", sms.getDestinationAddress());
        assertEquals(Arrays.asList("Dinner at 8?"), sms.getParts());

        // One part here, so one sent intent fires; afterwards the server's queue for the phone
        // must be empty.
        smsSent(Activity.RESULT_OK);
        assertEquals("sms/ConfirmMMSSend", confirmed(id));
        assertTrue(phone.pickups.isEmpty());
    }

    @Test
    public void pickupQueuePushSendsAnAttachmentAsMmsAndConfirmsIt() throws Exception {
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        String id = CommandRoutes.queuePickup(phone, "5551234567", "Look", null,
                CommandRoutes.attachment("photo.jpg", "image/jpeg", photo));

        // This push names no pickup, so the app works through the queue itself and the MMS goes
        // out later, hence the wait instead of an immediate check.
        push("11|PICKUPQUEUE");
        waitFor("the MMS", 10, () -> radio().getLastSentMultimediaMessageParams() != null);
        assertNotNull(radio().getLastSentMultimediaMessageParams().getContentUri());

        mmsSent(Activity.RESULT_OK);
        assertEquals("sms/ConfirmMMSSend", confirmed(id));
    }

    @Test
    public void theKeepAlivesSyncRunPicksUpTheQueueAtMostEveryFiveMinutes() throws Exception {
        CommandRoutes.queuePickup(phone, "5551234567", "Queued", null);
        long now = System.currentTimeMillis();
        // A check four minutes (240000 ms) ago: the sync run skips the queue, and settle lets it
        // finish before the radio is checked.
        ReflectionHelpers.setStaticField(SendQueueSynchronizer.class, "LastQueueCheck", now - 240000);
        ServiceManager.checkSynchronizationServices(TestHost.app(), false);
        settle();
        assertNull("checked four minutes ago", radio().getLastSentMultipartTextMessageParams());

        // Five minutes (300000 ms) ago, a little more by the time the run starts, so this run
        // picks up the queued SMS.
        ReflectionHelpers.setStaticField(SendQueueSynchronizer.class, "LastQueueCheck", now - 300000);
        ServiceManager.checkSynchronizationServices(TestHost.app(), false);
        waitFor("the queued SMS", 20, () -> radio().getLastSentMultipartTextMessageParams() != null);
        assertEquals(Arrays.asList("Queued"), radio().getLastSentMultipartTextMessageParams().getParts());
    }

    @Test
    public void theMmscComesFromTheCurrentApnElseFromTheNetworksTable() throws Exception {
        // A current carriers row with an mmsc gives that value directly.
        ContentValues apn = new ContentValues();
        apn.put("mmsc", "http://mms.example.net/mms");
        apn.put("current", 1);
        Uri row = TestHost.app().getContentResolver().insert(Uri.parse("content://telephony/carriers"), apn);
        assertEquals("http://mms.example.net/mms", MessageSender.getAPN(TestHost.app()));

        // With mmsc null, the address comes from the networks table by the operator code set on
        // the telephony shadow.
        apn.putNull("mmsc");
        TestHost.app().getContentResolver().update(row, apn, null, null);
        shadowOf(TestHost.app().getSystemService(TelephonyManager.class)).setNetworkOperator("26201");
        assertEquals("http://mms.t-mobile.de/servlets/mms", MessageSender.getAPN(TestHost.app()));

        // With no current row at all, the same table fallback applies.
        TestHost.app().getContentResolver().delete(row, null, null);
        assertEquals("no current APN", "http://mms.t-mobile.de/servlets/mms", MessageSender.getAPN(TestHost.app()));
    }

    /** Sends a queued pickup by push and returns the radio's record of it (null for MMS). */
    ShadowSmsManager.TextMultipartParams sendPickup(String pushId, String id) throws Exception {
        // Clearing both records first means a null return says this push did not go out as SMS.
        // The push names 5550000000, yet the SMS goes to the pickup's own number, as the test of
        // several numbers shows.
        radio().clearLastSentMultipartTextMessageParams();
        radio().clearLastSentMultimediaMessageParams();
        push(pushId + "|SENDSMSPICKUP|5550000000|" + id);
        return radio().getLastSentMultipartTextMessageParams();
    }

    @Test
    public void theRadioResultDecidesBetweenSentAndFailed() throws Exception {
        // Only RESULT_OK counts as sent; each of the four error codes leads to the fail report.
        // Push ids run 200 to 204, one per pickup.
        int[] codes = {Activity.RESULT_OK, SmsManager.RESULT_ERROR_RADIO_OFF, SmsManager.RESULT_ERROR_NULL_PDU,
                SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_GENERIC_FAILURE};
        for (int i = 0; i < codes.length; i++) {
            String id = CommandRoutes.queuePickup(phone, "5551234567", "Try " + i, null);
            sendPickup("20" + i, id);
            smsSent(codes[i]);
            assertEquals("code " + codes[i], i == 0 ? "sms/ConfirmMMSSend" : "sms/ConfirmMMSFail", confirmed(id));
        }

        // A subject makes this pickup an MMS, so no SMS record is left and the failure comes
        // through the MMS sent intent.
        String mms = CommandRoutes.queuePickup(phone, "5551234567", "Photo", "Holiday");
        assertNull(sendPickup("210", mms));
        mmsSent(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("sms/ConfirmMMSFail", confirmed(mms));
    }

    @Test
    public void eachSendReportsItsOwnPickupOnce() throws Exception {
        String first = CommandRoutes.queuePickup(phone, "5551234567", "First", null);
        // 400 characters are split into three parts, each with its own sent intent.
        String second = CommandRoutes.queuePickup(phone, "5559876543", "x".repeat(400), null);
        List<PendingIntent> firstSent = sendPickup("30", first).getSentIntents();
        ShadowSmsManager.TextMultipartParams long_ = sendPickup("31", second);
        assertEquals(3, long_.getParts().size());

        // All three parts of the long SMS report OK; then the first pickup's saved intent fires
        // with no service, after the second send.
        smsSent(Activity.RESULT_OK);
        firstSent.get(0).send(TestHost.app(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
        assertEquals("sms/ConfirmMMSFail", confirmed(first));
        assertEquals("sms/ConfirmMMSSend", confirmed(second));
        // After a pause, exactly one report on each path shows a multi-part SMS reports once and
        // neither pickup is reported twice.
        Thread.sleep(500);
        assertEquals(1, server.received("sms/ConfirmMMSSend").size());
        assertEquals(1, server.received("sms/ConfirmMMSFail").size());
    }

    @Test
    public void attachmentsASubjectOrSeveralNumbersMakeAnMms() throws Exception {
        // A subject, two numbers joined by a bar, or an empty subject: only the first two become
        // an MMS, and the empty subject counts as none.
        String subject = CommandRoutes.queuePickup(phone, "5551234567", "Hi", "Plans");
        String group = CommandRoutes.queuePickup(phone, "5551234567|5559876543", "Hi all", null);
        String noSubject = CommandRoutes.queuePickup(phone, "5551234567", "Hi", "");

        assertNull(sendPickup("40", subject));
        assertNotNull(radio().getLastSentMultimediaMessageParams());
        assertNull(sendPickup("41", group));
        assertNotNull(radio().getLastSentMultimediaMessageParams());
        assertEquals("5551234567", sendPickup("42", noSubject).getDestinationAddress());
        assertNull(radio().getLastSentMultimediaMessageParams());
    }
}
