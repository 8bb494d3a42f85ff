/*
 * Stand-in for the app's SignalR hub and its login, part of the stand-in web server:
 * account/LoginAndroid answers 303 with a session cookie for a token it registered (another status
 * otherwise), and signalr/* speaks the classic ASP.NET SignalR protocol (clientProtocol 1.3) that
 * signalr4j uses: negotiate, the WebSocket and server-sent-events transports, send and abort, for the
 * hub ChatHub. It takes SetDeviceByToken and lets the caller push GCMReplicate(command, time) to a
 * phone. signalr4j 2.0.4 tries WebSockets first and does not fall back when that attempt fails (its
 * WebSocket start never fails: the close ends the whole connection), so the WebSocket is served.
 */
package com.midador.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HubStandIn {
    /** One connected phone: its event stream and the device it said it is. */
    static class Client {
        OutputStream events;
        boolean webSocket;
        StandInServer.Device device;
        int messageId;
        final CountDownLatch closed = new CountDownLatch(1);
    }

    private final StandInServer server;
    /** Login sessions: cookie value to the token that logged in. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Connections by their connection token. */
    private final Map<String, Client> clients = new ConcurrentHashMap<>();

    HubStandIn(StandInServer server) {
        this.server = server;
        server.raw("account/LoginAndroid", this::login);
        server.raw("signalr/", this::signalr);
    }

    /** True while a phone that called SetDeviceByToken for this device has its stream open. */
    public boolean connected(StandInServer.Device device) {
        return clients.values().stream().anyMatch(c -> c.device == device);
    }

    /** Calls GCMReplicate(command, time) on every connection of the device; false if none. */
    public boolean replicate(StandInServer.Device device, String command, String time) throws IOException {
        boolean sent = false;
        for (Client c : clients.values()) {
            if (c.device != device) continue;
            ObjectNode call = StandInServer.object().put("H", "ChatHub").put("M", "GCMReplicate");
            call.putArray("A").add(command).add(time);
            ObjectNode message = StandInServer.object().put("C", "d-" + (++c.messageId));
            message.putArray("M").add(call);
            event(c, message.toString());
            sent = true;
        }
        return sent;
    }

    private void login(Exchange ex) throws IOException {
        String token = form(ex.body).get("token");
        if (token == null || !server.devices.containsKey(token)) {
            reply(ex, 401, "Unknown token");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, token);
        ex.send(303, Map.of("Set-Cookie", ".ASPXAUTH=" + session + "; path=/; HttpOnly", "Location", "/"), new byte[0]);
    }

    private void signalr(Exchange ex) throws IOException {
        String cookie = String.valueOf(ex.header("Cookie"));
        boolean loggedIn = sessions.keySet().stream().anyMatch(s -> cookie.contains(".ASPXAUTH=" + s));
        Map<String, String> query = form(ex.query);
        Client client = clients.get(String.valueOf(query.get("connectionToken")));
        String action = ex.path.substring("signalr/".length());
        // The WebSocket client sends no cookie: a connection token stands for the login it was negotiated with.
        if (action.equals("negotiate") ? !loggedIn : client == null) {
            reply(ex, 401, "");
        } else if (action.equals("negotiate")) {
            String connectionToken = UUID.randomUUID().toString();
            clients.put(connectionToken, new Client());
            ObjectNode answer = StandInServer.object().put("Url", "/signalr").put("ConnectionToken", connectionToken)
                    .put("ConnectionId", UUID.randomUUID().toString()).put("KeepAliveTimeout", 20.0)
                    .put("DisconnectTimeout", 30.0).put("TryWebSockets", true).put("ProtocolVersion", "1.3");
            reply(ex, 200, answer.toString());
        } else if (action.equals("connect") || action.equals("reconnect")) {
            client.webSocket = "webSockets".equals(query.get("transport"));
            if (client.webSocket) {
                client.events = ex.stream(101, Map.of("Upgrade", "websocket", "Connection", "Upgrade",
                        "Sec-WebSocket-Accept", accept(ex.header("Sec-WebSocket-Key"))));
                new Thread(() -> frames(client, new DataInputStream(ex.in)), "stand-in-hub-socket").start();
            } else {
                client.events = ex.stream(200, Map.of("Content-Type", "text/event-stream"));
                event(client, "initialized");
            }
            event(client, "{\"C\":\"d-0\",\"S\":1,\"M\":[]}");
            // Keep-alives: the client reads with a 15 s timeout and expects one within 20 s.
            try {
                while (!client.closed.await(5, TimeUnit.SECONDS)) event(client, "{}");
                if (client.webSocket) frame(client, 8, new byte[] {3, (byte) 0xE8});
            } catch (InterruptedException | IOException ended) {
                // the phone went away
            } finally {
                clients.values().remove(client);
            }
        } else if (action.equals("send")) {
            reply(ex, 200, invoke(client, form(ex.body).get("data")));
        } else if (action.equals("abort")) {
            clients.values().remove(client);
            client.closed.countDown();
            reply(ex, 200, "");
        } else {
            reply(ex, 404, "");
        }
    }

    /** A hub method call from the phone; answers with the call's id. */
    private String invoke(Client client, String data) throws IOException {
        JsonNode call = StandInServer.JSON.readTree(data);
        if (call.path("M").asText().equals("SetDeviceByToken")) {
            client.device = server.devices.get(call.path("A").path(0).asText());
        }
        return StandInServer.object().put("I", call.path("I").asText()).toString();
    }

    /** Reads the phone's WebSocket frames (masked, unfragmented) until it closes. */
    private void frames(Client client, DataInputStream in) {
        try {
            while (true) {
                int opcode = in.readUnsignedByte() & 0x0F, length = in.readUnsignedByte() & 0x7F;
                if (length == 126) length = in.readUnsignedShort();
                else if (length == 127) length = (int) in.readLong();
                byte[] mask = new byte[4], data = new byte[length];
                in.readFully(mask);
                in.readFully(data);
                for (int i = 0; i < length; i++) data[i] ^= mask[i % 4];
                if (opcode == 8) break;
                if (opcode == 9) frame(client, 10, data);
                if (opcode == 1) frame(client, 1, invoke(client, new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ended) {
            // the connection closed
        }
        client.closed.countDown();
    }

    private static String accept(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An unmasked WebSocket frame of up to 64 KB. */
    private static void frame(Client client, int opcode, byte[] payload) throws IOException {
        synchronized (client) {
            client.events.write(0x80 | opcode);
            if (payload.length < 126) {
                client.events.write(payload.length);
            } else {
                client.events.write(new byte[] {126, (byte) (payload.length >> 8), (byte) payload.length});
            }
            client.events.write(payload);
            client.events.flush();
        }
    }

    private static void event(Client client, String data) throws IOException {
        if (client.webSocket) {
            frame(client, 1, data.getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (client) {
            client.events.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
            client.events.flush();
        }
    }

    private static void reply(Exchange ex, int status, String body) throws IOException {
        ex.send(status, Map.of("Content-Type", "application/json; charset=utf-8"), body.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }
}
