package com.fennero.audiocutter;

import android.database.Cursor;

import java.util.Locale;

/**
 * File name, size and cursor helpers.
 */
public class FileUtils {

    /**
     * The last part of a path, extension kept: "/sdcard/a/song.mp3" gives "song.mp3".
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A size for people: 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.0 MB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * The string in column, or in fallbackColumn when the first is missing or empty; null when
     * neither has one.
     */
    public static String getCursorString(Cursor cursor, String column, String fallbackColumn) {
        String value = null;
        int index = cursor.getColumnIndex(column);
        if (index >= 0) {
            value = cursor.getString(index);
        }
        if (value == null || value.isEmpty()) {
            index = cursor.getColumnIndex(fallbackColumn);
            if (index >= 0) {
                value = cursor.getString(index);
            }
        }
        return value;
    }
}
