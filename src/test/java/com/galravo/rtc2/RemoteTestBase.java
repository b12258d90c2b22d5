/*
 * Gives the remote-room tests two tools. The first is a dynamic-proxy recorder that turns calls to
 * any listener interface into strings in a list. The second is a pair of helpers that reset the
 * room singletons or fetch an order's room as the screens do. Each recorded call also stores its
 * arguments in the static LAST_ARGS, keyed by method name only. A same-named method on another
 * recorder, even from an earlier test, therefore overwrites the entry.
 */
package com.galravo.rtc2;

import android.content.Context;

import com.galravo.app.AppTest;

import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.helper.RemoteVideoRoomManager;
import com.galravo.rtc2.im.IMManager;
import com.galravo.sdk.business.helper.RoomInfoQueryHelper;
import com.galravo.sdk.business.helper.SelectSceneHelper;
import com.galravo.sdk.business.listener.IRoomInfoQueryListener;
import com.galravo.sdk.business.listener.ISelectSceneListener;
import com.tencent.trtc.TRTCCloud;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Base of the remote recording tests: recorders of callbacks and the room's set-up. */
public abstract class RemoteTestBase extends AppTest {
    /** The arguments of the latest call of each method to a recorder. */
    protected static final Map<String, Object[]> LAST_ARGS = new ConcurrentHashMap<>();

    /** A listener of any interface that logs each call as "method(arg, ...)". */
    @SuppressWarnings("unchecked")
    public static <T> T record(Class<T> type, List<String> log) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Of Object's methods, only equals, hashCode and toString reach a proxy handler.
                // Equality is by identity, and every recorder prints as "recorder".
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
            }
            // A call without arguments arrives with null args and is stored as an empty array.
            LAST_ARGS.put(method.getName(), args == null ? new Object[0] : args);
            String joined = args == null ? "" : Arrays.toString(args);
            // Arrays.toString gives "[1, msg]", trimmed here to "onFailure(1, msg)". A call with
            // no arguments logs "onStart()", and so does one whose single argument is an empty
            // string, since its list prints as "[]".
            log.add(method.getName() + "(" + (joined.isEmpty() ? "" : joined.substring(1, joined.length() - 1)) + ")");
            // Listener methods that return boolean get false; every other return type gets null.
            return method.getReturnType() == boolean.class ? false : null;
        });
    }

    public static List<String> log() {
        // Copy-on-write, so callbacks can append from other threads while a test iterates or
        // streams the list.
        return new CopyOnWriteArrayList<>();
    }

    /** The process-wide room objects start anew, as after a restart of the app. */
    public static void resetRoom() throws ReflectiveOperationException {
        RemoteVideoRoomManager manager = RemoteVideoRoomManager.getInstance();
        // The old manager and the shared TRTC instance are torn down first, while still reachable.
        // Then each class's static instance field is nulled, so the next getInstance builds a
        // fresh one.
        manager.onDestroy();
        TRTCCloud.destroySharedInstance();
        for (Class<?> c : new Class<?>[]{RemoteVideoRoomManager.class, IMManager.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Chooses the scene and gets the order's room, as the scene screen does. */
    public static RemoteRoomInfo roomOf(Context context, long orderRecordId, int scene) {
        List<String> log = log();
        // Logged through a recorder, so the no-argument success shows up as exactly "onSuccess()".
        SelectSceneHelper.config(context).addListener(record(ISelectSceneListener.class, log)).selectScene(orderRecordId, scene, 0);
        waitFor(() -> log.contains("onSuccess()"));
        RemoteRoomInfo[] info = new RemoteRoomInfo[1];
        RoomInfoQueryHelper.config(context).addListener(new IRoomInfoQueryListener() {
            @Override
            public void onSuccess(String roomId, String userId, String userSig, String privateMapKey, int rciId, String weChatUrl) {
                // The room id arrives as a string and is parsed to int; a non-numeric id throws
                // here.
                info[0] = new RemoteRoomInfo().setUserId(userId).setRoomId(Integer.parseInt(roomId)).setUserSig(userSig)
                        .setPrivateMapKey(privateMapKey).setRciId(rciId).setWeChatUrl(weChatUrl);
            }

            @Override
            public void onLoginTimeout() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(long code, String msg) {
                // Any failure of the room query throws from the listener with its code and
                // message.
                throw new AssertionError(code + " " + msg);
            }
        }).queryRoomInfo(orderRecordId);
        waitFor(() -> info[0] != null);
        return info[0];
    }
}
