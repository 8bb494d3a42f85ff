/*
 * Stand-in for the web server's routes that carry the server's requests to the phone and the
 * phone's reports: the pickup queue (sms/PickupQueue, sms/PickupMessage, sms/ConfirmMMSSend,
 * sms/ConfirmMMSFail) and the device reports that push commands ask for (PostBatteryStatus,
 * PostTimezone, PostLocale, Ping, PostPurchaseInfo, PostNotification, PostNotificationCancel).
 * Installed by StandInServer; every request stays in the server's log (StandInServer.requests).
 * A send waits in Device.pickups from queuePickup (the caller's or a route's) until the phone
 * confirms it sent or failed.
 */
package com.midador.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

public class CommandRoutes {

    static void install(StandInServer server) {
        server.route("sms/PickupQueue", (d, b) -> {
            ObjectNode answer = StandInServer.object();
            ArrayNode ids = answer.putArray("Messages");
            d.pickups.keySet().forEach(ids::add);
            return answer;
        });
        server.route("sms/PickupMessage", (d, b) -> {
            ObjectNode pickup = d.pickups.get(b.path("MessageID").asText());
            return pickup == null ? StandInServer.BAD : pickup;
        });
        server.route("sms/ConfirmMMSSend", (d, b) -> confirm(d, b));
        server.route("sms/ConfirmMMSFail", (d, b) -> confirm(d, b));
        server.route("sms/PostTimezone", (d, b) -> {
            d.timezoneOffset = b.path("Offset").asInt();
            return StandInServer.GOOD;
        });
        server.route("sms/PostLocale", (d, b) -> {
            d.locale = b.path("Locale").asText(null);
            return StandInServer.GOOD;
        });
        for (String report : new String[] {"PostBatteryStatus", "Ping", "PostPurchaseInfo", "PostNotification", "PostNotificationCancel"}) {
            server.route("sms/" + report, (d, b) -> StandInServer.GOOD);
        }
    }

    /** A confirmed send leaves the queue; an id that was never queued is refused. */
    private static Object confirm(StandInServer.Device d, JsonNode b) {
        return d.pickups.remove(b.path("MessageID").asText()) == null ? StandInServer.BAD : StandInServer.GOOD;
    }

    /**
     * Queues a send for this phone to pick up, as the server does when someone sends from the web
     * or a tablet: to phone (numbers joined with '|'), the text, an MMS subject or null, and any
     * attachments (see attachment). Returns the pickup's MessageID.
     */
    public static String queuePickup(StandInServer.Device device, String phone, String text, String subject, ObjectNode... attachments) {
        String id = UUID.randomUUID().toString();
        ObjectNode pickup = StandInServer.object();
        pickup.put("MessageID", id);
        pickup.put("Message", text);
        pickup.put("PhoneToSendTo", phone);
        pickup.put("MmsSubject", subject);
        ArrayNode files = pickup.putArray("MmsAttachments");
        for (ObjectNode a : attachments) files.add(a);
        device.pickups.put(id, pickup);
        return id;
    }

    /** One attachment of a pickup: its file name, MIME type and bytes (sent as base64). */
    public static ObjectNode attachment(String fileName, String fileType, byte[] data) {
        return StandInServer.object().put("FileName", fileName).put("FileType", fileType).put("FileData", data);
    }
}
