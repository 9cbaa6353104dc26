package util;

import compat.SdkCompat;

public class StorageUtils {
    private StorageUtils() {
    }

    /**
     * Under scoped storage, opening a media row for writing first makes a missing grant fail as
     * a (recoverable) SecurityException before anything is deleted.
     */
    public static boolean shouldOpenForWriteBeforeDelete() {
        return SdkCompat.usesScopedStorage();
    }

    /** The list is reloaded by hand after a delete on every version, not left to the content observer. */
    public static boolean shouldReloadAfterDelete() {
        return true;
    }
}
