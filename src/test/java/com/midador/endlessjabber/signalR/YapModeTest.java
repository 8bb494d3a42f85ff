package com.midador.endlessjabber.signalR;

import static com.midador.endlessjabber.PhoneHost.registerPhone;
import static com.midador.endlessjabber.PhoneHost.settle;
import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.ImageView;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.widgets.EndlessJabberWidget;
import com.midador.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YapModeTest {
    StandInServer server;
    StandInServer.Device device;

    @Before
    public void registeredPhone() throws Exception {
        server = TestHost.start();
        device = registerPhone();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    @Test
    public void aFailedLoginReportsTheErrorAndLeavesYapModeRetryable() throws Exception {
        PreferenceStorage.SaveJabberMode(app(), true);
        PreferenceStorage.SaveToken(app(), "not-registered");
        JabberMode.DoWork(app());
        waitFor("the failed login", 10, () -> !JabberMode.isConnecting.get());
        assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("account/LoginAndroid")));
        assertFalse(server.hub.connected(device));
        assertTrue(PreferenceStorage.GetJabberMode(app()));
    }

    /** What the widget's own click intent delivers. */
    void tap(int id) {
        app().sendBroadcast(new android.content.Intent(app(), EndlessJabberWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}).putExtra("EJ", true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The image the widget shows. */
    static int shown(int id) {
        ImageView image = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id).findViewById(R.id.update);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theWidgetShowsTheHubStateAndATapTogglesYapModeForPro() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(EndlessJabberWidget.class, R.layout.appwidget_provider_layout);
        assertEquals(R.drawable.ic_launcher, shown(id));
        tap(id);
        assertFalse(PreferenceStorage.GetJabberMode(app()));

        PreferenceStorage.SaveIsPro(app(), true);
        tap(id);
        assertTrue(PreferenceStorage.GetJabberMode(app()));
        assertEquals(R.drawable.widget_connecting, shown(id));
        waitFor("the widget to show the hub connected", 20, () -> shown(id) == R.drawable.widget_connected && server.hub.connected(device));

        tap(id);
        assertEquals(R.drawable.ic_launcher, shown(id));
        waitFor("the hub to disconnect", 20, () -> !server.hub.connected(device) && !JabberMode.isConnecting.get());

        // The server no longer knows the phone: the next login fails and the stopped connection shows as an error.
        server.devices.clear();
        tap(id);
        waitFor("the failed login", 20, () -> server.requests.stream().filter(r -> r.path.equals("account/LoginAndroid")).count() == 2
                && !JabberMode.isConnecting.get());
        assertEquals(R.drawable.widget_error, shown(id));
        tap(id);
    }
}
