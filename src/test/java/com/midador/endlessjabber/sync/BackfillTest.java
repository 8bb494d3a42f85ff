package com.midador.endlessjabber.sync;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.SyncHost;
import com.midador.endlessjabber.TestHost;
import com.midador.endlessjabber.library.NetworkPinger;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: the back-fill of old messages, on Wi-Fi only when the setup said so. */
@RunWith(RobolectricTestRunner.class)
public class BackfillTest {
    static final long DAY = 86400000L;
    StandInServer server;
    StandInServer.Device phone;

    List<String> uploaded() {
        List<String> texts = new ArrayList<>();
        for (JsonNode m : phone.messages) texts.add(m.path("Message").asText());
        return texts;
    }

    @Test
    public void oldMessagesOfTheLastFourteenDaysAreUploadedOnceWiFiIsUp() throws Exception {
        server = TestHost.start();
        long now = System.currentTimeMillis();
        SyncHost.putSms("+15550001111", "last week", 1, now - 7 * DAY, true);
        SyncHost.putSms("+15550001111", "last month", 1, now - 30 * DAY, true);
        // The setup's choice: old messages too, on Wi-Fi only.
        PreferenceStorage.SaveSyncOld(app(), true);
        PreferenceStorage.SaveSyncOldWifiOnly(app(), true);
        PreferenceStorage.SaveSyncOldComplete(app(), false);
        phone = SyncHost.register("ann@example.com");

        ServiceManager.checkSynchronizationServices(app(), false);
        waitFor("the first run", 20, () -> Synchronizer.loadedData && SyncHost.received(server, "sms/PickupQueue") > 0);
        Thread.sleep(1500);
        assertEquals(List.of(), uploaded());

        SyncHost.setWifi(true);
        SyncHost.fireAlarm(NetworkPinger.class);
        waitFor("the back-fill", 20, () -> !uploaded().isEmpty());
        SyncHost.fireAlarm(NetworkPinger.class);
        waitFor("the back-fill's end", 20, () -> PreferenceStorage.GetSyncOldComplete(app()));

        assertEquals(List.of("last week"), uploaded());
    }
}
