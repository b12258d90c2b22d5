// Stand-in for the BJCA AnySign e-signature SDK (Signer): who signs.
package cn.org.bjca.anysign.android.api.core;

public class Signer {
    public enum SignerCardType {
        TYPE_IDENTITY_CARD
    }

    public String UName;
    /** "1" identity card. */
    public String IDType;
    public String IDNumber;

    public Signer(String name, String idNumber, SignerCardType cardType) {
        UName = name;
        IDNumber = idNumber;
        IDType = cardType == SignerCardType.TYPE_IDENTITY_CARD ? "1" : "0";
    }
}
