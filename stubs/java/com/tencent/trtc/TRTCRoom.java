// Stand-in part of the Tencent TRTC SDK (the audio/video cloud's room service): the rooms of this
// machine, shared by every TRTCCloud of the process and by the customer's app stand-in
// (com.tencent.imsdk.CustomerApp); also the user signatures the cloud accepts and the camera
// picture a member publishes.
package com.tencent.trtc;

import android.graphics.Bitmap;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TRTCRoom {
    /** A user in a room. Calls come from the thread that caused them. */
    public interface Member {
        String userId();

        /** The member's camera picture now, or null while it publishes none. */
        TRTCCloudDef.TRTCVideoFrame captureFrame();

        void onMemberEnter(String userId);

        void onMemberLeave(String userId, int reason);

        void onCustomCmd(String userId, int cmdId, int seq, byte[] data);
    }

    private static final Map<Integer, LinkedHashMap<String, Member>> ROOMS = new LinkedHashMap<>();

    private TRTCRoom() {
    }

    /**
     * Puts the member in the room and tells the others. Returns the members already there, or null
     * when a member with the same user id is in the room.
     */
    public static List<Member> enter(int roomId, Member member) {
        List<Member> others;
        synchronized (ROOMS) {
            LinkedHashMap<String, Member> room = ROOMS.computeIfAbsent(roomId, k -> new LinkedHashMap<>());
            if (room.containsKey(member.userId())) {
                return null;
            }
            others = new ArrayList<>(room.values());
            room.put(member.userId(), member);
        }
        for (Member other : others) {
            other.onMemberEnter(member.userId());
        }
        return others;
    }

    /** The rooms opened so far, the newest last (the start console's customer joins it). */
    public static List<Integer> roomIds() {
        synchronized (ROOMS) {
            return new ArrayList<>(ROOMS.keySet());
        }
    }

    public static void leave(int roomId, Member member, int reason) {
        List<Member> others;
        synchronized (ROOMS) {
            LinkedHashMap<String, Member> room = ROOMS.get(roomId);
            if (room == null || room.get(member.userId()) != member) {
                return;
            }
            room.remove(member.userId());
            others = new ArrayList<>(room.values());
            if (room.isEmpty()) {
                ROOMS.remove(roomId);
            }
        }
        for (Member other : others) {
            other.onMemberLeave(member.userId(), reason);
        }
    }

    public static Member find(int roomId, String userId) {
        synchronized (ROOMS) {
            LinkedHashMap<String, Member> room = ROOMS.get(roomId);
            return room == null ? null : room.get(userId);
        }
    }

    public static List<Member> others(int roomId, String userId) {
        List<Member> list = new ArrayList<>();
        synchronized (ROOMS) {
            LinkedHashMap<String, Member> room = ROOMS.get(roomId);
            if (room != null) {
                for (Member m : room.values()) {
                    if (!m.userId().equals(userId)) {
                        list.add(m);
                    }
                }
            }
        }
        return list;
    }

    /** A user signature as the account server issues it: base64 of {identifier, sdkAppId, expire (epoch s)}. */
    public static String userSig(int sdkAppId, String userId, long ttlSeconds) {
        try {
            String json = new JSONObject().put("identifier", userId).put("sdkAppId", sdkAppId)
                    .put("expire", System.currentTimeMillis() / 1000 + ttlSeconds).toString();
            return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null when the signature was issued for this user of this application and is still valid, else why not. */
    public static String checkUserSig(int sdkAppId, String userId, String userSig) {
        if (userSig == null || userSig.isEmpty()) {
            return "userSig为空";
        }
        try {
            JSONObject sig = new JSONObject(new String(Base64.decode(userSig, Base64.NO_WRAP), StandardCharsets.UTF_8));
            if (!sig.getString("identifier").equals(userId) || sig.getInt("sdkAppId") != sdkAppId) {
                return "userSig与用户不匹配";
            }
            if (sig.getLong("expire") < System.currentTimeMillis() / 1000) {
                return "userSig已过期";
            }
            return null;
        } catch (JSONException | IllegalArgumentException e) {
            return "userSig无效";
        }
    }

    /** A camera picture: a grey background tinted by seed with a bright bar that moves with tick. */
    public static TRTCCloudDef.TRTCVideoFrame pattern(int width, int height, int seed, long tick) {
        byte[] data = new byte[width * height * 3 / 2];
        int bar = (int) (tick * 8 % width);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[y * width + x] = (byte) (Math.abs(x - bar) < 16 ? 220 : 90 + y * 60 / height);
            }
        }
        int quarter = width * height / 4;
        for (int i = 0; i < quarter; i++) {
            data[width * height + i] = (byte) (96 + (seed & 0x3f));
            data[width * height + quarter + i] = (byte) (160 - ((seed >> 6) & 0x3f));
        }
        TRTCCloudDef.TRTCVideoFrame frame = new TRTCCloudDef.TRTCVideoFrame();
        frame.data = data;
        frame.width = width;
        frame.height = height;
        return frame;
    }

    /** The frame as an ARGB bitmap (BT.601). */
    static Bitmap toBitmap(TRTCCloudDef.TRTCVideoFrame frame) {
        int w = frame.width, h = frame.height, quarter = w * h / 4;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (y / 2) * (w / 2) + x / 2;
                int yy = (frame.data[y * w + x] & 0xff) - 16;
                int u = (frame.data[w * h + c] & 0xff) - 128;
                int v = (frame.data[w * h + quarter + c] & 0xff) - 128;
                int r = clamp((298 * yy + 409 * v + 128) >> 8);
                int g = clamp((298 * yy - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * yy + 516 * u + 128) >> 8);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
