package com.midador.endlessjabber.services;

import static com.midador.endlessjabber.PhoneHost.push;
import static com.midador.endlessjabber.PhoneHost.radio;
import static com.midador.endlessjabber.PhoneHost.registerPhone;
import static com.midador.endlessjabber.PhoneHost.settle;
import static com.midador.endlessjabber.TestHost.app;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.midador.endlessjabber.TestHost;

import java.util.Arrays;
import java.util.List;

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
    }

    @Test
    public void sendSmsPushSendsTheTextToTheNumber() throws Exception {
        List<ResolveInfo> pushService = app().getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName()), 0);
        assertEquals(YappyFirebaseMessagingService.class.getName(), pushService.get(0).serviceInfo.name);

        push("1|SENDSMS|5551234567|Running late, start without me");

        ShadowSmsManager.TextMultipartParams sms = radio().getLastSentMultipartTextMessageParams();
        assertEquals("5551234567", sms.getDestinationAddress());
        assertEquals(Arrays.asList("Running late, start without me"), sms.getParts());
    }
}
