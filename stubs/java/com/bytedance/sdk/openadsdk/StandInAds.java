// Stand-in for the GroMore/CSJ ad SDK: no real ads, no network, nothing paid.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/** Shared helpers: main-looper posting and the labelled placeholder view every ad shows. */
final class StandInAds {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInAds() {
    }

    static void post(Runnable task) {
        MAIN.post(task);
    }

    static TextView labelView(Context context, String codeId) {
        TextView view = new TextView(context);
        view.setBackgroundColor(0xFFE0E0E0);
        view.setTextColor(0xFF202020);
        view.setGravity(Gravity.CENTER);
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText("广告 " + codeId);
        return view;
    }
}
