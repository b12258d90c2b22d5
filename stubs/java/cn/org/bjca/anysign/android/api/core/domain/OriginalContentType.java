// Stand-in for the BJCA AnySign e-signature SDK (OriginalContentType): the format of the document signed.
package cn.org.bjca.anysign.android.api.core.domain;

public enum OriginalContentType {
    CONTENT_TYPE_PDF
}
