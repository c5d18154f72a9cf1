// Stand-in for the GDT ad SDK: no real ads, no network, nothing paid.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.qq.e.comm.util.AdError;
import java.util.HashMap;
import java.util.Map;

public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean shown;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.posId = posId;
        this.listener = listener;
    }

    /** Posts onADLoad then onVideoCached, or onError for a blank pos id. */
    public void loadAD() {
        if (listener == null) {
            return;
        }
        if (posId == null || posId.trim().isEmpty()) {
            main.post(() -> listener.onError(new AdError(1, "blank pos id")));
            return;
        }
        main.post(listener::onADLoad);
        main.post(listener::onVideoCached);
    }

    /** Plays the whole sequence once: show, expose, reward, complete, close. */
    public void showAD() {
        if (shown || listener == null) {
            return;
        }
        shown = true;
        Map<String, Object> reward = new HashMap<>();
        reward.put("posId", posId);
        reward.put("valid", Boolean.TRUE);
        main.post(listener::onADShow);
        main.post(listener::onADExpose);
        main.post(() -> listener.onReward(reward));
        main.post(listener::onVideoComplete);
        main.post(listener::onADClose);
    }

    public boolean hasShown() {
        return shown;
    }

    /** Valid until shown. */
    public boolean isValid() {
        return !shown;
    }
}
