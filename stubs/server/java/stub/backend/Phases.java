// Part of the stand-in for the app's backend server: recording an order on the device. The phases
// of an order (order/phase/content/v3, from phases.json), the comparison of the card photo with
// the face photo taken while recording (order/face-pair), and the reports of takes the device
// could not save (order/video/invalid/report).
package stub.backend;

import static stub.backend.BackendServer.fail;
import static stub.backend.BackendServer.obj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** Local recording endpoints; called only under the BackendServer lock. */
public final class Phases {
    static final int READ = 7, SIGN_SHOW = 9;
    /** Two photos pass when their grey thumbnails differ by at most a fifth of the grey range. */
    static final double PASS_SIMILARITY = 0.8;
    private static final int THUMB = 32;
    private static final JSONObject DATA = load();
    private static final Map<BackendServer, Phases> BY_SERVER = new ConcurrentHashMap<>();

    private final BackendServer server;
    private final Orders orders;
    private final Map<Long, Integer> needTts = new HashMap<>();
    private final List<String> invalidReports = new ArrayList<>();

    Phases(BackendServer server, Orders orders) {
        this.server = server;
        this.orders = orders;
        BY_SERVER.put(server, this);
        server.route("order/phase/content/v3", this::content);
        server.route("order/face-pair", this::facePair);
        server.route("order/video/invalid/report", this::invalidReport);
    }

    private static JSONObject load() {
        try {
            return new JSONObject(BackendServer.readResource("phases.json"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("bad phases.json", e);
        }
    }

    // ---- endpoints ----

    /** The order's phases for a take beginning at recordingBeginTime: only orders waiting to be recorded or rejected. */
    private Object content(BackendServer.Call c) throws JSONException {
        long id = ownOrder(c, longField(c, "orderRecordId"));
        long begin = longField(c, "recordingBeginTime");
        if (begin <= 0) {
            throw fail("录制开始时间错误");
        }
        String state = orders.state(id);
        if (!Orders.WAIT2RECORD.equals(state) && !Orders.REJECTED.equals(state)) {
            throw fail("该订单当前状态不能录制");
        }
        JSONArray bigs = new JSONArray();
        JSONArray template = DATA.getJSONArray("phases");
        for (int b = 0; b < template.length(); b++) {
            JSONObject big = template.getJSONObject(b);
            JSONArray littles = new JSONArray();
            JSONArray littleTemplate = big.getJSONArray("littlePhases");
            for (int l = 0; l < littleTemplate.length(); l++) {
                JSONObject t = littleTemplate.getJSONObject(l);
                JSONObject little = obj("littlePhaseBeginTime", 0, "littlePhaseEndTime", 0, "littlePhaseResultCode", 0,
                        "littlePhaseResultMsg", "", "littlePhaseNum", l + 1, "littlePhaseType", t.getInt("littlePhaseType"),
                        "littlePhaseFileType", 0, "littlePhaseIdCardType", t.optInt("littlePhaseIdCardType"),
                        "littlePhaseIdCardOcrSwitch", 0, "littlePhaseTitle", t.getString("littlePhaseTitle"),
                        "littlePhaseTtsContent", t.getString("littlePhaseTtsContent"), "osbpId", String.valueOf(b + 1),
                        "oslpId", (b + 1) + "" + (l + 1), "littlePhaseMp3Name", mp3Name(id, b, l),
                        "littlePhaseAnswer", t.optString("littlePhaseAnswer"), "littlePhaseTTsFinishTime", 0,
                        "passedByMachine", 0, "filePopup", 0, "productCode", "P" + id);
                if (t.has("pdfFileName")) {
                    little.put("pdfFileName", t.getString("pdfFileName"));
                }
                littles.put(little);
            }
            bigs.put(obj("bigPhaseBeginTime", 0, "bigPhaseEndTime", 0, "osbpId", String.valueOf(b + 1),
                    "bigPhaseName", big.getString("bigPhaseName"), "bigPhaseNum", b + 1, "littlePhaseList", littles));
        }
        return obj("orderRecordId", id, "needTts", needTts.getOrDefault(id, DATA.getInt("needTts")),
                "recordBeginTime", String.valueOf(begin), "recordingTime", 0, "insureSelf", DATA.getInt("insureSelf"),
                "twoPersonDetectList", "", "bigPhaseList", bigs).toString();
    }

    /** Compares the two photos: both must be images; similarity in percent, pass at PASS_SIMILARITY. */
    private Object facePair(BackendServer.Call c) {
        ownOrder(c, longField(c, "orderRecordId"));
        BufferedImage card = image(c.json().optString("idCardImageBase64"), "证件照片");
        BufferedImage face = image(c.json().optString("faceImageBase64"), "人脸照片");
        double similarity = similarity(card, face);
        return obj("pass", similarity >= PASS_SIMILARITY, "similarity", String.format("%.2f", similarity * 100));
    }

    /** Keeps the report of a take the device could not save. */
    private Object invalidReport(BackendServer.Call c) {
        long id;
        try {
            id = Long.parseLong(c.str("orderId"));
        } catch (NumberFormatException e) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "参数错误：orderId");
        }
        ownOrder(c, id);
        long seconds = longField(c, "recordingTime");
        invalidReports.add(id + "/" + seconds + "/" + c.str("recordingBeginTime") + "/" + c.str("deviceType")
                + "/" + c.str("deviceVersion") + "/" + c.str("appVersion"));
        return null;
    }

