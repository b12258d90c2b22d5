// Part of the stand-in for the app's backend server: video uploads. auth/sts hands out temporary
// object-storage credentials and object keys; the same server acts as the object storage (OSS)
// endpoint the real OSS SDK uploads to (path style /<bucket>/<key>: multipart upload, list parts,
// abort); order/submit takes the recorded order once its video is stored.
package stub.backend;

import static stub.backend.BackendServer.fail;
import static stub.backend.BackendServer.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Upload state. API calls run under the BackendServer lock; the storage requests take that lock
 * too, so all state is guarded by it.
 */
public final class Uploads {
    public static final String BUCKET = "video-records";
    static final long STS_TTL_MILLIS = 60 * 60_000L;
    static final long MIN_PART_SIZE = 100 * 1024; // every part but the last, as OSS requires
    /** The sub-resources that OSS V1 signatures cover (those the app's requests use). */
    private static final List<String> SIGNED_PARAMS = List.of("partNumber", "uploadId", "uploads");
    private static final Map<BackendServer, Uploads> BY_SERVER = new ConcurrentHashMap<>();

    private static final class Credential {
        final String agent, accessKeyId, secret, token;
        long expiresAt;

        Credential(String agent, String accessKeyId, String secret, String token, long expiresAt) {
            this.agent = agent;
            this.accessKeyId = accessKeyId;
            this.secret = secret;
            this.token = token;
            this.expiresAt = expiresAt;
        }
    }

    private record Part(byte[] data, String etag, long time) {
    }

    private static final class Upload {
        final String key;
        final TreeMap<Integer, Part> parts = new TreeMap<>();

        Upload(String key) {
            this.key = key;
        }
    }

    /** An OSS error reply: HTTP status and the <Error> code and message. */
    private static final class OssError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        OssError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final BackendServer server;
    private final HttpServer http;
    private final Orders orders;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Credential> credentials = new HashMap<>(); // by accessKeyId
    private final Map<String, String> issuedKeys = new HashMap<>();      // object key -> agent
    private final Map<String, Upload> uploads = new HashMap<>();         // by uploadId
    private final Map<String, byte[]> objects = new HashMap<>();         // by object key
    private final Map<Long, JSONObject> submissions = new HashMap<>();   // by orderRecordId
    private int keySeq, partRequests, damagedPart;
    private boolean holdParts;
    private int heldParts;

    Uploads(BackendServer server, HttpServer http, Orders orders) {
        this.server = server;
        this.http = http;
        this.orders = orders;
        server.route("auth/sts", this::sts);
        server.route("order/submit", this::submit);
        http.createContext("/" + BUCKET + "/", this::oss);
        BY_SERVER.put(server, this);
    }

    // ---- Java API for tests ----

    /** The uploads part of this server. */
    public static Uploads of(BackendServer server) {
        return BY_SERVER.get(server);
    }

    /** A stored object, or null. */
    public byte[] object(String key) {
        synchronized (server) {
            byte[] data = objects.get(key);
            return data == null ? null : data.clone();
        }
    }

    /** What order/submit took for the order (videoUrl, submitFlag, pictures, video, ...), or null. */
    public JSONObject submission(long orderRecordId) {
        synchronized (server) {
            return submissions.get(orderRecordId);
        }
    }

    /** The nth part upload from now arrives damaged (its bytes no longer match its Content-MD5). */
    public void damagePart(int nth) {
        synchronized (server) {
            damagedPart = partRequests + nth;
        }
    }

    /** While held, part uploads wait on arrival, as on a stalled network; false lets them go on. */
    public void holdParts(boolean hold) {
        synchronized (this) {
            holdParts = hold;
            notifyAll();
        }
    }

    /** How many part uploads are waiting now. */
    public int heldParts() {
        synchronized (this) {
            return heldParts;
        }
    }

    /** Every credential issued so far expires now. */
    public void expireCredentials() {
        synchronized (server) {
            for (Credential c : credentials.values()) {
                c.expiresAt = Math.min(c.expiresAt, System.currentTimeMillis() - 1);
            }
        }
    }

    // ---- endpoints ----

