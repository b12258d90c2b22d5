// Stand-in for the Tencent IM SDK's TIMManager (native instant messaging): this device's user
// logs in with the signature issued for it and receives its messages on the main thread.
package com.tencent.imsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.trtc.TRTCRoom;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final IMCloud.Endpoint endpoint = msg -> post(() -> {
        List<TIMMessage> msgs = Collections.singletonList(msg);
        for (TIMMessageListener listener : listeners) {
            if (listener.onNewMessages(msgs)) {
                break;
            }
        }
    });
    private volatile int sdkAppId;
    private volatile String loginUser = "";

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    /**
     * The context is ignored in this stub, unlike the SDK, which needs it to start its native
     * engine.
     */
    public int init(Context context, int sdkAppId) {
        this.sdkAppId = sdkAppId;
        return 0;
    }

    public void login(String identifier, String userSig, TIMCallBack callBack) {
        // The signature is checked on this machine, not by the IM server.
        String why = sdkAppId == 0 ? IMCloud.describe(IMCloud.ERR_NOT_INITIALIZED) : TRTCRoom.checkUserSig(sdkAppId, identifier, userSig);
        if (why != null) {
            post(() -> callBack.onError(sdkAppId == 0 ? IMCloud.ERR_NOT_INITIALIZED : IMCloud.ERR_USER_SIG, why));
            return;
        }
        if (!loginUser.isEmpty()) {
            IMCloud.logout(loginUser, endpoint);
        }
        loginUser = identifier;
        IMCloud.login(identifier, endpoint);
        post(callBack::onSuccess);
    }

    /** The logged-in user, empty when none. */
    public String getLoginUser() {
        return loginUser;
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(type, peer);
    }

    void post(Runnable r) {
        mainHandler.post(r);
    }
}
