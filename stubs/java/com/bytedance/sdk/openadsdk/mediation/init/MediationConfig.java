// Stand-in for the GroMore/CSJ ad SDK: no real ads, no network, nothing paid.
package com.bytedance.sdk.openadsdk.mediation.init;

/**
 * Stores the Builder's two flags at build(); this stub exposes neither, so they change nothing.
 */
public final class MediationConfig {
    private final boolean openAdnTest;
    private final boolean https;

    private MediationConfig(Builder b) {
        openAdnTest = b.openAdnTest;
        https = b.https;
    }

    public static final class Builder {
        private boolean openAdnTest;
        private boolean https;

        public Builder setOpenAdnTest(boolean openAdnTest) {
            this.openAdnTest = openAdnTest;
            return this;
        }

        public Builder setHttps(boolean https) {
            this.https = https;
            return this;
        }

        public MediationConfig build() {
            return new MediationConfig(this);
        }
    }
}
