package com.midador.endlessjabber.services;

import static com.midador.endlessjabber.PhoneHost.push;
import static com.midador.endlessjabber.PhoneHost.radio;
import static com.midador.endlessjabber.PhoneHost.registerPhone;
import static com.midador.endlessjabber.PhoneHost.settle;
import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.TestHost;
import com.midador.stubs.BillingStandIn;
import com.midador.stubs.StandInServer;
import com.midador.yappy.activities.IntroActivity;
import com.midador.yappy.activities.SetupActivity;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remote commands the server pushes to the phone (notes/sync-core.md §6.4). */
@RunWith(RobolectricTestRunner.class)
public class PushCommandsTest {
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

    static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void reportCommandsPostThePhonesState() throws Exception {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        push("60|GETBATTERY");
        push("61|GETBATTERY");
        push("62|UPDATETIMEZONE");
        push("63|UPDATELOCALE");
        push("64|PING");

        List<JsonNode> battery = server.received("sms/PostBatteryStatus");
        assertEquals("one report a minute", 1, battery.size());
        assertTrue(battery.get(0).path("IsCharging").asBoolean());
        assertEquals(0.45, battery.get(0).path("Level").asDouble(), 0.001);
        assertTrue(server.received("sms/PostTimezone").get(0).has("Offset"));
        assertEquals(Locale.getDefault().toString(), server.received("sms/PostLocale").get(0).path("Locale").asText());
        assertEquals(1, server.received("sms/Ping").size());
    }

    @Test
    public void settingCommandsChangeThePhonesSettings() throws Exception {
        // The server's own record agrees with what it pushes (its startup data carries it too).
        com.midador.stubs.SyncRoutes.state(phone).pro = true;
        push("70|ISPRO|true");
        assertTrue(PreferenceStorage.GetIsPro(app()));
        com.midador.stubs.SyncRoutes.state(phone).pro = false;
        push("71|ISPRO|no");
        assertFalse(PreferenceStorage.GetIsPro(app()));

        // A message the server already has is sent again after a forced sync.
        com.midador.endlessjabber.SyncHost.putSms("+15550001111", "yesterday", 1, System.currentTimeMillis() - 86400000L, true);
        PreferenceStorage.SaveSyncOld(app(), true);
        PreferenceStorage.SaveSyncOldComplete(app(), true);
        PreferenceStorage.SaveFirstMessageDate(app(), System.currentTimeMillis() - 2 * 86400000L);
        settle();
        push("74|FORCESYNC");
        waitFor("the forced back-fill", 20, () -> phone.messages.stream().anyMatch(m -> m.path("Message").asText().equals("yesterday")));
        assertTrue("old messages stay on", PreferenceStorage.GetSyncOld(app()));

        settle();
        PreferenceStorage.SaveContactSyncDate(app(), System.currentTimeMillis());
        int contactSyncs = server.received("sms/GetKnownContacts").size();
        push("75|FORCESYNCCONTACT");
        waitFor("the forced contact sync", 20, () -> server.received("sms/GetKnownContacts").size() > contactSyncs);
    }

    @Test
    public void noticeCommandsShowTheirNotifications() throws Exception {
        push("80|MESSAGEUSER|Your plan changed");
        assertEquals("Your plan changed", text(notification(com.midador.yappy.utilities.NotificationManager.NOTIFICATION_ID)));
        assertEquals(IntroActivity.class.getName(), opens(notification(com.midador.yappy.utilities.NotificationManager.NOTIFICATION_ID)).getComponent().getClassName());

        push("81|UPDATE|A new version is out");
        Notification update = notification(com.midador.yappy.utilities.NotificationManager.NOTIFICATION_ID);
        assertEquals("A new version is out", text(update));
        assertEquals(Uri.parse("market://details?id=com.midador.endlessjabber"), opens(update).getData());

        push("82|UPGRADE|Go Pro for old messages");
        assertEquals("Go Pro for old messages", text(notification(30)));
        assertEquals(SetupActivity.class.getName(), opens(notification(30)).getComponent().getClassName());
        assertTrue(opens(notification(30)).getBooleanExtra("showPurchase", false));

        push("83|REVERIFY|Please verify your number again");
        assertEquals("Please verify your number again", text(notification(31)));
        assertFalse(PreferenceStorage.GetPhoneVerified(app()));

        push("84|NOTIFICATIONENABLE");
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, opens(notification(32)).getAction());

