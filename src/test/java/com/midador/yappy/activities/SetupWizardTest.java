package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.SetupTracker;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.activities.MainFragment;
import com.midador.endlessjabber.activities.PhoneSetupFragment;
import com.midador.endlessjabber.activities.PhoneVerifyFragment;
import com.midador.endlessjabber.receivers.SMSBroadcastReceiver;
import com.midador.endlessjabber.services.FirebaseInstanceIDService;
import com.midador.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    /**
     * Passed back to the activity as the requested permissions, so its order fixes what
     * answerPermissions refuses by index; for example, index 10 is READ_SMS, which the refusal
     * test expects the error to name.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.INTERNET, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.VIBRATE, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE};

    /**
     * Returned by TestHost.start; tests read the devices it registered and the requests it
     * received.
     */
    StandInServer server;
    IntroActivity activity;
    /**
     * Null until the first launch, which is why teardown and launch both check it before
     * destroying.
     */
    ActivityController<IntroActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void closeTheWizard() {
        // Tests that never launch leave no controller to wind down.
        if (controller != null) controller.pause().stop().destroy();
    }

    Fragment step() {
        // The fragment now in the container; tests tell the current step by its type.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    void launch() {
        // Winds down the previous activity first, so a relaunch within one test leaves only the
        // new one running.
        if (controller != null) controller.pause().stop().destroy();
        // setup() runs create, start and resume; the idle that follows lets posted fragment work
        // finish before step() is read.
        controller = Robolectric.buildActivity(IntroActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        // Looks the view up in the current step, so the id must exist in that fragment's layout or
        // the click throws.
        step().getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog dialog() {
        // Returns whichever dialog was shown last, possibly one from an earlier action, so callers
        // read it right after the action that shows it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String message(AlertDialog dialog) {
        // String.valueOf turns the CharSequence message into a String, giving "null" when there is
        // none.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the launcher and goes through the four slides to the account step. */
    void toAccountStep() throws Exception {
        launch();
        // Each Next moves one slide on, and the fourth passes the last slide so that the activity
        // asks for permissions; the wait succeeds once a requested permission is recorded.
        for (int i = 0; i < 4; i++) click(R.id.btnNext);
        waitFor("the permission request", 5, () -> shadowOf(activity).getLastRequestedPermission() != null);
    }

    /** The system's permission dialog, answered with one refusal or none. */
    void answerPermissions(int refused) {
        // Consumes the permission-request intent the shadow recorded, so later
        // getNextStartedActivity calls see only activities the wizard itself starts.
        shadowOf(activity).getNextStartedActivity();
        // New int arrays are zeroed, and 0 is PERMISSION_GRANTED, so every entry is granted except
        // the refused index; refused = 10 denies READ_SMS alone.
        int[] results = new int[PERMISSIONS.length];
        // Only with no refusal are the permissions also granted in the shadow application, so
        // later permission checks by the app succeed.
        if (refused >= 0) results[refused] = PackageManager.PERMISSION_DENIED;
        else shadowOf(app()).grantPermissions(PERMISSIONS);
        // Invokes the activity's callback directly with request code 100, in place of the system
        // answering.
        activity.onRequestPermissionsResult(100, PERMISSIONS, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device registered as the account step registers it. */
    void register() {
        // Grants the permissions, saves an account address and runs the token refresh, leaving a
        // device on the server keyed by the saved token, as the account step would.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        PreferenceStorage.SaveEmail(app(), "ann@example.com");
        new FirebaseInstanceIDService().onTokenRefresh();
    }

    /** A registered device, then the launcher at the phone step. */
    void toPhoneStep() throws Exception {
        // Registration comes before launch, so the launcher opens at the phone step rather than
        // the slides.
        register();
        launch();
    }

    /** Enters a number on the phone step and confirms it. */
    void enterNumber(String national) {
        ((EditText) step().getView().findViewById(R.id.editTextPhoneNumber)).setText(national);
        // Next asks for confirmation in a dialog, and the positive button accepts the number.
        click(R.id.btnNext);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    StandInServer.Device device() {
        // Looks the device up by the token saved on the phone; null before anything is registered.
        return server.devices.get(PreferenceStorage.GetToken(app()));
    }

    /** The network's part: the SMS that the server sends with the code, as a GSM SMS-DELIVER PDU. */
    static byte[] pdu(String from, String body) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Only digits are encoded; the length byte counts digits, so "+15550000000" gives 11.
        String digits = from.replace("+", "");
        out.write(0);
        out.write(0x04);
        out.write(digits.length());
        out.write(0x91);
        // An odd digit count gets an F filler so the digits fill whole bytes: 11 digits become
        // "15550000000F".
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is written with its digits swapped, as the PDU's semi-octet address needs:
            // "15" becomes 0x51 and the final "0F" becomes 0xF0.
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0);
        out.write(0);
        out.writeBytes(new byte[] {0x62, 0x21, 0x61, 0x41, 0x01, 0x00, 0x00});
        // The body follows, packed by the platform's internal GSM 7-bit alphabet helper.
        out.writeBytes(com.android.internal.telephony.GsmAlphabet.stringToGsm7BitPacked(body));
        return out.toByteArray();
    }

    @Test
    public void aNewPhoneGoesThroughTheWizardToLandingWithTheWalkthrough() throws Exception {
        // An account on the device gives the account step an address to register with; the spinner
        // later lists it.
        shadowOf(AccountManager.get(app())).addAccount(new Account("ann@example.com", "com.google"));
        toAccountStep();
        answerPermissions(-1);
        // With every permission granted, the wizard moves from the slides to the account step.
        assertTrue(step() instanceof MainFragment);

        click(R.id.btnNext);
        // Registration does not finish at the click, so the test waits up to ten seconds for the
        // phone step to appear.
        waitFor("the phone step", 10, () -> step() instanceof PhoneSetupFragment);
        // After registration, the server's record and the saved preferences agree on address,
        // tokens and push id, and the token is marked as sent.
        assertEquals("ann@example.com", device().email);
        assertEquals(device().apiToken, PreferenceStorage.GetAPIToken(app()));
        assertEquals(device().pushId, PreferenceStorage.getRegistrationId(app()));
        assertTrue(PreferenceStorage.GetGCMTokenSent(app()));

        // A national number is entered; the server stores it in international form, "+1
        // 201-555-0123".
        enterNumber("2015550123");
        assertTrue(step() instanceof PhoneVerifyFragment);
        waitFor("the code", 5, () -> !server.received("sms/PhoneVerificationRequest").isEmpty());
        assertEquals("+1 201-555-0123", device().phone);

        // The code arrives as an inbox row rather than a broadcast, from the same sender the
        // receiver test uses, with the server's pending code after the "Yappy: " prefix.
        ContentValues sms = new ContentValues();
        sms.put("address", "+15550000000");
        sms.put("body", "Yappy: " + device().pendingCode);
        sms.put("type", 1);
        app().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        waitFor("Landing", 10, () -> shadowOf(activity).peekNextStartedActivity() != null);

        // Verification ends the wizard by starting Landing, and the server marks the device
        // verified.
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        assertTrue(device().verified);
        // Landing is built from the very intent the wizard started; its first dialog, titled
        // Hello, leads to the notification-listener settings and then to a welcome dialog.
        LandingActivity screen = Robolectric.buildActivity(LandingActivity.class, landing).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", shadowOf(dialog()).getTitle());
        assertTrue(PreferenceStorage.GetEnableMessenger(app()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals("Welcome to Yappy!", shadowOf(dialog()).getTitle());
    }

    @Test
    public void theLauncherRoutesByWhatIsSetUp() throws Exception {
        register();
        // Registered, but with the token not marked as sent, the launcher still opens the phone
        // step and stays open.
        PreferenceStorage.SaveGCMTokenSent(app(), false);
        launch();
        assertTrue(step() instanceof PhoneSetupFragment);
        assertFalse(activity.isFinishing());

        PreferenceStorage.SaveGCMTokenSent(app(), true);
        // Verified with the messenger off: the launcher finishes and hands over to Landing.
        PreferenceStorage.SavePhoneVerified(app(), true);
        PreferenceStorage.SaveEnableMessenger(app(), false);
        launch();
        assertTrue(activity.isFinishing());
        assertEquals(LandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The same with the messenger on goes to the messenger instead.
        PreferenceStorage.SaveEnableMessenger(app(), true);
        launch();
        assertEquals(MessengerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PreferenceStorage.SaveEnableMessenger(app(), false);
        PreferenceStorage.SavePhoneVerified(app(), false);
        // The tablet override reaches the messenger even with the phone unverified and the
        // messenger off.
        PreferenceStorage.SetTabletOverride(app(), true);
        launch();
        assertEquals(MessengerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSlidesGoForwardAndBack() {
        launch();
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.vpPager);
        click(R.id.btnNext);
        click(R.id.btnNext);
        // Pager items count from 0: two Nexts reach 2, and one Previous returns to 1, all within
        // the intro fragment.
        assertEquals(2, pager.getCurrentItem());
        click(R.id.btnPrevious);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(step() instanceof com.midador.yappy.intro.IntroActivityFragment);
    }

    @Test
    public void aRecreatedWizardKeepsItsStep() throws Exception {
        shadowOf(AccountManager.get(app())).addAccount(new Account("ann@example.com", "com.google"));
        toAccountStep();
        // Recreating before the permission answer checks that the new activity takes the result
        // and still lands on the account step.
        activity = controller.recreate().get();
        answerPermissions(-1);
        assertTrue(step() instanceof MainFragment);
        // One entry in the spinner: the single account added before launch.
        assertEquals(1, ((android.widget.Spinner) step().getView().findViewById(R.id.spinner1)).getCount());

        // Back from the account step returns to the slides.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step() instanceof com.midador.yappy.intro.IntroActivityFragment);
    }

    @Test
    public void aRefusedPermissionShowsTheErrorAndEndsTheWizard() throws Exception {
        toAccountStep();
        // Refusing index 10 (READ_SMS) makes the error name that permission, and confirming it
        // finishes the activity.
        answerPermissions(10);
        AlertDialog error = dialog();
        assertEquals("Permission Error", shadowOf(error).getTitle());
        assertTrue(message(error).contains("READ_SMS"));
        press(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAnAccountTheAccountErrorShows() throws Exception {
        toAccountStep();
        answerPermissions(-1);
        // With no account on the device, Next shows the account error and sends the server no
        // registration.
        click(R.id.btnNext);
        assertEquals("Account error", shadowOf(dialog()).getTitle());
        assertTrue(server.received("sms/RegisterToken").isEmpty());
    }

    @Test
    public void anInvalidNumberAsksAndTabletModeGoesToTheMessenger() throws Exception {
        toPhoneStep();
        ((EditText) step().getView().findViewById(R.id.editTextPhoneNumber)).setText("12");
        click(R.id.btnNext);
        assertEquals(activity.getString(R.string.verify_alertNotValid), message(dialog()));
        assertTrue(step() instanceof PhoneSetupFragment);

        // The override, once confirmed, sets the tablet flag and opens the messenger directly.
        click(R.id.btnOverride);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferenceStorage.GetIsTablet(app()));
        assertEquals(MessengerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSmsReceiverVerifiesTheRightCodeOnly() throws Exception {
        toPhoneStep();
        enterNumber("2015550123");
        waitFor("the code", 5, () -> !server.received("sms/PhoneVerificationRequest").isEmpty());
        // One intent is reused for both messages; the second putExtra replaces the pdus.
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");

        received.putExtra("pdus", new Object[] {pdu("+15550000000", "Yappy: 000000")});
        new SMSBroadcastReceiver().onReceive(app(), received);
        // Even the wrong code is sent to the server, and the test waits for that request.
        waitFor("the wrong code", 5, () -> server.requests.stream().anyMatch(r -> r.path.equals("sms/VerifyPhoneNumber")));
        // The short sleep lets the server's answer arrive before the test checks that it left the
        // phone unverified.
        Thread.sleep(300);
        assertFalse(PreferenceStorage.GetPhoneVerified(app()));

        // The right code followed by a period still verifies, so the code is read out of
        // surrounding punctuation.
        received.putExtra("pdus", new Object[] {pdu("+15550000000", "Yappy: " + device().pendingCode + ".")});
        new SMSBroadcastReceiver().onReceive(app(), received);
        waitFor("verification", 5, () -> PreferenceStorage.GetPhoneVerified(app()));
        assertTrue(device().verified);
    }

    @Test
    public void afterTheTimeRunsOutACallVerifies() throws Exception {
        toPhoneStep();
        enterNumber("2015550123");
        // Moving the start time back 241 seconds makes the wizard treat the wait for the SMS as
        // over and offer a call instead.
        SetupTracker.setStartTime(System.currentTimeMillis() - 241000);
        waitFor("the call offer", 5, () -> dialog() != null && "Verification Issue".equals(shadowOf(dialog()).getTitle()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Accepting the offer makes the server record the number it calls from.
        waitFor("the call", 5, () -> device().callFrom != null);

        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // A ringing call from that number completes verification and opens Landing.
        shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, device().callFrom);
        waitFor("Landing", 10, () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(device().verified);
        assertEquals(LandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void landingButtonsOpenWhatTheyName() {
        PreferenceStorage.SaveEnableMessenger(app(), true);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // Building Landing with the messenger on shows the app version text.
        assertTrue(com.midador.stubs.Screen.texts(landing).contains("App version: "));

        landing.findViewById(R.id.layoutText).performClick();
        // The text area opens a VIEW intent, the status button opens setup, and the messenger
        // button opens the messenger.
        assertEquals(Intent.ACTION_VIEW, shadowOf(landing).getNextStartedActivity().getAction());
        landing.findViewById(R.id.btnViewStatus).performClick();
        assertEquals(SetupActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        landing.findViewById(R.id.btnMessenger).performClick();
        assertEquals(MessengerActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        // None of the taps leaves a dialog behind.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
