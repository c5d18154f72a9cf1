// Stand-in for the GDT ad SDK: no real ads, no network, nothing paid.
package com.qq.e.ads.nativ;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.qq.e.comm.util.AdError;
import java.util.ArrayList;
import java.util.List;

public class NativeExpressAD {
    private final Activity activity;
    private final String posId;
    private final NativeExpressADListener listener;

    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> adList);

        void onNoAD(AdError error);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);
    }

    /**
     * The size argument is dropped in this stub, so the views keep the default FrameLayout sizing,
     * whereas the GDT SDK lays out express ads at the requested ADSize.
     */
    public NativeExpressAD(Activity activity, ADSize size, String posId, NativeExpressADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    /** Delivers count plain ad views (at least one) through onADLoaded on the main looper. */
    public void loadAD(int count) {
        if (listener == null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (posId == null || posId.trim().isEmpty()) {
            main.post(() -> listener.onNoAD(new AdError(1, "blank pos id")));
            return;
        }
        main.post(() -> {
            List<NativeExpressADView> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, count); i++) {
                ads.add(new NativeExpressADView(activity, posId, listener));
            }
            listener.onADLoaded(ads);
        });
    }
}
