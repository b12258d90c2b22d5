// Stand-in for the BJCA AnySign e-signature SDK (SignatureActivity, its signing screen): here the host of a signing dialog shown over the
// app's activity, holding what the confirm listener works on.
package cn.org.bjca.anysign.android.api.core;

import android.content.Context;
import android.content.ContextWrapper;

import cn.org.bjca.anysign.android.api.Interface.OnSignatureResultListener;
import cn.org.bjca.anysign.android.api.core.domain.SignResult;
import cn.org.bjca.anysign.config.BJCAAnySignConfigManager;
import cn.org.bjca.anysign.core.SignatureShowObj;

public class SignatureActivity extends ContextWrapper {
    SignatureInputView signatureInput;
    SignatureObj signatureObj;
    SignatureShowObj customSignObj;
    BJCAAnySignConfigManager configManager;
    OnSignatureResultListener signResultListener;
    OnSignatureResultListener sealSignResultListener;
    SignResult signResult = new SignResult();
    SignResult sealSignResult = new SignResult();
    /** The signature's index plus 200. */
    int currentSignIndex;
    SealSignObj sealSignObj;
    private final Runnable onDestroy;

    SignatureActivity(Context base, Runnable onDestroy) {
        super(base);
        this.onDestroy = onDestroy;
        configManager = BJCAAnySignConfigManager.getInstance(base);
    }

    /** Closes the signing screen. */
    public void destroy() {
        onDestroy.run();
    }
}
