/*
 * Checks that the first sync run applies what the server already holds for the account: the Pro
 * flag, the first and last upload dates, an earlier read mark and the list of the user's devices.
 * The test seeds the server's device state and a second device with the same email, stores two SMS
 * around the read mark's time, runs the service check and waits until data is loaded and two
 * accounts are listed. It also checks that the app posts its own locale en_US although the server
 * holds de_DE, and that it reports its SDK version.
 */
package com.midador.endlessjabber.sync;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.midador.endlessjabber.DatabaseHelper;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.stubs.StandInServer;
import com.midador.stubs.SyncRoutes;
import com.midador.yappy.adapters.AccountAdapter;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: the startup data load. */
@RunWith(RobolectricTestRunner.class)
public class StartupDataTest {
    /**
     * One day in milliseconds.
     */
    static final long DAY = 86400000L;
    static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void theFirstRunAppliesWhatTheServerKnows() throws Exception {
        StandInServer server = TestHost.start();
        StandInServer.Device phone = SyncHost.register("ann@example.com");
        long now = System.currentTimeMillis();
        // What the server holds from before: two uploads, a read mark, an old locale, a Pro account and a tablet.
        phone.messages.add(JSON.createObjectNode().put("Message", "first").put("Time", now - 5 * DAY));
        phone.messages.add(JSON.createObjectNode().put("Message", "last").put("Time", now - DAY));
        // The server's mark for 15550001111 is two days old.
        SyncRoutes.state(phone).readMarks.put("15550001111", JSON.createObjectNode().put("Contact", "15550001111").put("Time", now - 2 * DAY).put("MessageID", 0));
        SyncRoutes.state(phone).pro = true;
        phone.locale = "de_DE";
        StandInServer.Device tablet = new StandInServer.Device();
        tablet.token = "tablet-token";
        tablet.email = "ann@example.com";
        tablet.model = "Tab";
        server.devices.put(tablet.token, tablet);
        // The two SMS lie one minute on either side of that mark: the earlier one must become read
        // and the later one must stay unread.
        long unread = SyncHost.putSms("+1 555 000 1111", "read elsewhere", 1, now - 2 * DAY - 60000, false);
        long later = SyncHost.putSms("+1 555 000 1111", "not yet read", 1, now - 2 * DAY + 60000, false);

        ServiceManager.checkSynchronizationServices(app(), false);

        waitFor("the startup data load", 20, () -> Synchronizer.loadedData && AccountAdapter.getInstance().getCount() == 2);
        assertTrue(PreferenceStorage.GetIsPro(app()));
        // The last and first message dates come from the newest and oldest uploads the server
        // holds, one and five days back.
        assertEquals(now - DAY, PreferenceStorage.GetLastMessageDate(app()));
        assertEquals(now - 5 * DAY, PreferenceStorage.GetFirstMessageDate(app()));
        assertEquals("{\"Locale\":\"en_US\"}", server.requests.stream().filter(r -> r.path.equals("sms/PostLocale")).findFirst().get().body);
        assertEquals(Build.VERSION.SDK_INT, SyncRoutes.state(phone).osVersion);
        // The mark is also kept locally; getKey returns its time.
        assertEquals(now - 2 * DAY, (long) new DatabaseHelper(app()).getLastReadOnServer("15550001111").getKey());
        assertEquals(1, read(unread));
        assertEquals(0, read(later));
        Set<String> accounts = new HashSet<>();
        for (int i = 0; i < AccountAdapter.getInstance().getCount(); i++) accounts.add(AccountAdapter.getInstance().getItem(i).getNickName());
        // The account list shows the tablet by its model and this phone by Build.MODEL.
        assertEquals(Set.of("Tab", Build.MODEL), accounts);
    }

    /**
     * Reads one SMS row's read flag; the query asks for only that column, so it sits at index 0.
     */
    int read(long sms) {
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://sms/" + sms), new String[]{"read"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
