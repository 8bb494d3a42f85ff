/*
 * Stand-in for the app's web server, the messenger's reads (tablet/GetAccounts, GetConversations,
 * GetConversationUpdate, GetMessages, SetRead, GetLinguistics), the avatar route (avatar/<key>, which
 * yappy ServerCommunicator.GetAvatar calls without a token) and the MMS image route
 * (tablet/mms/<WebID>/<index>, ServerCommunicator.GetMMS); the startup data comes from SyncRoutes.
 * It computes every answer from what
 * StandInServer holds: the accounts are the registered phones of the caller's e-mail, the
 * conversations and messages are what a phone uploaded (Device.messages, DeviceMessage objects)
 * and the sends waiting for it (Device.pickups), the names and pictures are its uploaded contacts
 * (Device.contacts). An image route is published when an answer first names it.
 * The messenger's writes: SendMessage and SendMessageWithAttachment queue the send as the phone's
 * pickup, which is also a message of its conversation and keeps the send's Yap flag;
 * DeleteMessage, DeleteConversation.
 */
package com.midador.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MessengerRoutes {
    /** How many messages one GetMessages answer holds when it is not asked for newer ones only. */
    static final int PAGE = 15;
    static final int MMS_IDS = 1 << 28, PICKUP_IDS = 1 << 29;

    private final StandInServer server;
    /** The read marks the messenger set, by account id and conversation: the newest time read. */
    final Map<String, Long> readUpTo = new ConcurrentHashMap<>();

    private MessengerRoutes(StandInServer server) {
        this.server = server;
    }

    static void install(StandInServer server) {
        MessengerRoutes m = new MessengerRoutes(server);
        // Linguistics are computed from the conversation.
        server.route("tablet/GetLinguistics", (d, b) -> {
            StandInServer.Device account = m.account(d, b);
            return account == null ? StandInServer.BAD : m.linguistics(account, b.path("Contact").asText());
        });
        server.route("tablet/GetAccounts", (d, b) -> m.accounts(d));
        server.route("tablet/GetConversations", (d, b) -> {
            StandInServer.Device account = m.account(d, b);
            if (account == null) return StandInServer.BAD;
            ArrayNode out = StandInServer.JSON.createArrayNode();
            for (List<JsonNode> convo : m.conversations(account).values()) out.add(m.conversation(account, convo, true));
            return out;
        });
        server.route("tablet/GetConversationUpdate", (d, b) -> {
            StandInServer.Device account = m.account(d, b);
            if (account == null) return StandInServer.BAD;
            Map<String, List<JsonNode>> all = m.conversations(account);
            ArrayNode out = StandInServer.JSON.createArrayNode();
            for (String field : new String[]{"Update", "FullUpdate"}) {
                for (JsonNode id : b.path(field)) {
                    List<JsonNode> convo = all.get(id.asText());
                    out.add(convo != null ? m.conversation(account, convo, field.equals("FullUpdate"))
                            : StandInServer.object().put("PhoneRaw", id.asText()).put("LastMessageTime", -1L).put("HasYappy", false));
                }
            }
            return out;
        });
        server.route("tablet/GetMessages", (d, b) -> {
            StandInServer.Device account = m.account(d, b);
            if (account == null) return StandInServer.BAD;
            return m.messages(account, b);
        });
        server.route("tablet/SetRead", (d, b) -> {
            StandInServer.Device account = m.account(d, b);
            if (account == null) return StandInServer.BAD;
            m.readUpTo.merge(uniqueId(account) + "|" + b.path("Contact").asText(), b.path("Time").asLong(), Math::max);
            return StandInServer.GOOD;
        });
        // The messenger's writes: a send joins its conversation as a pickup for the phone (with the
        // picture as its attachment); a deletion removes the message or the conversation.
        for (String send : new String[]{"tablet/SendMessage", "tablet/SendMessageWithAttachment"}) {
            server.route(send, (d, b) -> {
                StandInServer.Device account = m.account(d, b);
                if (account == null) return StandInServer.BAD;
                String id = b.has("AttachmentData") ? CommandRoutes.queuePickup(account, b.path("Contact").asText(), b.path("Message").asText(), null,
                        CommandRoutes.attachment(b.path("AttachmentName").asText(), b.path("AttachmentType").asText(),
                                Base64.getMimeDecoder().decode(b.path("AttachmentData").asText())))
                        : CommandRoutes.queuePickup(account, b.path("Contact").asText(), b.path("Message").asText(), null);
                account.pickups.get(id).put("MessageId", id.hashCode()).put("FromMe", true).put("Time", System.currentTimeMillis())
                        .put("IsMMS", b.has("AttachmentData")).put("YapMessage", b.path("YapMessage").asBoolean());
                return StandInServer.GOOD;
            });
        }
        server.route("tablet/DeleteMessage", (d, b) -> {
            StandInServer.Device account = m.account(d, b);
            if (account == null) return StandInServer.BAD;
            String[] numbers = b.path("Contact").asText().split("\\|");
            for (JsonNode msg : m.conversations(account).getOrDefault(b.path("Contact").asText(), new ArrayList<>())) {
                if (m.message(account, msg, numbers).path("MessageID").asInt() != b.path("MessageID").asInt()) continue;
                account.messages.remove(msg);
                account.pickups.values().remove(msg);
                return StandInServer.GOOD;
            }
            return StandInServer.BAD;
        });
        server.route("tablet/DeleteConversation", (d, b) -> {
            StandInServer.Device account = m.account(d, b);
            if (account == null) return StandInServer.BAD;
            List<JsonNode> convo = m.conversations(account).remove(b.path("Contact").asText());
            if (convo == null) return StandInServer.BAD;
            account.messages.removeAll(convo);
            account.pickups.values().removeAll(convo);
            return StandInServer.GOOD;
        });
    }

    /**
     * Received and sent counts, shares (percent), words a message and the average time taken to
     * answer the other side, from the conversation's messages; the sentiment is left empty.
     */
    ObjectNode linguistics(StandInServer.Device account, String id) {
        int[] count = new int[2], answers = new int[2];
        long[] words = new long[2], waited = new long[2];
        JsonNode previous = null;
        for (JsonNode msg : conversations(account).getOrDefault(id, new ArrayList<>())) {
            int side = msg.path("FromMe").asBoolean() ? 1 : 0;
            String text = msg.path("Message").asText("").trim();
            count[side]++;
            words[side] += text.isEmpty() ? 0 : text.split("\\s+").length;
            if (previous != null && previous.path("FromMe").asBoolean() != (side == 1)) {
                answers[side]++;
                waited[side] += msg.path("Time").asLong() - previous.path("Time").asLong();
            }
            previous = msg;
        }
        ObjectNode out = StandInServer.object();
        for (int side = 0; side < 2; side++) {
            String name = side == 0 ? "Received" : "Sent";
            out.put(name + "Count", count[side]).put(name + "Percent", 100.0 * count[side] / Math.max(1, count[0] + count[1]))
                    .put(name + "AverageWordLength", words[side] / Math.max(1, count[side]))
                    .put(name + "AverageResponseTimeInSec", (int) (waited[side] / Math.max(1, answers[side]) / 1000));
        }
        return out;
    }

    /** The account id the server gives a registered device (its UniqueIdentifier). */
    public static String uniqueId(StandInServer.Device device) {
        return UUID.nameUUIDFromBytes(("device|" + device.token).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The devices the caller may read: the phones registered with its e-mail (and itself). */
    List<StandInServer.Device> accountsOf(StandInServer.Device caller) {
        List<StandInServer.Device> out = new ArrayList<>();
        for (StandInServer.Device d : server.devices.values()) {
            boolean mine = d == caller || (caller.email != null && caller.email.equalsIgnoreCase(d.email));
            if (mine && !d.isTablet) out.add(d);
        }
        out.sort(Comparator.comparing(d -> d.token));
        return out;
    }

    /** The account named by the body's DeviceID, when the caller may read it. */
    StandInServer.Device account(StandInServer.Device caller, JsonNode body) {
        for (StandInServer.Device d : accountsOf(caller)) {
            if (uniqueId(d).equals(body.path("DeviceID").asText())) return d;
        }
        return null;
    }

    Object accounts(StandInServer.Device caller) {
        ArrayNode out = StandInServer.JSON.createArrayNode();
        for (StandInServer.Device d : accountsOf(caller)) {
            out.add(StandInServer.object()
                    .put("Identifier", d.phone != null ? d.phone : "")
                    .put("NickName", d.model != null ? d.model : "Phone")
                    .put("UniqueIdentifier", uniqueId(d))
                    .put("IsThisDevice", d == caller)
                    .put("Avatar", ""));
        }
        return out;
    }

    /** The conversation a phone message belongs to: its address, or a group's addresses. */
    static String conversationOf(JsonNode m) {
        if (m.has("PhoneToSendTo")) return m.path("PhoneToSendTo").asText();
        String group = m.path("GroupAddresses").asText("");
        return m.path("IsGroupMessage").asBoolean() && !group.isEmpty() ? group : m.path("Address").asText();
    }

    /** The account's messages and waiting sends by conversation, newest conversation first. */
    Map<String, List<JsonNode>> conversations(StandInServer.Device account) {
        List<JsonNode> all = new ArrayList<>(account.messages);
        all.addAll(account.pickups.values());
        all.sort(Comparator.comparingLong(m -> -m.path("Time").asLong()));
        Map<String, List<JsonNode>> out = new LinkedHashMap<>();
        for (JsonNode m : all) out.computeIfAbsent(conversationOf(m), k -> new ArrayList<>()).add(0, m);
        return out;
    }

    boolean unread(StandInServer.Device account, String convo, JsonNode m) {
        return !m.path("FromMe").asBoolean() && !m.path("IsRead").asBoolean()
                && m.path("Time").asLong() > readUpTo.getOrDefault(uniqueId(account) + "|" + convo, -1L);
    }

    /** A conversation entry; without names (counters only) unless full. */
    ObjectNode conversation(StandInServer.Device account, List<JsonNode> messages, boolean full) {
        String id = conversationOf(messages.get(0));
        String[] numbers = id.split("\\|");
        int unread = 0, scheduled = 0;
        for (JsonNode m : messages) {
            if (unread(account, id, m)) unread++;
            if (m.has("PhoneToSendTo")) scheduled++;
        }
        boolean hasYappy = false;
        for (StandInServer.Device d : server.devices.values()) {
            hasYappy |= numbers.length == 1 && d.phone != null && samePhone(d.phone, numbers[0]);
        }
        ObjectNode out = StandInServer.object().put("PhoneRaw", id).put("NumScheduled", scheduled)
                .put("LastMessageTime", messages.get(messages.size() - 1).path("Time").asLong())
                .put("NumUnread", unread).put("NumUnreadSMS", unread).put("HasYappy", hasYappy).putNull("LastViewed");
        if (full) {
            ArrayNode names = out.putArray("Names"), avatars = out.putArray("Avatars"),
                    parsed = out.putArray("PhonesParsed"), raw = out.putArray("PhonesRaw");
            for (String number : numbers) {
                JsonNode contact = contactOf(account, number);
                names.add(contact != null ? contact.path("Name").asText(number) : number);
                avatars.add(avatarOf(contact));
                parsed.add(number);
                raw.add(number);
            }
        }
        return out;
    }

    static boolean samePhone(String a, String b) {
        String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
        if (x.isEmpty() || y.isEmpty()) return false;
        return x.equals(y) || (Math.min(x.length(), y.length()) >= 7 && (x.endsWith(y) || y.endsWith(x)));
    }

    /** The phone's uploaded contact with this number, or null. */
    static JsonNode contactOf(StandInServer.Device account, String number) {
        for (JsonNode c : account.contacts.values()) {
            for (JsonNode p : c.path("Phones")) {
                if (samePhone(p.path("Phone").asText(), number)) return c;
            }
        }
        return null;
    }

    /** The avatar key of a contact with a picture (its ContactID), publishing its route; else "". */
    String avatarOf(JsonNode contact) {
        if (contact == null || contact.path("Photo").asText("").isEmpty()) return "";
        String key = contact.path("ContactID").asText();
        byte[] picture = Base64.getMimeDecoder().decode(contact.path("Photo").asText());
        server.openRoute("avatar/" + key, (d, b) -> picture);
        return key;
    }

    Object messages(StandInServer.Device account, JsonNode b) {
        String id = b.path("Contact").asText();
        List<JsonNode> convo = conversations(account).getOrDefault(id, new ArrayList<>());
        boolean newer = !b.path("NewerThan").isNull() && b.has("NewerThan");
        List<JsonNode> picked = new ArrayList<>();
        for (JsonNode m : convo) {
            long t = m.path("Time").asLong();
            if (newer && t <= b.path("NewerThan").asLong()) continue;
            if (!b.path("OlderThan").isNull() && b.has("OlderThan") && t >= b.path("OlderThan").asLong()) continue;
            if (b.path("OnlyUnread").asBoolean() && !unread(account, id, m)) continue;
            picked.add(m);
        }
        if (!newer && picked.size() > PAGE) picked = picked.subList(picked.size() - PAGE, picked.size());
        String[] numbers = id.split("\\|");
        ArrayNode out = StandInServer.JSON.createArrayNode();
        for (JsonNode m : picked) out.add(message(account, m, numbers));
        return out;
    }

    /** A messenger Message from a phone message or a waiting send. */
    ObjectNode message(StandInServer.Device account, JsonNode m, String[] numbers) {
        boolean pickup = m.has("PhoneToSendTo");
        int messageId = pickup ? PICKUP_IDS + (m.path("MessageId").asInt() & (MMS_IDS - 1))
                : (m.path("IsMMS").asBoolean() ? MMS_IDS : 0) + m.path("MessageId").asInt();
        int contactNum = 0;
        for (int i = 0; i < numbers.length; i++) {
            if (!m.path("FromMe").asBoolean() && samePhone(numbers[i], m.path("Address").asText())) contactNum = i;
        }
        List<byte[]> images = new ArrayList<>();
        for (JsonNode a : m.path("MmsAttachments")) {
            if (a.path("FileType").asText("").startsWith("image/")) images.add(Base64.getMimeDecoder().decode(a.path("FileData").asText("")));
        }
        String webId = images.isEmpty() ? null : uniqueId(account) + "-" + messageId;
        for (int i = 0; i < images.size(); i++) {
            byte[] image = images.get(i);
            server.route("tablet/mms/" + webId + "/" + i, (d, b) -> image);
        }
        return StandInServer.object().put("FromMe", m.path("FromMe").asBoolean())
                .put("Text", html(m.path("Message").asText(""))).put("Time", m.path("Time").asLong())
                .put("State", pickup ? 0 : m.path("IsFailed").asBoolean() ? 2 : 1).put("MessageID", messageId)
                .put("ContactNum", contactNum).put("YapMessage", m.path("YapMessage").asBoolean()).put("NumAttachments", images.size())
                .put("IsMMS", m.path("IsMMS").asBoolean()).put("WebID", webId).put("ViewedTime", -1L);
    }

    /** Plain text as the HTML the messenger reads. */
    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>");
    }
}
