// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMImageElem, native instant messaging): an image part. The sender sets
// the local path; the server uploads it and the receivers get its sizes (getImageList).
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMImageElem extends TIMElem {
    private String path;
    private final ArrayList<TIMImage> imageList = new ArrayList<>();

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public ArrayList<TIMImage> getImageList() {
        return imageList;
    }

    void setImageList(List<TIMImage> images) {
        imageList.clear();
        imageList.addAll(images);
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }
}
