// Stand-in for the GroMore/CSJ ad SDK: no real ads, no network, nothing paid.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** A feed ad; the stand-in renders it as an express template, which the caller destroys on release. */
public final class TTFeedAd extends TTNativeExpressAd {
    TTFeedAd(Context context, String codeId) {
        super(context, codeId);
    }
}
