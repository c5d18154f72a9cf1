// Stand-in for the GroMore/CSJ ad SDK: no real ads, no network, nothing paid.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class TTFeedAd implements TTNativeAd {
    private View view;

    TTFeedAd(Context context, String codeId) {
        view = StandInAds.labelView(context, codeId);
    }

    @Override
    public View getAdView() {
        return view;
    }

    /** Detaches the view from its parent and drops it. */
    @Override
    public void destroy() {
        View v = view;
        view = null;
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }
}
