// Stand-in for the BJCA AnySign e-signature SDK (BioType): what a piece of evidence shows.
package cn.org.bjca.anysign.android.api.core.domain;

public enum BioType {
    FACE_PHOTO_OF_SIGNER, SIGNATURE_ACTION_PHOTO, VIDEO_SIGNER_ACTIVE
}
