/*
 * doInBackground reads every value with one MediaMetadataRetriever and returns them as a
 * four-element array in the order artist, album, size, duration; onPostExecute unpacks that array
 * into the callback, which also supplies the Context used for Uri sources.
 */
package com.fennero.audiocutter.audio;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.format.DateUtils;

import com.fennero.audiocutter.FileUtils;

import java.io.File;

/**
 * Reads artist, album, file size and duration of a file path or a content Uri in the background
 * and hands them to the callback on the main thread, unless the task was cancelled. Artist and
 * album are null when the file has no such tag.
 */
public class MetadataLoadTask extends AsyncTask<Void, Void, String[]> {

    public interface Callback {
        Context getContext();

        void onMetadataLoaded(String artist, String album, String size, String duration);
    }

    private final Callback callback;
    private final String source;
    private final boolean isUri;

    public MetadataLoadTask(Callback callback, String pathOrUri, boolean isUri) {
        this.callback = callback;
        this.source = pathOrUri;
        this.isUri = isUri;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        Context context = callback.getContext();
        long size = 0;
        String artist = null, album = null, duration = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Any failure is swallowed: values read before it are kept and the rest stay null, so a
        // path that can't be decoded still reports its size, with a duration of 00:00.
        try {
            if (isUri) {
                // The size comes from the descriptor's stat, and try-with-resources closes it
                // before the retriever opens the Uri separately.
                try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(Uri.parse(source), "r")) {
                    size = fd.getStatSize();
                }
                retriever.setDataSource(context, Uri.parse(source));
            } else {
                size = new File(source).length();
                retriever.setDataSource(source);
            }
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        // Milliseconds truncate to whole seconds: "125900" becomes 125, shown as 02:05.
        long seconds = duration != null ? Long.parseLong(duration) / 1000 : 0;
        return new String[]{artist, album, FileUtils.formatFileSize(size), DateUtils.formatElapsedTime(seconds)};
    }

    @Override
    protected void onPostExecute(String[] result) {
        // AsyncTask skips this call for a cancelled task.
        callback.onMetadataLoaded(result[0], result[1], result[2], result[3]);
    }
}
