/*
 * Loads and shows an app-open ad, and moves a splash screen on to the main screen around it.
 * Activity lifecycle callbacks keep currentActivity pointing at the latest created, started or
 * resumed activity, and each process start calls showAdIfAvailable. That method takes one of three
 * paths: it forwards the splash when ads are off, shows a cached ad on the splash, or arms a
 * splash timer and calls loadAd. A successful load stores the ad and calls showAdIfAvailable
 * again. Dismissal or a failed show drops the ad, requests a new one and opens the main screen.
 */
package com.fennero.audiocutter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.cyvelor.common.SplashActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private static final String LOG_TAG = "AppOpenManager";
    /**
     * Static, so every instance shares it; it is set when an ad appears on screen and cleared on
     * dismissal.
     */
    private static boolean isShowingAd = false;
    private final AudioCutterApplication application;
    /**
     * The cached ad and its load time in epoch milliseconds; together they decide isAdAvailable.
     */
    private AppOpenAd appOpenAd = null;
    private boolean adsEnabled = false;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private Activity currentActivity;
    private long loadTime = 0;

    /**
     * Each instance registers both per-activity callbacks and process lifecycle events here, so
     * creating it is enough to start it working.
     */
    public AppOpenManager(AudioCutterApplication myApplication, boolean adsEnabled) {
        this.application = myApplication;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        this.adsEnabled = adsEnabled;
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Compares the elapsed milliseconds with hours times 3600000. For hours = 4 the limit is
     * 14,400,000 ms, so an ad loaded 3.9 hours ago counts and one loaded exactly 4 hours ago does
     * not.
     */
    private boolean isLoadedWithinHours(long hours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return dateDifference < (numMilliSecondsPerHour * hours);
    }

    public void loadAd() {
        // Do not load an ad while an unexpired one is available.
        if (isAdAvailable()) {
            return;
        }

        // The callback field is replaced on every call that gets past the availability check.
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    /**
                     * Called when an app open ad has loaded.
                     *
                     * @param ad the loaded app open ad.
                     */
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Stamping the load time starts the four-hour window; showAdIfAvailable
                        // then runs again so a splash that is still open can show the ad at once.
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                        showAdIfAvailable();
                    }

                    /**
                     * Called when an app open ad has failed to load.
                     *
                     * @param loadAdError the error.
                     */
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // On a failed load, a splash screen has its timer cancelled and is sent
                        // straight to the main screen.
                        if (currentActivity != null && currentActivity instanceof SplashActivity) {
                            ((SplashActivity) currentActivity).cancelTimer();
                            currentActivity.startActivity(new Intent(currentActivity, MainActivity.class));
                            currentActivity.finish();
                        }
                    }
                };
        AdRequest request = createAdRequest();

        AppOpenAd.load(
                application,
                "ca-app-pub-0000000000000000/0000000000",
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                loadCallback);
    }

    /**
     * True only when an ad is cached and it was loaded less than four hours ago.
     */
    public boolean isAdAvailable() {
        return appOpenAd != null && isLoadedWithinHours(4);
    }

    public void setAdsEnabled(boolean enabled) {
        this.adsEnabled = enabled;
    }

    public void showAdIfAvailable() {
        // With ads off, a splash is forwarded at once and nothing is loaded.
        if (!this.adsEnabled) {
            if (currentActivity != null && currentActivity instanceof SplashActivity) {
                currentActivity.startActivity(new Intent(application, MainActivity.class));
                currentActivity.finish();
            }

            return;
        }

        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            // A cached ad is shown only on a splash screen; on any other activity this branch does
            // nothing and keeps the ad for later.
            if (currentActivity != null && currentActivity instanceof SplashActivity) {
                // Captured in a final local because currentActivity may change or become null
                // before the callbacks run.
                final Activity splashActivity = currentActivity;
                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Set the reference to null so isAdAvailable() returns false.
                                AppOpenManager.this.appOpenAd = null;
                                isShowingAd = false;
                                AppOpenManager.this.loadAd();
                                splashActivity.startActivity(new Intent(application, MainActivity.class));
                                splashActivity.finish();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // The failed ad is dropped, as after a dismissal, so loadAd
                                // requests a fresh one; isShowingAd is left unchanged.
                                AppOpenManager.this.appOpenAd = null;
                                AppOpenManager.this.loadAd();
                                splashActivity.startActivity(new Intent(application, MainActivity.class));
                                splashActivity.finish();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                isShowingAd = true;
                            }
                        };

                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                // The splash timer is cancelled after show so only the ad callbacks move the
                // splash on.
                appOpenAd.show(currentActivity);
                ((SplashActivity) currentActivity).cancelTimer();
            }
        } else {
            // With no ad to show, the splash gets a 5000 ms timer toward MainActivity while loadAd
            // tries; a successful load calls back into this method. If an ad is already showing,
            // loadAd returns at once because the ad is still cached.
            if (currentActivity != null && currentActivity instanceof SplashActivity) {
                ((SplashActivity) currentActivity).startTimer(MainActivity.class, false, 5000);
            }

            loadAd();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
        // Every start of a splash arms a 2000 ms timer toward MainActivity; later calls in
        // showAdIfAvailable may cancel it or start another.
        if (activity != null && activity instanceof SplashActivity) {
            AppLogger.logDebug("start timer insurance");
            ((SplashActivity) currentActivity).startTimer(MainActivity.class, false, 2000);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Any destroyed activity clears the reference, even if a different activity is current,
        // until the next lifecycle callback sets it again.
        currentActivity = null;
    }

    /**
     * Runs when the whole process comes to the foreground, not on every activity start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        AppOpenManager.this.showAdIfAvailable();
    }
}
