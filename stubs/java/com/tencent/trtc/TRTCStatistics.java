// Stand-in for the Tencent TRTC SDK's TRTCStatistics (native audio/video cloud): the type only.
package com.tencent.trtc;

public class TRTCStatistics {
}
