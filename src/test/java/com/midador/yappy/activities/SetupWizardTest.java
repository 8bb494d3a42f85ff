package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.activities.MainFragment;
import com.midador.endlessjabber.activities.PhoneSetupFragment;
import com.midador.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    static final String[] PERMISSIONS = {
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.INTERNET, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.VIBRATE, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE};

    StandInServer server;
    IntroActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /** Opens the launcher and goes through the four slides to the account step. */
    void toAccountStep() throws Exception {
        activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.btnNext).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor("the permission request", 5, () -> shadowOf(activity).getLastRequestedPermission() != null);
    }

    int[] granted(int refused) {
        int[] results = new int[PERMISSIONS.length];
        if (refused >= 0) results[refused] = PackageManager.PERMISSION_DENIED;
        return results;
    }

    @Test
    public void choosingTheAccountRegistersTheDevice() throws Exception {
        shadowOf(AccountManager.get(app())).addAccount(new Account("ann@example.com", "com.google"));
        toAccountStep();
        shadowOf(app()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(100, PERMISSIONS, granted(-1));
        shadowOf(Looper.getMainLooper()).idle();
        MainFragment account = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        account.getView().findViewById(R.id.btnNext).performClick();
        waitFor("the phone step", 10, () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PhoneSetupFragment);

        StandInServer.Device device = server.devices.get(PreferenceStorage.GetToken(app()));
        assertNotNull(device);
        assertEquals("ann@example.com", device.email);
        assertEquals(device.apiToken, PreferenceStorage.GetAPIToken(app()));
        assertEquals(device.pushId, PreferenceStorage.getRegistrationId(app()));
        assertTrue(PreferenceStorage.GetGCMTOkenSent(app()));
    }
}
