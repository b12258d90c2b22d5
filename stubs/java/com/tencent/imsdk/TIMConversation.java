// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMConversation, native instant messaging): a group
// chat; sending goes through this device's logged-in user.
package com.tencent.imsdk;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> callBack) {
        String from = TIMManager.getInstance().getLoginUser();
        int code = from.isEmpty() ? IMCloud.ERR_NOT_LOGGED_IN : IMCloud.send(from, type, peer, msg);
        TIMManager.getInstance().post(() -> {
            if (callBack == null) {
                return;
            }
            if (code == 0) {
                callBack.onSuccess(msg);
            } else {
                callBack.onError(code, IMCloud.describe(code));
            }
        });
    }
}
