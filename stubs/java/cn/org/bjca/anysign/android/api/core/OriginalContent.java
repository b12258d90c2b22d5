// Stand-in for the BJCA AnySign e-signature SDK (OriginalContent): the document signed and the business it belongs to.
package cn.org.bjca.anysign.android.api.core;

import cn.org.bjca.anysign.android.api.core.domain.OriginalContentType;

public class OriginalContent {
    public final OriginalContentType type;
    public final byte[] content;
    public final String businessId;

    public OriginalContent(OriginalContentType type, byte[] content, String businessId) {
        this.type = type;
        this.content = content;
        this.businessId = businessId;
    }
}
