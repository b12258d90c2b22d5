// Stand-in for the BJCA AnySign e-signature SDK (Signature): one signature in the document: signer, place, image, track, evidence.
package cn.org.bjca.anysign.android.api.core;

import android.graphics.Bitmap;

import cn.org.bjca.anysign.android.api.core.domain.BioType;
import cn.org.bjca.anysign.android.api.core.domain.DataType;
import cn.org.bjca.anysign.android.api.core.util.crypto.HashUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Signature {
    public static final int ERR_EVIDENCE_NULL = 31000502;

    public final int signIndex;
    public SignPlainData Points;
    public Signer Signer;
    public Bitmap signature;
    public SignRule SignRule;
    public SignImageSize ImageSize = new SignImageSize();
    public String pointStrackString;
    public boolean isAddEvidence = true;
    /** The hash of the signature's PNG, once encoded. */
    public String ContentHash;
    /** "index:bioType:dataType:hash" per piece of evidence. */
    public final List<String> evidence = new ArrayList<>();
    private final int evidenceIndex = 1000;

    Signature(int signIndex, SignRule rule, Signer signer) {
        this.signIndex = signIndex;
        SignRule = rule;
        Signer = signer;
    }

    /** Hashes the image as PNG (ContentHash) and releases the bitmap. */
    public void encodeSignature() {
        if (signature == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signature.compress(Bitmap.CompressFormat.PNG, 100, out);
        signature.recycle();
        signature = null;
        ContentHash = HashUtil.hash(out.toByteArray());
    }

    /** The index photo and video evidence is added under. */
    public int getEviIndex() {
        return evidenceIndex;
    }

    public int addEvidence(Signature target, int index, String hash, BioType bioType, DataType dataType) {
        if (hash == null || hash.isEmpty()) {
            return ERR_EVIDENCE_NULL;
        }
        target.evidence.add(index + ":" + bioType + ":" + dataType + ":" + hash);
        return 0;
    }
}
