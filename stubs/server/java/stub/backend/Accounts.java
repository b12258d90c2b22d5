// Stand-in for the app's backend server: agent accounts, SMS verification codes and login tokens
// (endpoints send/sms, account/activate, forget/password, login, logout). Part of BackendServer.
package stub.backend;

import static stub.backend.BackendServer.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Account state. Called only under the BackendServer lock. */
public final class Accounts {
    public static final long SMS_TTL_MILLIS = 5 * 60_000L;
    static final int SMS_ACTIVATE = 1, SMS_RESET = 2;

    /** A seeded agent; active ones have a password. */
    public static final class Agent {
        public final String username, phone, name, marketingChannel;
        public final int role;
        boolean active;
        String password, deviceNum;

        Agent(JSONObject o) throws JSONException {
            username = o.getString("username");
            phone = o.getString("phone");
            name = o.getString("name");
            role = o.getInt("role");
            marketingChannel = o.getString("marketingChannel");
            active = o.getBoolean("active");
            password = o.optString("password", null);
        }
    }

    private record SmsCode(String code, long expiresAt) {
    }

    private final BackendServer server;
    private final Map<String, Agent> agents = new LinkedHashMap<>();   // by username
    private final Map<String, SmsCode> codes = new HashMap<>();        // by "phone#type"
    private final Map<String, List<String>> inbox = new HashMap<>();   // SMS texts by phone
    private final Map<String, Agent> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Accounts(BackendServer server, String seedJson) {
        this.server = server;
        try {
            JSONArray seed = new JSONArray(seedJson);
            for (int i = 0; i < seed.length(); i++) {
                Agent a = new Agent(seed.getJSONObject(i));
                agents.put(a.username, a);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad agents.json", e);
        }
        server.route("send/sms", this::sendSms);
        server.route("account/activate", this::activate);
        server.route("forget/password", this::forgetPassword);
        server.route("login", this::login);
        server.route("logout", this::logout);
    }

    // ---- endpoints ----

    private Object sendSms(BackendServer.Call c) {
        String phone = c.str("phoneNum");
        int type = c.num("type");
        if (type != SMS_ACTIVATE && type != SMS_RESET) {
            throw fail("短信类型错误");
        }
        if (agents.values().stream().noneMatch(a -> a.phone.equals(phone))) {
            throw fail("该手机号未登记，请联系管理员");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone + "#" + type, new SmsCode(code, System.currentTimeMillis() + SMS_TTL_MILLIS));
        String text = "验证码 " + code + "，用于" + (type == SMS_ACTIVATE ? "激活账号" : "重置密码") + "，5分钟内有效。";
        inbox.computeIfAbsent(phone, k -> new ArrayList<>()).add(text);
        server.log("[sms] " + phone + ": " + text, true);
        return null;
    }

    private Object activate(BackendServer.Call c) {
        Agent a = checkedAgent(c, SMS_ACTIVATE);
        a.password = c.str("password");
        a.active = true;
        return null;
    }

    private Object forgetPassword(BackendServer.Call c) {
        Agent a = checkedAgent(c, SMS_RESET);
        a.password = c.str("password");
        a.deviceNum = c.json().optString("deviceNum", a.deviceNum);
        tokens.values().removeIf(x -> x == a); // a new password ends the old sessions
        return null;
    }

    private Object login(BackendServer.Call c) throws JSONException {
        String username = c.str("username"), password = c.str("password");
        Agent a = agents.get(username);
        if (a == null) {
            throw fail("用户名或密码错误");
        }
        if (!a.active) {
            throw fail("账号未激活");
        }
        if (!password.equals(a.password)) {
            throw fail("用户名或密码错误");
        }
        tokens.values().removeIf(x -> x == a); // one session per agent: a new login replaces the old
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), a);
        a.deviceNum = c.json().optString("deviceNum", "");
        return BackendServer.obj("role", a.role, "name", a.name, "token", token.toString(),
                "marketingChannel", a.marketingChannel);
    }

    private Object logout(BackendServer.Call c) {
        c.user();
        tokens.remove(c.token);
        return null;
    }

    // ---- shared checks ----

    /** Activation and reset: user exists, phone matches, active state fits, SMS code valid (then used up). */
    private Agent checkedAgent(BackendServer.Call c, int smsType) {
        String username = c.str("username"), phone = c.str("phoneNum"), code = c.str("validateCode");
        c.str("password");
        Agent a = agents.get(username);
        if (a == null) {
            throw fail("用户不存在");
        }
        if (!a.phone.equals(phone)) {
            throw fail("手机号与账号不匹配");
        }
        if (smsType == SMS_ACTIVATE && a.active) {
            throw fail("账号已激活，请直接登录");
        }
        if (smsType == SMS_RESET && !a.active) {
            throw fail("账号未激活，请先激活");
        }
        String key = phone + "#" + smsType;
        SmsCode sent = codes.get(key);
        if (sent == null || !sent.code().equals(code)) {
            throw fail("验证码错误");
        }
        codes.remove(key);
        if (System.currentTimeMillis() > sent.expiresAt()) {
            throw fail("验证码已过期，请重新获取");
        }
        return a;
    }

    Agent agentByToken(String token) {
        Agent a = token == null ? null : tokens.get(token);
        if (a == null) {
            throw new BackendServer.ApiException(BackendServer.LOGIN_TIMEOUT, "登录超时，请重新登录");
        }
        return a;
    }

    // ---- admin ----

    String lastSmsCode(String phone) {
        List<String> texts = inbox.get(phone);
        if (texts == null || texts.isEmpty()) {
            return null;
        }
        Matcher m = Pattern.compile("\\d{6}").matcher(texts.get(texts.size() - 1));
        return m.find() ? m.group() : null;
    }

    void expireSmsCodes() {
        codes.replaceAll((k, v) -> new SmsCode(v.code(), 0));
    }

    void revokeTokens() {
        tokens.clear();
    }
}
