/*
 * Builds the MediaStore audio query for one tab. The mode and the Android storage model decide the
 * content URI, the columns, the selection with its arguments, and the sort order. An optional text
 * filter narrows rows by title, artist or album. The base loader calls these getters, and
 * setFilter stores the text and then reloads, so every query part is rebuilt from the same filter
 * value. In each branch the selection placeholders and the argument array are built in matching
 * order.
 */
package com.fennero.audiocutter.selectaudio;

import android.app.Application;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennero.audiocutter.MediaUtils;

import util.SdkVersions;

public class AudioCursorLoader extends BaseCursorLoader {
    /**
     * Columns for the user and saved tabs under scoped storage; _display_name feeds the list's
     * title fallback and date_added feeds the saved tab's sort.
     */
    private static final String[] PROJECTION = {
            "_id",
            "_display_name",
            "title",
            "artist",
            "album",
            "album_id",
            "is_ringtone",
            "is_alarm",
            "is_notification",
            "is_music",
            "relative_path",
            "date_added"
    };

    /**
     * Columns for the system tab under scoped storage; it lacks _display_name and date_added, so
     * these rows have no title fallback.
     */
    private static final String[] LEGACY_PROJECTION = {
            "_id",
            "title",
            "artist",
            "album",
            "album_id",
            "is_ringtone",
            "is_alarm",
            "is_notification",
            "is_music",
            "relative_path"
    };

    /**
     * One of the SelectAudioConstants modes; any value other than saved or user takes the else
     * branches that also serve the system tab.
     */
    int mode;
    /**
     * Search text; null or empty means no text condition and fewer selection arguments.
     */
    String filter;

    public AudioCursorLoader(int mode, Application application) {
        super(application);
        this.mode = mode;
    }

    @Override
    @Nullable
    public String[] getProjection() {
        // Before scoped storage every column is requested with "*", which also brings the _data
        // column that the older selections match on.
        return SdkVersions.isScopedStorage()
                ? mode == SelectAudioConstants.MODE_SYSTEM
                    ? LEGACY_PROJECTION
                    : PROJECTION
                : new String[]{"*"};
    }

    @Override
    @Nullable
    public String getSelection() {
        // Saved tab: rows inside the app's output folder, matched by relative_path under scoped
        // storage or by a _data substring before it; a filter adds three LIKE conditions.
        if (mode == SelectAudioConstants.MODE_SAVED) {
            return SdkVersions.isScopedStorage()
                    ? TextUtils.isEmpty(filter)
                        ? "(relative_path=?)"
                        : "((relative_path=?) AND (title LIKE ? OR artist LIKE ? OR album LIKE ?" +
                                ")" +
                            ")"
                    : TextUtils.isEmpty(filter)
                        ? "(_data LIKE ?)"
                        : "((_data LIKE ?) AND (title LIKE ? OR artist LIKE ? OR album LIKE ?))";
        }else if (mode == SelectAudioConstants.MODE_USER) {
            // User tab: the same folder tests negated, so everything outside the output folder is
            // listed.
            return SdkVersions.isScopedStorage()
                    ? TextUtils.isEmpty(filter)
                        ? "(relative_path!=?)"
                        : "((relative_path!=?) AND (title LIKE ? OR artist LIKE ? OR album LIKE ?" +
                                ")" +
                            ")"
                    : TextUtils.isEmpty(filter)
                        ? "(_data NOT LIKE ?)"
                        : "((_data NOT LIKE ?) AND (title LIKE ? OR artist LIKE ? OR album LIKE ?" +
                                ")" +
                            ")";
        }else {
            // System tab: only the filter applies, and null selects all rows of the queried
            // volume.
            return TextUtils.isEmpty(filter)
                    ? null : "(title LIKE ? OR artist LIKE ? OR album LIKE ?)";
        }
    }

    @Override
    @Nullable
    public String[] getSelectionArgs() {
        // Arguments line up with the placeholders above: the folder first, then the filter three
        // times. For example, filter "rock" on the saved tab under scoped storage gives {output
        // dir, "%rock%", "%rock%", "%rock%"}.
        if (mode == SelectAudioConstants.MODE_SAVED) {
            if (SdkVersions.isScopedStorage()) {
                return TextUtils.isEmpty(filter)
                        ? new String[]{MediaUtils.getRelativeOutputDir(application)}
                        : new String[]{MediaUtils
                                .getRelativeOutputDir(application), "%" + filter + "%", "%" + filter + "%",
                                "%" + filter + "%"};
            }else {
                // Before scoped storage the folder is wrapped in % so LIKE matches it anywhere
                // inside the _data path.
                return TextUtils.isEmpty(filter)
                        ? new String[]{"%" + MediaUtils.getExternalOutputDir() + "%"}
                        : new String[]{"%" + MediaUtils
                                .getExternalOutputDir() + "%", "%" + filter + "%",
                                "%" + filter + "%", "%" + filter + "%"};
            }
        }else if (mode == SelectAudioConstants.MODE_USER) {
            if (SdkVersions.isScopedStorage()) {
                return TextUtils.isEmpty(filter)
                        ? new String[]{MediaUtils.getRelativeOutputDir(application)}
                        : new String[]{MediaUtils
                                .getRelativeOutputDir(application), "%" + filter + "%", "%" + filter + "%",
                                "%" + filter + "%"};
            }else {
                return TextUtils.isEmpty(filter)
                        ? new String[]{"%" + MediaUtils.getExternalOutputDir() + "%"}
                        : new String[]{"%" + MediaUtils
                                .getExternalOutputDir() + "%", "%" + filter + "%",
                                "%" + filter + "%", "%" + filter + "%"};
            }
        }else {
            // No folder argument here, matching either the three-placeholder selection or a null
            // selection.
            return TextUtils.isEmpty(filter)
                    ? null : new String[]{"%" + filter + "%", "%" + filter + "%", "%" + filter + "%"};
        }
    }

    @Override
    @Nullable
    public String getSortOrder() {
        // Saved files come newest first; other tabs sort alphabetically by title, using UNICODE
        // collation where the SDK check allows and LOCALIZED otherwise.
        if (mode == SelectAudioConstants.MODE_SAVED) {
            return "date_added DESC";
        }else {
            return SdkVersions.supportsUnicodeCollation() ? "title COLLATE UNICODE" : "title COLLATE LOCALIZED";
        }
    }

    @Override
    @NonNull
    public Uri getContentUri() {
        // The system tab reads the internal volume and every other tab reads the external one.
        if (SdkVersions.isScopedStorage()) {
            return mode == SelectAudioConstants.MODE_SYSTEM
                    ? MediaStore.Audio.Media.getContentUri("internal")
                    : MediaStore.Audio.Media.getContentUri("external");
        }else {
            return mode == SelectAudioConstants.MODE_SYSTEM
                    ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * The filter is assigned before reload so the rebuilt selection and arguments see the new
     * text.
     */
    public void setFilter(String filter) {
        this.filter = filter;
        this.reload(true);
    }
}
