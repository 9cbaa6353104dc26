/*
 * Checks how FileInfoResolver derives names from a file path or from a MediaStore content Uri.
 * From a path only the text after the last dot is dropped. From a Uri served by the stub media
 * provider, DISPLAY_NAME gives fileName without its extension, while TITLE and MIME_TYPE pass
 * through unchanged.
 */
package com.fennero.audiocutter.audio;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.MediaProviderStub;

@RunWith(RobolectricTestRunner.class)
public class FileInfoResolverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nameFromPath() {
        // The path's last extension goes and inner dots stay: My Song.v2.mp3 becomes My Song.v2.
        FileInfoResolver info = new FileInfoResolver(context, "/sdcard/Music/My Song.v2.mp3", null);
        assertEquals("My Song.v2", info.fileName);
    }

    @Test
    public void namesAndTypeFromContentUri() {
        // Registers the stub under the media authority, so both the insert and the resolver's
        // query reach it.
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Take Five.ogg");
        values.put(MediaStore.MediaColumns.TITLE, "Take Five (live)");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/");
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        FileInfoResolver info = new FileInfoResolver(context, null, uri);
        // The display name Take Five.ogg gives fileName Take Five, which differs from the TITLE
        // column.
        assertEquals("Take Five", info.fileName);
        assertEquals("Take Five (live)", info.fileTitle);
        assertEquals("audio/ogg", info.mimeType);
    }
}
