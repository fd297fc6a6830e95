/*
 * Each request goes through handle. It answers GET /timeStamp without checking headers, refuses
 * other requests that lack this app's id and token, and hands the rest to route. A null from route
 * becomes 404, and a JsonParseException or ClassCastException from the body becomes 400. route
 * keys devices by the random id it returns at registration, so later device and user calls must
 * carry that id. Event batches are kept only when they hold an events list and a commonParams map.
 * Every request, refused or not, is logged to requests before the reply is written, and events()
 * flattens the kept batches.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the analytics server behind https://bi-test.example/ and https://bi-prod.example/,
 * which can't be had here: a small HTTPS server on 127.0.0.1:port, written from the SDK's
 * requests. It registers devices, keeps the ids, users, payer data, common params and event
 * batches it is sent, serves the params it was started with and its own clock's time, and
 * refuses (401, keeping nothing) an app request whose blitzAppId / blitzAppToken headers are not
 * those of the app it was started with. Its certificate comes from the JVM's default SSL context
 * (javax.net.ssl.keyStore).
 */
public final class BiServer {
    private static final Pattern APP_PATH = Pattern.compile("/app/([^/]+)/(.+)");
    private static final Gson GSON = new Gson();

    private final String appId;
    private final String appToken;
    private final Map<String, String> params;
    private final HttpsServer server;

    /** Registered devices by blitzDeviceId, with the fields sent for them. */
    public final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();
    /** Users by blitzUserId: their device, payer data and common params. */
    public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    /** Each accepted events batch as sent: commonParams and events. */
    public final List<Map<String, Object>> batches = new CopyOnWriteArrayList<>();
    /** Every request as "METHOD host/path status", in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public BiServer(int port, String appId, String appToken, Map<String, String> params)
            throws IOException, NoSuchAlgorithmException {
        this.appId = appId;
        this.appToken = appToken;
        this.params = new HashMap<>(params);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "bi-server-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The events of every accepted batch, in arrival order. */
    public List<Map<String, Object>> events() {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> batch : batches) {
            for (Object event : (List<?>) batch.get("events")) {
                events.add(cast(event));
            }
        }
        return events;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        Object answer;
        try {
            Map<String, Object> body = "POST".equals(method) ? read(exchange) : Collections.emptyMap();
            if ("GET".equals(method) && "/timeStamp".equals(path)) {
                status = 200;
                answer = Collections.singletonMap("epochTime", System.currentTimeMillis() / 1000);
            } else if (!appId.equals(exchange.getRequestHeaders().getFirst("blitzAppId"))
                    || !appToken.equals(exchange.getRequestHeaders().getFirst("blitzAppToken"))) {
                status = 401;
                answer = Collections.singletonMap("error", "unknown app or token");
            } else {
                answer = route(method, path, body);
                status = answer == null ? 404 : 200;
            }
        } catch (JsonParseException | ClassCastException e) {
            status = 400;
            answer = Collections.singletonMap("error", "malformed body");
        }
        requests.add(method + " " + exchange.getRequestHeaders().getFirst("Host") + path + " " + status);
        byte[] bytes = GSON.toJson(answer == null ? Collections.singletonMap("error", "not found") : answer)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to an app request, or null where nothing answers it. */
    private Object route(String method, String path, Map<String, Object> body) {
        if ("GET".equals(method)) {
            return "/params".equals(path) ? params : null;
        }
        if ("/app/device/update".equals(path)) {
            if (body.get("deviceId") == null) {
                return null;
            }
            // The server gives the device an id of its own; the id the app made stays a field.
            String blitzDeviceId = UUID.randomUUID().toString();
            devices.put(blitzDeviceId, kept(body));
            return Collections.singletonMap("blitzDeviceId", blitzDeviceId);
        }
        Matcher matcher = APP_PATH.matcher(path);
        if (!matcher.matches() || !appId.equals(matcher.group(1))) {
            return null;
        }
        String action = matcher.group(2);
        if (action.startsWith("device/")) {
            // device/update, device/updateDeviceId and device/updateAdId keep what they are sent.
            String deviceId = (String) body.get("deviceId");
            Map<String, Object> device = deviceId == null ? null : devices.get(deviceId);
            if (device == null || !action.matches("device/(update|updateDeviceId|updateAdId)")) {
                return null;
            }
            device.putAll(kept(body));
            return deviceAnswer(deviceId);
        }
        if ("events".equals(action)) {
            if (!(body.get("events") instanceof List) || !(body.get("commonParams") instanceof Map)) {
                throw new ClassCastException("events batch without events or commonParams");
            }
            batches.add(body);
            return Collections.singletonMap("received", ((List<?>) body.get("events")).size());
        }
        String userId = (String) body.get("blitzUserId");
        if ("user/update".equals(action)) {
            Object deviceId = body.get("blitzDeviceId");
            if (userId == null || deviceId == null || !devices.containsKey(deviceId)) {
                return null;
            }
            users.computeIfAbsent(userId, id -> Collections.synchronizedMap(new LinkedHashMap<>())).putAll(kept(body));
            return userAnswer(userId);
        }
        Map<String, Object> user = userId == null ? null : users.get(userId);
        if (user == null) {
            return null;
        }
        if ("user/updatePayerData".equals(action)) {
            user.put("payerData", body.get("payerData"));
            return userAnswer(userId);
        }
        if ("user/updateGenericCommonFieldData".equals(action)) {
            Map<String, Object> commonParams = cast(user.computeIfAbsent("commonParams",
                    key -> Collections.synchronizedMap(new LinkedHashMap<>())));
            commonParams.putAll(cast(body.get("commonParams")));
            return userAnswer(userId);
        }
        return null;
    }

    private Map<String, Object> deviceAnswer(String deviceId) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("blitzDeviceId", deviceId);
        Map<String, Object> device = deviceId == null ? null : devices.get(deviceId);
        answer.put("appSpecificDeviceId", device == null ? null : device.get("appSpecificDeviceId"));
        return answer;
    }

    private Map<String, Object> userAnswer(String userId) {
        Map<String, Object> user = users.get(userId);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("blitzAppId", appId);
        answer.put("blitzDeviceId", user.get("blitzDeviceId"));
        answer.put("blitzUserId", userId);
        answer.put("deviceType", user.get("deviceType"));
        return answer;
    }

    /** The body's non-null fields, in a map that may be changed from several threads. */
    private static Map<String, Object> kept(Map<String, Object> body) {
        Map<String, Object> fields = Collections.synchronizedMap(new LinkedHashMap<>());
        body.forEach((key, value) -> {
            if (value != null) {
                fields.put(key, value);
            }
        });
        return fields;
    }

    private static Map<String, Object> read(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            Map<String, Object> body = GSON.fromJson(reader, new TypeToken<Map<String, Object>>() { }.getType());
            if (body == null) {
                throw new JsonParseException("empty body");
            }
            return body;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }
}
