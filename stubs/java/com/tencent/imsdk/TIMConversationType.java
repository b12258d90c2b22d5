// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMConversationType, native instant messaging).
package com.tencent.imsdk;

public enum TIMConversationType {
    Group
}
