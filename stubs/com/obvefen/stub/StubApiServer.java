/*
 * Stand-in for the ObveFen API server, which cannot be had here: a small HTTP
 * server on loopback (com.sun.net.httpserver) for the tests and the example.
 * It answers the paths the SDK calls from what it receives, and keeps each
 * request it received.
 */
package com.obvefen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubApiServer {

    /** A request the stub received. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String signature;

        Request(String method, String path, Map<String, String> params, String signature) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.signature = signature;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private final HttpServer server;
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, String> sessions = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public StubApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** @return the base URL, to be set as the SDK's api.server.url */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<Request>(received);
        }
    }

    /** @return the last request received on the path, or null */
    public Request last(String path) {
        Request last = null;
        for (Request request : received())
            if (request.path.equals(path))
                last = request;
        return last;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(query == null ? body : query);
        Request request = new Request(method, path, params, exchange.getRequestHeaders().getFirst("X-Signature"));
        received.add(request);

        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String sessionId = cookie != null && cookie.startsWith("session=") ? cookie.substring("session=".length()) : null;
        String answer;
        if (path.matches("/apps/[^/]+/action") && method.equals("POST")) {
            // start: a fresh session; the uuid the device already has, or a new one
            sessionId = UUID.randomUUID().toString();
            String uuid = params.containsKey("device[login]") ? params.get("device[login]") : UUID.randomUUID().toString();
            sessions.put(sessionId, uuid);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + sessionId + "; Path=/");
            // the session id and the status stand under the keys the SDK reads
            answer = "{" + quote("") + ":" + quote(sessionId) + ",\"status\":" + quote("") + ",\"uuid\":" + quote(uuid) + "}";
        } else if (path.equals("/session") && "delete".equals(params.get("_method"))) {
            answer = "{\"ended\":" + quote(sessionId) + ",\"known\":" + (sessions.remove(sessionId) != null) + "}";
        } else if (path.equals("/session") && method.equals("PUT")) {
            answer = "{\"updated\":" + quote(sessionId) + ",\"known\":" + sessions.containsKey(sessionId) + "}";
        } else if (path.equals("/member") && method.equals("PUT")) {
            answer = "{\"opted_out\":" + "1".equals(params.get("member[opted_out]")) + "}";
        } else {
            // install reports, actions: stored above
            answer = "{\"received\":" + params.size() + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
