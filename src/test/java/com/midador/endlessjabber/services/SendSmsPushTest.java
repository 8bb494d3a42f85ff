package com.midador.endlessjabber.services;

import static com.midador.endlessjabber.PhoneHost.push;
import static com.midador.endlessjabber.PhoneHost.radio;
import static com.midador.endlessjabber.PhoneHost.registerPhone;
import static com.midador.endlessjabber.PhoneHost.settle;
import static org.junit.Assert.assertEquals;

import com.midador.endlessjabber.TestHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SendSmsPushTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        registerPhone();
    }

    @After
    public void tearDown() throws Exception {
        settle();
        TestHost.stop();
    }

    @Test
    public void sendSmsPushSendsTheTextToTheNumber() throws Exception {
        push("1|SENDSMS|5551234567|Running late, start without me");

        ShadowSmsManager.TextMultipartParams sms = radio().getLastSentMultipartTextMessageParams();
        assertEquals("5551234567", sms.getDestinationAddress());
        assertEquals(Arrays.asList("Running late, start without me"), sms.getParts());
    }
}
