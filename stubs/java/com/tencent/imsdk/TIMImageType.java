// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMImageType, native instant messaging): the sizes the server keeps of an
// image.
package com.tencent.imsdk;

public enum TIMImageType {
    Original, Thumb, Large
}
