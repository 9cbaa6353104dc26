package com.fennero.audiocutter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths of the app's output and recording files, and helpers for MediaStore rows.
 */
public class MediaUtils {
    /**
     * The saved files' folder below external storage; MediaStore keeps relative_path with a
     * trailing slash, and the saved tab compares with it.
     */
    private static final String OUTPUT_FOLDER = Environment.DIRECTORY_MUSIC + "/AudioCutter/";

    public static String getRelativeOutputDir(Context context) {
        return OUTPUT_FOLDER;
    }

    /**
     * The absolute output folder before scoped storage, ending in a separator.
     */
    public static String getExternalOutputDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/" + OUTPUT_FOLDER;
    }

    /**
     * Where the editor writes a cut, ending in a separator. From Q the file is copied into
     * MediaStore afterwards, so an app folder is used; before Q it is the shared output folder.
     */
    public static String getOutputDir(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return getExternalOutputDir();
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (dir != null ? dir : context.getFilesDir()).getPath() + "/";
    }

    /**
     * The one recording file, also the local copy of audio opened by content Uri.
     */
    public static String getRecordFilePath(Context context) {
        return new File(context.getFilesDir(), "record.mp3").getPath();
    }

    /**
     * Copies everything and closes both streams.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * "/a/b/song.mp3" gives "song".
     */
    public static String getFileNameWithoutExtension(String path) {
        return RecordDetailActivity.getBaseName(path);
    }

    /**
     * The file path behind a file or MediaStore Uri, or null when it has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The content Uri of the cursor's row, on the internal or the external volume; null without
     * an _id column.
     */
    public static Uri getAudioUri(Cursor cursor, boolean internal) {
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        if (idColumn < 0) {
            return null;
        }
        return ContentUris.withAppendedId(internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn));
    }

    public static boolean canWriteSettings(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    /**
     * Whether the row's file is there. Without a _data column (scoped projections) only the Uri
     * is used, so that counts as present.
     */
    public static boolean dataFileExists(Cursor cursor) {
        int dataColumn = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        if (dataColumn < 0) {
            return true;
        }
        String path = cursor.getString(dataColumn);
        return path != null && new File(path).exists();
    }
}
