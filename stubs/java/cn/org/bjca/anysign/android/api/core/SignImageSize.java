// Stand-in for the BJCA AnySign e-signature SDK (the image size of a signature): the signature image's size, which nothing reads, so it is not kept.
package cn.org.bjca.anysign.android.api.core;

import cn.org.bjca.anysign.config.BJCAAnySignConfigManager;

public class SignImageSize {
    public void setSize(BJCAAnySignConfigManager config, int widthPx, int heightPx) {
    }
}
