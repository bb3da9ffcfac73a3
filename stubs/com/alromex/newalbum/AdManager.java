package com.alromex.newalbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads, so the banner layout
 * stays empty and a refresh does nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
