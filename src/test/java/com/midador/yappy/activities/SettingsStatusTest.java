package com.midador.yappy.activities;

import static com.midador.endlessjabber.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.stubs.BillingStandIn;
import com.midador.stubs.Screen;
import com.midador.stubs.SettingsRoutes;
import com.midador.stubs.ShadowTextFormatTime;
import com.midador.stubs.ShadowUidTrafficStats;
import com.midador.yappy.fragments.StatusFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings ▸ Status (J42) and the Pro subscription through Play billing (J43). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUidTrafficStats.class, ShadowTextFormatTime.class})
public class SettingsStatusTest {
    // Milliseconds in one day, used to back-date rows: 24 * 60 * 60 * 1000 = 86,400,000.
    static final long DAY = 24 * 60 * 60 * 1000L;
    // JUnit builds a new test instance for each test, so each test gets its own host, server,
    // controller and activity.
    final SettingsHost host = new SettingsHost();

    @Before
    public void setUp() throws Exception {
        // Every test starts from a registered, verified device that holds a token, so
        // host.device() can find its record on the server.
        host.register();
    }

    @After
    public void tearDown() {
        host.close();
    }

    // Inserts one text from a fixed sender into the SMS provider; only its type and its date in
    // milliseconds feed the counts on the Status tab.
    static void sms(int type, long date) {
        ContentValues row = new ContentValues();
        row.put("address", "+12015550123");
        row.put("body", "hi");
        row.put("type", type);
        row.put("date", date);
        app().getContentResolver().insert(Uri.parse("content://sms"), row);
    }

    // All text currently shown on the screen, flattened by Screen.texts so that assertions can use
    // contains.
    String texts() {
        return Screen.texts(host.activity);
    }

    StatusFragment status() {
        return host.tab(StatusFragment.class);
    }

