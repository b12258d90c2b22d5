// Stand-in for the BJCA AnySign e-signature SDK (OnSignatureResultListener): a signing dialog's outcome, on the main thread.
package cn.org.bjca.anysign.android.api.Interface;

import cn.org.bjca.anysign.android.api.core.domain.SignResult;
import cn.org.bjca.anysign.android.api.core.domain.SignatureType;

public interface OnSignatureResultListener {
    void onSignResult(SignResult signResult);

    void onDismiss(int signIndex, SignatureType signType);

    void onCancel(int signIndex, SignatureType signType);
}
