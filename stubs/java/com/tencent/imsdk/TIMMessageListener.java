// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMMessageListener, native instant messaging): new messages, on the main
// thread; true when the listener consumed them.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}
