/*
 * Sets up process-wide state at startup. The application stores itself as a static context, wraps
 * its base context with locale handling, and creates one app-open ad manager. That manager has ads
 * enabled after the Mobile Ads SDK is initialized, or disabled when the startup checks fail. Other
 * code can later turn app-open ads off, or call initAds again, which reuses the existing manager.
 */
package com.fennero.audiocutter;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.cyvelor.admoblib.AdMobHelper;
import com.cyvelor.common.LocaleHelper;
import com.cyvelor.common.StartupChecks;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

public class AudioCutterApplication extends Application {
    public static final boolean DEBUG = false;
    static AppOpenManager appOpenManager;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void disableAppOpenAds() {
        if (AudioCutterApplication.appOpenManager != null) {
            AudioCutterApplication.appOpenManager.setAdsEnabled(false);
        }
    }

    public static void initAds() {
        // Initialize the Google Mobile Ads SDK.
        try {
            MobileAds.initialize(getAppContext());
            RequestConfiguration requestConfiguration =
                    new RequestConfiguration.Builder().setTestDeviceIds(AdMobHelper.getTestDeviceIds()).build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            MobileAds.setAppVolume((float) 0.5);


            // An existing manager only has its flag switched; a new one would register another set
            // of lifecycle callbacks.
            if (AudioCutterApplication.appOpenManager != null)
                AudioCutterApplication.appOpenManager.setAdsEnabled(true);
            else AudioCutterApplication.appOpenManager = new AppOpenManager((AudioCutterApplication) getAppContext(), true);
        } catch (Throwable e) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }

    @Override
    public void onCreate() {
        // Set before anything else because initAds reads getAppContext.
        appContext = this;
        super.onCreate();
        // Ads start only when both checks pass; otherwise a manager still exists with ads off, so
        // a splash screen is still forwarded to the main screen.
        boolean fEnableAds = StartupChecks.isAdsEnabled(this) && StartupChecks.canRequestAds(this);

        if (fEnableAds)
            initAds();
        else
            appOpenManager = new AppOpenManager(this, false);
    }
}
