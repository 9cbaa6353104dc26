package compat;

import android.os.Build;

import com.cyvelor.common.commonutils.CommonUtilities;

/** The platform version checks. util.SdkVersions, util.SystemUtils and util.StorageUtils ask these. */
public class SdkCompat {
    private SdkCompat() {
    }

    /** Android 10 (API 29) and up. */
    public static boolean isAtLeastQ() {
        return CommonUtilities.isAtLeastApi29();
    }

    /** Android 13 (API 33) and up. */
    public static boolean isAtLeastT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /** Scoped storage: API 29 and up. */
    public static boolean usesScopedStorage() {
        return isAtLeastQ();
    }

    /** READ_MEDIA_AUDIO/VIDEO in place of the storage permissions: API 33 and up. */
    public static boolean usesMediaPermissions() {
        return isAtLeastT();
    }
}
