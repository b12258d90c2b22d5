// Stand-in for the Tencent IM SDK's TIMGroupManager (native instant messaging): groups created,
// joined and left by this device's logged-in user; outcomes arrive on the main thread.
package com.tencent.imsdk;

public class TIMGroupManager {
    private static final TIMGroupManager INSTANCE = new TIMGroupManager();

    public static TIMGroupManager getInstance() {
        return INSTANCE;
    }

    /** Creates the group with this id, the user being its owner. */
    public void createGroup(String groupId, TIMValueCallBack<String> callBack) {
        int code = user().isEmpty() ? IMCloud.ERR_NOT_LOGGED_IN : IMCloud.createGroup(user(), groupId);
        TIMManager.getInstance().post(() -> {
            if (code == 0) {
                callBack.onSuccess(groupId);
            } else {
                callBack.onError(code, IMCloud.describe(code));
            }
        });
    }

    public void applyJoinGroup(String groupId, String reason, TIMCallBack callBack) {
        done(user().isEmpty() ? IMCloud.ERR_NOT_LOGGED_IN : IMCloud.joinGroup(user(), groupId), callBack);
    }

    private static String user() {
        return TIMManager.getInstance().getLoginUser();
    }

    private static void done(int code, TIMCallBack callBack) {
        TIMManager.getInstance().post(() -> {
            if (callBack == null) {
                return;
            }
            if (code == 0) {
                callBack.onSuccess();
            } else {
                callBack.onError(code, IMCloud.describe(code));
            }
        });
    }
}
