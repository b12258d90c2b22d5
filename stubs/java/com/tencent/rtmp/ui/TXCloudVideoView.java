// Stand-in for the Tencent TRTC SDK's TXCloudVideoView (native video renderer): a plain
// FrameLayout the video layout places; the app draws its own frames elsewhere.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
