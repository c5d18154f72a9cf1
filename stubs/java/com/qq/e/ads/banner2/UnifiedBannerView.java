// Stand-in for the GDT ad SDK: no real ads, no network, nothing paid.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.qq.e.comm.util.AdError;

/** A plain view that says it is an ad. */
public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;
    private boolean destroyed;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        setBackgroundColor(0xFFE0E0E0);
        TextView label = new TextView(activity);
        label.setTextColor(0xFF333333);
        label.setText("广告 " + posId);
        addView(label);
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

    public void destroy() {
        destroyed = true;
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }
}
