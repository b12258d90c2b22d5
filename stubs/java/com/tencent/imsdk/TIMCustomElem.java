// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMCustomElem, native instant messaging): an application-defined part.
package com.tencent.imsdk;

public class TIMCustomElem extends TIMElem {
    private byte[] data = new byte[0];

    public byte[] getData() {
        return data;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Custom;
    }
}
