/*
 * Checks that the sync services come back from four entry points: the periodic job started in a
 * fresh process, a repeated start of that job on the same service, each of the two alarms, and the
 * boot broadcast. The helpers read Robolectric's shadow state: jobPending asks the JobScheduler
 * for the job under ServiceManager.JOB_ID, and heartbeat scans every broadcast the application has
 * sent. The test cancels all jobs before each later entry point, so a pending job afterwards can
 * only come from the entry point just triggered.
 */
package com.midador.endlessjabber.sync;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.library.NetworkPinger;
import com.midador.endlessjabber.library.SMSServiceRestarter;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.services.YappyJobService;
import com.midador.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J15: the periodic job, the two alarms and the boot broadcast keep the sync services up. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    /**
     * True once a service check has scheduled the job again; each waitFor below polls this after
     * cancelAll has emptied the scheduler.
     */
    boolean jobPending() {
        return app().getSystemService(JobScheduler.class).getPendingJob(ServiceManager.JOB_ID) != null;
    }

    boolean heartbeat() {
        // Matches any broadcast in the application's whole history with this action, so it shows
        // that some run sent one, not which run.
        return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "com.google.android.intent.action.MCS_HEARTBEAT".equals(i.getAction()));
    }

    @Test
    public void theJobEachAlarmAndTheBootRunTheServiceCheck() throws Exception {
        StandInServer server = TestHost.start();
        SyncHost.register("ann@example.com");
        PreferenceStorage.SavePingNetwork(app(), true);

        // The system starts the job in a process where nothing runs yet.
        YappyJobService job = Robolectric.buildService(YappyJobService.class).create().get();
        // Only ServiceManager.JOB_ID is filled in; every other argument is null, zero or false.
        JobParameters params = new JobParameters(null, null, ServiceManager.JOB_ID, null, null, null, 0, false, false, false, null, null, null);
        job.onStartJob(params);
        // The first start must both finish the job and reach the server's startup data route
        // within 20 seconds; after that a heartbeat broadcast and exactly two scheduled alarms are
        // expected.
        waitFor("the job's sync run", 20, () -> shadowOf(job).getIsJobFinished() && SyncHost.received(server, "sms/GetStartupData") > 0);
        assertTrue(heartbeat());
        assertEquals(2, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // The system starts the job again on the same service.
        app().getSystemService(JobScheduler.class).cancelAll();
        // A second onStartJob call on the same instance must still reschedule the job that
        // cancelAll just removed.
        job.onStartJob(params);
        waitFor("the second start's check", 10, this::jobPending);

        // The system drops the job; each alarm brings it back.
        app().getSystemService(JobScheduler.class).cancelAll();
        // fireAlarm hands the alarm to the named receiver; the restarter and then the pinger must
        // each restore the job on its own, which is why cancelAll runs before each one.
        SyncHost.fireAlarm(SMSServiceRestarter.class);
        waitFor("the restarter's check", 10, this::jobPending);
        app().getSystemService(JobScheduler.class).cancelAll();
        SyncHost.fireAlarm(NetworkPinger.class);
        waitFor("the pinger's check", 10, this::jobPending);

        // After a reboot nothing runs until the boot broadcast.
        app().getSystemService(JobScheduler.class).cancelAll();
        // The boot broadcast arrives with no job pending, as after a reboot.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor("the boot's check", 10, this::jobPending);
    }
}
