// Part of the stand-in for the app's backend server: video uploads. auth/sts hands out temporary
// object-storage credentials and object keys; the stand-in also acts as the object storage (OSS)
// endpoint the real OSS SDK uploads to (on a loopback port of its own, path style /<bucket>/<key>:
// multipart upload, list parts, abort); order/submit takes the recorded order once its video is
// stored.
package stub.backend;

import static stub.backend.BackendServer.fail;
import static stub.backend.BackendServer.obj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 204, "No Content", 400, "Bad Request",
            403, "Forbidden", 404, "Not Found", 405, "Method Not Allowed");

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
    private final ServerSocket storage; // the object storage endpoint, see serveConnection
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

    Uploads(BackendServer server, Orders orders) {
        this.server = server;
        this.orders = orders;
        server.route("auth/sts", this::sts);
        server.route("order/submit", this::submit);
        try {
            storage = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExecutorService connections = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub-oss");
            t.setDaemon(true);
            return t;
        });
        connections.execute(() -> {
            while (!storage.isClosed()) {
                try {
                    Socket socket = storage.accept();
                    connections.execute(() -> serveConnection(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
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
                "bucketName", BUCKET, "endpoint", endpoint(), "videoUrls", keys);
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

    /** A storage reply; the OSS SDK reads the "ETag" and "Content-Type" headers by these names. */
    private record Reply(int status, String etag, String xml) {
    }

    /**
     * One HTTP/1.1 connection of the storage listener (keep-alive; bodies by Content-Length or
     * chunked). Its own listener, because com.sun.net.httpserver rewrites header names ("Etag",
     * "Content-type") and the SDK then finds neither.
     */
    private void serveConnection(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            for (String requestLine; (requestLine = readLine(in)) != null && !requestLine.isEmpty(); ) {
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String line; !(line = readLine(in)).isEmpty(); ) {
                    headers.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
                }
                byte[] body = "chunked".equalsIgnoreCase(headers.get("Transfer-Encoding")) ? readChunked(in)
                        : in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
                String[] request = requestLine.split(" ");
                Reply reply = oss(request[0], request[1], headers, body);
                byte[] xml = reply.xml() == null ? new byte[0]
                        : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + reply.xml()).getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 " + reply.status() + " " + REASONS.get(reply.status()) + "\r\n"
                        + "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)) + "\r\n"
                        + "Content-Type: application/xml\r\n"
                        + "Content-Length: " + xml.length + "\r\n"
                        + (reply.etag() == null ? "" : "ETag: " + reply.etag() + "\r\n")
                        + "x-oss-request-id: " + randomText(24) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(xml);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent what is not HTTP
        }
    }

    private Reply oss(String method, String target, Map<String, String> headers, byte[] body) {
        String rawPath = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String rawQuery = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
        Map<String, String> query = parseQuery(rawQuery);
        String key = rawPath.startsWith("/" + BUCKET + "/")
                ? URLDecoder.decode(rawPath.substring(BUCKET.length() + 2), StandardCharsets.UTF_8) : null;
        Reply reply;
        try {
            if (key == null) {
                throw new OssError(404, "NoSuchBucket", "The specified bucket does not exist.");
            }
            boolean part = "PUT".equals(method) && query.containsKey("partNumber");
            if (part) {
                waitWhileHeld();
            }
            synchronized (server) {
                Credential cred = authenticate(headers, method, key, query);
                if (!cred.agent.equals(issuedKeys.get(key))) {
                    throw new OssError(403, "AccessDenied", "You have no right to access this object.");
                }
                if ("POST".equals(method) && query.containsKey("uploads")) {
                    String uploadId = randomText(32);
                    uploads.put(uploadId, new Upload(key));
                    reply = new Reply(200, null, "<InitiateMultipartUploadResult><Bucket>" + BUCKET + "</Bucket><Key>"
                            + xml(key) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
                } else if (part) {
                    reply = putPart(upload(query, key), query, body, headers.get("Content-MD5"));
                } else if ("POST".equals(method) && query.containsKey("uploadId")) {
                    reply = complete(query.get("uploadId"), upload(query, key), body);
                } else if ("GET".equals(method) && query.containsKey("uploadId")) {
                    reply = listParts(query, upload(query, key));
                } else if ("DELETE".equals(method) && query.containsKey("uploadId")) {
                    upload(query, key);
                    uploads.remove(query.get("uploadId"));
                    reply = new Reply(204, null, null);
                } else {
                    // Every other request, a plain PutObject or GetObject on a key included, gets
                    // 405 here; real OSS also serves simple uploads and downloads of an object,
                    // while this stub takes only multipart uploads, their part lists and their
                    // aborts.
                    throw new OssError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
                }
            }
        } catch (OssError e) {
            reply = new Reply(e.status, null, "<Error><Code>" + e.code + "</Code><Message>" + xml(e.getMessage())
                    + "</Message><RequestId>" + randomText(24) + "</RequestId><HostId>127.0.0.1</HostId></Error>");
            server.log("[oss] " + method + " " + key + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + e.status + " " + e.code, false);
            return reply;
        }
        server.log("[oss] " + method + " " + key + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + reply.status(), false);
        return reply;
    }

    private Reply putPart(Upload upload, Map<String, String> query, byte[] body, String contentMd5) throws OssError {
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
        return new Reply(200, etag, null);
    }

    private Reply complete(String uploadId, Upload upload, byte[] body) throws OssError {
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
            object.writeBytes(part.data());
            etags.writeBytes(md5(part.data()));
        }
        objects.put(upload.key, object.toByteArray());
        uploads.remove(uploadId);
        String etag = "\"" + hex(md5(etags.toByteArray())) + "-" + parts.size() + "\"";
        return new Reply(200, etag, "<CompleteMultipartUploadResult><Location>" + endpoint() + "/" + BUCKET + "/"
                + xml(upload.key) + "</Location><Bucket>" + BUCKET + "</Bucket><Key>" + xml(upload.key) + "</Key><ETag>"
                + xml(etag) + "</ETag></CompleteMultipartUploadResult>");
    }

    private Reply listParts(Map<String, String> query, Upload upload) {
        int marker = query.containsKey("part-number-marker") ? Integer.parseInt(query.get("part-number-marker")) : 0;
        int next = marker;
        StringBuilder parts = new StringBuilder();
        for (Map.Entry<Integer, Part> e : upload.parts.tailMap(marker, false).entrySet()) {
            next = e.getKey();
            parts.append("<Part><PartNumber>").append(e.getKey()).append("</PartNumber><LastModified>")
                    .append(Instant.ofEpochMilli(e.getValue().time())).append("</LastModified><ETag>")
                    .append(xml(e.getValue().etag())).append("</ETag><Size>").append(e.getValue().data().length)
                    .append("</Size></Part>");
        }
        // This stub lists every part after the marker in one reply, with MaxParts fixed at 1000
        // and IsTruncated always false whatever max-parts asks for; OSS stops at max-parts (1000
        // by default) and sets IsTruncated when more parts remain.
        return new Reply(200, null, "<ListPartsResult><Bucket>" + BUCKET + "</Bucket><Key>" + xml(upload.key)
                + "</Key><UploadId>" + query.get("uploadId") + "</UploadId><PartNumberMarker>" + marker
                + "</PartNumberMarker><NextPartNumberMarker>" + next + "</NextPartNumberMarker><MaxParts>1000</MaxParts>"
                + "<IsTruncated>false</IsTruncated>" + parts + "</ListPartsResult>");
    }

    private Upload upload(Map<String, String> query, String key) throws OssError {
        Upload upload = uploads.get(query.get("uploadId"));
        if (upload == null || !upload.key.equals(key)) {
            throw new OssError(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        return upload;
    }

    /** OSS V1 header signature with an STS token: "OSS <AccessKeyId>:<base64 HMAC-SHA1>". */
    private Credential authenticate(Map<String, String> headers, String method, String key, Map<String, String> query)
            throws OssError {
        // Only the Authorization header is read, so a URL signed through query parameters is
        // refused here as anonymous; OSS also accepts such signed URLs.
        String auth = headers.get("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.lastIndexOf(':') < 4) {
            throw new OssError(403, "AccessDenied", "Anonymous access is forbidden for this operation.");
        }
        Credential cred = credentials.get(auth.substring(4, auth.lastIndexOf(':')));
        if (cred == null) {
            throw new OssError(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
        }
        if (!cred.token.equals(headers.get("x-oss-security-token"))) {
            throw new OssError(403, "InvalidSecurityToken", "The security token you provided is invalid.");
        }
        if (System.currentTimeMillis() > cred.expiresAt) {
            throw new OssError(403, "SecurityTokenExpired", "The security token you provided has expired.");
        }
        // The Date header is signed but its value is never checked against the clock, so any date
        // passes here; OSS refuses a request whose Date is more than 15 minutes away from its own
        // time (RequestTimeTooSkewed).
        StringBuilder toSign = new StringBuilder(method).append('\n');
        for (String h : List.of("Content-MD5", "Content-Type", "Date")) {
            String v = headers.get(h);
            toSign.append(v == null ? "" : v.trim()).append('\n');
        }
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        headers.forEach((name, value) -> {
            if (name.toLowerCase(Locale.ROOT).startsWith("x-oss-")) {
                ossHeaders.put(name.toLowerCase(Locale.ROOT), value);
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

    private String endpoint() {
        return "http://127.0.0.1:" + storage.getLocalPort();
    }

    /** A line of an HTTP head without its CRLF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
            body.writeBytes(in.readNBytes(size));
        }
        while (!readLine(in).isEmpty()) {
            // trailer lines
        }
        return body.toByteArray();
    }
}
