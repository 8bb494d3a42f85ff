package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.activities.PhoneSetupFragment;
import com.midador.endlessjabber.customComponents.SettingsCheckbox;
import com.midador.endlessjabber.library.NetworkPinger;
import com.midador.endlessjabber.library.SharedLibraryPreferences;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.yappy.fragments.AdvancedFragment;
import com.midador.yappy.fragments.MessengerFragment;
import com.midador.yappy.fragments.StatusFragment;
import com.midador.yappy.fragments.SyncFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings ▸ Messenger, Sync and Advanced (J44-J46), and the set-up the screens share (J47). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabsTest {
    final SettingsHost host = new SettingsHost();

    @Before
    public void setUp() throws Exception {
        // Saves the email, token and verified flag and grants the wizard's permissions, so each
        // tab opens as it would on a set-up phone.
        host.register();
    }

    @After
    public void tearDown() {
        // close does nothing for a test that never opened the settings screen, such as the
        // launcher test.
        host.close();
    }

    boolean checked(Fragment tab, int id) {
        return host.box(tab, id).isChecked();
    }

    boolean enabled(Fragment tab, int id) {
        // A row that depends on another option shows it by disabling its inner checkBox1, so that
        // view is read rather than the row itself.
        return host.box(tab, id).findViewById(R.id.checkBox1).isEnabled();
    }

    AlertDialog dialog() {
        // The latest dialog shown anywhere in the test, so it must be read right after the tap
        // that opened it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A tap on the row, then the sync run that it schedules (seen by the contact sync it finds due). */
    void tapAndAwaitSyncRun(Fragment tab, int id) throws Exception {
        // Lets earlier traffic settle first; otherwise a late contact request left over from
        // opening could satisfy the wait below.
        host.quietRequests();
        // With a contact sync date of -1, the next run finds the contact sync due and calls
        // GetKnownContacts, which is the sign that a run took place.
        PreferenceStorage.SaveContactSyncDate(app(), -1);
        // Cleared after the quiet wait and before the tap, so only requests caused by the tap are
        // seen.
        host.server.requests.clear();
        host.tap(tab, id);
        host.waitForServer("a sync run", () -> !host.server.received("sms/GetKnownContacts").isEmpty());
    }

    @Test
    public void messengerBoxesShowAndSaveTheirPreferences() throws Exception {
        PreferenceStorage.SaveEnableMessenger(app(), true);
        PreferenceStorage.SaveMessengerPlayNotificationSound(app(), false);
        host.open();
        MessengerFragment tab = host.tab(MessengerFragment.class);
        assertTrue(checked(tab, R.id.checkMessenger));
        assertFalse(checked(tab, R.id.checkNotificationsSound));

        // Each tap flips one box and saves it at once. The expected values show that vibrate,
        // Yappy-only, background sync and the Yap message default start checked.
        host.tap(tab, R.id.checkNotificationsSound);
        host.tap(tab, R.id.checkNotificationsVibrate);
        host.tap(tab, R.id.checkNotificationsYappyOnly);
        host.tap(tab, R.id.checkBackgroundSync);
        host.tap(tab, R.id.checkNotificationsYapMessage);
        assertTrue(PreferenceStorage.GetMessengerPlayNotificationSound(app()));
        assertFalse(PreferenceStorage.GetMessengerNotificationVibrate(app()));
        assertFalse(PreferenceStorage.GetMessengerYappyNotificationOnly(app()));
        assertFalse(PreferenceStorage.GetMessengerAutoSync(app()));
        assertFalse(PreferenceStorage.GetYapMessageDefault(app()));

        // Turning notifications off also disables the sound and Yappy-only rows that depend on it.
        host.tap(tab, R.id.checkNotifications);
        assertFalse(PreferenceStorage.GetMessengerDisplayNotifications(app()));
        assertFalse(enabled(tab, R.id.checkNotificationsSound));
        assertFalse(enabled(tab, R.id.checkNotificationsYappyOnly));
    }

    @Test
    public void theMessengerSwitchGatesItsOptionsAndRefreshesTheAccounts() throws Exception {
        PreferenceStorage.SaveEnableMessenger(app(), false);
        host.open();
        MessengerFragment tab = host.tab(MessengerFragment.class);
        // The rows gated by the messenger switch; all of them are disabled while it is off.
        int[] options = {R.id.checkNotifications, R.id.checkNotificationsSound, R.id.checkNotificationsVibrate,
                R.id.checkNotificationsYappyOnly, R.id.checkBackgroundSync};
        for (int id : options) assertFalse(enabled(tab, id));

        // Requests are counted once traffic settles, so subList(before, ...) below looks only at
        // what the switch caused.
        int before = host.quietRequests();
        host.tap(tab, R.id.checkMessenger);
        assertTrue(PreferenceStorage.GetEnableMessenger(app()));
        for (int id : options) assertTrue(enabled(tab, id));
        // Turning the messenger on must fetch tablet/GetAccounts from the server.
        host.waitForServer("the accounts", () -> host.server.requests.subList(before, host.server.requests.size())
                .stream().anyMatch(r -> r.path.equals("tablet/GetAccounts")));

        host.tap(tab, R.id.checkMessenger);
        assertFalse(PreferenceStorage.GetEnableMessenger(app()));
        for (int id : options) assertFalse(enabled(tab, id));
        // The Yap message row is gated by the switch as well, although it is not in the options
        // list above.
        assertFalse(enabled(tab, R.id.checkNotificationsYapMessage));
    }

    @Test
    public void oldMessageSyncSavesAndRestartsTheSync() throws Exception {
        PreferenceStorage.SaveSyncOld(app(), false);
        host.open();
        SyncFragment tab = host.tab(SyncFragment.class);
        assertFalse(checked(tab, R.id.checkSync));

        // Turning old-message sync on restarts the sync, which a fresh run confirms, and enables
        // its Wi-Fi-only row.
        tapAndAwaitSyncRun(tab, R.id.checkSync);
        assertTrue(PreferenceStorage.GetSyncOld(app()));
        assertTrue(enabled(tab, R.id.checkSyncWifi));
        host.tap(tab, R.id.checkSyncWifi);
        // Compared with the box rather than a fixed value, since only the box and the preference
        // agreeing is asserted.
        assertEquals(checked(tab, R.id.checkSyncWifi), PreferenceStorage.GetSyncOldWifiOnly(app()));

        // A second tap turns old-message sync off, restarts the sync again and disables the
        // Wi-Fi-only row.
        tapAndAwaitSyncRun(tab, R.id.checkSync);
        assertFalse(PreferenceStorage.GetSyncOld(app()));
        assertFalse(enabled(tab, R.id.checkSyncWifi));
    }

    @Test
    public void yapModeAndItsOptionsSaveAndScheduleARun() throws Exception {
        PreferenceStorage.SaveJabberMode(app(), false);
        host.open();
        SyncFragment tab = host.tab(SyncFragment.class);

        tapAndAwaitSyncRun(tab, R.id.checkJabberMode);
        assertTrue(PreferenceStorage.GetJabberMode(app()));
        // Each toggle of Yap mode shows a toast naming its new state.
        assertEquals("Turning Yap Mode on", ShadowToast.getTextOfLatestToast());
        tapAndAwaitSyncRun(tab, R.id.checkJabberMode);
        assertFalse(PreferenceStorage.GetJabberMode(app()));
        assertEquals("Turning Yap Mode off", ShadowToast.getTextOfLatestToast());

        // Hiding the Yap notification needs both auto Yap mode and the persistent notification.
        assertTrue(checked(tab, R.id.checkAutoYapMode) && checked(tab, R.id.checkJabberModeNotification));
        host.tap(tab, R.id.checkAutoYapMode);
        // Unchecking auto Yap mode saves false and disables the hide row; checking it again
        // enables the hide row.
        assertFalse(PreferenceStorage.GetAutoYappyWiFi(app()));
        assertFalse(enabled(tab, R.id.checkHideYapNotification));
        host.tap(tab, R.id.checkAutoYapMode);
        assertTrue(enabled(tab, R.id.checkHideYapNotification));
        host.tap(tab, R.id.checkHideYapNotification);
        assertEquals(checked(tab, R.id.checkHideYapNotification), PreferenceStorage.GetAutoYappyHideNotification(app()));
        host.tap(tab, R.id.checkJabberModeNotification);
        // Turning off the persistent notification disables the hide row again, even though auto
        // Yap mode is on.
        assertFalse(PreferenceStorage.GetJabberModePersistNotifications(app()));
        assertFalse(enabled(tab, R.id.checkHideYapNotification));
    }

    @Test
    public void notificationSyncNeedsNotificationAccess() throws Exception {
        host.open();
        SyncFragment tab = host.tab(SyncFragment.class);
        // Without notification access, the tap is refused: the box and the preference stay off and
        // a dialog explains why.
        host.tap(tab, R.id.checkSyncNotifications);
        assertFalse(checked(tab, R.id.checkSyncNotifications));
        assertFalse(PreferenceStorage.GetSyncNotifications(app()));
        assertEquals("Must Enable Notificaiton Access", shadowOf(dialog()).getTitle());
        // The dialog's negative button opens the system's notification listener settings.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SettingsHost.idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(host.activity).getNextStartedActivity().getAction());

        // Listing this package's listener component in enabled_notification_listeners grants
        // access, so the next tap is accepted.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                app().getPackageName() + "/com.midador.yappy.services.YappyNotificationListener");
        host.tap(tab, R.id.checkSyncNotifications);
        assertTrue(checked(tab, R.id.checkSyncNotifications));
        assertTrue(PreferenceStorage.GetSyncNotifications(app()));
        // The Notifications button opens the same system settings directly.
        host.tap(tab, R.id.btnNotifications);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    List<ShadowAlarmManager.ScheduledAlarm> pingAlarms() {
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // Alarms set with a listener have no PendingIntent operation, hence the null check; the
        // rest are kept only when their saved intent targets NetworkPinger.
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.operation != null
                && NetworkPinger.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void logEventsWritesTheLogThatEmailLogAttaches() throws Exception {
        host.open();
        AdvancedFragment tab = host.tab(AdvancedFragment.class);
        // Logging starts off, so Email log has no file to attach and only shows a toast.
        assertFalse(checked(tab, R.id.checkLogEvents));
        host.tap(tab, R.id.btnEmailLog);
        assertEquals("No log exists", ShadowToast.getTextOfLatestToast());

        host.tap(tab, R.id.checkLogEvents);
        // The flag must land in both stores: PreferenceStorage through an instance and
        // SharedLibraryPreferences through its static method.
        assertTrue(new PreferenceStorage().GetLogEvents(app()));
        assertTrue(SharedLibraryPreferences.GetLogEvents(app()));
        // smsObserver is a private static field that is set once the services have started;
        // waiting for it gives a baseline to compare after the restart.
        waitFor("the services", 10, () -> ReflectionHelpers.getStaticField(ServiceManager.class, "smsObserver") != null);
        Object observer = ReflectionHelpers.getStaticField(ServiceManager.class, "smsObserver");
        host.tap(tab, R.id.btnRestartService);
        assertEquals("Service restarted", ShadowToast.getTextOfLatestToast());
        // A restart replaces the observer with a new instance and schedules the job with
        // ServiceManager.JOB_ID.
        assertNotSame(observer, ReflectionHelpers.getStaticField(ServiceManager.class, "smsObserver"));
        assertTrue(app().getSystemService(JobScheduler.class).getAllPendingJobs().stream().anyMatch(j -> j.getId() == ServiceManager.JOB_ID));

        // The log sits under external storage; finding the restart line proves the log is written
        // while the box is on.
        File log = new File(Environment.getExternalStorageDirectory(), "Android/data/com.midador.endlessjabber/log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("ServiceManager| Restarting synchronization services"));
        host.tap(tab, R.id.btnEmailLog);
        // Email log sends an ACTION_SEND addressed to support, with the same log file as its
        // stream.
        Intent mail = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theAdvancedBoxesShowTheStoredStateAndPingFollowsItsBox() throws Exception {
        PreferenceStorage.SaveLogEvents(app(), true);
        PreferenceStorage.SavePingNetwork(app(), true);
        host.open();
        AdvancedFragment tab = host.tab(AdvancedFragment.class);
        assertTrue(checked(tab, R.id.checkLogEvents));
        assertTrue(checked(tab, R.id.checkPingNetwork));
        // Ping is stored as on before opening, so an alarm targeting NetworkPinger appears once
        // the services start; the test waits for it.
        waitFor("the ping alarm", 10, () -> !pingAlarms().isEmpty());

        host.tap(tab, R.id.checkPingNetwork);
        // Both stores must read false; either one left true fails the assertion.
        assertFalse(new PreferenceStorage().GetPingNetwork(app()) || SharedLibraryPreferences.GetPingNetwork(app()));
        assertTrue(pingAlarms().isEmpty());
        host.tap(tab, R.id.checkPingNetwork);
        // Exactly one alarm: turning ping on again schedules a single alarm.
        assertEquals(1, pingAlarms().size());

        int[] plain = {R.id.checkLowMemory, R.id.checkIntegration, R.id.checkMMSWarning, R.id.checkWifiWarning};
        // Read before tapping, so each of the four preferences can be checked to have flipped
        // whatever its default was.
        boolean[] before = {PreferenceStorage.GetLowMemory(app()), PreferenceStorage.GetEnableIntegration(app()),
                PreferenceStorage.GetShowMMSWarning(app()), PreferenceStorage.GetShowWifiWarning(app())};
        for (int id : plain) host.tap(tab, id);
        assertArrayEquals(new boolean[] {!before[0], !before[1], !before[2], !before[3]},
                new boolean[] {PreferenceStorage.GetLowMemory(app()), PreferenceStorage.GetEnableIntegration(app()),
                        PreferenceStorage.GetShowMMSWarning(app()), PreferenceStorage.GetShowWifiWarning(app())});
    }

    @Test
    public void reVerifyGoesBackToThePhoneStepAndUnlinkAsksFirst() throws Exception {
        host.open();
        AdvancedFragment tab = host.tab(AdvancedFragment.class);
        host.tap(tab, R.id.btnUnlink);
        assertEquals("Disconnect", shadowOf(dialog()).getTitle());
        assertEquals("Disconnect device", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Cancelling the confirmation leaves the token and the screen as they were.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(PreferenceStorage.GetToken(app()));
        assertFalse(host.activity.isFinishing());

        // Re-verify clears the verified flag, finishes this screen and starts IntroActivity.
        host.tap(tab, R.id.checkReVerify);
        assertFalse(PreferenceStorage.GetPhoneVerified(app()));
        assertTrue(host.activity.isFinishing());
        Intent wizard = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), wizard.getComponent().getClassName());
        // Opening the intro with that same intent lands on the phone step.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, wizard).setup().get();
        SettingsHost.idle();
        assertTrue(intro.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PhoneSetupFragment);
    }

    @Test
    public void theRowsShowTheirLabelsAndOnlyButtonsHideTheirBox() throws Exception {
        host.open();
        AdvancedFragment tab = host.tab(AdvancedFragment.class);
        SettingsCheckbox log = host.box(tab, R.id.checkLogEvents), unlink = host.box(tab, R.id.btnUnlink);
        // A checkbox row shows its label, its sub-label, its box and the top separator, with the
        // bottom separator invisible. A button row makes its box INVISIBLE and shows the bottom
        // separator.
        assertEquals("Log events", ((TextView) log.findViewById(R.id.textLarge)).getText().toString());
        assertEquals("Write a debug log on this phone", ((TextView) log.findViewById(R.id.textSmall)).getText().toString());
        assertEquals(View.VISIBLE, log.findViewById(R.id.checkBox1).getVisibility());
        assertEquals(View.VISIBLE, log.findViewById(R.id.separatorTop).getVisibility());
        assertEquals(View.INVISIBLE, log.findViewById(R.id.separatorBottom).getVisibility());
        assertEquals("Disconnect device", ((TextView) unlink.findViewById(R.id.textLarge)).getText().toString());
        assertEquals(View.INVISIBLE, unlink.findViewById(R.id.checkBox1).getVisibility());
        assertEquals(View.VISIBLE, unlink.findViewById(R.id.separatorBottom).getVisibility());
    }

    @Test
    public void aTabletHasNoSyncTabNorThePhoneOnlyRows() throws Exception {
        // The tablet override gives three tabs, with Advanced at index 2, and no SyncFragment is
        // created.
        PreferenceStorage.SetTabletOverride(app(), true);
        host.open();
        ViewPager pager = host.activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Advanced", pager.getAdapter().getPageTitle(2));
        assertTrue(host.activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof SyncFragment));
        AdvancedFragment advanced = host.tab(AdvancedFragment.class);
        // The phone-only rows, the messenger switch and the message total are GONE on a tablet.
        for (int id : new int[] {R.id.checkIntegration, R.id.checkMMSWarning, R.id.checkReVerify, R.id.checkLowMemory}) {
            assertEquals(View.GONE, host.box(advanced, id).getVisibility());
        }
        assertEquals(View.GONE, host.box(host.tab(MessengerFragment.class), R.id.checkMessenger).getVisibility());
        assertEquals(View.GONE, host.tab(StatusFragment.class).getView().findViewById(R.id.txtTotalmessages).getVisibility());
    }

    @Test
    public void theLauncherShowsTheHeaderLogoAtTheTitlesHeight() throws Exception {
        TestHost.start();
        // Opens the launcher with no intent, checking only its header.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        SettingsHost.idle();
        TextView title = intro.findViewById(R.id.mainTitle);
        assertNotNull(title.getCompoundDrawables()[0]);
        // The left compound drawable, at index 0, is the logo; its intrinsic height must equal the
        // title's measured height.
        assertEquals(title.getMeasuredHeight(), title.getCompoundDrawables()[0].getIntrinsicHeight());
    }
}
