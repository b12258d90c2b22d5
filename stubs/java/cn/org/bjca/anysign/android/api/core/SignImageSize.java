// Stand-in for the BJCA AnySign e-signature SDK (the image size of a signature): the signature image's size in dp.
package cn.org.bjca.anysign.android.api.core;

import cn.org.bjca.anysign.config.BJCAAnySignConfigManager;

public class SignImageSize {
    public int width;
    public int height;

    public void setSize(BJCAAnySignConfigManager config, int widthPx, int heightPx) {
        width = Math.round(widthPx / config.getDpToPixalRatio());
        height = Math.round(heightPx / config.getDpToPixalRatio());
    }
}
