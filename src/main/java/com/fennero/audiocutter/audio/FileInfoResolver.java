/*
 * Fills the three public fields once, in the constructor: a non-null path is used alone and the
 * Uri is ignored, otherwise the Uri's provider is queried, and every lookup failure is swallowed.
 */
package com.fennero.audiocutter.audio;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.fennero.audiocutter.MediaUtils;

/**
 * Name (without extension), title tag and MIME type of the audio the editor opens, from its path
 * or, when the path is null, from its content Uri. A value that can't be found stays null.
 */
public class FileInfoResolver {
    public String fileName;
    public String fileTitle;
    public String mimeType;

    public FileInfoResolver(Context context, String path, Uri uri) {
        if (path != null) {
            fileName = MediaUtils.getFileNameWithoutExtension(path);
            int ext = path.lastIndexOf('.');
            // Only a dot after the last slash starts an extension, so "/music.d/track" gets no
            // MIME type; the lowercase form suits MimeTypeMap's lookup.
            if (ext > path.lastIndexOf('/')) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(ext + 1).toLowerCase());
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                fileTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            } catch (RuntimeException e) {
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
            return;
        }
        if (uri == null) {
            return;
        }
        String displayName = null;
        // With a null projection the provider returns all its columns; a missing TITLE or
        // DISPLAY_NAME column gives index -1 and leaves that value null.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                displayName = column >= 0 ? cursor.getString(column) : null;
                column = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                fileTitle = column >= 0 ? cursor.getString(column) : null;
            }
            mimeType = context.getContentResolver().getType(uri);
        } catch (RuntimeException e) {
        }
        if (displayName == null) {
            // Without a display name the last path segment is used, e.g. "42" for a Uri ending in
            // /audio/media/42.
            displayName = uri.getLastPathSegment();
        }
        if (displayName != null) {
            fileName = MediaUtils.getFileNameWithoutExtension(displayName);
        }
    }
}
