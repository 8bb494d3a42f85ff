/*
 * Stand-in for the app's web server (REST sms/*, tablet/*, account/LoginAndroid, avatar and MMS
 * image routes). A small in-memory HTTP server on 127.0.0.1: it keeps what the app posts and
 * answers the app's reads from that; the caller (a test, the start) plays the network's part
 * (reads a verification code, queues a send, pushes a command, unlinks a device). No canned data.
 */
package com.midador.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    /** The system property that points the app's server addresses at this server. */
    public static final String SETTING = "endlessjabber.server";

    public interface Route {
        Object handle(Device device, JsonNode body) throws Exception;
    }

    /** A route that writes its own answer (status, headers, a stream). */
    public interface RawRoute {
        void serve(Exchange exchange) throws IOException;
    }

    /** One registered phone or tablet, keyed by the login token it registered with. */
    public static class Device {
        public String token, apiToken, pushId, email, phone, model, locale;
        public int appVersion, timezoneOffset;
        public boolean isTablet, verified, waitingForCall;
        /** Unlinked on the server's side (the owner disconnected it on the web): its calls are answered "unlinked". */
        public volatile boolean unlinked;
        public String pendingCode, callFrom;
        public final List<JsonNode> callNotices = new CopyOnWriteArrayList<>();
        /** The device's messages as the server knows them: DeviceMessage objects the phone uploaded. */
        public final List<JsonNode> messages = new CopyOnWriteArrayList<>();
        /** The phone's contacts as uploaded (ContactInfo objects), by ContactID. */
        public final Map<String, JsonNode> contacts = new ConcurrentHashMap<>();
        /** Sends waiting for the phone to pick up, by MessageID: PickupMessage objects. */
        public final Map<String, ObjectNode> pickups = new ConcurrentHashMap<>();
    }

    /** One request as the app sent it: its path after the host and its body. */
    public static class Request {
        public final String path, body;
        Request(String path, String body) { this.path = path; this.body = body; }
    }

    static final ObjectMapper JSON = new ObjectMapper();
    static final Object GOOD = JSON.createObjectNode().put("Response", "good");
    static final Object BAD = JSON.createObjectNode().put("Response", "bad");
    static final Object ERROR = JSON.createObjectNode().put("Response", "error");
    static final Object UNLINKED = JSON.createObjectNode().put("Response", "unlinked");

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Raw routes by path prefix. */
    private final Map<String, RawRoute> raw = new ConcurrentHashMap<>();
    /** The SignalR hub and its login. */
    public final HubStandIn hub;
    /** Paths the app calls without an API token. */
    private final java.util.Set<String> open = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();
    private ServerSocket socket;

    public StandInServer() {
        open.add("sms/RegisterToken");
        open.add("sms/GetAPIToken");
        routes.put("sms/RegisterToken", (d, b) -> {
            Device device = devices.computeIfAbsent(b.path("Token").asText(), t -> new Device());
            device.token = b.path("Token").asText();
            device.pushId = b.path("DeviceID").asText(null);
            device.email = b.path("Email").asText(null);
            device.phone = b.path("PhoneNumber").asText(null);
            device.appVersion = b.path("AppVersion").asInt();
            device.model = b.path("DeviceModel").asText(null);
            device.timezoneOffset = b.path("TimezoneOffset").asInt();
            device.locale = b.path("Locale").asText(null);
            device.isTablet = b.path("IsTablet").asBoolean();
            if (device.apiToken == null) device.apiToken = UUID.randomUUID().toString();
            return GOOD;
        });
        routes.put("sms/GetAPIToken", (d, b) -> {
            Device device = devices.get(b.path("Token").asText());
            return device == null || device.unlinked ? BAD : JSON.createObjectNode().put("Token", device.apiToken);
        });
        routes.put("sms/RegisterGCMDeviceWithVersion", (d, b) -> {
            d.pushId = b.path("DeviceID").asText(null);
            d.appVersion = b.path("AppVersion").asInt();
            return GOOD;
        });
        routes.put("sms/PhoneVerificationRequest", (d, b) -> {
            d.phone = b.path("Phone").asText();
            d.pendingCode = String.valueOf(100000 + random.nextInt(900000));
            return GOOD;
        });
        routes.put("sms/VerifyPhoneNumber", (d, b) -> verify(d, d.pendingCode != null
                && d.pendingCode.equals(b.path("Code").asText())));
        routes.put("sms/PhoneVerificationRequestCall", (d, b) -> {
            d.phone = b.path("Phone").asText();
            d.callFrom = "+1555" + (1000000 + random.nextInt(9000000));
            return GOOD;
        });
        routes.put("sms/VerifyPhoneNumberCall", (d, b) -> verify(d, d.callFrom != null
                && d.callFrom.equals(b.path("Number").asText())));
        routes.put("sms/PostCallNotification", (d, b) -> { d.callNotices.add(b); return GOOD; });
        routes.put("sms/PostCallOffNotification", (d, b) -> { d.callNotices.add(b); return GOOD; });
        hub = new HubStandIn(this);
        SyncRoutes.install(this);
        CommandRoutes.install(this);
        SettingsRoutes.install(this);
        MessengerRoutes.install(this);
    }

    private Object verify(Device d, boolean matches) {
        if (matches) d.verified = true;
        return matches ? GOOD : BAD;
    }

    /** Adds or replaces a route, e.g. "sms/PickupQueue". */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Adds a raw route for every path that starts with this prefix. */
    public void raw(String prefix, RawRoute route) {
        raw.put(prefix, route);
    }

    /** Adds or replaces a route that the app calls without an API token. */
    public void openRoute(String path, Route route) {
        routes.put(path, route);
        open.add(path);
    }

    public StandInServer start() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    pool.execute(() -> {
                        try (Socket c = connection) {
                            serve(new Exchange(c));
                        } catch (IOException ignored) {
                            // the app closed the connection
                        }
                    });
                } catch (IOException closed) {
                    return;
                }
            }
        });
        System.setProperty(SETTING, url());
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    public void stop() throws IOException {
        socket.close();
        System.clearProperty(SETTING);
    }

    /** The device that holds this API token, or null. */
    public Device byApiToken(String apiToken) {
        for (Device d : devices.values()) {
            if (apiToken != null && apiToken.equals(d.apiToken)) return d;
        }
        return null;
    }

    /** The bodies the app sent to this path, oldest first. */
    public List<JsonNode> received(String path) {
        List<JsonNode> bodies = new CopyOnWriteArrayList<>();
        for (Request r : requests) {
            try {
                if (r.path.equals(path)) bodies.add(r.body.isEmpty() ? JSON.nullNode() : JSON.readTree(r.body));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return bodies;
    }

    private void serve(Exchange ex) throws IOException {
        requests.add(new Request(ex.path, ex.body));
        for (Map.Entry<String, RawRoute> r : raw.entrySet()) {
            if (ex.path.startsWith(r.getKey())) {
                r.getValue().serve(ex);
                return;
            }
        }
        Route route = routes.get(ex.path);
        int status = 200;
        byte[] out;
        try {
            if (route == null) {
                status = 404;
                out = new byte[0];
            } else {
                JsonNode json = ex.body.isBlank() ? JSON.createObjectNode() : JSON.readTree(ex.body);
                Device device = byApiToken(ex.header("Auth"));
                Object answer = device == null && !open.contains(ex.path) ? ERROR
                        : device != null && device.unlinked ? UNLINKED : route.handle(device, json);
                out = answer instanceof byte[] ? (byte[]) answer
                        : (answer instanceof String ? (String) answer : JSON.writeValueAsString(answer))
                                .getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.send(status, Map.of("Content-Type", "application/json; charset=utf-8"), out);
    }

    static ObjectNode object() {
        return JSON.createObjectNode();
    }
}
