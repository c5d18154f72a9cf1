// Stand-in for the GDT ad SDK: no real ads, no network, nothing paid.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GDTAdSdk {
    private GDTAdSdk() {
    }

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    /** Nothing to set up. */
    public static void initWithoutStart(Context context, String appId) {
    }

    /** Always reports success, posted to the main looper. */
    public static void start(OnStartListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onStartSuccess);
        }
    }
}
