// Part of the stand-in for the app's backend server: remote recording. The scene and room of an
// order (the room's user signature is one the video cloud accepts), the agent's presence in it,
// the recording, face comparison and signatures, the contract pages, the SMS to the customer, the
// phase content, and the order's PDF files. Data: remote.json.
package stub.backend;

import static stub.backend.BackendServer.fail;
import static stub.backend.BackendServer.md5Hex;
import static stub.backend.BackendServer.obj;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Remote recording endpoints; called only under the BackendServer lock. */
public final class Remote {
    public static final int ORDER_RECORDING = 2908;   // selectScene: the order is being recorded
    static final int SDK_APP_ID = 1400091889;        // the app's audio/video cloud application
    private static final long SIG_TTL_SECONDS = 24 * 3600;
    private static final long SMS_INTERVAL_MILLIS = 60_000L;
    private static final int RISK_COPY = 6;           // saveSignatureData type of a risk copy
    private static final int FROM_INSURER = 1, FROM_AGENT = 2; // fileSource

    /** A room made for an order by remote/agent/get/room-info. */
    static final class Room {
        final long orderId;
        final int rciId, roomId, scene;
        final String agent, userId;
        boolean joined, recording, finished, closed;
        int leaveType;
        long lastAlive;
        JSONArray roles = new JSONArray();

        Room(long orderId, int rciId, int roomId, int scene, String agent) {
            this.orderId = orderId;
            this.rciId = rciId;
            this.roomId = roomId;
            this.scene = scene;
            this.agent = agent;
            this.userId = "agent" + rciId;
        }
    }

    /** A face compared for a role of an order, with the signing envelope it opened. */
    private static final class Face {
        final String envId, hash;

        Face(String envId, String hash) {
            this.envId = envId;
            this.hash = hash;
        }
    }

    private static final class Signature {
        final int role, type;
        final String envId, signData;
        final byte[] png;

        Signature(int role, int type, String envId, String signData, byte[] png) {
            this.role = role;
            this.type = type;
            this.envId = envId;
            this.signData = signData;
            this.png = png;
        }
    }

    private static final class PdfFile {
        final int oufId, source;
        final long orderId;
        final String name, md5, url;
        final int size;

        PdfFile(int oufId, long orderId, int source, String name, byte[] bytes, String url) {
            this.oufId = oufId;
            this.orderId = orderId;
            this.source = source;
            this.name = name;
            this.md5 = md5Hex(bytes);
            this.size = bytes.length;
            this.url = url;
        }
    }

    private static final Map<BackendServer, Remote> BY_SERVER = new ConcurrentHashMap<>();

    private final BackendServer server;
    private final Orders orders;
    private final JSONObject data;
    private final Map<Long, Integer> scenes = new HashMap<>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();        // by rciId
    private final Map<String, Face> faces = new HashMap<>();               // "order#role"
    private final Map<Long, List<Signature>> signatures = new HashMap<>();
    private final Map<Long, List<String>> notified = new HashMap<>();      // envIds per order
    private final Map<String, Long> smsSent = new HashMap<>();             // phone -> time
    private final List<String> smsTexts = new ArrayList<>();
    private final Map<Integer, PdfFile> pdfFiles = new LinkedHashMap<>();  // by oufId
    private final Map<Long, Boolean> pdfSeeded = new HashMap<>();
    /** The texts read out of the phase content served for "order#recordingBeginTime" (order/tts/v3 asks with the same time). */
    private static final Map<String, Map<String, String>> READ_OUT = new ConcurrentHashMap<>();
    private int nextRciId = 501, nextRoomId = 1001, nextEnvId = 1, nextOufId = 1, nextContract = 1;

