// Part of the stand-in for the app's backend server: pop orders. The ID card front photo is stored
// with a record id (there is no OCR engine: the name and number come back only for a card image
// whose text the stand-in has been told, as the card's holder would state it), orders of 1 to 3
// customers are created from those records, listed page by page, and take their video once it is
// in the object storage of Uploads. Data: pop.json.
package stub.backend;

import static stub.backend.BackendServer.fail;
import static stub.backend.BackendServer.md5Hex;
import static stub.backend.BackendServer.obj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Pop order endpoints; called only under the BackendServer lock. */
public final class Pop {
    public static final int WAIT2UPLOAD = 0, UPLOADED = 1; // popStatus
    private static final Map<BackendServer, Pop> BY_SERVER = new ConcurrentHashMap<>();

    /** A stored ID card front photo. */
    private static final class IdCard {
        final int recordId;
        final String agent;
        final byte[] image;

        IdCard(int recordId, String agent, byte[] image) {
            this.recordId = recordId;
            this.agent = agent;
            this.image = image;
        }
    }

    private static final class PopOrder {
        final int id;
        final String agent, createTime;
        final JSONArray customers; // [{name, citizenId, recordId, idCardBackImageBase64}] by position
        int status, duration;
        String videoUrl;

        PopOrder(int id, String agent, String createTime, JSONArray customers, int status) {
            this.id = id;
            this.agent = agent;
            this.createTime = createTime;
            this.customers = customers;
            this.status = status;
        }
    }

    private final BackendServer server;
    private final Map<String, String[]> toldCards = new HashMap<>();     // image md5 -> name, citizenId
    private final Map<Integer, IdCard> idCards = new HashMap<>();        // by recordId
    private final TreeMap<Integer, PopOrder> orders = new TreeMap<>();   // by popRecordId
    private int nextIdCard = 1, nextOrder = 1;
    private String[] nextCard; // what the card in the next photo reads, once told

    Pop(BackendServer server) {
        this.server = server;
        BY_SERVER.put(server, this);
        try {
            JSONArray seed = new JSONArray(BackendServer.readResource("pop.json"));
            for (int i = 0; i < seed.length(); i++) {
                JSONObject o = seed.getJSONObject(i);
                int id = o.getInt("popRecordId");
                orders.put(id, new PopOrder(id, o.getString("agent"), o.getString("createTime"),
                        o.getJSONArray("customers"), o.getInt("popStatus")));
                nextOrder = Math.max(nextOrder, id + 1);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("bad pop.json", e);
        }
        server.route("pop/idcard/front/ocr", this::ocr);
        server.route("pop/order/add", this::add);
        server.route("pop/order/list", this::list);
        server.route("pop/upload/video", this::uploadVideo);
    }

    // ---- Java API for tests and the console ----

    /** The pop orders part of the server. */
    public static Pop of(BackendServer server) {
        return BY_SERVER.get(server);
    }

    /** The card in this image (the JPEG the app sends) reads this name and number. */
    public void tellCard(byte[] image, String name, String citizenId) {
        tellCard(md5Hex(image), name, citizenId);
    }

    /** The card whose image has this MD5 (hex) reads this name and number. */
    public void tellCard(String imageMd5, String name, String citizenId) {
        synchronized (server) {
            toldCards.put(imageMd5.toLowerCase(Locale.ROOT), new String[]{name, citizenId});
        }
    }

    /** The card in the next photo the app sends reads this name and number (the start console's "card"). */
    public void tellNextCard(String name, String citizenId) {
        synchronized (server) {
            nextCard = new String[]{name, citizenId};
        }
    }

    /** The MD5 (hex) of the image stored under this OCR record id, or null. */
    public String idCardImageMd5(int recordId) {
        synchronized (server) {
            IdCard card = idCards.get(recordId);
            return card == null ? null : md5Hex(card.image);
        }
    }

    /** The user's pop order ids, newest first. */
    public List<Integer> orderIds(String agent) {
        synchronized (server) {
            List<Integer> ids = new ArrayList<>();
            for (PopOrder o : orders.descendingMap().values()) {
                if (o.agent.equals(agent)) {
                    ids.add(o.id);
                }
            }
            return ids;
        }
    }

    /** An order as stored (popRecordId, agent, popStatus, createTime, customers, videoUrl, duration), or null. */
    public JSONObject order(int popRecordId) {
        synchronized (server) {
            PopOrder o = orders.get(popRecordId);
            return o == null ? null : obj("popRecordId", o.id, "agent", o.agent, "popStatus", o.status,
                    "createTime", o.createTime, "customers", o.customers, "videoUrl", o.videoUrl, "duration", o.duration);
        }
    }

    // ---- endpoints ----

    /** Stores the photo; the text of a card told to the stand-in, "" otherwise. */
    private Object ocr(BackendServer.Call c) {
        String agent = c.user().username;
        byte[] image = image(c.json().optString("idCardImageBase64", ""));
        if (image == null) {
            throw fail("请上传身份证人像面照片");
        }
        IdCard card = new IdCard(nextIdCard++, agent, image);
        idCards.put(card.recordId, card);
        if (nextCard != null) {
            toldCards.put(md5Hex(image), nextCard);
            nextCard = null;
        }
        String[] told = toldCards.get(md5Hex(image));
        String name = told == null ? "" : told[0], citizenId = told == null ? "" : told[1];
        // An 18-digit number carries the birthday (digits 7-14) and the sex (digit 17, odd = male).
        boolean full = citizenId.length() == 18;
        return obj("recordId", card.recordId, "name", name, "citizenId", citizenId,
                "gender", full ? ((citizenId.charAt(16) - '0') % 2 == 1 ? "男" : "女") : "",
                "birthday", full ? citizenId.substring(6, 10) + "-" + citizenId.substring(10, 12) + "-" + citizenId.substring(12, 14) : "",
                "address", "", "nation", "");
    }

    /** customerInfo: [{recordId, name, citizenId, position, idCardBackImageBase64}], 1 to 3 customers. */
    private Object add(BackendServer.Call c) throws JSONException {
        String agent = c.user().username;
        JSONArray infos = c.json().optJSONArray("customerInfo");
        if (infos == null || infos.length() < 1 || infos.length() > 3) {
            throw fail("客户人数应为1到3人");
        }
        TreeMap<Integer, JSONObject> byPosition = new TreeMap<>();
        Set<Long> records = new HashSet<>();
        for (int i = 0; i < infos.length(); i++) {
            JSONObject info = infos.getJSONObject(i);
            int position = info.optInt("position");
            String name = info.optString("name", "").trim(), citizenId = info.optString("citizenId", "").trim();
            long recordId = info.optLong("recordId");
            IdCard card = idCards.get((int) recordId);
            if (position < 1 || position > 3 || byPosition.containsKey(position)) {
                throw fail("客户序号错误");
            }
            if (name.isEmpty() || citizenId.isEmpty()) {
                throw fail("客户" + position + "的姓名和证件号码不能为空");
            }
            if (card == null || !card.agent.equals(agent) || !records.add(recordId)) {
                throw fail("客户" + position + "的身份证人像面照片不存在，请重新拍摄");
            }
            if (image(info.optString("idCardBackImageBase64", "")) == null) {
                throw fail("客户" + position + "的身份证国徽面照片不能为空");
            }
            byPosition.put(position, obj("name", name, "citizenId", citizenId, "recordId", recordId,
                    "idCardBackImageBase64", info.getString("idCardBackImageBase64")));
        }
        PopOrder o = new PopOrder(nextOrder++, agent, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()),
                new JSONArray(byPosition.values()), WAIT2UPLOAD);
        orders.put(o.id, o);
        return obj("createTime", o.createTime, "popRecordId", o.id);
    }

