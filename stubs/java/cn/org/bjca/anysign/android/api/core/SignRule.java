// Stand-in for the BJCA AnySign e-signature SDK (SignRule): where a signature goes in the document: beside a keyword.
package cn.org.bjca.anysign.android.api.core;

import cn.org.bjca.anysign.config.BJCAAnySignConfigManager;

public class SignRule {
    public enum SignRuleType {
        TYPE_KEY_WORD
    }

    /** The keyword; the offsets from it and its page and position rules are not kept, as nothing reads them. */
    public static class KWRule {
        public String keyword;

        public KWRule(String keyword, int xOffset, int yOffset, int pageRule, int positionRule) {
            this.keyword = keyword;
        }
    }

    public KWRule kwRule;

    private SignRule(SignRuleType type) {
    }

    /** A new rule of the type. */
    public static SignRule getInstance(SignRuleType type) {
        return new SignRule(type);
    }

    public void setKWRule(KWRule rule) {
        kwRule = rule;
    }

    /** The signature image's size (pixels) for the rule: nothing reads it, so it is not kept. */
    public void fitToImage(BJCAAnySignConfigManager config, int widthPx, int heightPx) {
    }
}
