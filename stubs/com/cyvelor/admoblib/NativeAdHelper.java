// Stand-in for the maker's ads helper library com.cyvelor.admoblib (an ad service, not rebuilt): only the members the app uses.
package com.cyvelor.admoblib;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class NativeAdHelper {
    private NativeAdHelper() {
    }

    /** Binds nothing: no native ad ever fills here, so the ad view stays empty. */
    public static void populateNativeAdView(NativeAd ad, NativeAdView adView) {
    }

    /** Only the background colour is applied; the empty ad view has nothing else to colour. */
    public static void applyColors(Context context, NativeAdView adView, int bgColorRes, int headlineColorRes,
            int bodyColorRes, int ctaTextColorRes, int ctaBackgroundRes, int otherTextColorRes) {
        adView.setBackgroundColor(ContextCompat.getColor(context, bgColorRes));
    }
}
