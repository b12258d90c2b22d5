// Part of the stand-in for the app's backend server: the agents' AI orders and their audit state
// (endpoints order/list, order/list/count, order/detail, quality/audit/rejected/detail).
package stub.backend;

import static stub.backend.BackendServer.fail;
import static stub.backend.BackendServer.obj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Order state, seeded from orders.json. Called only under the BackendServer lock. */
public final class Orders {
    /** The states; state i is the app's listType i + 1. */
    public static final List<String> STATES = List.of("wait2Record", "wait2Audit", "rejected", "completed", "revoked");
    static final String WAIT2RECORD = "wait2Record", REJECTED = "rejected";
    static final int WHOLE_RERECORD = 2; // rejected orderStatus: record the whole video again

    /** The fields order/list sends, as the app reads them. */
    private static final List<String> LIST_KEYS = List.of("customerName", "productName", "orderId", "createTime",
            "orderRecordId", "orderNoType", "supportRemote", "samePerson", "positioning", "range", "area", "shareFlag");

    static final class Order {
        final long id;
        final String agent;           // username of the owner
        final JSONObject row;         // the LIST_KEYS fields
        final JSONObject detail;      // section title -> {label: value}
        String state;
        int orderStatus;              // rejected only, see WHOLE_RERECORD
        JSONArray reasons = new JSONArray(); // rejected only: [{bigPhaseName, reason}]

        Order(JSONObject o) throws JSONException {
            id = o.getLong("orderRecordId");
            agent = o.getString("agent");
            state = checkedState(o.getString("state"));
            row = new JSONObject();
            for (String key : LIST_KEYS) {
                if (o.has(key)) {
                    row.put(key, o.get(key));
                }
            }
            detail = o.getJSONObject("detail");
            if (REJECTED.equals(state)) {
                orderStatus = o.getInt("orderStatus");
                reasons = o.getJSONArray("rejectedReasons");
            }
        }

        String customerName() {
            return row.optString("customerName");
        }

        String createTime() {
            return row.optString("createTime");
        }
    }

    private static final Comparator<Order> NEWEST_FIRST =
            Comparator.comparing(Order::createTime).thenComparingLong(o -> o.id).reversed();

    private final Map<Long, Order> orders = new LinkedHashMap<>(); // by orderRecordId

    Orders(BackendServer server, String seedJson) {
        try {
            JSONArray seed = new JSONArray(seedJson);
            for (int i = 0; i < seed.length(); i++) {
                Order o = new Order(seed.getJSONObject(i));
                orders.put(o.id, o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad orders.json", e);
        }
        server.route("order/list", this::list);
        server.route("order/list/count", this::count);
        server.route("order/detail", this::detail);
        server.route("quality/audit/rejected/detail", this::rejectedDetail);
    }

    // ---- endpoints ----

    private Object list(BackendServer.Call c) {
        String agent = c.user().username;
        int listType = c.num("listType"), page = c.num("page"), perPage = c.json().optInt("perPage", 10);
        if (listType < 1 || listType > STATES.size()) {
            throw fail("列表类型错误");
        }
        if (page < 1 || perPage < 1) {
            throw fail("分页参数错误");
        }
        String state = STATES.get(listType - 1), name = c.json().optString("name", "").trim();
        Set<Long> onDevice = onDevice(c);
        List<Order> found = orders.values().stream()
                .filter(o -> o.agent.equals(agent) && o.state.equals(state))
                .filter(o -> !(WAIT2RECORD.equals(state) && onDevice.contains(o.id)))
                .filter(o -> o.customerName().contains(name))
                .sorted(NEWEST_FIRST)
                .toList();
        JSONArray rows = new JSONArray();
        found.stream().skip((long) (page - 1) * perPage).limit(perPage).forEach(o -> rows.put(o.row));
        return obj("totalCount", found.size(), "orderList", rows);
    }

    private Object count(BackendServer.Call c) {
        String agent = c.user().username;
        Set<Long> onDevice = onDevice(c);
        int[] n = new int[STATES.size()];
        for (Order o : orders.values()) {
            if (o.agent.equals(agent) && !(WAIT2RECORD.equals(o.state) && onDevice.contains(o.id))) {
                n[STATES.indexOf(o.state)]++;
            }
        }
        // Recorded on the device but no longer awaited here (or not this agent's): the app deletes them.
        JSONArray needDel = new JSONArray();
        for (long id : onDevice) {
            Order o = orders.get(id);
            if (o == null || !o.agent.equals(agent) || !(WAIT2RECORD.equals(o.state) || REJECTED.equals(o.state))) {
                needDel.put(id);
            }
        }
        return obj("wait2RecordCount", n[0], "wait2QualityAuditCount", n[1], "rejectedCount", n[2],
                "completedCount", n[3], "cancelledCount", n[4], "needDelList", needDel);
    }

    private Object detail(BackendServer.Call c) {
        return own(c).detail;
    }

    private Object rejectedDetail(BackendServer.Call c) {
        Order o = own(c);
        if (!REJECTED.equals(o.state)) {
            throw fail("该订单不是已驳回状态");
        }
        return obj("orderStatus", o.orderStatus, "rejectedReasons", o.reasons);
    }

    // ---- helpers ----

    /** The calling agent's order named by "orderRecordId". */
    private Order own(BackendServer.Call c) {
        String agent = c.user().username;
        long id;
        try {
            id = c.json().getLong("orderRecordId");
        } catch (JSONException e) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "参数错误：orderRecordId");
        }
        Order o = orders.get(id);
        if (o == null || !o.agent.equals(agent)) {
            throw fail("订单不存在");
        }
        return o;
    }

