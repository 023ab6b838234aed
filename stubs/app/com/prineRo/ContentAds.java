package com.prineRo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens ask it to fill their ad layout, and it shows no ad
 * (the layout is hidden).
 */
public final class ContentAds {

    private ContentAds() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}
