// Stand-in for the BJCA AnySign e-signature SDK (SignRule): where a signature goes in the document: beside a keyword.
package cn.org.bjca.anysign.android.api.core;

import cn.org.bjca.anysign.config.BJCAAnySignConfigManager;

public class SignRule {
    public enum SignRuleType {
        TYPE_KEY_WORD
    }

    /** The keyword, the offsets from it and the keyword's page and position rules. */
    public static class KWRule {
        public String keyword;
        public int xOffset;
        public int yOffset;
        public int pageRule;
        public int positionRule;

        public KWRule(String keyword, int xOffset, int yOffset, int pageRule, int positionRule) {
            this.keyword = keyword;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            this.pageRule = pageRule;
            this.positionRule = positionRule;
        }
    }

    public final SignRuleType type;
    public KWRule kwRule;
    /** The size, in dp, the signature takes in the document. */
    public int width;
    public int height;

    private SignRule(SignRuleType type) {
        this.type = type;
    }

    /** A new rule of the type. */
    public static SignRule getInstance(SignRuleType type) {
        return new SignRule(type);
    }

    public void setKWRule(KWRule rule) {
        kwRule = rule;
    }

    /** Sizes the rule to the signature image (pixels). */
    public void fitToImage(BJCAAnySignConfigManager config, int widthPx, int heightPx) {
        width = Math.round(widthPx / config.getDpToPixalRatio());
        height = Math.round(heightPx / config.getDpToPixalRatio());
    }
}