    /** The ids in "wait2UploadOrderList": orders recorded on the device and waiting to upload. */
    private static Set<Long> onDevice(BackendServer.Call c) {
        Set<Long> ids = new LinkedHashSet<>();
        JSONArray list = c.json().optJSONArray("wait2UploadOrderList");
        try {
            for (int i = 0; list != null && i < list.length(); i++) {
                ids.add(list.getLong(i));
            }
        } catch (JSONException e) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "参数错误：wait2UploadOrderList");
        }
        return ids;
    }

    private static String checkedState(String state) {
        if (!STATES.contains(state)) {
            throw new IllegalArgumentException("unknown order state " + state + ", expected one of " + STATES);
        }
        return state;
    }

    private Order order(long id) {
        Order o = orders.get(id);
        if (o == null) {
            throw new IllegalArgumentException("no order " + id);
        }
        return o;
    }

    // ---- creation (order/add, see Creation) ----

    /** The id of the agent's order with this order number, or null. */
    Long find(String agent, String orderId) {
        return orders.values().stream().filter(o -> o.agent.equals(agent) && o.row.optString("orderId").equals(orderId))
                .map(o -> o.id).findFirst().orElse(null);
    }

    long nextId() {
        return orders.keySet().stream().mapToLong(Long::longValue).max().orElse(10000) + 1;
    }

    /** Adds an order given as in orders.json; one with the same orderRecordId is replaced. */
    void put(JSONObject o) throws JSONException {
        Order order = new Order(o);
        orders.put(order.id, order);
    }

    // ---- admin ----

    /** The username of the order's agent, or null if there is no such order. */
    String agent(long id) {
        Order o = orders.get(id);
        return o == null ? null : o.agent;
    }

    String state(long id) {
        Order o = orders.get(id);
        return o == null ? null : o.state;
    }

    /** Leaving "rejected" drops the reasons; entering it without reasons means a whole re-record. */
    void setState(long id, String state) {
        Order o = order(id);
        o.state = checkedState(state);
        if (!REJECTED.equals(state)) {
            o.orderStatus = 0;
            o.reasons = new JSONArray();
        } else if (o.reasons.length() == 0) {
            o.orderStatus = WHOLE_RERECORD;
        }
    }

    void reject(long id, int orderStatus, String... phaseAndReason) {
        if (phaseAndReason.length % 2 != 0) {
            throw new IllegalArgumentException("reasons come in pairs: bigPhaseName, reason");
        }
        Order o = order(id);
        o.state = REJECTED;
        o.orderStatus = orderStatus;
        o.reasons = new JSONArray();
        for (int i = 0; i < phaseAndReason.length; i += 2) {
            o.reasons.put(obj("bigPhaseName", phaseAndReason[i], "reason", phaseAndReason[i + 1]));
        }
    }
}
