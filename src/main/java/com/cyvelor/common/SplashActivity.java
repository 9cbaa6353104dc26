package com.cyvelor.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyvelor.common.customdialog.CommonIds;
import com.cyvelor.common.customdialog.CommonLayouts;

/**
 * Base of the app's launcher screen: a logo and a loader. Where to go next is decided from outside
 * through startTimer and cancelTimer. At most one start is pending: a later startTimer replaces an
 * earlier one, and nothing starts after cancelTimer or once the splash is destroyed.
 */
public class SplashActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingStart;

    /**
     * Shows the logo; the first colour tints the loader, the second its track.
     */
    protected void setupSplashView(int logoRes, int loaderColorRes, int loaderBackgroundColorRes) {
        setContentView(CommonLayouts.splash);
        ((ImageView) findViewById(CommonIds.splashLogo)).setImageResource(logoRes);
        ProgressBar loader = findViewById(CommonIds.splashLoader);
        loader.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(loaderColorRes)));
        loader.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(loaderBackgroundColorRes)));
    }

    /**
     * After delayMs, starts next and finishes the splash. Both callers pass false for the flag; no
     * other behaviour is tied to it.
     */
    public void startTimer(final Class<? extends Activity> next, boolean flag, int delayMs) {
        cancelTimer();
        pendingStart = new Runnable() {
            @Override
            public void run() {
                pendingStart = null;
                if (isFinishing())
                    return;
                startActivity(new Intent(SplashActivity.this, next));
                finish();
            }
        };
        handler.postDelayed(pendingStart, delayMs);
    }

    public void cancelTimer() {
        if (pendingStart != null) {
            handler.removeCallbacks(pendingStart);
            pendingStart = null;
        }
    }

    @Override
    protected void onDestroy() {
        cancelTimer();
        super.onDestroy();
    }
}
