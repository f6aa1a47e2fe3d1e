/*
 * Stand-in for the app's own HTTP API (ZenvafenApi: the robot, upload and MQTT-area services),
 * run on this machine with the JDK's HTTP server on localhost:ServerSettings.PORT. Every call is
 * answered from the state it keeps (ServerState): accounts, verification codes, sessions, watches,
 * bindings, settings, histories, policies, ads and uploaded files. It also speaks for the server on
 * the MQTT broker (ServerLink): it forwards commands to watches and pushes their answers to the
 * app.
 *
 * Requests: POST <template path><ApiName> with a JSON body (single quotes accepted); the reply is
 * {"code":200,"state":..,"msg":..,"d":<data>} as ZenvafenApi.ResultCallback.parseResult reads it.
 * GetUrl_V4 answers {"code":0,"data":<AES of the area list keyed with the request's x-sign>}.
 * Uploads are multipart posts answered {"State":"ok","uuid":..}; downloads are GET <download>/<uuid>.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class ApiServer {
    private static ApiServer shared;

    /** Replies the watch-bound setters give once the command is on its way to the watch. */
    static final String COMMAND_SUBMITTED = "命令提交成功";
    static final String DEVICE_OFFLINE = "设备不在线";
    static final String MODIFIED = "修改成功";

    public final int port;
    /** What the server holds; null in a view of a server another class loader started. */
    public final ServerState state;
    private final HttpServer http;
    private ServerLink link;

    private ApiServer(int port) throws IOException {
        this.port = port;
        this.remote = null;
        this.state = new ServerState();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        }));
    }

    /**
     * The one server of this JVM on the port of the setting, with its MQTT side on the shared
     * mosquitto, started on first use. Robolectric loads test classes once per sandbox, so a
     * server started from another class loader is reached through a handle kept in the system
     * properties (JDK types only); such a view has no state field and works through the methods.
     */
    @SuppressWarnings("unchecked")
    public static synchronized ApiServer shared() throws IOException, InterruptedException {
        if (shared == null) {
            synchronized (System.class) {
                Object handle = System.getProperties().get(HANDLE);
                if (handle instanceof BiFunction) {
                    shared = new ApiServer((BiFunction<String, Object, Object>) handle);
                } else {
                    ApiServer server = start(ServerSettings.PORT, MqttBroker.shared().url());
                    Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
                    System.getProperties().put(HANDLE, (BiFunction<String, Object, Object>) server::operate);
                    shared = server;
                }
            }
        }
        return shared;
    }

    private static final String HANDLE = "stubs.server.ApiServer.handle";
    private final BiFunction<String, Object, Object> remote;

    /** A view of the server another class loader started. */
    private ApiServer(BiFunction<String, Object, Object> remote) {
        this.port = ServerSettings.PORT;
        this.remote = remote;
        this.http = null;
        this.state = null;
    }

    private Object operate(String op, Object arg) {
        synchronized (state) {
            switch (op) {
                case "brokerUrl": return state.brokerUrl;
                case "code": return state.codes.get((String) arg);
                case "minVersion": state.minVersionCode = (Integer) arg; return null;
                case "ads": state.adsPlans.add(JsonParser.parseString((String) arg).getAsJsonObject()); return null;
                default: throw new IllegalArgumentException(op);
            }
        }
    }

    /** Apps with a lower version code are told to update (R_IsForcedUpdate, login state 4). */
    public void setMinVersionCode(int versionCode) {
        if (remote != null) remote.apply("minVersion", versionCode); else operate("minVersion", versionCode);
    }

    /** Publishes an ad plan (entity AdsPlan as JSON) to Get_APP_Advertisement_V3. */
    public void addAdsPlan(String planJson) {
        if (remote != null) remote.apply("ads", planJson); else operate("ads", planJson);
    }

    /** Starts a server on port whose area list names brokerUrl (tcp://host:port). */
    public static ApiServer start(int port, String brokerUrl) throws IOException {
        ApiServer server = null;
        // another JVM on this machine (a parallel test run) may hold the port for a while
        for (int i = 0; server == null; i++) {
            try {
                server = new ApiServer(port);
            } catch (java.net.BindException busy) {
                if (i >= 240) throw busy;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw busy;
                }
            }
        }
        server.state.brokerUrl = brokerUrl;
        server.http.start();
        server.link = new ServerLink(server.state, brokerUrl);
        server.link.connect();
        return server;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (link != null) link.close();
    }

    public String brokerUrl() {
        return (String) (remote != null ? remote.apply("brokerUrl", null) : operate("brokerUrl", null));
    }

    /** The last verification code this server "mailed" to an e-mail address or phone number. */
    public String lastVerificationCode(String target) {
        return (String) (remote != null ? remote.apply("code", target) : operate("code", target));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.split("/");
            List<String> segs = new ArrayList<>();
            for (String p : parts) if (!p.isEmpty()) segs.add(URLDecoder.decode(p, "UTF-8"));
            if (segs.size() < 2 || !"zenvafen".equals(segs.get(0))) {
                send(ex, 404, "text/plain", "no such service".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String service = segs.get(1);
            String api = segs.size() > 2 ? segs.get(segs.size() - 1) : "";
            byte[] body = readAll(ex.getRequestBody());
            switch (service) {
                case "download":
                    download(ex, api);
                    return;
                case "upload":
                    upload(ex, body);
                    return;
                case "mqtt":
                    serverAreas(ex, api);
                    return;
                case "robot":
                    robot(ex, api, body);
                    return;
                default:
                    send(ex, 404, "text/plain", "no such service".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void robot(HttpExchange ex, String api, byte[] raw) throws IOException {
        JsonObject params = parseParams(new String(raw, StandardCharsets.UTF_8));
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) params.addProperty(URLDecoder.decode(kv.substring(0, i), "UTF-8"),
                        URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        Call call = new Call(api, params, ex.getRequestHeaders().getFirst("Cookie"),
                ex.getRequestHeaders().getFirst("VersionCode"));
        if (Handlers.OPEN.contains(api)) {
            synchronized (state) {
                String user = state.sessionUser(call.cookie);
                call.session = user == null ? "" : user;
            }
        }
        if (!Handlers.OPEN.contains(api)) {
            synchronized (state) {
                call.session = state.sessionUser(call.cookie);
            }
            if (call.session == null || call.session.isEmpty()) {
                // ResultCallback.onError treats a 401 as an expired session and logs out
                send(ex, 401, "text/plain; charset=UTF-8", "未授权的访问,请先登录".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        Reply reply;
        synchronized (state) {
            reply = new Handlers(state, link).handle(call);
        }
        if (reply == null) {
            send(ex, 404, "text/plain", ("unknown api " + api).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (reply.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", "ZSESSION=" + reply.cookie + "; Path=/");
        }
        if (reply.httpCode != 200) {
            send(ex, reply.httpCode, "text/plain; charset=UTF-8", reply.msg.getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject root = new JsonObject();
        root.addProperty("code", reply.code);
        root.addProperty("state", reply.state);
        root.addProperty("msg", reply.msg);
        root.add("d", reply.data == null ? JsonNull.INSTANCE : reply.data);
        sendJson(ex, root);
    }

    /** GetUrl family: the area list, AES-encrypted with the x-sign the app computed. */
    private void serverAreas(HttpExchange ex, String api) throws IOException {
        if (!api.startsWith("GetUrl")) {
            send(ex, 404, "text/plain", ("unknown api " + api).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String appId = ex.getRequestHeaders().getFirst("x-app-id");
        String nonce = ex.getRequestHeaders().getFirst("x-nonce");
        String sign = ex.getRequestHeaders().getFirst("x-sign");
        JsonObject root = new JsonObject();
        String text = String.format("x-ak=%s&x-app-id=%s&x-nonce=%s", ServerSettings.ACCESS_KEY, appId, nonce);
        byte[] expected = md5(text.getBytes(StandardCharsets.UTF_8));
        if (sign == null || appId == null || nonce == null
                || !Base64.getEncoder().encodeToString(expected).equals(sign)) {
            root.addProperty("code", 1);
            root.addProperty("msg", "sign error");
            sendJson(ex, root);
            return;
        }
        JsonArray areas;
        synchronized (state) {
            areas = state.serverAreas();
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(expected, "AES"));
            byte[] enc = cipher.doFinal(areas.toString().getBytes(StandardCharsets.UTF_8));
            root.addProperty("code", 0);
            root.addProperty("msg", "ok");
            root.addProperty("data", Base64.getEncoder().encodeToString(enc));
        } catch (Exception e) {
            throw new IOException(e);
        }
        sendJson(ex, root);
    }

    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JsonObject root = new JsonObject();
        List<byte[]> files = new ArrayList<>();
        if (type != null && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).trim();
            if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
            files = Multipart.fileParts(body, boundary);
        } else if (body.length > 0) {
            files.add(body);
        }
        if (files.isEmpty()) {
            root.addProperty("code", 200);
            root.addProperty("State", "fail");
            root.addProperty("msg", "no file");
        } else {
            String uuid;
            synchronized (state) {
                uuid = state.storeFile(files.get(0));
                for (int i = 1; i < files.size(); i++) state.storeFile(files.get(i));
            }
            root.addProperty("code", 200);
            root.addProperty("State", "ok");
            root.addProperty("uuid", uuid);
        }
        sendJson(ex, root);
    }

    private void download(HttpExchange ex, String id) throws IOException {
        byte[] data;
        synchronized (state) {
            data = state.files.get(id);
        }
        if (data == null) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        } else {
            // the file's MD5, which the app checks a download against
            ex.getResponseHeaders().set("Filecheck", HexFormat.of().formatHex(md5(data)));
            send(ex, 200, "application/octet-stream", data);
        }
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject parseParams(String text) {
        text = text.trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (Exception ignored) {
            // form-encoded bodies below
        }
        JsonObject o = new JsonObject();
        for (String kv : text.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                try {
                    o.addProperty(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                } catch (Exception ignored) {
                    // skipped
                }
            }
        }
        return o;
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, JsonObject root) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", root.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // a HEAD request is answered with the headers alone
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, body.length == 0 || head ? -1 : body.length);
        if (body.length > 0 && !head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** One API call: its name, parameters (keys matched without regard to case) and session. */
    static class Call {
        final String api;
        final JsonObject params;
        final String cookie;
        final int versionCode;
        String session;

        Call(String api, JsonObject params, String cookie, String versionCode) {
            this.api = api;
            this.params = params;
            this.cookie = cookie;
            int v = 0;
            try {
                if (versionCode != null) v = Integer.parseInt(versionCode.trim());
            } catch (NumberFormatException ignored) {
                // stays 0
            }
            this.versionCode = v;
        }

        JsonElement get(String name) {
            return get(params, name);
        }

        static JsonElement get(JsonObject o, String name) {
            if (o == null) return null;
            JsonElement e = o.get(name);
            if (e != null) return e;
            for (Map.Entry<String, JsonElement> en : o.entrySet()) {
                if (en.getKey().equalsIgnoreCase(name)) return en.getValue();
            }
            return null;
        }

        String str(String... names) {
            for (String n : names) {
                JsonElement e = get(n);
                if (e != null && !e.isJsonNull()) {
                    return e.isJsonPrimitive() ? e.getAsString() : e.toString();
                }
            }
            return "";
        }

        boolean bool(String name, boolean def) {
            JsonElement e = get(name);
            if (e == null || e.isJsonNull()) return def;
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
            String s = e.getAsString().toLowerCase(Locale.ROOT);
            return s.equals("true") || s.equals("1");
        }

        /** The watch serial, under any of the spellings the callers use. */
        String serial() {
            return str("Serialnumber", "SerialNumber", "Sreialnumber", "_id", "DevId");
        }
    }

    /** What a handler answers. */
    static final class Reply {
        int httpCode = 200;
        int code = 200;
        int state = 0;
        String msg = "ok";
        JsonElement data;
        String cookie;

        static Reply ok(JsonElement data) {
            Reply r = new Reply();
            r.data = data;
            return r;
        }

        static Reply ok(String data) {
            return ok(new JsonPrimitive(data));
        }

        static Reply error(int code, String msg) {
            Reply r = new Reply();
            r.code = code;
            r.msg = msg;
            return r;
        }

        static Reply http(int httpCode, String msg) {
            Reply r = new Reply();
            r.httpCode = httpCode;
            r.msg = msg;
            return r;
        }

        Reply withState(int state) {
            this.state = state;
            return this;
        }
    }
}
