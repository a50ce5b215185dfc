/*
 * Stand-in for the portal server (REST + GraphQL), for local runs and tests only; the real server
 * is not available here. It serves the data file stubs/portal-data.json (system property
 * portal.data overrides the path) and keeps what the app sends in memory: devices, push tokens,
 * profile associations, uploads and admin devices. Logins and admin tokens are a plain sign-in
 * stand-in. "${base}" in the data stands for this server's base URL, e.g.
 * http://127.0.0.1:8765/portal.
 */
package de.lorvenix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PortalStub {

    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** One map per accepted upload: text part name -> value, plus "file.name" and "file.size". */
    public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();
    /** deviceId -> last push token. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** deviceId -> device record (deviceId, appId, secret, pin, connectToken, webToken); not changed after creation. */
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** deviceIds assigned as admin devices over GraphQL. */
    public final Set<String> adminDevices = ConcurrentHashMap.newKeySet();
    /** profile component ref -> deviceIds associated by activation code. */
    public final Map<String, List<String>> profileDevices = new ConcurrentHashMap<>();

    /** Temporary technical users: username -> {password, appId}. */
    private final Map<String, String[]> tempUsers = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The data file's content; tests may change it (and put it back). */
    public final JsonObject data;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private boolean log;

    public PortalStub(int port) {
        this.port = port;
        String file = System.getProperty("portal.data", "stubs/portal-data.json");
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Datendatei nicht lesbar: " + file, e);
        }
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The bound port (useful when constructed with port 0). */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public static void main(String[] args) {
        PortalStub stub = new PortalStub(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        stub.log = true;
        stub.start();
        System.out.println("Portal-Stub läuft auf http://127.0.0.1:" + stub.getPort() + "/portal/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        try {
            Object res = route(ex, ex.getRequestMethod() + " " + (path.startsWith("/portal/") ? path.substring(8) : "-"),
                    path.split("/"), query(ex.getRequestURI().getRawQuery()));
            if (res instanceof String) {
                send(ex, 200, "text/html", (String) res);
            } else {
                send(ex, 200, "application/json", res.toString());
            }
        } catch (Fail f) {
            status = f.status;
            send(ex, status, "application/json", message(f.getMessage()));
        } catch (RuntimeException e) {
            status = 400;
            send(ex, status, "application/json", message("Ungültige Anfrage: " + e));
        } finally {
            if (log) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            }
        }
    }

    private Object route(HttpExchange ex, String r, String[] p, Map<String, String> q) throws IOException {
        // p[0] is "", p[1] "portal", then the segments
        if (r.matches("GET project/[^/]+")) {
            JsonObject app = app(p[3]), spec = new JsonObject();
            for (String k : new String[] {"name", "appColor", "components"}) {
                spec.add(k, app.get(k));
            }
            return spec;
        } else if (r.equals("POST device")) {
            return device(need(q, "appId"), need(q, "deviceId"), need(q, "secret"));
        } else if (r.matches("GET beacons/[^/]+")) {
            return app(p[3]).get("beacons");
        } else if (r.equals("POST pushtoken")) {
            app(need(q, "appId"));
            pushTokens.put(need(q, "deviceId"), need(q, "token"));
            return new JsonObject();
        } else if (r.matches("GET component/(application|profile|upload)/[^/]+")) {
            return component(p[3], p[4]);
        } else if (r.equals("POST profile/associate")) {
            app(need(q, "appId"));
            return associate(need(q, "deviceId"), JsonParser.parseString(body(ex, UTF_8)).getAsJsonObject());
        } else if (r.equals("POST upload")) {
            return upload(ex.getRequestHeaders().getFirst("Content-Type"), body(ex, ISO_8859_1));
        } else if (r.equals("GET admin/login")) {
            return login(ex, need(q, "appId"));
        } else if (r.equals("POST graphql")) {
            return graphql(ex.getRequestHeaders().getFirst("Authorization"), JsonParser.parseString(body(ex, UTF_8)).getAsJsonObject());
        } else if (r.matches("GET pages/[^/]+") && data.getAsJsonObject("pages").has(p[3])) {
            return data.getAsJsonObject("pages").get(p[3]).getAsString();
        }
        throw new Fail(404, "Nicht gefunden");
    }

    private JsonObject device(String appId, String deviceId, String secret) {
        app(appId);
        JsonObject d = devices.computeIfAbsent(deviceId, id -> {
            JsonObject n = new JsonObject();
            n.addProperty("deviceId", id);
            n.addProperty("appId", appId);
            n.addProperty("secret", secret);
            n.addProperty("pin", String.format("%04d", random.nextInt(10000)));
            n.addProperty("connectToken", UUID.randomUUID().toString());
            n.add("webToken", tokenValue(UUID.randomUUID().toString()));
            JsonObject jwt = new JsonObject();
            jwt.addProperty("token", UUID.randomUUID().toString());
            n.add("jwt", jwt);
            return n;
        });
        if (!d.get("secret").getAsString().equals(secret)) {
            throw new Fail(403, "Geräte-Secret passt nicht");
        }
        JsonObject info = d.deepCopy();
        info.remove("secret");
        info.remove("appId");
        return info;
    }

    private JsonObject component(String type, String ref) {
        JsonObject c = get(data.getAsJsonObject("components").getAsJsonObject(type), ref, "Unbekannte Komponente");
        if (type.equals("application")) {
            JsonObject res = new JsonObject();
            res.add("url", c.get("url"));
            return res;
        } else if (type.equals("profile")) {
            JsonObject res = new JsonObject(), profile = new JsonObject();
            res.add("dynamicPageUrl", c.get("dynamicPageUrl"));
            res.add("codeActivation", c.get("codeActivation"));
            profile.add("deviceIds", strings(profileDevices.getOrDefault(ref, List.of())));
            res.add("userProfile", profile);
            return res;
        }
        return c;
    }

    private JsonObject associate(String deviceId, JsonObject body) {
        String code = body.has("activationCode") ? body.get("activationCode").getAsString() : "";
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("components").getAsJsonObject("profile").entrySet()) {
            JsonArray codes = e.getValue().getAsJsonObject().getAsJsonArray("activationCodes");
            if (codes != null && codes.contains(new JsonPrimitive(code))) {
                List<String> ids = profileDevices.computeIfAbsent(e.getKey(), k -> new CopyOnWriteArrayList<>());
                ((CopyOnWriteArrayList<String>) ids).addIfAbsent(deviceId);
                JsonObject profile = new JsonObject();
                profile.add("deviceIds", strings(ids));
                return profile;
            }
        }
        throw new Fail(404, "Unbekannter Aktivierungscode");
    }

    private JsonObject upload(String contentType, String body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0 || !contentType.startsWith("multipart/form-data")) {
            throw new Fail(400, "multipart/form-data erwartet");
        }
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        Map<String, String> u = new LinkedHashMap<>();
        // body holds the raw bytes as ISO-8859-1 chars, so lengths are byte counts
        for (String part : body.split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!name.find()) {
                continue;
            }
            String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher file = FILE_NAME.matcher(part.substring(0, h));
            if (file.find()) {
                u.put(name.group(1) + ".name", file.group(1));
                u.put(name.group(1) + ".size", String.valueOf(value.length()));
            } else {
                u.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
        if (!u.containsKey("file.name")) {
            throw new Fail(400, "Keine Bilddatei im Upload");
        }
        JsonObject c = data.getAsJsonObject("components").getAsJsonObject("upload").getAsJsonObject(u.getOrDefault("componentId", ""));
        if (c == null) {
            throw new Fail(400, "Unbekannte Upload-Komponente");
        }
        int index = Integer.parseInt(u.getOrDefault("recipientIndex", "0"));
        if (index < 0 || index >= Math.max(1, c.has("recipients") ? c.getAsJsonArray("recipients").size() : 0)) {
            throw new Fail(400, "Unbekannter Empfänger");
        }
        uploads.add(u);
        JsonObject res = new JsonObject();
        res.addProperty("status", "ok");
        return res;
    }

    private JsonObject login(HttpExchange ex, String appId) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] user = {"", ""};
        if (auth != null && auth.startsWith("Basic ")) {
            user = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2);
        }
        if (user.length < 2 || !userFor(user[0], appId, user[1])) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"portal\"");
            throw new Fail(401, "Anmeldung fehlgeschlagen");
        }
        JsonObject res = new JsonObject();
        res.addProperty("username", user[0]);
        res.addProperty("connectToken", UUID.randomUUID().toString());
        res.add("webToken", tokenValue(UUID.randomUUID().toString()));
        return res;
    }

    /** True when the user belongs to appId (and, if password is given, has that password). */
    private boolean userFor(String username, String appId, String password) {
        String[] temp = tempUsers.get(username);
        if (temp != null) {
            return temp[1].equals(appId) && (password == null || temp[0].equals(password));
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("username").getAsString().equals(username)) {
                return u.getAsJsonArray("appIds").contains(new JsonPrimitive(appId))
                        && (password == null || u.get("password").getAsString().equals(password));
            }
        }
        return false;
    }

    private JsonObject graphql(String auth, JsonObject req) {
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        JsonObject user = data.getAsJsonObject("adminTokens").getAsJsonObject(token);
        JsonObject res = new JsonObject(), d = new JsonObject();
        if (user == null) {
            res.add("data", JsonNull.INSTANCE);
            res.add("errors", errors("Unbekanntes Token"));
            return res;
        }
        JsonObject vars = req.has("variables") && req.get("variables").isJsonObject() ? req.getAsJsonObject("variables") : new JsonObject();
        String op = req.has("operationName") && !req.get("operationName").isJsonNull() ? req.get("operationName").getAsString() : "";
        String currentAppId = user.get("currentAppId").getAsString();
        res.add("data", d);
        if (op.equals("Whoami")) {
            d.add("user_whoami", typed("User", "username", user.get("username").getAsString(), "currentAppId", currentAppId));
        } else if (op.equals("CurrentProjectSpecification")) {
            JsonObject app = data.getAsJsonObject("apps").getAsJsonObject(vars.get("appId").getAsString());
            d.add("projectSpec_projectSpecification", app == null ? JsonNull.INSTANCE
                    : typed("ProjectSpec", "groupId", app.get("groupId").getAsString(), "portalAppName", app.get("portalAppName").getAsString()));
        } else if (op.equals("AssignAdminDevice")) {
            String appId = vars.get("appId").getAsString(), deviceId = vars.get("deviceId").getAsString();
            JsonObject dev = devices.get(deviceId);
            String error = null;
            if (dev == null || !dev.get("secret").getAsString().equals(vars.get("deviceSecret").getAsString())) {
                error = "Gerät unbekannt oder Secret falsch";
            } else if (!dev.get("appId").getAsString().equals(appId)
                    || !(appId.equals(currentAppId) || userFor(user.get("username").getAsString(), appId, null))) {
                error = "Keine Berechtigung für diese App";
            } else {
                adminDevices.add(deviceId);
            }
            d.addProperty("device_assign_admin_device", error == null);
            if (error != null) {
                res.add("errors", errors(error));
            }
        } else if (op.equals("CreateTemporaryUser")) {
            String name = "temp-" + Integer.toHexString(random.nextInt(0x1000000));
            String password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            tempUsers.put(name, new String[] {password, currentAppId});
            d.add("security_create_temporary_technical_user", typed("TemporaryUser", "username", name, "password", password,
                    "currentAppId", currentAppId));
        } else {
            throw new Fail(400, "Unbekannte Operation: " + op);
        }
        return res;
    }

    private JsonObject app(String appId) {
        return get(data.getAsJsonObject("apps"), appId, "Unbekannte App");
    }

    private static JsonObject get(JsonObject map, String key, String error) {
        if (map == null || !map.has(key)) {
            throw new Fail(404, error);
        }
        return map.getAsJsonObject(key);
    }

    private static JsonObject typed(String type, String... kv) {
        JsonObject o = new JsonObject();
        o.addProperty("__typename", type);
        for (int i = 0; i < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o;
    }

    private static JsonObject tokenValue(String value) {
        JsonObject t = new JsonObject();
        t.addProperty("tokenValue", value);
        return t;
    }

    private static JsonArray strings(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    private static JsonArray errors(String text) {
        JsonArray errors = new JsonArray();
        errors.add(JsonParser.parseString(message(text)));
        return errors;
    }

    private static String message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o.toString();
    }

    private static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isBlank()) {
            throw new Fail(400, "Parameter fehlt: " + key);
        }
        return v;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }
        return q;
    }

    /** The request body; ISO-8859-1 keeps every byte as one char (multipart text is re-decoded as UTF-8). */
    private static String body(HttpExchange ex, Charset charset) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), charset);
    }

    private void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.replace("${base}", "http://127.0.0.1:" + getPort() + "/portal").getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }
}
