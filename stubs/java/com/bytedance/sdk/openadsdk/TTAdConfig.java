// Stand-in for the GroMore/CSJ ad SDK: no real ads, no network, nothing paid.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

public final class TTAdConfig {
    private final String appId;
    private final String appName;
    private final boolean useMediation;
    private final MediationConfig mediationConfig;
    private final int titleBarTheme;
    private final boolean allowShowNotify;
    private final int[] directDownloadNetworkType;
    private final boolean debug;

    /**
     * The stub only stores these values and no getter reads them, so appId, debug or the mediation
     * config change nothing here, whereas the SDK's init uses its config.
     */
    private TTAdConfig(Builder b) {
        appId = b.appId;
        appName = b.appName;
        useMediation = b.useMediation;
        mediationConfig = b.mediationConfig;
        titleBarTheme = b.titleBarTheme;
        allowShowNotify = b.allowShowNotify;
        directDownloadNetworkType = b.directDownloadNetworkType;
        debug = b.debug;
    }

    public static final class Builder {
        private String appId;
        private String appName;
        private boolean useMediation;
        private MediationConfig mediationConfig;
        private int titleBarTheme;
        private boolean allowShowNotify;
        private int[] directDownloadNetworkType = new int[0];
        private boolean debug;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder useMediation(boolean useMediation) {
            this.useMediation = useMediation;
            return this;
        }

        public Builder setMediationConfig(MediationConfig mediationConfig) {
            this.mediationConfig = mediationConfig;
            return this;
        }

        public Builder titleBarTheme(int titleBarTheme) {
            this.titleBarTheme = titleBarTheme;
            return this;
        }

        public Builder allowShowNotify(boolean allowShowNotify) {
            this.allowShowNotify = allowShowNotify;
            return this;
        }

        public Builder directDownloadNetworkType(int... types) {
            this.directDownloadNetworkType = types.clone();
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
