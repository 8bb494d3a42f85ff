package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;

import com.midador.endlessjabber.PhoneHost;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.library.SMSServiceRestarter;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.signalR.JabberMode;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.stubs.StandInServer;
import com.midador.yappy.fragments.AdvancedFragment;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** J18: an unlink by push, by the server's answer or from Settings ▸ Advanced clears what linked the phone. */
@RunWith(RobolectricTestRunner.class)
public class UnlinkTest {
    final SettingsHost host = new SettingsHost();
    StandInServer.Device phone;
    /** Set when the app asks to end its process (the last two unlinks do), which is refused so that the test goes on. */
    static volatile boolean exited;

    @BeforeClass
    public static void refuseTheAppsExit() {
        // Left in place, as an app thread may still ask after a test; the test runner's own exit passes.
        System.setSecurityManager(new SecurityManager() {
            // Installing a manager makes every permission check go through it, so this override
            // lets all of them pass except exit.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) {
                String self = getClass().getName();
                // Exit is allowed when no stack frame comes from a com.midador class other than
                // this manager itself, such as the test runner's own exit; any app or test frame
                // makes it refused.
                if (StackWalker.getInstance().walk(s -> s.noneMatch(f -> f.getClassName().startsWith("com.midador.") && !f.getClassName().equals(self)))) return;
                exited = true;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @Before
    public void linkedPhone() throws Exception {
        exited = false;
        // Each test starts from a device the server knows as linked.
        phone = host.register().device();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        PhoneHost.settle();
    }

    void assertUnlinked() {
        assertNull(PreferenceStorage.GetToken(app()));
        assertNull(PreferenceStorage.GetAPIToken(app()));
        assertFalse(Synchronizer.registered);
        assertTrue(new YappyDatabaseHelper(app()).GetAccounts().isEmpty());
    }

    @Test
    public void anUnlinkPushClearsThePrefsTheLocalDatabaseAndTheHub() throws Exception {
        PreferenceStorage.SaveEnableMessenger(app(), true);
        PreferenceStorage.SaveJabberMode(app(), true);
        // Starts synchronization with the messenger and hub mode on, then waits until the hub
        // holds this phone's connection and accounts are stored, so the unlink has something to
        // clear.
        ServiceManager.checkSynchronizationServices(app(), false);
        waitFor("the hub connection and the messenger's accounts", 20, () -> host.server.hub.connected(phone)
                && !new YappyDatabaseHelper(app()).GetAccounts().isEmpty());

        // The text after the command comes back as the notification's text.
        PhoneHost.push("80|UNLINK|Disconnected on the web");

        assertUnlinked();
        // Hub mode is switched off too, besides what assertUnlinked checks.
        assertFalse(PreferenceStorage.GetJabberMode(app()));
        // The hub is let go: the connection ended, the wake lock it held released.
        waitFor("the hub's disconnection", 20, () -> !host.server.hub.connected(phone));
        assertFalse(JabberMode.isConnecting.get());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Disconnected on the web", shadowOf(app().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void anUnlinkedAnswerUnlinksAndEndsTheApp() throws Exception {
        ServiceManager.checkSynchronizationServices(app(), false);
        waitFor("the first run", 20, () -> Synchronizer.loadedData);

        // Marks the device unlinked on the server, then a ping and the restarter's alarm make the
        // app talk to the server and get that answer.
        phone.unlinked = true;
        PhoneHost.push("81|PING");
        SyncHost.fireAlarm(SMSServiceRestarter.class);
        // Both the exit request and the cleared token are awaited, since they come from app
        // threads.
        waitFor("the unlink", 20, () -> exited && PreferenceStorage.GetToken(app()) == null);
        assertUnlinked();
    }

    @Test
    public void unlinkInTheAdvancedTabAsksThenUnlinksAndEndsTheApp() throws Exception {
        host.open();
        waitFor("the first run", 20, () -> Synchronizer.loadedData);
        PhoneHost.settle();
        host.tap(host.tab(AdvancedFragment.class), R.id.btnUnlink);
        // The exit happens within the click or the idle that follows, so the SecurityException
        // surfaces here.
        assertThrows(SecurityException.class, () -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SettingsHost.idle();
        });
        assertTrue(exited);
        assertUnlinked();
        // Before exiting, the unlink starts the intro activity.
        assertEquals(IntroActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }
}
