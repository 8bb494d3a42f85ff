/*
 * Checks what opening the landing activity after setup starts: a sync run, one content observer
 * shared by the sms and mms URIs, one on contacts, a periodic job for YappyJobService, and alarms
 * aimed at NetworkPinger and SMSServiceRestarter. It then calls checkSynchronizationServices
 * twice: with false the same observer objects remain, and with true they are replaced while the
 * alarm count stays at two and the pending job keeps JOB_ID. observer and alarmTargets read these
 * through Robolectric shadows.
 */
package com.midador.endlessjabber.sync;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.ContactsContract;

import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.library.NetworkPinger;
import com.midador.endlessjabber.library.SMSServiceRestarter;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.services.YappyJobService;
import com.midador.stubs.StandInServer;
import com.midador.yappy.activities.LandingActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** J9: the service start after setup. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    ContentObserver observer(Uri uri) {
        // Copying into a set collapses repeats, so the assertion demands exactly one distinct
        // observer for the URI.
        Set<ContentObserver> observers = new HashSet<>(shadowOf(app().getContentResolver()).getContentObservers(uri));
        assertEquals(1, observers.size());
        return observers.iterator().next();
    }

    Set<String> alarmTargets() {
        Set<String> targets = new HashSet<>();
        // Each alarm's PendingIntent is reduced to the class named by its saved intent's
        // component; as targets is a set, two alarms for one receiver would count once.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return targets;
    }

    @Test
    public void openingTheAppAfterSetupStartsTheObserversTheJobTheAlarmsAndASyncRun() throws Exception {
        StandInServer server = TestHost.start();
        SyncHost.register("ann@example.com");

        Robolectric.buildActivity(LandingActivity.class).setup();

        waitFor("a sync run", 20, () -> SyncHost.received(server, "sms/GetStartupData") > 0);
        ContentObserver sms = observer(Uri.parse("content://sms"));
        // The sms and mms URIs must share one observer object.
        assertSame(sms, observer(Uri.parse("content://mms")));
        ContentObserver contacts = observer(ContactsContract.Contacts.CONTENT_URI);
        JobInfo job = app().getSystemService(JobScheduler.class).getPendingJob(ServiceManager.JOB_ID);
        assertEquals(YappyJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(Set.of(NetworkPinger.class.getName(), SMSServiceRestarter.class.getName()), alarmTargets());

        // Each screen and each alarm checks again: the parts stay as they are; the restart button renews them.
        ServiceManager.checkSynchronizationServices(app(), false);
        // assertSame compares identity, so an observer registered again would fail here even if it
        // behaved the same.
        assertSame(sms, observer(Uri.parse("content://sms")));
        assertSame(contacts, observer(ContactsContract.Contacts.CONTENT_URI));
        ServiceManager.checkSynchronizationServices(app(), true);
        // With true the observers must be new objects.
        assertNotSame(sms, observer(Uri.parse("content://sms")));
        assertNotSame(contacts, observer(ContactsContract.Contacts.CONTENT_URI));
        // After the renewal there are still two alarms, not four, and the first pending job still
        // carries JOB_ID.
        assertEquals(2, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(ServiceManager.JOB_ID, app().getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
    }
}
