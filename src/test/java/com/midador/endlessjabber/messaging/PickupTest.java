package com.midador.endlessjabber.messaging;

import static com.midador.endlessjabber.PhoneHost.mmsSent;
import static com.midador.endlessjabber.PhoneHost.push;
import static com.midador.endlessjabber.PhoneHost.radio;
import static com.midador.endlessjabber.PhoneHost.registerPhone;
import static com.midador.endlessjabber.PhoneHost.smsSent;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.midador.endlessjabber.TestHost;
import com.midador.stubs.CommandRoutes;
import com.midador.stubs.StandInServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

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
    public void tearDown() {
        TestHost.stop();
    }

    /** Waits until the server has the phone's report for this pickup, and tells which route it took. */
    String confirmed(String id) throws Exception {
        String[] route = new String[1];
        waitFor("the send report of " + id, 10, () -> {
            try {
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
        String id = CommandRoutes.queuePickup(phone, "5551234567", "Dinner at 8?", null);

        push("10|SENDSMSPICKUP|5551234567|" + id);
        ShadowSmsManager.TextMultipartParams sms = radio().getLastSentMultipartTextMessageParams();
        assertEquals("5551234567", sms.getDestinationAddress());
        assertEquals(Arrays.asList("Dinner at 8?"), sms.getParts());

        smsSent(Activity.RESULT_OK);
        assertEquals("sms/ConfirmMMSSend", confirmed(id));
        assertTrue(phone.pickups.isEmpty());
    }

    @Test
    public void pickupQueuePushSendsAnAttachmentAsMmsAndConfirmsIt() throws Exception {
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        String id = CommandRoutes.queuePickup(phone, "5551234567", "Look", null,
                CommandRoutes.attachment("photo.jpg", "image/jpeg", photo));

        push("11|PICKUPQUEUE");
        waitFor("the MMS", 10, () -> radio().getLastSentMultimediaMessageParams() != null);
        assertNotNull(radio().getLastSentMultimediaMessageParams().getContentUri());

        mmsSent(Activity.RESULT_OK);
        assertEquals("sms/ConfirmMMSSend", confirmed(id));
    }
}
