// Stand-in part of the Tencent IM SDK (the instant-messaging service): the users online, the
// groups and the uploaded images of this machine, shared by this device's TIMManager and the
// customer's app stand-in (CustomerApp). Images are served over HTTP on the loopback address.
package com.tencent.imsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instant messages, group membership and images stay inside this process: send hands each message
 * straight to the receivers' endpoints on the sending thread, and images are hosted by a local
 * HTTP server rather than the IM service's storage, so the image urls work only on this machine.
 */
final class IMCloud {
    static final int ERR_NOT_INITIALIZED = 6013;
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_IMAGE_UNREADABLE = 6017;
    static final int ERR_USER_SIG = 70001;
    static final int ERR_NOT_MEMBER = 10007;
    static final int ERR_GROUP_NOT_FOUND = 10015;
    static final int ERR_GROUP_EXISTS_OTHER = 10021;
    static final int ERR_GROUP_EXISTS_OWN = 10025;
    private static final int THUMB_SIZE = 198, LARGE_SIZE = 720;

    /** A logged-in device; deliver is called on the sender's thread. */
    interface Endpoint {
        void deliver(TIMMessage msg);
    }

    private static final class Group {
        final String owner;
        final Set<String> members = new LinkedHashSet<>();

        Group(String owner) {
            this.owner = owner;
            members.add(owner);
        }
    }

    private static final Map<String, Endpoint> ONLINE = new HashMap<>();
    private static final Map<String, Group> GROUPS = new HashMap<>();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static HttpServer fileServer;

    private IMCloud() {
    }

    static synchronized void login(String userId, Endpoint endpoint) {
        ONLINE.put(userId, endpoint);
    }

    static synchronized void logout(String userId, Endpoint endpoint) {
        ONLINE.remove(userId, endpoint);
    }

    static synchronized int createGroup(String owner, String groupId) {
        Group group = GROUPS.get(groupId);
        if (group != null) {
            return group.owner.equals(owner) ? ERR_GROUP_EXISTS_OWN : ERR_GROUP_EXISTS_OTHER;
        }
        GROUPS.put(groupId, new Group(owner));
        return 0;
    }

    /** Joining a group one is in already succeeds. */
    static synchronized int joinGroup(String userId, String groupId) {
        Group group = GROUPS.get(groupId);
        if (group == null) {
            return ERR_GROUP_NOT_FOUND;
        }
        group.members.add(userId);
        return 0;
    }

    /** The group's owner (the agent who created it), or null. */
    static synchronized String owner(String groupId) {
        Group group = GROUPS.get(groupId);
        return group == null ? null : group.owner;
    }

    /** The owner leaving dissolves the group. */
    static synchronized int quitGroup(String userId, String groupId) {
        Group group = GROUPS.get(groupId);
        if (group == null) {
            return ERR_GROUP_NOT_FOUND;
        }
        if (!group.members.remove(userId)) {
            return ERR_NOT_MEMBER;
        }
        if (group.owner.equals(userId)) {
            GROUPS.remove(groupId);
        }
        return 0;
    }

    /** Uploads the images, then hands the message to every other online member of the group. */
    static int send(String from, TIMConversationType type, String peer, TIMMessage msg) {
        for (int i = 0; i < msg.getElementCount(); i++) {
            TIMElem elem = msg.getElement(i);
            if (elem instanceof TIMImageElem && ((TIMImageElem) elem).getImageList().isEmpty()) {
                if (!upload((TIMImageElem) elem)) {
                    return ERR_IMAGE_UNREADABLE;
                }
            }
        }
        List<Endpoint> to = new ArrayList<>();
        TIMMessage received;
        synchronized (IMCloud.class) {
            Group group = GROUPS.get(peer);
            if (group == null) {
                return ERR_GROUP_NOT_FOUND;
            }
            if (!group.members.contains(from)) {
                return ERR_NOT_MEMBER;
            }
            for (String member : group.members) {
                if (!member.equals(from) && ONLINE.containsKey(member)) {
                    to.add(ONLINE.get(member));
                }
            }
            received = msg.received(from, new TIMConversation(type, peer));
        }
        for (Endpoint endpoint : to) {
            endpoint.deliver(received);
        }
        return 0;
    }

    static String describe(int code) {
        switch (code) {
            case ERR_NOT_INITIALIZED:
                return "SDK未初始化";
            case ERR_NOT_LOGGED_IN:
                return "未登录";
            case ERR_IMAGE_UNREADABLE:
                return "图片读取失败";
            case ERR_USER_SIG:
                return "userSig校验失败";
            case ERR_NOT_MEMBER:
                return "不是群成员";
            case ERR_GROUP_NOT_FOUND:
                return "群组不存在";
            case ERR_GROUP_EXISTS_OTHER:
                return "群组已被他人创建";
            case ERR_GROUP_EXISTS_OWN:
                return "群组已创建";
            default:
                return "错误" + code;
        }
    }

    /** The original, a large copy and a thumbnail, each hosted here. */
    private static boolean upload(TIMImageElem elem) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(elem.getPath()).toPath());
        } catch (IOException | RuntimeException e) {
            return false;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        String id = UUID.randomUUID().toString();
        List<TIMImage> images = new ArrayList<>();
        images.add(new TIMImage(TIMImageType.Original, bytes.length, bounds.outWidth, bounds.outHeight, host(id + "_original", bytes)));
        images.add(scaled(TIMImageType.Large, LARGE_SIZE, bytes, bounds, id));
        images.add(scaled(TIMImageType.Thumb, THUMB_SIZE, bytes, bounds, id));
        elem.setImageList(images);
        return true;
    }

    /** The image with its long side at most max pixels, as JPEG; the original when it is small or cannot be decoded. */
    private static TIMImage scaled(TIMImageType type, int max, byte[] bytes, BitmapFactory.Options bounds, String id) {
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        Bitmap bitmap = longSide > max ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        if (bitmap == null) {
            return new TIMImage(type, bytes.length, bounds.outWidth, bounds.outHeight, host(id + "_" + type, bytes));
        }
        int w = Math.max(1, bounds.outWidth * max / longSide), h = Math.max(1, bounds.outHeight * max / longSide);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(bitmap, w, h, true).compress(Bitmap.CompressFormat.JPEG, 85, out);
        return new TIMImage(type, out.size(), w, h, host(id + "_" + type, out.toByteArray()));
    }

    private static synchronized String host(String name, byte[] bytes) {
        if (fileServer == null) {
            try {
                // Port 0 lets the system pick a free port on the loopback address, so the image
                // urls change from run to run and cannot be reached from another device.
                fileServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("IM image server cannot start", e);
            }
            fileServer.createContext("/im/", ex -> {
                byte[] body = FILES.get(ex.getRequestURI().getPath().substring("/im/".length()));
                if (body == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                }
                ex.close();
            });
            fileServer.start();
        }
        FILES.put(name, bytes);
        return "http://127.0.0.1:" + fileServer.getAddress().getPort() + "/im/" + name;
    }
}