    /**
     * popRecordIds: the orders recorded on the device, which the app lists first itself: left out
     * of popList; those uploaded, unknown or not the user's come back in needDelList.
     */
    private Object list(BackendServer.Call c) throws JSONException {
        String agent = c.user().username;
        int perPage = c.num("perPage"), page = c.num("page");
        if (perPage < 1 || perPage > 100 || page < 1) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "分页参数错误");
        }
        JSONArray local = c.json().optJSONArray("popRecordIds");
        Set<Long> onDevice = new HashSet<>();
        JSONArray needDel = new JSONArray();
        for (int i = 0; local != null && i < local.length(); i++) {
            long id = local.getLong(i);
            PopOrder o = orders.get((int) id);
            if (onDevice.add(id) && (o == null || !o.agent.equals(agent) || o.status == UPLOADED)) {
                needDel.put(id);
            }
        }
        List<PopOrder> rest = new ArrayList<>();
        for (PopOrder o : orders.descendingMap().values()) {
            if (o.agent.equals(agent) && !onDevice.contains((long) o.id)) {
                rest.add(o);
            }
        }
        JSONArray popList = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(rest.size(), page * perPage); i++) {
            PopOrder o = rest.get(i);
            JSONArray customers = new JSONArray();
            for (int j = 0; j < o.customers.length(); j++) {
                customers.put(obj("name", o.customers.getJSONObject(j).getString("name")));
            }
            popList.put(obj("customers", customers, "popStatus", o.status, "createTime", o.createTime, "popRecordId", o.id));
        }
        return obj("totalCount", rest.size() + onDevice.size() - needDel.length(), "needDelList", needDel, "popList", popList);
    }

    /** The order's video, stored in the object storage under videoUrl; the order is then uploaded. */
    private Object uploadVideo(BackendServer.Call c) {
        String agent = c.user().username;
        long id = c.json().optLong("popRecordId");
        int duration = c.num("duration");
        String videoUrl = c.str("videoUrl");
        PopOrder o = orders.get((int) id);
        if (o == null || !o.agent.equals(agent)) {
            throw fail("任务不存在");
        }
        if (o.status == UPLOADED) {
            throw fail("该任务视频已上传");
        }
        if (duration < 0) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "参数错误：duration");
        }
        if (Uploads.of(server).object(videoUrl) == null) {
            throw fail("视频文件不存在，请重新上传");
        }
        o.status = UPLOADED;
        o.videoUrl = videoUrl;
        o.duration = duration;
        return obj();
    }

    /** A Base64 JPEG as the app sends it; null when empty or not a JPEG. */
    private static byte[] image(String base64) {
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            return bytes.length > 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