        push("85|UNLINK|This phone was unlinked");
        assertEquals("This phone was unlinked", text(notification(com.midador.yappy.utilities.NotificationManager.NOTIFICATION_ID)));
        assertNull(PreferenceStorage.GetToken(app()));
    }

    @Test
    public void storeCommandsMarkAndDeleteThePhonesMessages() throws Exception {
        long now = System.currentTimeMillis();
        long ann = thread("5551234567"), bob = thread("5559876543");
        long read1 = sms(ann, 1, now - 5000), read2 = sms(ann, 1, now - 2000), unread = sms(ann, 1, now + 60000);
        long other = sms(bob, 2, now - 1000);
        Uri mms = app().getContentResolver().insert(Uri.parse("content://mms/inbox"), values("thread_id", bob));
        app().getContentResolver().insert(Uri.withAppendedPath(mms, "part"), values("ct", "text/plain"));

        push("90|UPDATEREAD|5551234567|" + (now - 2000));
        assertEquals(1, smsValue(read1, "read"));
        assertEquals(1, smsValue(read2, "read"));
        assertEquals(0, smsValue(unread, "read"));

        push("91|DELETESMSMESSAGE|" + other);
        assertEquals(-1, smsValue(other, "read"));
        push("92|DELETEMMSMESSAGE|" + mms.getLastPathSegment());
        assertEquals(0, count("content://mms"));
        assertEquals(0, count("content://mms/part"));

        push("93|DELETETHREAD|5551234567");
        assertEquals(0, count("content://sms"));
    }

    @Test
    public void callCommandDialsOnlyWithThePermission() throws Exception {
        push("110|CALL|5551234567");
        assertNull(shadowOf(app()).getNextStartedActivity());

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        push("111|CALL|5551234567");
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5551234567"), call.getData());
    }

    @Test
    public void billingInfoIsSentForEachPurchaseOnly() throws Exception {
        BillingStandIn billing = BillingStandIn.install();
        push("120|RESENDBILLINGINFO");
        assertEquals(0, server.received("sms/PostPurchaseInfo").size());

        String purchase = "{\"productId\":\"pro_yearly\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";
        billing.givePurchase("subs", "pro_yearly", purchase, "signature");
        push("121|RESENDBILLINGINFO");
        assertEquals(purchase, server.received("sms/PostPurchaseInfo").get(0).path("PurchaseInfo").asText());
    }

    @Test
    public void deviceListChangeRefreshesAccountsWhileTheMessengerIsOn() throws Exception {
        PreferenceStorage.SaveEnableMessenger(app(), true);
        int before = server.received("tablet/GetAccounts").size();
        push("130|DEVICELISTCHANGE");
        waitFor("the account refresh", 10, () -> {
            try {
                return server.received("tablet/GetAccounts").size() > before;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void aRepeatedIdIsIgnored() throws Exception {
        push("140|ISPRO|true");
        push("140|ISPRO|false");
        assertTrue(PreferenceStorage.GetIsPro(app()));
        push("141|ISPRO|false");
        assertFalse(PreferenceStorage.GetIsPro(app()));
    }

    @Test
    public void aFieldWithEscapedBarsIsReadWhole() throws Exception {
        push("150|MESSAGEUSER|Reply 1\0002 or 3");
        assertEquals("Reply 1|2 or 3", text(notification(com.midador.yappy.utilities.NotificationManager.NOTIFICATION_ID)));

        push("151|SENDSMS|5551234567\0005559876543|Hi both");
        assertNull("two numbers go as one group MMS", radio().getLastSentMultipartTextMessageParams());
        assertNotNull(radio().getLastSentMultimediaMessageParams());
    }

    // the phone's stores

    static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    static long thread(String number) {
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://mms-sms/threadID?recipient=" + number), null, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    static long sms(long thread, int type, long date) {
        Uri row = app().getContentResolver().insert(Uri.parse("content://sms"),
                values("thread_id", thread, "type", type, "date", date, "read", 0, "body", "Hi", "address", "x"));
        return Long.parseLong(row.getLastPathSegment());
    }

    /** The column of this SMS, or -1 when the row is gone. */
    static int smsValue(long id, String column) {
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://sms/" + id), new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    static int count(String uri) {
        try (Cursor c = app().getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            return c.getCount();
        }
    }
}
