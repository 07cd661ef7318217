package com.dallero.deeplink.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the tracking server, on 127.0.0.1 at a port chosen when it starts. It reads only
 * JSON bodies (415 otherwise) and checks each request's public_key and the HS256 signature of its
 * "data" JWT (401 when either is wrong), then:
 * events are recorded and printed; click issues a dl_click_id for the posted deeplink and keeps
 * the link's query parameters under it; details answers the parameters kept for a dl_click_id, or
 * 404.
 */
public final class TrackingServer {

    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final Map<String, Map<String, String>> clicks = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    private final String apiKey;
    private final byte[] secret;
    private final HttpServer server;

    private TrackingServer(String apiKey, String secret) throws IOException {
        this.apiKey = apiKey;
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracking/", this::handle);
        server.start();
    }

    public static TrackingServer start(String apiKey, String secret) throws IOException {
        return new TrackingServer(apiKey, secret);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Issues a new click ID for the link and keeps the link's own query parameters under it.
     */
    public String click(String deeplink) {
        Map<String, String> params = query(URI.create(deeplink).getRawQuery());
        params.remove("dl_click_id");
        String clickId = UUID.randomUUID().toString();
        clicks.put(clickId, params);
        return clickId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"application/json".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            System.out.println("tracking stand-in: " + path + " refused: not a JSON body");
            answer(exchange, 415, Map.of());
            return;
        }
        Claims claims;
        try {
            if (!apiKey.equals(query(exchange.getRequestURI().getRawQuery()).get("public_key"))) {
                throw new IllegalArgumentException("wrong public_key");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            claims = Jwts.parser().setSigningKey(secret).parseClaimsJws(new JSONObject(body).getString("data")).getBody();
        } catch (Exception e) {
            System.out.println("tracking stand-in: " + path + " refused: " + e.getMessage());
            answer(exchange, 401, Map.of());
            return;
        }
        System.out.println("tracking stand-in: " + path + " " + claims);
        if (path.equals("/tracking/events/")) {
            events.add(new HashMap<String, Object>(claims));
            answer(exchange, 200, Map.of());
        } else if (path.equals("/tracking/click/")) {
            String clickId = click((String) claims.get("deeplink"));
            answer(exchange, 200, Map.of("dl_click_id", clickId, "params", clicks.get(clickId)));
        } else if (path.equals("/tracking/details/") && clicks.containsKey(claims.get("dl_click_id"))) {
            answer(exchange, 200, Map.of("params", clicks.get(claims.get("dl_click_id"))));
        } else {
            answer(exchange, 404, Map.of());
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
        byte[] bytes = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
