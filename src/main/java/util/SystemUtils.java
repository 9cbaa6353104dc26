package util;

import com.cyvelor.common.commonutils.CommonUtilities;

import compat.SdkCompat;

public class SystemUtils {
    private SystemUtils() {
    }

    public static boolean isScopedStorage() {
        return SdkCompat.usesScopedStorage();
    }

    /** The write probe before a delete or update: StorageUtils.shouldOpenForWriteBeforeDelete. */
    public static boolean shouldProbeWriteAccess() {
        return StorageUtils.shouldOpenForWriteBeforeDelete();
    }

    /** file:// URIs may not leave the app from Android 7 (API 24) on. */
    public static boolean useFileProvider() {
        return CommonUtilities.isAtLeastApi24();
    }
}
