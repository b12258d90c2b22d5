// Stand-in for the app's backend server (the JSON/HTTP API that ServiceImpl calls, normally at
// https://video.service.example/app/). A small in-process HTTP server with real in-memory state;
// it also hosts the files the app downloads. Used by the tests and the start command only.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves {@code POST /app/<path>} (JSON body, reply {"code":..,"msg":..,"result":..}) through a
 * map path → {@link Handler}, and {@code GET /files/<name>} for hosted files. Handlers run one at a
 * time (under this object's lock), so state needs no further locking.
 */
public final class BackendServer {
    public static final int OK = 0;
    public static final int FAIL = 1;             // a business rule refused; msg says why
    public static final int BAD_REQUEST = 400;    // body is not JSON, or a field is missing
    public static final int NOT_FOUND = 404;
    public static final int BAD_METHOD = 405;
    public static final int SERVER_ERROR = 500;
    public static final int LOGIN_TIMEOUT = 2909; // no valid token

    /** One endpoint: returns the "result" (JSONObject, JSONArray, String or null; byte[] = a file sent as it is) or throws ApiException. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** A reply with a non-zero code; the message is shown to the user by the app. */
    public static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int code;

        public ApiException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static ApiException fail(String msg) {
        return new ApiException(FAIL, msg);
    }

    /** One API request: path, raw body and the "token"/"version" headers. */
    public final class Call {
        public final String path, body, token, version;
        /** The body as sent (a multipart upload carries bytes that are not text). */
        public byte[] bytes;
        private JSONObject json;

        Call(String path, String body, String token, String version) {
            this.path = path;
            this.body = body;
            this.token = token;
            this.version = version;
        }

        /** The body as a JSON object (an empty body counts as {}); otherwise BAD_REQUEST. */
        public JSONObject json() {
            if (json == null) {
                try {
                    json = body.isBlank() ? new JSONObject() : new JSONObject(body);
                } catch (JSONException e) {
                    throw new ApiException(BAD_REQUEST, "请求参数格式错误");
                }
            }
            return json;
        }

        /** A required non-empty string field. */
        public String str(String key) {
            String v = json().optString(key, "");
            if (v.isEmpty()) {
                throw new ApiException(BAD_REQUEST, "缺少参数：" + key);
            }
            return v;
        }

        /** A required int field. */
        public int num(String key) {
            try {
                return json().getInt(key);
            } catch (JSONException e) {
                throw new ApiException(BAD_REQUEST, "参数错误：" + key);
            }
        }

        /** The agent logged in with this call's token; LOGIN_TIMEOUT when there is none. */
        public Accounts.Agent user() {
            return accounts.agentByToken(token);
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> faults = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Accounts accounts;
    private final Orders orders;

    // What app/version/update answers; versionCode 1 with no url = the installed app is current.
    private int versionCode = 1;
    private String apkUrl = "", apkMd5 = "", aiFileUrl = "", aiFileMd5 = "", asrFileUrl = "", asrFileMd5 = "";

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        accounts = new Accounts(this, readResource("agents.json"));
        orders = new Orders(this, readResource("orders.json"));
        route("app/version/update", this::versionUpdate);
        new Creation(this, orders);
        new Uploads(this, orders);
        new Speech(this, orders);
        new LicenceServer(this);
        new Remote(this, orders);
        new Pop(this);
        new Phases(this, orders);
    }

    // ---- Java API for tests and the console ----

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in cannot start on port " + port, e);
        }
    }

    public String baseUrl() {
        return root() + "app/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Adds or replaces the endpoint for POST <base><path>. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Hosts bytes at GET /files/<name> and returns the absolute URL. */
    public String hostFile(String name, byte[] bytes) {
        files.put(name, bytes.clone());
        return root() + "files/" + name;
    }

    /** Makes app/version/update offer this version, its APK hosted here with its md5. */
    public synchronized void setAppVersion(int versionCode, byte[] apk) {
        this.versionCode = versionCode;
        apkUrl = apk == null ? "" : hostFile("app-" + versionCode + ".apk", apk);
        apkMd5 = apk == null ? "" : md5Hex(apk);
    }

    /**
     * Hosts the AI model and the ASR file that app/version/update names (null = none), packed in
     * one resource zip that both addresses name, with the md5 of each file as it unpacks.
     */
    public synchronized void setResourceFiles(byte[] aiFile, byte[] asrFile) {
        String url = aiFile == null && asrFile == null ? "" : hostFile("resource.zip", Speech.resourcePackage(aiFile, asrFile));
        aiFileUrl = aiFile == null ? "" : url;
        aiFileMd5 = aiFile == null ? "" : md5Hex(aiFile);
        asrFileUrl = asrFile == null ? "" : url;
        asrFileMd5 = asrFile == null ? "" : md5Hex(asrFile);
    }

    /** The 6-digit code in the last SMS sent to this phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return accounts.lastSmsCode(phone);
    }

    /** Makes every SMS code sent so far expired. */
    public synchronized void expireSmsCodes() {
        accounts.expireSmsCodes();
    }

    /** Invalidates every login token (the next call that needs one gets 2909). */
    public synchronized void revokeTokens() {
        accounts.revokeTokens();
    }

    /** An order's state, one of {@link Orders#STATES} (wait2Record ... revoked), or null if there is none. */
    public synchronized String orderState(long orderRecordId) {
        return orders.state(orderRecordId);
    }

    /** Moves an order to a state of {@link Orders#STATES}; "rejected" without reasons = re-record it whole. */
    public synchronized void setOrderState(long orderRecordId, String state) {
        orders.setState(orderRecordId, state);
    }

    /** Rejects an order: orderStatus 2 = re-record it whole, 1 = add the phases; then phase, reason pairs. */
    public synchronized void rejectOrder(long orderRecordId, int orderStatus, String... phaseAndReason) {
        orders.reject(orderRecordId, orderStatus, phaseAndReason);
    }

    /** Everything the server logged: "[sms] ..." texts and one "[api] path -> code msg" per call. */
    /** The next call to the path fails on the server's side with the message, as a server fault would. */
    public void failNext(String path, String msg) {
        faults.put(path, msg);
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in: " + s.baseUrl());
    }

    // ---- helpers for handlers ----

    void log(String line, boolean print) {
        log.add(line);
        if (print) {
            System.out.println(line);
        }
    }

    /** {k1, v1, k2, v2, ...} as a JSONObject. */
    public static JSONObject obj(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- endpoints kept here ----

    private synchronized Object versionUpdate(Call c) {
        c.str("deviceType");
        c.str("deviceId");
        return obj("versionCode", versionCode, "url", apkUrl, "md5", apkMd5,
                "aiFileUrl", aiFileUrl, "aiFileMd5", aiFileMd5, "asrFileUrl", asrFileUrl, "asrFileMd5", asrFileMd5);
    }

    // ---- HTTP ----

    private String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/app/")) {
                api(ex, path.substring("/app/".length()));
            } else if (path.startsWith("/files/") && files.containsKey(path.substring("/files/".length()))) {
                if ("GET".equals(ex.getRequestMethod())) {
                    reply(ex, 200, "application/octet-stream", files.get(path.substring("/files/".length())));
                } else {
                    replyJson(ex, 405, BAD_METHOD, "请求方法错误", null);
                }
            } else {
                replyJson(ex, 404, NOT_FOUND, "资源不存在", null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            replyJson(ex, 500, SERVER_ERROR, "服务器内部错误", null);
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        Handler handler = routes.get(path);
        if (handler == null) {
            log("[api] " + path + " -> " + NOT_FOUND, false);
            replyJson(ex, 404, NOT_FOUND, "接口不存在：" + path, null);
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            replyJson(ex, 405, BAD_METHOD, "请求方法错误", null);
            return;
        }
        byte[] bytes = ex.getRequestBody().readAllBytes();
        String body = new String(bytes, StandardCharsets.UTF_8);
        Call call = new Call(path, body, ex.getRequestHeaders().getFirst("token"),
                ex.getRequestHeaders().getFirst("version"));
        call.bytes = bytes;
        int code = OK;
        String msg = "成功";
        Object result = null;
        synchronized (this) {
            try {
                String fault = faults.remove(path);
                if (fault != null) {
                    throw new ApiException(SERVER_ERROR, fault);
                }
                result = handler.handle(call);
            } catch (ApiException e) {
                code = e.code;
                msg = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                code = SERVER_ERROR;
                msg = "服务器内部错误";
            }
        }
        log("[api] " + path + " -> " + code + (code == OK ? "" : " " + msg), false);
        if (code == OK && result instanceof byte[]) { // a file, e.g. order/tts/v3's zip
            reply(ex, 200, "application/zip", (byte[]) result);
            return;
        }
        replyJson(ex, 200, code, msg, result);
    }

    private static void replyJson(HttpExchange ex, int status, int code, String msg, Object result) throws IOException {
        byte[] bytes = obj("code", code, "msg", msg, "result", result).toString().getBytes(StandardCharsets.UTF_8);
        reply(ex, status, "application/json;charset=utf-8", bytes);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    /** A data file of this package from the class path, with its leading "//" comment lines removed. */
    static String readResource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("stub/backend/" + name + " is not on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*//.*$", "");
        }
    }
}
