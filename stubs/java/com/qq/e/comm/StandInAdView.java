// Stand-in for the GDT ad SDK: no real ads, no network, nothing paid.
package com.qq.e.comm;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain view that says it is an ad; destroy() takes it off its parent. */
public abstract class StandInAdView extends FrameLayout {
    protected boolean destroyed;

    protected StandInAdView(Context context, String posId) {
        super(context);
        setBackgroundColor(0xFFE0E0E0);
        TextView label = new TextView(context);
        label.setTextColor(0xFF333333);
        label.setText("广告 " + posId);
        addView(label);
    }

    public void destroy() {
        destroyed = true;
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }
}
