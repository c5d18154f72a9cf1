// Stand-in for the GroMore/CSJ ad SDK: no real ads, no network, nothing paid.
package com.bytedance.sdk.openadsdk;

/**
 * Immutable ad request settings, copied from the Builder at build(); this stub reads back only the
 * code id and ad count, and requests nothing.
 */
public final class AdSlot {
    private final String codeId;
    private final boolean supportDeepLink;
    private final float expressViewWidth;
    private final float expressViewHeight;
    private final int adCount;

    private AdSlot(Builder b) {
        codeId = b.codeId;
        supportDeepLink = b.supportDeepLink;
        expressViewWidth = b.expressViewWidth;
        expressViewHeight = b.expressViewHeight;
        adCount = b.adCount;
    }

    String getCodeId() {
        return codeId;
    }

    /** Ads to deliver for list loads: the count the caller set, or 1 when it set none. */
    int getAdCount() {
        return adCount > 0 ? adCount : 1;
    }

    public static final class Builder {
        private String codeId;
        private boolean supportDeepLink;
        private float expressViewWidth;
        private float expressViewHeight;
        private int adCount;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            this.supportDeepLink = supportDeepLink;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            this.expressViewWidth = widthDp;
            this.expressViewHeight = heightDp;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
