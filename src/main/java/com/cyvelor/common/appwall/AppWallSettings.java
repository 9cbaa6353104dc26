/*
 * Saves the time the app wall was last shown, as a long under one key in its own private
 * preferences file, kept apart from the default preferences.
 */
package com.cyvelor.common.appwall;

import android.content.Context;

/**
 * The app wall's own preferences.
 */
public class AppWallSettings {
    private static final String PREFS_NAME = "cyvelor_app_wall";
    private static final String LAST_SHOW_TIME_KEY = "last_show_time";

    public static void saveLastShowTime(Context context, long millis) {
        // Stores the value as given. apply() writes to disk asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(LAST_SHOW_TIME_KEY, millis).apply();
    }
}
