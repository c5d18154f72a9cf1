// Stand-in for the GroMore/CSJ ad SDK: no real ads, no network, nothing paid.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public final class TTFeedAd implements TTNativeAd {
    private final View view;

    TTFeedAd(Context context, String codeId) {
        view = StandInAds.labelView(context, codeId);
    }

    @Override
    public View getAdView() {
        return view;
    }
}