    private Object sts(BackendServer.Call c) {
        String agent = c.user().username;
        int count = c.num("videoUrlNums");
        if (count < 0 || count > 100) {
            throw fail("视频数量错误");
        }
        Credential cred = new Credential(agent, "STS." + randomText(16), randomText(30), randomText(64),
                System.currentTimeMillis() + STS_TTL_MILLIS);
        credentials.put(cred.accessKeyId, cred);
        JSONArray keys = new JSONArray();
        for (int i = 0; i < count; i++) {
            String key = "video/" + agent + "/" + (++keySeq) + ".mp4";
            issuedKeys.put(key, agent);
            keys.put(key);
        }
        return obj("accessKeyId", cred.accessKeyId, "accessKeySecret", cred.secret, "securityToken", cred.token,
                "bucketName", BUCKET, "endpoint", "http://127.0.0.1:" + http.getAddress().getPort(), "videoUrls", keys);
    }

    /**
     * Multipart form: submitFlag 1 (a local recording) or 2 (remote: rciId, aStartTime, bStartTime,
     * videoDuration), videoUrl (the stored object), files jsonData (the take's video JSON, which
     * names the order) and optionally imageData (a zip of the take's pictures).
     */
    private Object submit(BackendServer.Call c) {
        String agent = c.user().username;
        Map<String, byte[]> form = parseMultipart(c.bytes);
        long flag = formLong(form, "submitFlag");
        if (flag != 1 && flag != 2) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "参数错误：submitFlag");
        }
        JSONObject video;
        byte[] json = form.get("jsonData");
        try {
            video = new JSONObject(new String(json == null ? new byte[0] : json, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "缺少参数：jsonData");
        }
        long id = video.optLong("orderRecordId");
        if (!agent.equals(orders.agent(id))) {
            throw fail("订单不存在");
        }
        if (!Orders.WAIT2RECORD.equals(orders.state(id)) && !Orders.REJECTED.equals(orders.state(id))) {
            throw fail("订单状态已变更，不能提交");
        }
        String videoUrl = form.containsKey("videoUrl") ? new String(form.get("videoUrl"), StandardCharsets.UTF_8) : "";
        if (!objects.containsKey(videoUrl) || !agent.equals(issuedKeys.get(videoUrl))) {
            throw fail("视频文件不存在，请重新上传");
        }
        JSONObject submission = obj("videoUrl", videoUrl, "submitFlag", flag, "video", video,
                "pictures", form.containsKey("imageData") ? zipEntries(form.get("imageData")) : null);
        if (flag == 2) {
            for (String key : List.of("rciId", "aStartTime", "bStartTime", "videoDuration")) {
                try {
                    submission.put(key, formLong(form, key));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        orders.setState(id, "wait2Audit");
        submissions.put(id, submission);
        return null;
    }

    // ---- object storage ----

    private void oss(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> query = parseQuery(rawQuery);
        String key = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(BUCKET.length() + 2), StandardCharsets.UTF_8);
        String status = "200";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean part = "PUT".equals(method) && query.containsKey("partNumber");
            if (part) {
                waitWhileHeld();
            }
            synchronized (server) {
                Credential cred = authenticate(ex, method, key, query);
                if (!cred.agent.equals(issuedKeys.get(key))) {
                    throw new OssError(403, "AccessDenied", "You have no right to access this object.");
                }
                if ("POST".equals(method) && query.containsKey("uploads")) {
                    String uploadId = randomText(32);
                    uploads.put(uploadId, new Upload(key));
                    replyXml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + BUCKET + "</Bucket><Key>" + xml(key)
                            + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
                } else if (part) {
                    putPart(ex, upload(query, key), query, body, ex.getRequestHeaders().getFirst("Content-MD5"));
                } else if ("POST".equals(method) && query.containsKey("uploadId")) {
                    complete(ex, query.get("uploadId"), upload(query, key), body);
                } else if ("GET".equals(method) && query.containsKey("uploadId")) {
                    listParts(ex, query, upload(query, key));
                } else if ("DELETE".equals(method) && query.containsKey("uploadId")) {
                    upload(query, key);
                    uploads.remove(query.get("uploadId"));
                    status = "204";
                    reply(ex, 204, "application/xml", new byte[0]);
                } else {
                    throw new OssError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
                }
            }
        } catch (OssError e) {
            status = e.status + " " + e.code;
            replyXml(ex, e.status, "<Error><Code>" + e.code + "</Code><Message>" + xml(e.getMessage())
                    + "</Message><RequestId>" + randomText(24) + "</RequestId><HostId>127.0.0.1</HostId></Error>");
        } catch (IOException e) {
            status = "-"; // the client went away
        } finally {
            server.log("[oss] " + method + " " + key + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + status, false);
            ex.close();
        }
    }

    private void putPart(HttpExchange ex, Upload upload, Map<String, String> query, byte[] body, String contentMd5)
            throws OssError, IOException {
        int number;
        try {
            number = Integer.parseInt(query.get("partNumber"));
        } catch (NumberFormatException e) {
            number = 0;
        }
        if (number < 1 || number > 10000) {
            throw new OssError(400, "InvalidArgument", "Part number must be an integer between 1 and 10000.");
        }
        if (++partRequests == damagedPart) {
            body = body.clone();
            body[body.length / 2] ^= 0x5A;
        }
        byte[] md5 = md5(body);
        if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
            throw new OssError(400, "InvalidDigest", "The Content-MD5 you specified was invalid.");
        }
        String etag = "\"" + hex(md5) + "\"";
        upload.parts.put(number, new Part(body, etag, System.currentTimeMillis()));
        ex.getResponseHeaders().set("ETag", etag);
        reply(ex, 200, "application/xml", new byte[0]);
    }

    private void complete(HttpExchange ex, String uploadId, Upload upload, byte[] body) throws OssError, IOException {
        Matcher m = Pattern.compile("<Part>\\s*<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>\\s*</Part>")
                .matcher(new String(body, StandardCharsets.UTF_8));
        List<Part> parts = new ArrayList<>();
        int last = 0;
        while (m.find()) {
            int number = Integer.parseInt(m.group(1));
            if (number <= last) {
                throw new OssError(400, "InvalidPartOrder", "The list of parts was not in ascending order.");
            }
            last = number;
            Part part = upload.parts.get(number);
            String etag = m.group(2).replace("&quot;", "").replace("\"", ""); // sent with or without quotes
            if (part == null || !part.etag().replace("\"", "").equalsIgnoreCase(etag)) {
                System.out.println("DEBUGCOMPLETE " + new String(body, StandardCharsets.UTF_8) + " have " + upload.parts.keySet() + " " + (part == null ? null : part.etag()));
                throw new OssError(400, "InvalidPart", "One or more of the specified parts could not be found.");
            }
            parts.add(part);
        }
        if (parts.isEmpty()) {
            throw new OssError(400, "MalformedXML", "The XML you provided was not well-formed.");
        }
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        ByteArrayOutputStream etags = new ByteArrayOutputStream();
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);
            if (i < parts.size() - 1 && part.data().length < MIN_PART_SIZE) {
                throw new OssError(400, "EntityTooSmall", "Your proposed upload is smaller than the minimum allowed size.");
            }
            object.write(part.data());
            etags.write(md5(part.data()));
        }
        objects.put(upload.key, object.toByteArray());
        uploads.remove(uploadId);
        String etag = "\"" + hex(md5(etags.toByteArray())) + "-" + parts.size() + "\"";
        replyXml(ex, 200, "<CompleteMultipartUploadResult><Location>http://127.0.0.1:" + http.getAddress().getPort() + "/"
                + BUCKET + "/" + xml(upload.key) + "</Location><Bucket>" + BUCKET + "</Bucket><Key>" + xml(upload.key)
                + "</Key><ETag>" + xml(etag) + "</ETag></CompleteMultipartUploadResult>");
    }

    private void listParts(HttpExchange ex, Map<String, String> query, Upload upload) throws IOException {
        int marker = query.containsKey("part-number-marker") ? Integer.parseInt(query.get("part-number-marker")) : 0;
        StringBuilder sb = new StringBuilder("<ListPartsResult><Bucket>" + BUCKET + "</Bucket><Key>" + xml(upload.key)
                + "</Key><UploadId>" + query.get("uploadId") + "</UploadId><PartNumberMarker>" + marker
                + "</PartNumberMarker>");
        int next = marker;
        StringBuilder parts = new StringBuilder();
        for (Map.Entry<Integer, Part> e : upload.parts.tailMap(marker, false).entrySet()) {
            next = e.getKey();
            parts.append("<Part><PartNumber>").append(e.getKey()).append("</PartNumber><LastModified>")
                    .append(Instant.ofEpochMilli(e.getValue().time())).append("</LastModified><ETag>")
                    .append(xml(e.getValue().etag())).append("</ETag><Size>").append(e.getValue().data().length)
                    .append("</Size></Part>");
        }
        sb.append("<NextPartNumberMarker>").append(next).append("</NextPartNumberMarker><MaxParts>1000</MaxParts>")
                .append("<IsTruncated>false</IsTruncated>").append(parts).append("</ListPartsResult>");
        replyXml(ex, 200, sb.toString());
    }

    private Upload upload(Map<String, String> query, String key) throws OssError {
        Upload upload = uploads.get(query.get("uploadId"));
        if (upload == null || !upload.key.equals(key)) {
            throw new OssError(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        return upload;
    }

    /** OSS V1 header signature with an STS token: "OSS <AccessKeyId>:<base64 HMAC-SHA1>". */
    private Credential authenticate(HttpExchange ex, String method, String key, Map<String, String> query) throws OssError {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.lastIndexOf(':') < 4) {
            throw new OssError(403, "AccessDenied", "Anonymous access is forbidden for this operation.");
        }
        Credential cred = credentials.get(auth.substring(4, auth.lastIndexOf(':')));
        if (cred == null) {
            throw new OssError(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
        }
        if (!cred.token.equals(ex.getRequestHeaders().getFirst("x-oss-security-token"))) {
            throw new OssError(403, "InvalidSecurityToken", "The security token you provided is invalid.");
        }
        if (System.currentTimeMillis() > cred.expiresAt) {
            throw new OssError(403, "SecurityTokenExpired", "The security token you provided has expired.");
        }
        StringBuilder toSign = new StringBuilder(method).append('\n');
        for (String h : List.of("Content-MD5", "Content-Type", "Date")) {
            String v = ex.getRequestHeaders().getFirst(h);
            toSign.append(v == null ? "" : v.trim()).append('\n');
        }
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        ex.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase(Locale.ROOT).startsWith("x-oss-")) {
                ossHeaders.put(name.toLowerCase(Locale.ROOT), values.get(0).trim());
            }
        });
        ossHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
        toSign.append('/').append(BUCKET).append('/').append(key);
        char sep = '?';
        for (Map.Entry<String, String> e : new TreeMap<>(query).entrySet()) {
            if (SIGNED_PARAMS.contains(e.getKey())) {
                toSign.append(sep).append(e.getKey()).append(e.getValue().isEmpty() ? "" : "=" + e.getValue());
                sep = '&';
            }
        }
        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(cred.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (!signature.equals(auth.substring(auth.lastIndexOf(':') + 1))) {
            throw new OssError(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
        return cred;
    }

    private void waitWhileHeld() {
        synchronized (this) {
            heldParts++;
            long end = System.currentTimeMillis() + 20_000;
            try {
                while (holdParts && System.currentTimeMillis() < end) {
                    wait(end - System.currentTimeMillis());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                heldParts--;
            }
        }
    }

    // ---- helpers ----

    private String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /**
     * A multipart/form-data body: part name -> content. The boundary is the body's first line (the
     * app's client sends no preamble).
     */
    private static Map<String, byte[]> parseMultipart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
        int eol = text.indexOf("\r\n");
        if (!text.startsWith("--") || eol < 0) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "请求格式错误");
        }
        String delimiter = "\r\n" + text.substring(0, eol);
        Map<String, byte[]> form = new HashMap<>();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (int start = eol + 2, end; (end = text.indexOf(delimiter, start)) >= 0; start = end + delimiter.length() + 2) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (headersEnd < 0 || headersEnd > end) {
                throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "请求格式错误");
            }
            Matcher m = name.matcher(text.substring(start, headersEnd));
            if (m.find()) {
                form.put(m.group(1), text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }

    private static long formLong(Map<String, byte[]> form, String key) {
        try {
            return Long.parseLong(new String(form.get(key), StandardCharsets.UTF_8).trim());
        } catch (RuntimeException e) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "参数错误：" + key);
        }
    }

    /** The names in a zip; a damaged or non-zip file is refused. */
    private static JSONArray zipEntries(byte[] zip) {
        JSONArray names = new JSONArray();
        if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K') {
            throw fail("图片压缩包无法读取");
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                in.readAllBytes();
                names.put(e.getName());
            }
        } catch (IOException e) {
            throw fail("图片压缩包无法读取");
        }
        return names;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void replyXml(HttpExchange ex, int status, String body) throws IOException {
        reply(ex, status, "application/xml",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()).toUpperCase(Locale.ROOT));
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }
}
