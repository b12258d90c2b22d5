package com.galravo.sdk.business.helper;

import android.content.Context;
import android.text.TextUtils;

import com.galravo.base.business.token.StTokenManager;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;

/**
 * 退出登录
 * <p>
 * Fire and forget: there is no listener. The request still carries the token so the server can
 * invalidate it; the local token is cleared once the request is over, whatever its outcome,
 * unless a new login has replaced it meanwhile.
 */
public final class LogoutHelper extends BaseHelper {

    private LogoutHelper(Context context) {
        super(context);
    }

    public static LogoutHelper config(Context context) {
        return new LogoutHelper(context);
    }

    public void logout() {
        final String token = StTokenManager.getToken(mContext);
        StThreadPoolUtil.getInstance().execute(() -> {
            new ServiceImpl(mContext).logout();
            if (TextUtils.equals(token, StTokenManager.getToken(mContext))) {
                StTokenManager.clear(mContext);
            }
        });
    }
}
