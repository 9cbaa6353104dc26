/*
 * Forwards the Unicode collation check to SdkVersions, which decides by API level.
 */
package util;

public class CompatUtils {
    private CompatUtils() {
    }

    public static boolean supportsUnicodeCollation() {
        return SdkVersions.supportsUnicodeCollation();
    }
}
