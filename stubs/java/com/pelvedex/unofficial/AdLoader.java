// Stand-in for the ad loader: ads are not rebuilt, so interstitials are skipped and banners stay
// empty.
package com.pelvedex.unofficial;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    /** With no interstitial to show, the action runs at once. */
    public static void showInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    /** Leaves the banner layout empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Nothing to refresh. */
    public static void refresh() {
    }
}
