// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMImage, native instant messaging): one size of a sent image, downloadable
// from its url.
package com.tencent.imsdk;

public class TIMImage {
    private final TIMImageType type;
    private final long size;
    private final long width;
    private final long height;
    private final String url;

    TIMImage(TIMImageType type, long size, long width, long height, String url) {
        this.type = type;
        this.size = size;
        this.width = width;
        this.height = height;
        this.url = url;
    }

    public TIMImageType getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }
}
