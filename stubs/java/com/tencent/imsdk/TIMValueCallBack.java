// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMValueCallBack, native instant messaging): a call's outcome with a value.
package com.tencent.imsdk;

public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T value);
}
