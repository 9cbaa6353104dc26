// Stand-in for the maker's ads helper library com.cyvelor.admoblib (an ad service, not rebuilt): only the members the app uses.
package com.cyvelor.admoblib;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

public class BannerAdHelper {
    private BannerAdHelper() {
    }

    public static AdSize getAdSize(Activity activity, ViewGroup container) {
        return AdSizeHelper.getAdaptiveBannerSize(activity, container);
    }
}
