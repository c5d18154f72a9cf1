// Stand-in for the GroMore/CSJ ad SDK: no real ads, no network, nothing paid.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

/** Loads stand-in ads; every result is posted to the main looper. */
public final class TTAdNative {
    private static final int ERROR_BLANK_CODE_ID = -2;

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String msg);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String msg);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FeedAdListener {
        void onError(int code, String msg);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    /**
     * Unlike the SDK, no request is made: on a later main-looper turn the listener gets -2 for a
     * blank code id, or else a new ad followed at once by the cached callback.
     */
    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        StandInAds.post(() -> {
            if (isBlank(adSlot)) {
                listener.onError(ERROR_BLANK_CODE_ID, "code id is blank");
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        StandInAds.post(() -> {
            if (isBlank(adSlot)) {
                listener.onError(ERROR_BLANK_CODE_ID, "code id is blank");
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        StandInAds.post(() -> {
            if (isBlank(adSlot)) {
                listener.onError(ERROR_BLANK_CODE_ID, "code id is blank");
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            // The stub returns getAdCount placeholder views showing the code id instead of served
            // creatives.
            for (int i = 0; i < adSlot.getAdCount(); i++) {
                ads.add(new TTNativeExpressAd(context, adSlot.getCodeId()));
            }
            listener.onNativeExpressAdLoad(ads);
        });
    }

    public void loadFeedAd(AdSlot adSlot, FeedAdListener listener) {
        StandInAds.post(() -> {
            if (isBlank(adSlot)) {
                listener.onError(ERROR_BLANK_CODE_ID, "code id is blank");
                return;
            }
            List<TTFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < adSlot.getAdCount(); i++) {
                ads.add(new TTFeedAd(context, adSlot.getCodeId()));
            }
            listener.onFeedAdLoad(ads);
        });
    }

    private static boolean isBlank(AdSlot adSlot) {
        return adSlot.getCodeId() == null || adSlot.getCodeId().trim().isEmpty();
    }
}
