// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMElem, native instant messaging): one part of a message.
package com.tencent.imsdk;

public abstract class TIMElem {
    public abstract TIMElemType getType();
}
