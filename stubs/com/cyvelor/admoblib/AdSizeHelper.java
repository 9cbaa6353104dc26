// Stand-in for the maker's ads helper library com.cyvelor.admoblib (an ad service, not rebuilt): only the members the app uses.
package com.cyvelor.admoblib;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

public class AdSizeHelper {
    /** Height of a standard banner, in dp. */
    private static final int BANNER_HEIGHT_DP = 50;

    private AdSizeHelper() {
    }

    /**
     * The banner size for a container: as wide as the container (the screen while it has no width
     * yet), at the standard banner height. BannerAdHelper and AdMobHelper ask for the same size.
     */
    public static AdSize getAdaptiveBannerSize(Activity activity, ViewGroup container) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthPixels = container.getWidth();
        if (widthPixels == 0)
            widthPixels = metrics.widthPixels;
        return new AdSize(Math.round(widthPixels / metrics.density), BANNER_HEIGHT_DP);
    }
}
