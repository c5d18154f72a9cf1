// Stand-in for the GDT ad SDK: no real ads, no network, nothing paid.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.qq.e.comm.StandInAdView;
import com.qq.e.comm.util.AdError;

/** A plain view that says it is an ad. */
public class UnifiedBannerView extends StandInAdView {
    private final String posId;
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity, posId);
        this.posId = posId;
        this.listener = listener;
    }

    /** Auto refresh is never done here; the value is ignored. */
    public void setRefresh(int seconds) {
    }

    public void loadAD() {
        if (destroyed || listener == null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (posId == null || posId.trim().isEmpty()) {
            main.post(() -> listener.onNoAD(new AdError(1, "blank pos id")));
        } else {
            main.post(listener::onADReceive);
        }
    }
}
