package com.midador.endlessjabber.signalR;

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
import com.midador.endlessjabber.services.FirebaseInstanceIDService;
import com.midador.endlessjabber.widgets.EndlessJabberWidget;
import com.midador.stubs.StandInServer;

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
        PreferenceStorage.SaveEmail(app(), "ann@example.com");
        new FirebaseInstanceIDService().onTokenRefresh();
        PreferenceStorage.SavePhoneVerified(app(), true);
        device = server.devices.get(PreferenceStorage.GetToken(app()));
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

    @Test
    public void theWidgetShowsTheHubStateAndATapTogglesYapModeForPro() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        int id = shadowOf(widgets).createWidget(EndlessJabberWidget.class, R.layout.appwidget_provider_layout);
        ImageView image = shadowOf(widgets).getViewFor(id).findViewById(R.id.update);
        assertEquals(R.drawable.ic_launcher, shadowOf(image.getDrawable()).getCreatedFromResId());

        tap(id);
        assertFalse(PreferenceStorage.GetJabberMode(app()));

        PreferenceStorage.SaveIsPro(app(), true);
        tap(id);
        assertTrue(PreferenceStorage.GetJabberMode(app()));
        ImageView shown = shadowOf(widgets).getViewFor(id).findViewById(R.id.update);
        assertEquals(R.drawable.widget_connecting, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }
}
