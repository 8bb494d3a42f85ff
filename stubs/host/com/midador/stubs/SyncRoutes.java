/*
 * Stand-in for the server's side of the phone-to-server sync (replaces the app's web server for
 * these calls): it keeps the messages, read marks and contacts the phone uploads
 * (sms/PostDeviceMessage(s), sms/Read, sms/PostContact, sms/RemoveContact) and answers the sync's
 * reads from them (sms/GetStartupData, sms/GetKnownContacts). The other calls
 * a sync run makes (GCMState, PostLocale, PostOSVersion, PostReferrer, SetTabletMode, Ping,
 * PickupQueue, tablet/RequestGCMPingback, tablet/NotifyBadWifi) are kept where they carry a value
 * and acknowledged plainly. An account is Pro when the caller made it so (state(device).pro) or once
 * the device has posted a Play purchase (SettingsRoutes).
 */
package com.midador.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.midador.stubs.StandInServer.Device;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class SyncRoutes {
    /** What the server knows of one device beyond its registration. */
    public static class State {
        public volatile boolean pro;
        /** The OS version the phone last posted; 0 while unknown. */
        public volatile int osVersion;
        public volatile String referrer;
        /** The phone's read marks (ReadStatus objects), by Contact. */
        public final Map<String, JsonNode> readMarks = new ConcurrentHashMap<>();
    }

    private static final Map<Device, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    public static State state(Device device) {
        return STATES.computeIfAbsent(device, d -> new State());
    }

    static void install(StandInServer server) {
        server.route("sms/GCMState", (d, b) -> StandInServer.GOOD);
        server.route("sms/GetStartupData", (d, b) -> {
            State s = state(d);
            long first = -1, last = -1;
            for (JsonNode m : d.messages) {
                long t = m.path("Time").asLong();
                if (first == -1 || t < first) first = t;
                if (t > last) last = t;
            }
            boolean pro = s.pro || !SettingsRoutes.purchases(d).isEmpty();
            ObjectNode data = StandInServer.object().put("IsPro", pro).put("LastMessageTime", last)
                    .put("FirstMessageTime", first).put("Locale", d.locale).put("OSVersion", s.osVersion);
            data.putArray("ReadStatuses").addAll(s.readMarks.values());
            return data;
        });
        server.route("sms/PostDeviceMessage", (d, b) -> {
            keep(d, b);
            return StandInServer.GOOD;
        });
        server.route("sms/PostDeviceMessages", (d, b) -> {
            for (JsonNode m : b.path("Messages")) keep(d, m);
            return StandInServer.GOOD;
        });
        server.route("sms/Read", (d, b) -> {
            state(d).readMarks.put(b.path("Contact").asText(), b);
            return StandInServer.GOOD;
        });
        server.route("sms/PostContact", (d, b) -> {
            d.contacts.put(b.path("ContactID").asText(), b);
            return StandInServer.GOOD;
        });
        server.route("sms/RemoveContact", (d, b) -> {
            d.contacts.remove(b.path("ContactID").asText());
            return StandInServer.GOOD;
        });
        server.route("sms/GetKnownContacts", (d, b) -> {
            ObjectNode answer = StandInServer.object();
            ArrayNode contacts = answer.putArray("Contacts");
            for (JsonNode c : d.contacts.values()) {
                contacts.addObject().put("ContactID", c.path("ContactID").asText()).put("Name", c.path("Name").asText())
                        .put("PicSize", c.path("PicSize").asInt()).set("Phones", c.path("Phones"));
            }
            return answer;
        });
        server.route("sms/PostLocale", (d, b) -> {
            d.locale = b.path("Locale").asText(null);
            return StandInServer.GOOD;
        });
        server.route("sms/PostOSVersion", (d, b) -> {
            state(d).osVersion = b.path("OSVersion").asInt();
            return StandInServer.GOOD;
        });
        server.route("sms/PostReferrer", (d, b) -> {
            state(d).referrer = b.path("Referrer").asText(null);
            return StandInServer.GOOD;
        });
        server.route("sms/SetTabletMode", (d, b) -> {
            d.isTablet = true;
            return StandInServer.GOOD;
        });
        server.route("sms/Ping", (d, b) -> StandInServer.GOOD);
        server.route("sms/PickupQueue", (d, b) -> {
            ObjectNode answer = StandInServer.object();
            answer.putArray("Messages").addAll(d.pickups.keySet().stream()
                    .map(StandInServer.JSON.getNodeFactory()::textNode).toList());
            return answer;
        });
        server.route("tablet/RequestGCMPingback", (d, b) -> StandInServer.GOOD);
        server.route("tablet/NotifyBadWifi", (d, b) -> StandInServer.GOOD);
    }

    /** One copy of each uploaded message (its MessageId, SMS or MMS): a re-upload replaces the older. */
    static void keep(Device d, JsonNode m) {
        synchronized (d.messages) {
            d.messages.removeIf(o -> o.path("MessageId").asLong() == m.path("MessageId").asLong()
                    && o.path("IsMMS").asBoolean() == m.path("IsMMS").asBoolean());
            d.messages.add(m);
        }
    }
}
