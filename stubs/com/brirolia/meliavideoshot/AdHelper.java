// Stand-in for the ad service: it initialises nothing and shows no ad.
package com.brirolia.meliavideoshot;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    public static void init() {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
    }

    public static void refresh() {
    }
}
