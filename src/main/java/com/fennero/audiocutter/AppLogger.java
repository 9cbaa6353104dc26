package com.fennero.audiocutter;

import android.util.Log;

/**
 * Debug log of the app, written in debug builds only.
 */
public class AppLogger {

    private static final String TAG = "AudioCutter";

    public static void logDebug(String message) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, String.valueOf(message));
        }
    }
}
