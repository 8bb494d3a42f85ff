package com.midador.endlessjabber.synchronizers;

import static com.midador.endlessjabber.PhoneHost.push;
import static com.midador.endlessjabber.PhoneHost.radio;
import static com.midador.endlessjabber.PhoneHost.registerPhone;
import static com.midador.endlessjabber.PhoneHost.settle;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;

import com.midador.endlessjabber.TestHost;
import com.midador.stubs.CommandRoutes;
import com.midador.stubs.StandInServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The periodic pickup check as the synchronizer starts it, in a fresh process (no check made yet). */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {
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

    /** One periodic check, started the way Synchonizer starts it, run to its end. */
    void periodicCheck() throws Exception {
        new SendQueueSynchronizer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TestHost.app()).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void aPickupIsSentOnceAndTheQueueIsCheckedAtMostEveryFiveMinutesUnlessAPushAsks() throws Exception {
        String id = CommandRoutes.queuePickup(phone, "5551234567", "Once", null);
        periodicCheck();
        assertEquals("Once", radio().getLastSentMultipartTextMessageParams().getParts().get(0));

        radio().clearLastSentMultipartTextMessageParams();
        push("50|SENDSMSPICKUP|5551234567|" + id);
        assertNull(radio().getLastSentMultipartTextMessageParams());

        CommandRoutes.queuePickup(phone, "5551234567", "Later", null);
        periodicCheck();
        assertEquals(1, server.received("sms/PickupQueue").size());
        assertNull(radio().getLastSentMultipartTextMessageParams());

        push("51|PICKUPQUEUE");
        waitFor("the later pickup", 10, () -> radio().getLastSentMultipartTextMessageParams() != null);
        assertEquals("Later", radio().getLastSentMultipartTextMessageParams().getParts().get(0));

        // a second push while that check is still running
        CommandRoutes.queuePickup(phone, "5551234567", "Last", null);
        push("52|PICKUPQUEUE");
        waitFor("the last pickup", 10, () -> radio().getLastSentMultipartTextMessageParams().getParts().get(0).equals("Last"));
    }
}
