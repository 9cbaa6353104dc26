/*
 * Robolectric tests for the static MediaUtils helpers: building output and recording paths,
 * stripping file extensions, copying streams, turning MediaStore cursor rows into URIs, checking
 * that their files exist, resolving paths from content and file URIs, and checking the
 * write-settings permission.
 */
package com.fennero.audiocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import host.MediaProviderStub;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void outputAndRecordPaths() throws Exception {
        // The relative folder ends in "/" and forms the tail of the external output folder.
        String relative = MediaUtils.getRelativeOutputDir(context);
        assertTrue(relative.endsWith("/"));
        assertTrue(MediaUtils.getExternalOutputDir().endsWith("/" + relative));
        // the editor appends the name directly and writes there before copying into MediaStore
        String out = MediaUtils.getOutputDir(context);
        assertTrue(out.endsWith("/"));
        new File(out).mkdirs();
        // Creating a file shows the output folder can be written once it exists.
        new FileOutputStream(out + "cut.mp3").close();
        String record = MediaUtils.getRecordFilePath(context);
        assertTrue(record.endsWith(".mp3"));
        // After the call, the folder for the recording file exists as a directory.
        assertTrue(new File(record).getParentFile().isDirectory());
        assertEquals("song", MediaUtils.getFileNameWithoutExtension(out + "song.mp3"));
        // Only the last extension is removed, and dots in folder names are ignored. A name that is
        // only a leading dot plus text, ".x", is kept whole.
        assertEquals("my.song", MediaUtils.getFileNameWithoutExtension("/a.b/my.song.wav"));
        assertEquals(".x", MediaUtils.getFileNameWithoutExtension("/a/.x"));
    }

    @Test
    public void copyStreamCopiesAndClosesBoth() throws Exception {
        // A two-element array lets the anonymous stream subclasses record their close calls: index
        // 0 for input, 1 for output.
        final boolean[] closed = new boolean[2];
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[20000]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[1] = true;
            }
        };
        MediaUtils.copyStream(in, out);
        assertEquals(20000, out.size());
        assertTrue(closed[0] && closed[1]);
    }

    @Test
    public void rowUrisAndFiles() throws Exception {
        MatrixCursor row = new MatrixCursor(new String[]{"_id", "title"});
        row.addRow(new Object[]{7, "t"});
        row.moveToFirst();
        // The `_id` of 7 is appended to the internal or the external audio URI, as the boolean
        // chooses.
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), MediaUtils.getAudioUri(row, true));
        assertEquals(Uri.parse("content://media/external/audio/media/7"), MediaUtils.getAudioUri(row, false));
        // scoped projections carry no _data: the row counts as present
        assertTrue(MediaUtils.dataFileExists(row));
        // A null cursor is also treated as present.
        assertTrue(MediaUtils.dataFileExists(null));
        // Without an `_id` column there is no URI, so the result is null.
        assertNull(MediaUtils.getAudioUri(new MatrixCursor(new String[]{"title"}), false));

        MatrixCursor withData = new MatrixCursor(new String[]{"_id", "_data"});
        withData.addRow(new Object[]{1, "/nowhere/gone.mp3"});
        withData.moveToFirst();
        // A `_data` path that is not on disk makes the row count as missing.
        assertFalse(MediaUtils.dataFileExists(withData));

        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "a.mp3");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/");
        // The inserted row's display name and relative path are combined into a file path ending
        // in /Music/a.mp3.
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        String path = MediaUtils.getPathFromUri(context, uri);
        assertTrue(path.endsWith("/Music/a.mp3"));
        // A file URI resolves to its own path.
        assertEquals("/x/y.mp3", MediaUtils.getPathFromUri(context, Uri.fromFile(new File("/x/y.mp3"))));
        assertTrue(MediaUtils.canWriteSettings(context));
    }
}
