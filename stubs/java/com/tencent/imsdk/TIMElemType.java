// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMElemType, native instant messaging).
package com.tencent.imsdk;

public enum TIMElemType {
    Text, Image, Custom
}