    @Test
    public void theStatusTabShowsAccountCountsIntegrationYapAndDataUse() throws Exception {
        // The texts are one, two and twenty days old and the MMS is three days old, so the phone
        // holds 4 messages. With old-message sync on and a Lite account, only the 20-day text
        // falls outside the 14-day window, which gives "Skipped: 1".
        long now = System.currentTimeMillis();
        sms(1, now - DAY);
        sms(2, now - 2 * DAY);
        sms(1, now - 20 * DAY);
        ContentValues mms = new ContentValues();
        mms.put("msg_box", 1);
        // The MMS provider keeps its date in seconds, hence the division by 1000; the SMS rows use
        // milliseconds.
        mms.put("date", (now - 3 * DAY) / 1000);
        app().getContentResolver().insert(Uri.parse("content://mms"), mms);
        PreferenceStorage.SaveSyncOld(app(), true);
        // 3 * 1048576 received bytes show as 3.00 MB, and 1048576 / 2 = 524288 sent bytes show as
        // 0.50 MB.
        ShadowUidTrafficStats.setUidBytes(Process.myUid(), 3 * 1048576L, 1048576L / 2);

        BillingStandIn.install();
        host.open();
        ViewPager pager = host.activity.findViewById(R.id.pager);
        // A phone gets four tabs and the third, at index 2, is Sync; the tablet case in
        // SettingsTabsTest expects three tabs.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Sync", pager.getAdapter().getPageTitle(2));
        // The tab strip's first child holds one label per tab, so child 2 is the Sync label. Its
        // colour must equal the theme's primary text colour.
        TextView syncTab = (TextView) ((ViewGroup) ((ViewGroup) host.activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2);
        assertEquals("Sync", syncTab.getText().toString());
        TypedArray theme = host.activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        assertEquals(theme.getColor(0, Color.TRANSPARENT), syncTab.getCurrentTextColor());
        // A TypedArray from obtainStyledAttributes has to be recycled once it has been read.
        theme.recycle();
        // The counts arrive from background work, so the main looper is run in steps until the
        // line appears.
        SettingsHost.runUntil("the counts", 10, () -> texts().contains("Messages on phone"));
        String shown = texts();
        assertTrue(shown, shown.contains("Account Type: Lite"));
        assertTrue(shown, shown.contains("Messages on phone: 4"));
        assertTrue(shown, shown.contains("Sync queue: "));
        assertTrue(shown, shown.contains("Skipped: 1 - Lite syncs only last 14 days"));
        assertTrue(shown, shown.contains("Phone Number: Verified"));
        assertTrue(shown, shown.contains("Email: ann@example.com"));
        assertTrue(shown, shown.contains("Yap Mode: Off"));
        assertTrue(shown, shown.contains("SMS app integration: None"));
        assertTrue(shown, shown.contains("Data Received: 3.00 MB"));
        assertTrue(shown, shown.contains("Data Sent: 0.50 MB"));

        // Tapping the integration advert opens an offer dialog, and its positive button starts the
        // Play store market link for that app.
        status().getView().findViewById(R.id.txtESMSadvert2).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("EvolveSMS Integration", shadowOf(offer).getTitle());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsHost.idle();
        assertEquals("market://details?id=com.klinker.android.evolve_sms",
                shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    /** Opens the screen on a device with Play's billing service and waits for its answer. */
    void openWithBilling(Intent intent) throws Exception {
        host.open(intent);
        SettingsHost.runUntil("the account type", 10, () -> texts().contains("Account Type:"));
    }

    /** Play's purchase screen as the Upgrade row opened it, or null. */
    ShadowActivity.IntentSenderRequest purchaseScreen() {
        // Null until the activity has started an IntentSender, so a check right after opening
        // tells whether the purchase screen was launched.
        return shadowOf(host.activity).getLastIntentSenderRequest();
    }

    /** Play hands the purchase screen's result back to the screen that opened it. */
    void purchaseResult(int resultCode, Intent data) {
        // The recorded request code is handed back unchanged, so the activity can match the result
        // to its own request.
        shadowOf(host.activity).callOnActivityResult(purchaseScreen().requestCode, resultCode, data);
        SettingsHost.idle();
    }

    boolean upgradeShown() {
        // The Upgrade row is hidden once the account is Pro.
        return host.box(status(), R.id.btnUpgrade).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aCompletedPurchaseMakesTheDeviceProAndIsPosted() throws Exception {
        BillingStandIn billing = BillingStandIn.install();
        openWithBilling(new Intent(app(), SetupActivity.class));
        assertTrue(texts().contains("Account Type: Lite"));

        host.tap(status(), R.id.btnUpgrade);
        // The support library may keep a fragment index in the upper bits of a request code, so
        // only the low 16 bits are compared with 1001.
        assertEquals(1001, purchaseScreen().requestCode & 0xffff);
        assertFalse(PreferenceStorage.GetIsPro(app()));

        // completePurchase builds the data Play returns; its INAPP_PURCHASE_DATA JSON must later
        // appear verbatim among the purchases the server stored.
        Intent bought = billing.completePurchase();
        purchaseResult(Activity.RESULT_OK, bought);
        assertTrue(PreferenceStorage.GetIsPro(app()));
        assertTrue(texts().contains("Account Type: Pro"));
        assertFalse(upgradeShown());
        assertEquals("Thanks for upgrading to Yappy Pro!", ShadowToast.getTextOfLatestToast());
        String purchase = bought.getStringExtra("INAPP_PURCHASE_DATA");
        assertEquals("subpro2", new JSONObject(purchase).getString("productId"));
        host.waitForServer("the purchase", () -> SettingsRoutes.purchases(host.device()).contains(purchase));

        // The next process's first sync run saves the server's Pro flag: it stays Pro.
        int loads = host.server.received("sms/GetStartupData").size();
        // Cleared so that the wait below can tell a fresh load apart from the one already done.
        Synchronizer.loadedData = false;
        ServiceManager.checkSynchronizationServices(app(), false);
        // Both checks are needed: the new request alone could be seen before its response has been
        // saved.
        host.waitForServer("the next sync run", () -> host.server.received("sms/GetStartupData").size() > loads && Synchronizer.loadedData);
        assertTrue(PreferenceStorage.GetIsPro(app()));
    }

    @Test
    public void anUnfinishedPurchaseLeavesTheDeviceLite() throws Exception {
        BillingStandIn.install();
        // The Pro offer (the UPGRADE push, the messenger's banner) opens Play's purchase screen at once.
        openWithBilling(new Intent(app(), SetupActivity.class).putExtra("showPurchase", true));
        assertNotNull(purchaseScreen());

        // Three unfinished shapes are handed back in turn: a cancel with no data, a cancel
        // carrying a response code, and an OK with a nonzero RESPONSE_CODE. None of them may make
        // the device Pro or post purchase info.
        purchaseResult(Activity.RESULT_CANCELED, null);
        purchaseResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        purchaseResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        assertFalse(PreferenceStorage.GetIsPro(app()));
        assertTrue(texts().contains("Account Type: Lite"));
        assertTrue(upgradeShown());
        assertTrue(host.server.received("sms/PostPurchaseInfo").isEmpty());
    }

    @Test
    public void anOwnedSubscriptionMakesTheDeviceProAndIsReportedOnOpening() throws Exception {
        BillingStandIn billing = BillingStandIn.install();
        // Registered as an owned subscription, so the query on opening finds it, shows Pro, and
        // reports this exact JSON to the server.
        String owned = new JSONObject().put("productId", "subpro2").put("purchaseToken", "t1").toString();
        billing.givePurchase("subs", "subpro2", owned, "");

        openWithBilling(new Intent(app(), SetupActivity.class));
        assertTrue(texts().contains("Account Type: Pro"));
        assertFalse(upgradeShown());
        assertTrue(PreferenceStorage.GetIsPro(app()));
        host.waitForServer("the report", () -> SettingsRoutes.purchases(host.device()).contains(owned));
    }

    @Test
    public void withoutPlayBillingTheUpgradeSendsTheUserToTheWebsite() throws Exception {
        // No BillingStandIn is installed, so the billing service cannot start; the tap only shows
        // a toast and launches no purchase screen.
        host.open();
        host.tap(status(), R.id.btnUpgrade);
        assertEquals("Unable to start Google Billing service,  please upgrade from the website", ShadowToast.getTextOfLatestToast());
        assertNull(purchaseScreen());
        assertFalse(PreferenceStorage.GetIsPro(app()));
    }

    @Test
    public void aDeviceTheServerMadeProShowsProWithoutAskingPlay() throws Exception {
        BillingStandIn.install();
        // Marks the server's record as Pro as well as the stored flag, so neither the screen nor a
        // sync run sees a Lite account.
        com.midador.stubs.SyncRoutes.state(com.midador.endlessjabber.TestHost.server.devices.get(PreferenceStorage.GetToken(app()))).pro = true;
        PreferenceStorage.SaveIsPro(app(), true);
        PreferenceStorage.SaveSyncOld(app(), true);
        // With old-message sync on, this 20-day-old text would count as "Skipped" on Lite; on Pro
        // no Skipped line is shown.
        sms(1, System.currentTimeMillis() - 20 * DAY);
        host.open();
        SettingsHost.runUntil("the counts", 10, () -> texts().contains("Messages on phone"));
        assertTrue(texts().contains("Account Type: Pro"));
        assertFalse(texts().contains("Skipped"));
        assertFalse(upgradeShown());
        // With no bound service connections, the screen shows Pro from the stored flag without
        // binding to Play billing.
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
    }
}