    // ---- Java API for tests, the console and the other endpoints ----

    public static Phases of(BackendServer server) {
        return BY_SERVER.get(server);
    }

    /** Whether the order's texts are read out (needTts), as phases.json says until set here. */
    public void setTts(long orderRecordId, boolean tts) {
        synchronized (server) {
            needTts.put(orderRecordId, tts ? 1 : 0);
        }
    }

    /** "orderId/recordingTime/recordingBeginTime/deviceType/deviceVersion/appVersion" of each report. */
    public List<String> invalidReports() {
        synchronized (server) {
            return new ArrayList<>(invalidReports);
        }
    }

    /** The little phases read out on the device (not the ones read aloud by the customer, nor sign show): littlePhaseMp3Name → text. */
    static Map<String, String> readOut(long orderRecordId) {
        Map<String, String> texts = new LinkedHashMap<>();
        try {
            JSONArray template = DATA.getJSONArray("phases");
            for (int b = 0; b < template.length(); b++) {
                JSONArray littles = template.getJSONObject(b).getJSONArray("littlePhases");
                for (int l = 0; l < littles.length(); l++) {
                    JSONObject t = littles.getJSONObject(l);
                    int type = t.getInt("littlePhaseType");
                    if (type != READ && type != SIGN_SHOW) {
                        texts.put(mp3Name(orderRecordId, b, l), t.getString("littlePhaseTtsContent"));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad phases.json", e);
        }
        return texts;
    }

    // ---- helpers ----

    private static String mp3Name(long id, int big, int little) {
        return id + "_" + (big + 1) + "_" + (little + 1);
    }

    private static long longField(BackendServer.Call c, String key) {
        try {
            return Long.parseLong(c.json().get(key).toString());
        } catch (JSONException | NumberFormatException e) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "参数错误：" + key);
        }
    }

    /** The order, which must be the calling agent's. */
    private long ownOrder(BackendServer.Call c, long id) {
        if (!c.user().username.equals(orders.agent(id))) {
            throw fail("订单不存在");
        }
        return id;
    }

    private static BufferedImage image(String base64, String what) {
        if (base64.isEmpty()) {
            throw fail(what + "为空");
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            image = null;
        }
        if (image == null) {
            throw fail(what + "无法识别");
        }
        return image;
    }

    /** 1 minus the mean difference of the two photos' grey thumbnails, over the grey range. */
    static double similarity(BufferedImage a, BufferedImage b) {
        int[] ta = thumbnail(a), tb = thumbnail(b);
        long diff = 0;
        for (int i = 0; i < ta.length; i++) {
            diff += Math.abs(ta[i] - tb[i]);
        }
        return 1 - diff / (255.0 * ta.length);
    }

    private static int[] thumbnail(BufferedImage image) {
        BufferedImage small = new BufferedImage(THUMB, THUMB, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, THUMB, THUMB, null);
        g.dispose();
        int[] grey = new int[THUMB * THUMB];
        for (int y = 0; y < THUMB; y++) {
            for (int x = 0; x < THUMB; x++) {
                int rgb = small.getRGB(x, y);
                grey[y * THUMB + x] = (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
            }
        }
        return grey;
    }
}
