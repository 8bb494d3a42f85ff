/*
 * Stand-in for the web server's route of the settings screens (replaces the app's web server for
 * this call): sms/PostPurchaseInfo, where the phone reports each Play purchase it holds. The server
 * keeps the purchases each device reported (purchases(device)); every request also stays in the
 * server's log (StandInServer.requests).
 */
package com.midador.stubs;

import com.midador.stubs.StandInServer.Device;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsRoutes {
    private static final Map<Device, List<String>> PURCHASES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The purchase data (Play's purchase JSON, as the phone posted it) this device reported. */
    public static List<String> purchases(Device device) {
        return PURCHASES.computeIfAbsent(device, d -> new CopyOnWriteArrayList<>());
    }

    static void install(StandInServer server) {
        server.route("sms/PostPurchaseInfo", (d, b) -> {
            purchases(d).add(b.path("PurchaseInfo").asText());
            return StandInServer.GOOD;
        });
    }
}
