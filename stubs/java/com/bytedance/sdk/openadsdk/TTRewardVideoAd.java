// Stand-in for the GroMore/CSJ ad SDK: no real ads, no network, nothing paid.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

public final class TTRewardVideoAd {
    private RewardAdInteractionListener listener;
    private boolean shown;

    TTRewardVideoAd() {
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** A full watch: shown, reward granted (new then legacy callback), video complete, closed; once per ad. */
    public void showRewardVideoAd(Activity activity) {
        RewardAdInteractionListener l = listener;
        if (l == null || shown) {
            return;
        }
        shown = true;
        StandInAds.post(l::onAdShow);
        StandInAds.post(() -> l.onRewardArrived(true, 0, new Bundle()));
        StandInAds.post(() -> l.onRewardVerify(true, 1, "", 0, null));
        StandInAds.post(l::onVideoComplete);
        StandInAds.post(l::onAdClose);
    }
}
