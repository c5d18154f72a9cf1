// Stand-in for the GDT ad SDK: no real ads, no network, nothing paid.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.qq.e.comm.StandInAdView;

/** A plain view that says it is an ad. */
public class NativeExpressADView extends StandInAdView {
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, String posId, NativeExpressAD.NativeExpressADListener listener) {
        super(context, posId);
        this.listener = listener;
    }

    /** Reports onRenderSuccess(this) on the main looper. */
    public void render() {
        if (destroyed || listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onRenderSuccess(this));
    }
}
