package com.midador.endlessjabber.sync;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.midador.endlessjabber.PhoneHost;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.receivers.ConnectivityMonitor;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.stubs.StandInServer;
import com.midador.yappy.activities.MessengerActivity;
import com.midador.yappy.activities.MessengerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J16: connectivity changes reach the messenger's banner, and a Wi-Fi that blocks pushes is noticed. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    @Test
    public void theMessengerShowsWhenItIsOfflineAndABlockingWiFiIsReported() throws Exception {
        StandInServer server = TestHost.start();
        MessengerHost.register(server, "15551230000");
        PreferenceStorage.SaveAutoYappyWiFi(app(), false); // warn rather than turn Yap mode on
        ServiceManager.checkSynchronizationServices(app(), false); // as the launcher leaves them
        ActivityController<MessengerActivity> screen = MessengerHost.open(null);
        MessengerActivity messenger = screen.get();
        View banner = messenger.findViewById(R.id.ConnectionNotification);
        TextView text = messenger.findViewById(R.id.ConnectionText);

        // A Wi-Fi that lets pushes through: the pingback push comes, nothing is reported.
        SyncHost.setWifi(true);
        MessengerHost.idle();
        PhoneHost.push("90|GCMPING");
        SyncHost.runWifiTesterSteps();
        assertEquals(1, SyncHost.received(server, "tablet/RequestGCMPingback"));
        assertEquals(0, SyncHost.received(server, "tablet/NotifyBadWifi"));

        // The Wi-Fi goes, then mobile data.
        SyncHost.setWifi(false);
        MessengerHost.idle();
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the offline banner", 10, () -> banner.getVisibility() == View.VISIBLE && text.getText().toString().equals("No Internet Connection"));

        // A Wi-Fi that blocks pushes: back online, no pingback, the bad Wi-Fi is reported.
        SyncHost.setWifi(true);
        waitFor("the connected banner", 10, () -> text.getText().toString().equals("Connected"));
        SyncHost.runWifiTesterSteps();
        assertEquals(1, SyncHost.received(server, "tablet/NotifyBadWifi"));
        assertEquals(1, shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> n.extras.getString("android.text", "").contains("blocking Google Cloud Messaging")).count());

        // The Wi-Fi goes with no other network, and comes back: it is tested again.
        ShadowConnectivityManager cm = shadowOf(app().getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MessengerHost.idle();
        SyncHost.setWifi(true);
        MessengerHost.idle();
        SyncHost.runWifiTesterSteps();
        assertEquals(3, SyncHost.received(server, "tablet/RequestGCMPingback"));

        // A sync run's check reaches no screen that closes before the news does.
        ConnectivityMonitor.Run();
        screen.pause().stop().destroy();
        MessengerHost.idle();
    }
}
