package com.cyvelor.common;

import android.content.Context;

/**
 * The checks made before ads are started at process start.
 */
public class StartupChecks {
    /**
     * The app has no paid or ad-free version, so ads are always on.
     */
    public static boolean isAdsEnabled(Context context) {
        return true;
    }

    /**
     * Ads may be requested once the consent flow has run and left ads consent granted.
     */
    public static boolean canRequestAds(Context context) {
        return ConsentSettings.isConsentLoaded(context) && ConsentSettings.isAdsConsentGranted(context);
    }
}
