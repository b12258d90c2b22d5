// Part of the stand-in for the app's backend server: creating orders, from a scanned QR code or
// from a paper form (endpoints order/or/code, order/add, order/add/confirm, order/profession-list,
// product/hand/list/v2), seeded from qrcodes.json, professions.json and products.json.
package stub.backend;

import static stub.backend.BackendServer.fail;
import static stub.backend.BackendServer.obj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Creation state: the QR codes the server knows and the creations waiting for cover / cancel. */
final class Creation {
    static final String APPLICANT = "投保人信息", INSURED = "被保人信息", POLICY = "保单信息", EXTRA = "补充信息";
    static final int COVER = 1, CANCEL = 2;
    /** The recording settings of an order no QR code describes (a paper order). */
    private static final String[] SETTING_KEYS = {"supportRemote", "positioning", "range", "area", "shareFlag"};
    private static final JSONObject PAPER_SETTINGS = obj("supportRemote", 1, "positioning", 1, "range", "0", "area", 1, "shareFlag", "0");

    private record Pending(String agent, JSONObject order) {
    }

    private final Orders orders;
    private final Map<String, JSONObject> qrCodes = new HashMap<>(); // raw QR text -> {settings, info}
    private final JSONArray professions;
    private final List<JSONObject> products = new ArrayList<>();
    private final Map<Long, Pending> pending = new HashMap<>();      // existing order id -> its new version

    Creation(BackendServer server, Orders orders) throws IOException {
        this.orders = orders;
        try {
            JSONArray codes = new JSONArray(BackendServer.readResource("qrcodes.json"));
            for (int i = 0; i < codes.length(); i++) {
                qrCodes.put(codes.getJSONObject(i).getString("code"), codes.getJSONObject(i));
            }
            professions = new JSONArray(BackendServer.readResource("professions.json"));
            JSONArray list = new JSONArray(BackendServer.readResource("products.json"));
            for (int i = 0; i < list.length(); i++) {
                products.add(list.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad creation data", e);
        }
        server.route("order/or/code", this::qrCodeInfo);
        server.route("order/add", this::add);
        server.route("order/add/confirm", this::confirm);
        server.route("order/profession-list", this::professionList);
        server.route("product/hand/list/v2", this::productList);
    }

    // ---- endpoints ----

    /** The body is the scanned text itself. */
    private Object qrCodeInfo(BackendServer.Call c) {
        c.user();
        JSONObject code = qrCodes.get(c.body.trim());
        if (code == null) {
            throw fail("无法识别该二维码");
        }
        return code.optJSONObject("info");
    }

    /**
     * The order information (section -> {label: value}) with "补充信息" added. A number the agent
     * already has an order for is kept aside until the agent covers or cancels it.
     */
    private Object add(BackendServer.Call c) throws JSONException {
        String agent = c.user().username;
        JSONObject info = c.json();
        String customerName = field(info, APPLICANT, "姓名"), productName = field(info, POLICY, "产品名称");
        if (field(info, EXTRA, "双录地点").isEmpty()) {
            throw fail("双录地点未填写");
        }
        String policyNo = field(info, POLICY, "保单号"), serialNo = field(info, POLICY, "投保单号");
        int orderNoType = policyNo.isEmpty() ? 2 : 1;
        String number = orderNoType == 1 ? policyNo : serialNo;
        if (customerName.isEmpty() || productName.isEmpty() || number.isEmpty()) {
            throw fail("投保人姓名、产品名称和保单号（投保单号）不能为空");
        }
        Long existing = orders.find(agent, number);
        long id = existing != null ? existing : orders.nextId();
        JSONObject order = obj("orderRecordId", id, "agent", agent, "state", Orders.WAIT2RECORD,
                "orderId", number, "orderNoType", orderNoType, "customerName", customerName, "productName", productName,
                "createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()),
                "samePerson", "本人".equals(field(info, INSURED, "与投保人关系")) ? 1 : 0, "detail", info);
        JSONObject settings = settingsOf(number);
        for (String key : SETTING_KEYS) {
            order.put(key, settings.get(key));
        }
        if (existing != null) {
            pending.put(id, new Pending(agent, order));
        } else {
            orders.put(order);
        }
        JSONObject reply = new JSONObject(order.toString());
        reply.remove("agent");
        reply.remove("state");
        reply.remove("detail");
        return reply.put("serialNo", number).put("exist", existing != null ? "1" : "0");
    }

    private Object confirm(BackendServer.Call c) throws JSONException {
        String agent = c.user().username;
        long id = c.json().optLong("orderRecordId", -1);
        int cover = c.num("cover");
        if (cover != COVER && cover != CANCEL) {
            throw fail("参数错误：cover");
        }
        Pending p = pending.get(id);
        if (p == null || !p.agent().equals(agent)) {
            throw fail("没有待确认的任务");
        }
        pending.remove(id);
        if (cover == COVER) {
            orders.put(p.order());
        }
        return null;
    }

    private Object professionList(BackendServer.Call c) {
        c.user();
        return professions;
    }

    /** productType, insureType, riskType: 0 = any, otherwise the product's value must match. */
    private Object productList(BackendServer.Call c) {
        c.user();
        int perPage = c.num("perpage"), page = c.num("page");
        int[] wanted = {c.num("productType"), c.num("insureType"), c.num("riskType")};
        if (perPage < 1 || page < 1) {
            throw fail("分页参数错误");
        }
        String[] keys = {"productType", "insureType", "riskType"};
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : products) {
            boolean match = true;
            for (int i = 0; i < keys.length; i++) {
                match &= wanted[i] == 0 || p.optInt(keys[i]) == wanted[i];
            }
            if (match) {
                found.add(p);
            }
        }
        JSONArray rows = new JSONArray();
        found.stream().skip((long) (page - 1) * perPage).limit(perPage).forEach(rows::put);
        return obj("totalCount", found.size(), "productList", rows);
    }

    // ---- helpers ----

    /** A value of a section, "" when absent. */
    private static String field(JSONObject info, String section, String label) {
        JSONObject s = info.optJSONObject(section);
        return s == null ? "" : s.optString(label, "").trim();
    }

    /** The recording settings of the QR code that names this number, else those of a paper order. */
    private JSONObject settingsOf(String number) {
        for (JSONObject code : qrCodes.values()) {
            JSONObject info = code.optJSONObject("info");
            if (info != null && (number.equals(field(info, POLICY, "保单号")) || number.equals(field(info, POLICY, "投保单号")))) {
                return code.optJSONObject("settings");
            }
        }
        return PAPER_SETTINGS;
    }
}
