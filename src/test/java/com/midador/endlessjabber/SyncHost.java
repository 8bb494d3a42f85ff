package com.midador.endlessjabber;

import static com.midador.endlessjabber.TestHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.midador.endlessjabber.services.FirebaseInstanceIDService;
import com.midador.stubs.StandInServer;
import com.midador.yappy.utilities.WifiTester;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The phone's side in sync tests: a registered device, and what its owner does to its stores and networks. */
public class SyncHost {
    /** Registers this phone as the setup wizard does (account, push token, verified number); returns the server's record. */
    public static StandInServer.Device register(String email) {
        PreferenceStorage.SaveEmail(app(), email);
        new FirebaseInstanceIDService().onTokenRefresh();
        PreferenceStorage.SavePhoneVerified(app(), true);
        return TestHost.server.devices.get(PreferenceStorage.GetToken(app()));
    }

    /** How many requests the app has made to this path. */
    public static int received(StandInServer server, String path) {
        int n = 0;
        for (StandInServer.Request r : server.requests) if (r.path.equals(path)) n++;
        return n;
    }

    /** Puts an SMS into the phone's store: type 1 received, 2 sent; time in ms. */
    public static long putSms(String address, String body, int type, long time, boolean read) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("body", body);
        row.put("type", type);
        row.put("date", time);
        row.put("read", read ? 1 : 0);
        return Long.parseLong(app().getContentResolver().insert(Uri.parse("content://sms"), row).getLastPathSegment());
    }

    /** Puts a received MMS (text and one image) into the phone's store as the platform keeps it, whole at once; time in ms. */
    public static long putMms(String from, String subject, String text, String imageName, byte[] image, long time) throws Exception {
        ContentValues pdu = new ContentValues();
        pdu.put("thread_id", Telephony.Threads.getOrCreateThreadId(app(), from));
        pdu.put("date", time / 1000);
        pdu.put("m_type", 132);
        pdu.put("sub", subject);
        // Stored as a draft until its parts are in, then moved to the inbox in one change.
        long id = Long.parseLong(app().getContentResolver().insert(Uri.parse("content://mms/drafts"), pdu).getLastPathSegment());
        ContentValues addr = new ContentValues();
        addr.put("address", from);
        addr.put("type", 137);
        app().getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        ContentValues textPart = new ContentValues();
        textPart.put("ct", "text/plain");
        textPart.put("text", text);
        app().getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), textPart);
        ContentValues imagePart = new ContentValues();
        imagePart.put("ct", "image/jpeg");
        imagePart.put("name", imageName);
        Uri part = app().getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), imagePart);
        try (OutputStream out = app().getContentResolver().openOutputStream(part)) {
            out.write(image);
        }
        ContentValues inbox = new ContentValues();
        inbox.put("msg_box", 1);
        app().getContentResolver().update(Uri.parse("content://mms/" + id), inbox, null, null);
        return id;
    }

    /** Puts a contact with its numbers (mobile) into the phone's contacts; returns its id. */
    public static long putContact(String name, byte[] photo, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.put(ContactsContract.Contacts.Photo.PHOTO, photo);
        long id = Long.parseLong(app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
        return id;
    }

    /** Joins or leaves a Wi-Fi network (mobile data stays up) and lets the system announce the change. */
    public static void setWifi(boolean connected) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Fires the alarm the app set for this receiver, as the system does when it comes due. */
    public static void fireAlarm(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                alarms.fireAlarm(alarm);
                return;
            }
        }
        throw new AssertionError("No alarm for " + receiver.getName());
    }

    /** Runs now, in order, what WifiTester has scheduled for later (its 15 s and 45 s steps). */
    public static void runWifiTesterSteps() throws Exception {
        Field field = WifiTester.class.getDeclaredField("worker");
        field.setAccessible(true);
        Object executor = field.get(null);
        // Executors.newSingleThreadScheduledExecutor wraps the pool: its field "e" holds it.
        Field pool = executor.getClass().getDeclaredField("e");
        pool.setAccessible(true);
        ScheduledThreadPoolExecutor worker = (ScheduledThreadPoolExecutor) pool.get(executor);
        List<RunnableScheduledFuture<?>> steps = new ArrayList<>();
        for (Runnable r : worker.getQueue().toArray(new Runnable[0])) steps.add((RunnableScheduledFuture<?>) r);
        steps.sort(Comparator.comparingLong(s -> s.getDelay(TimeUnit.MILLISECONDS)));
        for (RunnableScheduledFuture<?> step : steps) {
            if (worker.remove(step)) step.run();
        }
    }
}
