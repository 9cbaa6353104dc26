// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members the app uses; no ad ever fills.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
