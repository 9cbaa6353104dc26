package util;

import android.os.Build;

import compat.SdkCompat;

public class SdkVersions {
    private SdkVersions() {
    }

    public static boolean isScopedStorage() {
        return SdkCompat.usesScopedStorage();
    }

    /** SQLite's UNICODE collation, for sorting titles and names (API 21 and up). */
    public static boolean supportsUnicodeCollation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
