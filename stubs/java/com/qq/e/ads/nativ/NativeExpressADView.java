// Stand-in for the GDT ad SDK: no real ads, no network, nothing paid.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain view that says it is an ad. */
public class NativeExpressADView extends FrameLayout {
    private final NativeExpressAD.NativeExpressADListener listener;
    private boolean destroyed;

    NativeExpressADView(Context context, String posId, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(0xFFE0E0E0);
        TextView label = new TextView(context);
        label.setTextColor(0xFF333333);
        label.setText("广告 " + posId);
        addView(label);
    }

    /** Reports onRenderSuccess(this) on the main looper. */
    public void render() {
        if (destroyed || listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onRenderSuccess(this));
    }

    public void destroy() {
        destroyed = true;
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }
}
