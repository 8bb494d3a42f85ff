/*
 * The stand-in server's transport: one HTTP/1.1 request on its own connection, answered once (or
 * streamed, or upgraded to a WebSocket) and closed. Header names go out exactly as given, as the
 * app's hub login needs.
 */
package com.midador.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Exchange {
    public final String method, path, query, body;
    /** Request headers by lower-case name. */
    private final Map<String, String> headers = new HashMap<>();
    private final Socket socket;
    /** The rest of the connection after the request, e.g. a WebSocket's frames. */
    final InputStream in;

    Exchange(Socket socket) throws IOException {
        this.socket = socket;
        in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = line(in).split(" ");
        method = requestLine[0];
        String target = requestLine[1];
        int q = target.indexOf('?');
        // The raw form: a path such as "//account/LoginAndroid" (base + "/" + path) is no authority.
        path = (q < 0 ? target : target.substring(0, q)).replaceAll("^/+", "");
        query = q < 0 ? null : target.substring(q + 1);
        for (String h = line(in); !h.isEmpty(); h = line(in)) {
            int colon = h.indexOf(':');
            headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    /** Answers with this status, headers and body, and closes the connection. */
    public void send(int status, Map<String, String> responseHeaders, byte[] content) throws IOException {
        Map<String, String> all = new LinkedHashMap<>(responseHeaders);
        all.put("Content-Length", String.valueOf(content.length));
        try (OutputStream out = stream(status, all)) {
            out.write(content);
        }
    }

    /** Writes the status and headers and hands back the open body stream; closing it ends the answer. */
    public OutputStream stream(int status, Map<String, String> responseHeaders) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status < 400 ? " OK" : " Error") + "\r\n");
        for (Map.Entry<String, String> h : responseHeaders.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append(status == 101 ? "\r\n" : "Connection: close\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        return out;
    }
}
