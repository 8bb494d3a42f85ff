/*
 * Stand-in for the app's SignalR hub and its login, part of the stand-in web server:
 * account/LoginAndroid answers 303 with a session cookie for a token it registered (another status
 * otherwise), and signalr/* speaks the classic ASP.NET SignalR protocol (clientProtocol 1.3) that
 * signalr4j uses: negotiate, the server-sent-events transport, send and abort, for the hub ChatHub.
 * It takes SetDeviceByToken and lets the caller push GCMReplicate(command, time) to a phone.
 */
package com.midador.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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
        if (!loggedIn) {
            reply(ex, 401, "");
        } else if (action.equals("negotiate")) {
            String connectionToken = UUID.randomUUID().toString();
            clients.put(connectionToken, new Client());
            ObjectNode answer = StandInServer.object().put("Url", "/signalr").put("ConnectionToken", connectionToken)
                    .put("ConnectionId", UUID.randomUUID().toString()).put("KeepAliveTimeout", 20.0)
                    .put("DisconnectTimeout", 30.0).put("TryWebSockets", false).put("ProtocolVersion", "1.3");
            reply(ex, 200, answer.toString());
        } else if (client == null) {
            reply(ex, 400, "");
        } else if (action.equals("connect") || action.equals("reconnect")) {
            client.events = ex.stream(200, Map.of("Content-Type", "text/event-stream"));
            event(client, "initialized");
            event(client, "{\"C\":\"d-0\",\"S\":1,\"M\":[]}");
            // Keep-alives: the client reads with a 15 s timeout and expects one within 20 s.
            try {
                while (!client.closed.await(5, TimeUnit.SECONDS)) event(client, "{}");
            } catch (InterruptedException | IOException ended) {
                clients.values().remove(client);
            }
        } else if (action.equals("send")) {
            JsonNode call = StandInServer.JSON.readTree(form(ex.body).get("data"));
            if (call.path("M").asText().equals("SetDeviceByToken")) {
                client.device = server.devices.get(call.path("A").path(0).asText());
            }
            reply(ex, 200, StandInServer.object().put("I", call.path("I").asText()).toString());
        } else if (action.equals("abort")) {
            clients.values().remove(client);
            client.closed.countDown();
            reply(ex, 200, "");
        } else {
            reply(ex, 404, "");
        }
    }

    private static void event(Client client, String data) throws IOException {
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
