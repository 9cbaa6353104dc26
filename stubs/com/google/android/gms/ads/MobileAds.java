// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members the app uses; no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;

/** Every call does nothing. */
public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    public static void setAppVolume(float volume) {
    }
}