    Remote(BackendServer server, Orders orders) {
        this.server = server;
        this.orders = orders;
        BY_SERVER.put(server, this);
        try {
            data = new JSONObject(BackendServer.readResource("remote.json"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("bad remote.json", e);
        }
        server.route("app/selectScene", this::selectScene);
        server.route("remote/agent/get/room-info", this::roomInfo);
        server.route("remote/agent/join-room/success", this::joined);
        server.route("remote/agent/alive", this::alive);
        server.route("remote/agent/leave-room", this::leave);
        server.route("remote/record/begin", this::recordBegin);
        server.route("remote/record/finish", this::recordFinish);
        server.route("order/twoElementFace", this::facePair);
        server.route("getFaceAuthHash", this::faceAuthHash);
        server.route("getSignatureAndRiskPromt", this::initSign);
        server.route("saveSignatureData", this::saveSignature);
        server.route("policyholderSignatureSuccess", this::signatureSuccess);
        server.route("remote/signature/image", this::signatureImage);
        server.route("order/signatureConfirm/getPictureUrl", this::contractPages);
        server.route("order/notify/remote", this::sms);
        server.route("order/phase/fileAndContent/all", this::phaseContent);
        server.route("order/agent/file/list", this::fileList);
        server.route("order/download/file", this::fileUrl);
        server.route("order/delete/file", this::fileDelete);
        server.route("order/upload/file", this::fileUpload);
    }

    // ---- scene and room ----

    /** scene 1-5; 2908 while the order is being recorded, unless forceCover 1 ends that recording. */
    private Object selectScene(BackendServer.Call c) {
        long id = ownOrder(c, orderId(c));
        int scene = c.num("scene"), force = c.json().optInt("forceCover", 0);
        if (scene < 1 || scene > 5) {
            throw fail("双录场景错误");
        }
        Room recording = rooms.values().stream().filter(r -> r.orderId == id && r.recording).findFirst().orElse(null);
        if (recording != null) {
            if (force != 1) {
                throw new BackendServer.ApiException(ORDER_RECORDING, "订单正在双录中");
            }
            recording.recording = false;
            recording.closed = true;
        }
        scenes.put(id, scene);
        return null;
    }

    /** A new room for the order; rooms it had before are closed (their agent is told to leave). */
    private Object roomInfo(BackendServer.Call c) throws IOException {
        long id = ownOrder(c, orderId(c));
        Integer scene = scenes.get(id);
        if (scene == null) {
            throw fail("请先选择双录场景");
        }
        for (Room r : rooms.values()) {
            if (r.orderId == id && !r.closed) {
                r.closed = true;
                r.recording = false;
            }
        }
        Room room = new Room(id, nextRciId++, nextRoomId++, scene, c.user().username);
        rooms.put(room.rciId, room);
        String invite = server.baseUrl() + "remote/customer/invite?rciId=" + room.rciId;
        return obj("roomId", String.valueOf(room.roomId), "uniqueIdentifier", room.userId,
                "userSig", userSig(room.userId), "privateMapKey", md5Hex((room.userId + room.roomId).getBytes(StandardCharsets.UTF_8)),
                "rciId", room.rciId, "weChatUrl", server.hostFile("invite-" + room.rciId + ".png", qrCode(invite)));
    }

    private Object joined(BackendServer.Call c) {
        Room room = openRoom(c);
        room.joined = true;
        room.lastAlive = System.currentTimeMillis();
        return null;
    }

    /** force: the room was closed or taken over by another device (not left by this agent). */
    private Object alive(BackendServer.Call c) {
        Room room = ownRoom(c);
        if (!String.valueOf(room.roomId).equals(c.str("roomId")) || c.json().optLong("orderRecordId") != room.orderId) {
            throw fail("房间信息不匹配");
        }
        JSONArray roles = c.json().optJSONArray("currentRoles");
        for (int i = 0; roles != null && i < roles.length(); i++) {
            int role = roles.optInt(i);
            if (role < 1 || role > 3) {
                throw fail("角色错误");
            }
        }
        if (!room.closed) {
            room.lastAlive = System.currentTimeMillis();
            room.roles = roles == null ? new JSONArray() : roles;
        }
        return obj("force", room.closed && room.leaveType == 0);
    }

    /** type 1 left while recording (the recording is dropped), 2 before recording, 3 after finishing. */
    private Object leave(BackendServer.Call c) {
        Room room = ownRoom(c);
        int type = c.num("type");
        if (type < 1 || type > 3) {
            throw fail("离开类型错误");
        }
        if (c.num("roomId") != room.roomId) {
            throw fail("房间信息不匹配");
        }
        room.leaveType = type;
        room.closed = true;
        room.recording = false;
        return null;
    }

    private Object recordBegin(BackendServer.Call c) {
        Room room = openRoom(c);
        if (!room.joined) {
            throw fail("营销员未进入房间");
        }
        if (room.recording) {
            throw fail("已在录制中");
        }
        room.recording = true;
        return obj("open", true);
    }

    private Object recordFinish(BackendServer.Call c) {
        Room room = openRoom(c);
        if (!room.recording) {
            throw fail("当前未在录制");
        }
        room.recording = false;
        room.finished = true;
        return null;
    }

    // ---- faces and signatures ----

    /** Compares the face photo: rtn 0 when it could be compared, then code 1 when it shows a face. */
    private Object facePair(BackendServer.Call c) {
        long id = ownOrder(c, orderId(c));
        int role = role(c);
        BufferedImage image = image(c.json().optString("imageContent"));
        if (image == null) {
            return obj("rtn", 1, "msg", "图片无法识别");
        }
        // Any image that decodes and is not all one colour passes in this stub, so no face is
        // found or compared, while a face comparison service matches the face itself.
        if (uniform(image)) {
            return obj("rtn", 0, "msg", "成功", "code", 2, "desc", "未检测到人脸");
        }
        return obj("rtn", 0, "msg", "成功", "code", 1, "desc", "比对通过");
    }

    /** Opens the role's signing envelope: envId and the photo's hash. */
    private Object faceAuthHash(BackendServer.Call c) {
        long id = ownOrder(c, orderId(c));
        int role = role(c);
        String photo = c.str("photoPicture");
        if (image(photo) == null) {
            throw fail("人脸照片无法识别");
        }
        Face face = new Face("ENV" + id + "R" + role + "N" + nextEnvId++, sha256(decode(photo)));
        faces.put(id + "#" + role, face);
        return obj("envId", face.envId, "hashCodeStr", face.hash);
    }

    private Object initSign(BackendServer.Call c) {
        ownOrder(c, orderId(c));
        return obj("signaturePrompt", "请签署本人姓名", "riskPrompt", "本人已阅读保险条款、产品说明书和投保提示书，了解本产品的特点和保单利益的不确定性。");
    }

    /** A signature (or risk copy, type 6) of an envelope of the order; a signature needs its CA package. */
    private Object saveSignature(BackendServer.Call c) {
        long id = ownOrder(c, orderId(c));
        int role = role(c), type = c.num("type");
        String envId = c.str("envId");
        if (!envIds(id).contains(envId)) {
            throw fail("签名环境不存在，请先完成人脸识别");
        }
        String signature = c.str("signature");
        if (image(signature) == null) {
            throw fail("签名图片无效");
        }
        String signData = c.json().optString("signEncryptData", "");
        if (type != RISK_COPY) {
            try {
                new JSONObject(signData);
            } catch (JSONException e) {
                throw fail("签名数据包无效");
            }
        }
        signatures.computeIfAbsent(id, k -> new ArrayList<>()).add(new Signature(role, type, envId, signData, decode(signature)));
        return obj("errorMsg", "");
    }

    private Object signatureSuccess(BackendServer.Call c) {
        long id = ownOrder(c, orderId(c));
        String envId = c.str("envId");
        if (!envIds(id).contains(envId)) {
            throw fail("签名环境不存在");
        }
        List<String> done = notified.computeIfAbsent(id, k -> new ArrayList<>());
        if (!done.contains(envId)) {
            done.add(envId);
        }
        return obj("errorMsg", "");
    }

    /** The latest signature image of the order, hosted; the result is its address. */
    private Object signatureImage(BackendServer.Call c) {
        long id = ownOrder(c, orderId(c));
        List<Signature> list = signatures.getOrDefault(id, List.of());
        if (list.isEmpty()) {
            throw fail("暂无签名图片");
        }
        return server.hostFile("signature-" + id + "-" + list.size() + ".png", list.get(list.size() - 1).png);
    }

    /** The contract with the order's signatures on its last page, one hosted image a page ("<url>N.jpg"). */
    private Object contractPages(BackendServer.Call c) throws IOException {
        long id = ownOrder(c, orderId(c));
        role(c);
        List<Signature> list = signatures.getOrDefault(id, List.of());
        if (list.isEmpty()) {
            throw fail("暂无签名，无法合成合同文件");
        }
        int pages = data.optInt("contractPages", 3);
        List<byte[]> pngs = new ArrayList<>();
        for (Signature s : list) {
            pngs.add(s.png);
        }
        // The pages in this stub show only grey bars and page dots instead of the contract's text,
        // with every signature saved for the order drawn on the last page, two to a row.
        String prefix = hostPages("contract-" + id + "-" + nextContract++ + "-", pages, pngs);
        return obj("littlePhaseFileInfoBO", obj("title", "投保确认书", "url", prefix, "resolution", "620*877", "total", pages),
                "filePath", prefix);
    }

    // ---- SMS ----

    private Object sms(BackendServer.Call c) {
        long id = ownOrder(c, orderId(c));
        String phone = c.str("phoneNum");
        if (!phone.matches("1\\d{10}")) {
            throw fail("手机号码格式错误");
        }
        Long last = smsSent.get(phone);
        if (last != null && System.currentTimeMillis() - last < SMS_INTERVAL_MILLIS) {
            throw fail("短信发送过于频繁，请稍后再试");
        }
        smsSent.put(phone, System.currentTimeMillis());
        // No message is sent in this stub: the text is only added to smsTexts and written to the
        // log, whereas an SMS endpoint delivers it to the phone.
        String text = phone + ": 尊敬的客户您好，请点击" + server.baseUrl() + "remote/customer/download?order=" + id + " 下载App进行远程保险双录";
        smsTexts.add(text);
        server.log("[sms] " + text, true);
        return null;
    }

    // ---- phase content ----

    /** The order's phases (remote.json: its own in phasesByOrder, else the common ones), as the Video JSON the recording reads. */
    private Object phaseContent(BackendServer.Call c) throws JSONException, IOException {
        long id = ownOrder(c, orderId(c));
        long begin = c.json().optLong("recordingBeginTime");
        Map<String, String> readOut = new LinkedHashMap<>();
        JSONArray bigs = new JSONArray();
        JSONObject byOrder = data.optJSONObject("phasesByOrder");
        JSONArray template = byOrder != null && byOrder.has(String.valueOf(id)) ? byOrder.getJSONArray(String.valueOf(id)) : data.getJSONArray("phases");
        for (int b = 0; b < template.length(); b++) {
            JSONObject big = template.getJSONObject(b);
            JSONArray littles = new JSONArray();
            JSONArray littleTemplate = big.getJSONArray("littlePhases");
            for (int l = 0; l < littleTemplate.length(); l++) {
                JSONObject t = littleTemplate.getJSONObject(l);
                JSONObject little = obj("littlePhaseBeginTime", 0, "littlePhaseEndTime", 0, "littlePhaseResultCode", 0,
                        "littlePhaseResultMsg", "", "littlePhaseNum", l + 1, "littlePhaseFileType", 0, "littlePhaseIdCardType", 0,
                        "littlePhaseIdCardOcrSwitch", 0, "osbpId", String.valueOf(b + 1), "oslpId", (b + 1) + "" + (l + 1),
                        "littlePhaseMp3Name", id + "_" + (b + 1) + "_" + (l + 1), "littlePhaseAnswer", "",
                        "littlePhaseTTsFinishTime", 0, "passedByMachine", 0, "filePopup", 0, "productCode", "P" + id);
                for (Iterator<String> keys = t.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("pages") && !key.equals("fileTitle")) {
                        little.put(key, t.get(key));
                    }
                }
                if (t.has("pages")) {
                    String prefix = hostPages("file-" + id + "-" + (b + 1) + "-" + (l + 1) + "-", t.getInt("pages"), List.of());
                    little.put("littlePhaseFileInfo", obj("url", prefix, "total", t.getInt("pages"), "title", t.optString("fileTitle"), "resolution", "620*877"));
                }
                littles.put(little);
                readOut.put(little.getString("littlePhaseMp3Name"), little.getString("littlePhaseTtsContent"));
            }
            bigs.put(obj("bigPhaseBeginTime", 0, "bigPhaseEndTime", 0, "osbpId", String.valueOf(b + 1),
                    "bigPhaseName", big.getString("bigPhaseName"), "bigPhaseNum", b + 1, "littlePhaseList", littles));
        }
        READ_OUT.put(id + "#" + begin, readOut);
        return obj("orderRecordId", id, "needTts", data.optInt("needTts"), "recordBeginTime", String.valueOf(begin),
                "recordingTime", 0, "insureSelf", 0, "twoPersonDetectList", "", "bigPhaseList", bigs).toString();
    }

    // ---- the order's PDF files ----

    private Object fileList(BackendServer.Call c) throws JSONException {
        long id = ownOrder(c, orderId(c));
        seedFiles(id);
        JSONArray list = new JSONArray();
        for (PdfFile f : pdfFiles.values()) {
            if (f.orderId == id) {
                double mb = f.size / 1000000.0;
                list.put(obj("fileSize", mb < 0.1 ? "0.1M" : String.format(Locale.US, "%.1fM", mb), "fileName", f.name,
                        "fileMd5", f.md5, "oufId", f.oufId, "ossUrl", f.url, "fileSource", f.source));
            }
        }
        return list;
    }

    private Object fileUrl(BackendServer.Call c) {
        return ownFile(c).url;
    }

    /** Only files the agent uploaded can be deleted. */
    private Object fileDelete(BackendServer.Call c) {
        PdfFile f = ownFile(c);
        if (f.source != FROM_AGENT) {
            throw fail("保险公司提供的文件不能删除");
        }
        pdfFiles.remove(f.oufId);
        return null;
    }

    /** Multipart: orderRecordId, fileName, fileSize, fileMd5, fileData; a PDF whose md5 matches, named anew in the order. */
    private Object fileUpload(BackendServer.Call c) {
        Map<String, byte[]> form = multipart(c.bytes);
        long id;
        try {
            id = Long.parseLong(text(form, "orderRecordId"));
        } catch (NumberFormatException e) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "参数错误：orderRecordId");
        }
        ownOrder(c, id);
        seedFiles(id);
        String name = text(form, "fileName");
        byte[] bytes = form.get("fileData");
        if (bytes == null) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "缺少参数：fileData");
        }
        if (!md5Hex(bytes).equalsIgnoreCase(text(form, "fileMd5"))) {
            throw fail("文件校验失败，请重新上传");
        }
        if (!name.toLowerCase(Locale.ROOT).endsWith(".pdf") || bytes.length < 5 || !new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            throw fail("仅支持上传PDF文件");
        }
        for (PdfFile f : pdfFiles.values()) {
            if (f.orderId == id && f.name.equals(name)) {
                throw fail("该订单已有同名文件");
            }
        }
        addFile(id, FROM_AGENT, name, bytes);
        return null;
    }

    // ---- Java API for tests and the console ----

    /** The remote recording part of the server. */
    public static Remote of(BackendServer server) {
        return BY_SERVER.get(server);
    }

    /** The texts of the SMS sent so far ("phone: text"). */
    public List<String> smsTexts() {
        synchronized (server) {
            return new ArrayList<>(smsTexts);
        }
    }

    /** How the agent left the room (1 while recording, 2 before, 3 after finishing; 0 not left). */
    public int leaveType(int rciId) {
        synchronized (server) {
            Room room = rooms.get(rciId);
            return room == null ? 0 : room.leaveType;
        }
    }

    /** "role/type/envId" of each signature saved for the order, in order. */
    public List<String> savedSignatures(long orderRecordId) {
        synchronized (server) {
            return savedSignaturesLocked(orderRecordId);
        }
    }

    private List<String> savedSignaturesLocked(long orderRecordId) {
        List<String> list = new ArrayList<>();
        for (Signature s : signatures.getOrDefault(orderRecordId, List.of())) {
            list.add(s.role + "/" + s.type + "/" + s.envId);
        }
        return list;
    }

    /** The phases read out for a remote take (littlePhaseMp3Name → text), null when no remote content was served for it. */
    static Map<String, String> readOut(long orderRecordId, long recordingBeginTime) {
        return READ_OUT.get(orderRecordId + "#" + recordingBeginTime);
    }

    // ---- helpers ----

    private static long orderId(BackendServer.Call c) {
        try {
            return Long.parseLong(c.json().get("orderRecordId").toString());
        } catch (JSONException | NumberFormatException e) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "参数错误：orderRecordId");
        }
    }

    /** The order, which must be the calling agent's. */
    private long ownOrder(BackendServer.Call c, long id) {
        String agent = c.user().username;
        if (!agent.equals(orders.agent(id))) {
            throw fail("订单不存在");
        }
        return id;
    }

    private Room ownRoom(BackendServer.Call c) {
        String agent = c.user().username;
        Room room = rooms.get(c.num("rciId"));
        if (room == null || !room.agent.equals(agent)) {
            throw fail("房间不存在");
        }
        return room;
    }

    private Room openRoom(BackendServer.Call c) {
        Room room = ownRoom(c);
        if (room.closed) {
            throw fail("房间已关闭");
        }
        return room;
    }

    private PdfFile ownFile(BackendServer.Call c) {
        PdfFile f = pdfFiles.get(c.num("oufId"));
        if (f == null) {
            throw fail("文件不存在");
        }
        ownOrder(c, f.orderId);
        return f;
    }

    private static int role(BackendServer.Call c) {
        int role = c.num("role");
        if (role < 1 || role > 3) {
            throw fail("角色错误");
        }
        return role;
    }

    private List<String> envIds(long orderId) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Face> e : faces.entrySet()) {
            if (e.getKey().startsWith(orderId + "#")) {
                list.add(e.getValue().envId);
            }
        }
        return list;
    }

    private void seedFiles(long orderId) {
        if (pdfSeeded.putIfAbsent(orderId, true) != null) {
            return;
        }
        JSONArray files = data.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            JSONArray pages = f.optJSONArray("pages");
            List<List<String>> text = new ArrayList<>();
            for (int p = 0; pages != null && p < pages.length(); p++) {
                JSONArray lines = pages.optJSONArray(p);
                List<String> page = new ArrayList<>();
                if (p == 0) {
                    page.add("Order " + orderId);
                }
                for (int j = 0; lines != null && j < lines.length(); j++) {
                    page.add(lines.optString(j));
                }
                text.add(page);
            }
            addFile(orderId, FROM_INSURER, f.optString("fileName"), pdf(text));
        }
    }

    private void addFile(long orderId, int source, String name, byte[] bytes) {
        int oufId = nextOufId++;
        pdfFiles.put(oufId, new PdfFile(oufId, orderId, source, name, bytes, server.hostFile("pdf-" + oufId + ".pdf", bytes)));
    }

    /** A user signature of the audio/video cloud for the user (base64 of identifier, sdkAppId, expire). */
    static String userSig(String userId) {
        // In this stub the user signature is only this JSON in Base64, with no signature over it,
        // whereas the cloud's own user signatures are signed with the application's secret key.
        String json = obj("identifier", userId, "sdkAppId", SDK_APP_ID, "expire", System.currentTimeMillis() / 1000 + SIG_TTL_SECONDS).toString();
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static BufferedImage image(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(decode(base64)));
        } catch (IOException e) {
            return null;
        }
    }

    /** True when every pixel has the same colour: nothing to see in it. */
    private static boolean uniform(BufferedImage image) {
        int first = image.getRGB(0, 0);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The invite link as a QR code PNG. */
    private static byte[] qrCode(String text) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            return png(image);
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    /** Hosts page images "<prefix>1.jpg" ... "<prefix>N.jpg": lines of text, the signatures on the last page; returns the prefix URL. */
    private String hostPages(String prefix, int pages, List<byte[]> signaturePngs) throws IOException {
        String url = null;
        for (int page = 1; page <= pages; page++) {
            BufferedImage image = new BufferedImage(620, 877, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 620, 877);
            g.setColor(new Color(0x9E9E9E));
            for (int line = 0; line < 24; line++) {
                g.fillRect(60, 80 + line * 26, 500 - (line * 37 + page * 53) % 160, 8);
            }
            g.setColor(new Color(0xE53935));
            for (int i = 0; i < page; i++) {
                g.fillOval(60 + i * 20, 40, 12, 12);
            }
            if (page == pages) {
                for (int i = 0; i < signaturePngs.size(); i++) {
                    BufferedImage sign = ImageIO.read(new ByteArrayInputStream(signaturePngs.get(i)));
                    if (sign != null) {
                        g.drawImage(sign, 60 + (i % 2) * 260, 720 - (i / 2) * 80, 200, 70, null);
                    }
                }
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            url = server.hostFile(prefix + page + ".jpg", out.toByteArray());
        }
        return url == null ? null : url.substring(0, url.length() - (pages + ".jpg").length());
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A PDF of A4 pages, one for each list of lines, showing the lines (ASCII, Helvetica). */
    static byte[] pdf(List<List<String>> pages) {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages.size(); p++) {
            kids.append(p == 0 ? "" : " ").append(4 + 2 * p).append(" 0 R");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (List<String> lines : pages) {
            StringBuilder content = new StringBuilder("BT /F1 18 Tf 72 760 Td 24 TL\n");
            for (String line : lines) {
                content.append('(').append(line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (objects.size() + 2) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A multipart/form-data body: part name -> content; the boundary is the body's first line. */
    private static Map<String, byte[]> multipart(byte[] body) {
        String text = new String(body == null ? new byte[0] : body, StandardCharsets.ISO_8859_1);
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

    private static String text(Map<String, byte[]> form, String key) {
        byte[] value = form.get(key);
        if (value == null || value.length == 0) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "缺少参数：" + key);
        }
        return new String(value, StandardCharsets.UTF_8).trim();
    }
}
