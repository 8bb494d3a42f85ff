package com.midador.endlessjabber.SDKIntegration;

import static com.midador.endlessjabber.PhoneHost.push;
import static com.midador.endlessjabber.PhoneHost.radio;
import static com.midador.endlessjabber.PhoneHost.registerPhone;
import static com.midador.endlessjabber.PhoneHost.settle;
import static com.midador.endlessjabber.TestHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.sdk.MMSPart;
import com.midador.stubs.CommandRoutes;
import com.midador.stubs.StandInServer;

import java.io.InputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

/** Integration with an SMS app that implements the SDK (notes/sync-core.md §6.6). */
@RunWith(RobolectricTestRunner.class)
public class SDKIntegrationTest {
    /**
     * Package name used for the installed package, the default SMS package and every reply, so the
     * integration checks compare against this one value.
     */
    static final String SMS_APP = "com.texts";
    StandInServer server;
    StandInServer.Device phone;

    /**
     * TestHost.start resets the server's devices and requests before registerPhone registers
     * against it; the SMS app is set up only after that.
     */
    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        phone = registerPhone();
        // the SMS app is installed and is the default SMS app
        PackageInfo texts = new PackageInfo();
        texts.packageName = SMS_APP;
        texts.applicationInfo = new ApplicationInfo();
        texts.applicationInfo.packageName = SMS_APP;
        texts.applicationInfo.nonLocalizedLabel = "Texts";
        // Installing makes the package known to the package manager with a readable label; being
        // the default SMS app is set separately through the telephony shadow.
        shadowOf(app().getPackageManager()).installPackage(texts);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
    }

    /**
     * Waits until sync runs and their tasks stay idle, since the synchronizer lives in static
     * fields and a late run would otherwise reach into the next test.
     */
    @After
    public void tearDown() throws Exception {
        settle();
    }

    /** The SMS app answers the UpdateInfo broadcast: it takes SMS and MMS sends and the SDK version given. */
    void smsAppAnswers(int sdkVersion, boolean dontDelete) {
        // The reply goes to the extendResponse action with Action UpdateInfo; DontDelete and the
        // SDK version are passed through as the caller gives them.
        app().sendBroadcast(new Intent("com.midador.endlessjabber.action.extendResponse").putExtra("Action", "UpdateInfo")
                .putExtra("Enabled", true).putExtra("PackageName", SMS_APP).putExtra("SendSMS", true).putExtra("SendMMS", true)
                .putExtra("DontDelete", dontDelete).putExtra("SDKVersion", sdkVersion));
        // Broadcasts wait on the main looper, so idling delivers this one to the app before the
        // caller reads what SDKHelper stored.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast to the SMS app with this SDK action. */
    Intent toSmsApp(String action) {
        // Walks the recorded broadcasts from the end so the newest match wins, e.g. after two
        // UpdateInfo broadcasts the second is returned; with no match it returns null.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent intent = sent.get(i);
            if ("com.midador.endlessjabber.action.extend".equals(intent.getAction()) && action.equals(intent.getStringExtra("Action"))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void updateInfoHandshakeStoresTheIntegration() throws Exception {
        // The first UpdateInfo goes out before any SMS app has answered.
        SDKBroadcaster.BroadCastUpdateInfo(app());
        assertEquals("UpdateInfo", toSmsApp("UpdateInfo").getStringExtra("Action"));

        smsAppAnswers(1, false);
        assertTrue(SDKHelper.IsIntegrated(app()));
        assertEquals(SMS_APP, SDKHelper.IntegrationApp(app()));
        assertTrue(SDKHelper.SendSMS(app()));
        assertTrue(SDKHelper.SendMMS(app()));
        assertEquals(1, SDKHelper.Version(app()));

        // After the answer, the next UpdateInfo is addressed to the integrated package only.
        SDKBroadcaster.BroadCastUpdateInfo(app());
        assertEquals(SMS_APP, toSmsApp("UpdateInfo").getPackage());

        // The same answer from the old package, now no longer the default, is refused and the
        // stored integration is dropped.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other");
        smsAppAnswers(1, false);
        assertFalse("only the default SMS app is integrated", SDKHelper.IsIntegrated(app()));
        SDKBroadcaster.BroadCastUpdateInfo(app());
        // A null package means the broadcast is not limited to one app.
        assertNull("every SMS app is asked again", toSmsApp("UpdateInfo").getPackage());
    }

    @Test
    public void sendsGoToTheIntegratedAppWhenItTakesThem() throws Exception {
        // Both the SMS app's answer and the user's setting are in place before any push.
        smsAppAnswers(1, false);
        PreferenceStorage.SaveEnableIntegration(app(), true);

        push("300|SENDSMS|5551234567|See you");
        // registerPhone cleared the radio's records, so null here means this app sent nothing
        // itself.
        assertNull("not sent by this app", radio().getLastSentMultipartTextMessageParams());
        Intent sms = toSmsApp("SendSMS");
        assertEquals(SMS_APP, sms.getPackage());
        assertArrayEquals(new String[] {"5551234567"}, sms.getStringArrayExtra("Recipients"));
        assertEquals("See you", sms.getStringExtra("Message"));
        assertTrue(sms.getBooleanExtra("Send", false));

        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 7, 8, 9};
        String id = CommandRoutes.queuePickup(phone, "5551234567", "Look", "Trip",
                CommandRoutes.attachment("photo.jpg", "image/jpeg", photo));
        push("301|SENDSMSPICKUP|5551234567|" + id);
        assertNull(radio().getLastSentMultimediaMessageParams());
        // The attachment comes first in the parts and is passed as a content URI that the SMS app
        // can open; reading it back must give the same bytes.
        Intent mms = toSmsApp("SendMMS");
        assertEquals("Trip", mms.getStringExtra("Subject"));
        MMSPart[] parts = (MMSPart[]) mms.getSerializableExtra("Parts");
        assertEquals("image/jpeg", parts[0].MimeType);
        try (InputStream in = app().getContentResolver().openInputStream(Uri.parse(parts[0].URI))) {
            assertArrayEquals(photo, in.readAllBytes());
        }
        // The text travels as a second part with its bytes in Data rather than behind a URI.
        assertEquals("text/plain", parts[1].MimeType);
        assertEquals("Look", new String(parts[1].Data));

        // An attachment with null data and a null subject: the MMS keeps only the text, now at
        // index 0.
        String empty = CommandRoutes.queuePickup(phone, "5551234567", "Lost", null, CommandRoutes.attachment("gone.jpg", "image/jpeg", null));
        push("302|SENDSMSPICKUP|5551234567|" + empty);
        parts = (MMSPart[]) toSmsApp("SendMMS").getSerializableExtra("Parts");
        assertEquals("an attachment without data is left out", "Lost", new String(parts[0].Data));
    }

    @Test
    public void readAndDeleteCommandsAreSentToTheIntegratedApp() throws Exception {
        // The SMS app answers with DontDelete true, which the last check relies on: the stored row
        // stays after the delete pushes.
        smsAppAnswers(1, true);
        PreferenceStorage.SaveEnableIntegration(app(), true);
        long thread;
        // The mms-sms threadID lookup returns the thread for the number in its first column; that
        // id is what ConversationID must equal.
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://mms-sms/threadID?recipient=5551234567"), null, null, null, null)) {
            c.moveToFirst();
            thread = c.getLong(0);
        }
        // One received SMS (type 1) in that thread; its id, the last path segment of the new row's
        // URI, is the target of the SMS delete.
        ContentValues row = new ContentValues();
        row.put("thread_id", thread);
        row.put("type", 1);
        row.put("date", 1000L);
        String sms = app().getContentResolver().insert(Uri.parse("content://sms"), row).getLastPathSegment();

        // The number in the push is resolved to its thread id, and the time 2000 is passed on as
        // Time.
        push("310|UPDATEREAD|5551234567|2000");
        assertEquals(2000, toSmsApp("UpdateRead").getLongExtra("Time", 0));
        assertEquals(thread, toSmsApp("UpdateRead").getIntExtra("ConversationID", 0));

        push("311|DELETESMSMESSAGE|" + sms);
        assertEquals(Integer.parseInt(sms), toSmsApp("DeleteSMSMessage").getIntExtra("MessageID", 0));
        // No row is stored for 42; the id reaches the SMS app as given.
        push("312|DELETEMMSMESSAGE|42");
        assertEquals(42, toSmsApp("DeleteMMSMessage").getIntExtra("MessageID", 0));
        push("313|DELETETHREAD|5551234567");
        assertEquals(thread, toSmsApp("DeleteThread").getIntExtra("ConversationID", 0));
        // One row left: deleting is left to the SMS app.
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://sms"), null, null, null, null)) {
            assertEquals("the SMS app deletes, this app keeps the row", 1, c.getCount());
        }
    }
}
