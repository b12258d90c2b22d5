// Stand-in for the BJCA AnySign e-signature SDK (DataType): the format of a piece of evidence.
package cn.org.bjca.anysign.android.api.core.domain;

public enum DataType {
    IMAGE_JPEG, IMAGE_PNG, MEDIA_MP4
}
