package com.cyvelor.common;

import android.content.Context;

/**
 * Gives the context the app's language. The app offers no language choice (no option or setter
 * names one), so the system language stands and the context is returned as it is.
 */
public class LocaleHelper {
    public static Context wrapContext(Context base) {
        return base;
    }
}
