// Stand-in for the GroMore/CSJ ad SDK: no real ads, no network, nothing paid.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static final TTAdManager AD_MANAGER = new TTAdManager();
    private static volatile TTAdConfig config;
    private static volatile boolean ready;

    private TTAdSdk() {
    }

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    /** Reports success on the main looper once init has stored a config; fails otherwise. */
    public static void start(Callback callback) {
        StandInAds.post(() -> {
            if (config == null) {
                callback.fail(-1, "TTAdSdk.init was not called");
                return;
            }
            ready = true;
            callback.success();
        });
    }

    public static boolean isSdkReady() {
        return ready;
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
