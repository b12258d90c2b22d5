// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMCustomElem, native instant messaging): an application-defined part;
// nothing here sets its data, so it is empty.
package com.tencent.imsdk;

public class TIMCustomElem extends TIMElem {
    public byte[] getData() {
        return new byte[0];
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Custom;
    }
}
