package com.midador.endlessjabber.sync;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.fasterxml.jackson.databind.JsonNode;
import com.midador.endlessjabber.PhoneHost;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.library.SMSServiceRestarter;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.stubs.StandInServer;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: the phone's contacts reach the server, again only a day later or when they change. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /** The test's sync tasks end on its own looper, so the next test can start its own. */
    @After
    public void settle() throws InterruptedException {
        PhoneHost.settle();
    }

    @Test
    public void contactsAreUploadedAndAChangeOrRemovalFollowsAtTheNextRun() throws Exception {
        StandInServer server = TestHost.start();
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        long ann = SyncHost.putContact("Ann", photo, "+15550001111");
        long bob = SyncHost.putContact("Bob", null, "+15550002222", "+15550003333");
        StandInServer.Device phone = SyncHost.register("ann@example.com");

        ServiceManager.checkSynchronizationServices(app(), false);
        waitFor("the contact upload", 20, () -> PreferenceStorage.GetLastContactSyncDate(app()) != -1);
        assertEquals(Set.of("" + ann, "" + bob), phone.contacts.keySet());
        JsonNode a = phone.contacts.get("" + ann);
        assertEquals("Ann", a.path("Name").asText());
        assertEquals("[{\"Phone\":\"+15550001111\",\"Type\":\"mobile\"}]", a.path("Phones").toString());
        assertEquals(photo.length, a.path("PicSize").asInt());
        assertEquals(2, phone.contacts.get("" + bob).path("Phones").size());

        // A run within the day leaves the contacts alone.
        SyncHost.putSms("+15550002222", "hi", 1, System.currentTimeMillis(), false);
        waitFor("a later run", 20, () -> !phone.messages.isEmpty());
        assertEquals(1, SyncHost.received(server, "sms/GetKnownContacts"));

        // Bob is renamed and Ann removed: the next run (the minute's alarm) sends both.
        ContentValues rename = new ContentValues();
        rename.put(Contacts.DISPLAY_NAME, "Robert");
        app().getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, bob), rename, null, null);
        app().getContentResolver().delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, ann), null, null);
        waitFor("the change noticed", 20, () -> System.currentTimeMillis() - PreferenceStorage.GetLastContactSyncDate(app()) > 86400000L);
        SyncHost.fireAlarm(SMSServiceRestarter.class);
        waitFor("the second upload", 20, () -> phone.contacts.keySet().equals(Set.of("" + bob))
                && phone.contacts.get("" + bob).path("Name").asText().equals("Robert"));
        assertEquals(1, SyncHost.received(server, "sms/RemoveContact"));
    }

    @Test
    public void contactsOfOneNameAreEachSentWithAllTheirNumbers() throws Exception {
        StandInServer server = TestHost.start();
        long first = SyncHost.putContact("Sam", null, "+15550001111");
        long second = SyncHost.putContact("Sam", null, "+15550002222");
        // The first Sam's second number is added last.
        ContentValues number = new ContentValues();
        number.put(Phone.CONTACT_ID, first);
        number.put(Phone.NUMBER, "+15550003333");
        number.put(Phone.TYPE, Phone.TYPE_HOME);
        app().getContentResolver().insert(Phone.CONTENT_URI, number);
        StandInServer.Device phone = SyncHost.register("ann@example.com");

        ServiceManager.checkSynchronizationServices(app(), false);
        waitFor("the contact upload", 20, () -> PreferenceStorage.GetLastContactSyncDate(app()) != -1);
        assertEquals(2, phone.contacts.get("" + first).path("Phones").size());
        assertEquals(1, phone.contacts.get("" + second).path("Phones").size());
        assertEquals(2, SyncHost.received(server, "sms/PostContact"));
    }
}
