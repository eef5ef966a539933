/*
 * Stand-in for the ad service client (banner/content ads), which is not part of this project.
 * It shows no ads: the banner layout it is given stays empty.
 */
package com.mivorio.dev391844.app389807;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout bannerLayout) {
    }

    public static void refreshAds() {
    }
}
