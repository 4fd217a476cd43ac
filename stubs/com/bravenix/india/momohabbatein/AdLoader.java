/*
 * Stand-in for the ad network's banner loader, which is not rebuilt here. It loads no ads: the
 * ad container stays empty, so the screens' code runs as it would without a fill.
 */
package com.bravenix.india.momohabbatein;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into container (which may be null); leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would reload the banners shown; there are none. */
    public static void refresh() {
    }
}
