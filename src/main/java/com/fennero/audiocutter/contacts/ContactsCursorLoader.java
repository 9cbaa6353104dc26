/*
 * Builds the contacts provider query behind the ringtone list: a fixed set of columns, a filter on
 * display names, and a sort order. When the search text is empty, the filter keeps every contact
 * that has either display name. Otherwise it matches the text anywhere in either name. Setting new
 * search text stores it and reloads the data at once through the base class's reload(true).
 */
package com.fennero.audiocutter.contacts;

import android.app.Application;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennero.audiocutter.selectaudio.BaseCursorLoader;

import util.CompatUtils;

public class ContactsCursorLoader extends BaseCursorLoader {

    /**
     * Null or empty means no filter. getSelection and getSelectionArgs both test it with
     * TextUtils.isEmpty, so the "?" placeholders and their arguments always appear together.
     */
    String searchQuery;

    private static final String[] PROJECTION = {Contacts._ID,
                                                Contacts.DISPLAY_NAME,
                                                Contacts.DISPLAY_NAME_ALTERNATIVE,
                                                Contacts.CUSTOM_RINGTONE,
                                                Contacts.LAST_TIME_CONTACTED,
                                                Contacts.STARRED,
                                                Contacts.TIMES_CONTACTED,
                                                Contacts.PHOTO_URI
                                            };

    public ContactsCursorLoader(Application application) {
        super(application);
    }

    @Override
    @Nullable
    public String[] getProjection() {
        return PROJECTION;
    }

    @Override
    @Nullable
    public String getSelection() {
        if (TextUtils.isEmpty(searchQuery)) {
            return "(" + Contacts.DISPLAY_NAME + " NOT NULL OR " + Contacts.DISPLAY_NAME_ALTERNATIVE + " NOT NULL)";
        }
        // Each "?" is bound to one argument. For example, "ann" becomes "%ann%" for both names,
        // which matches "Joanne". A '%' or '_' typed by the user also acts as a LIKE wildcard.
        return "(" + Contacts.DISPLAY_NAME + " LIKE ? OR " + Contacts.DISPLAY_NAME_ALTERNATIVE + " LIKE ?)";
    }

    @Override
    @Nullable
    public String[] getSelectionArgs() {
        String[] searchQueryArgs = null;
        if (!TextUtils.isEmpty(searchQuery)) {
            searchQueryArgs = new String[]{"%" + searchQuery + "%", "%" + searchQuery + "%"};
        }
        return searchQueryArgs;
    }

    @Override
    @Nullable
    public String getSortOrder() {
        // Contacts with a custom ringtone map to '2', so descending order lists them first. Ties
        // are broken by starred, times contacted, last contacted and then name. The name collation
        // depends on CompatUtils.supportsUnicodeCollation().
        return "CASE WHEN " + Contacts.CUSTOM_RINGTONE + " IS NULL THEN '1' ELSE '2' END DESC, " +
               Contacts.STARRED + " DESC, " +
               Contacts.TIMES_CONTACTED + " DESC, " +
               Contacts.LAST_TIME_CONTACTED + " DESC, " +
               Contacts.DISPLAY_NAME + (CompatUtils.supportsUnicodeCollation() ? " COLLATE UNICODE" : " COLLATE LOCALIZED");
    }

    @NonNull
    @Override
    public Uri getContentUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    /**
     * This reloads on every call, so each change of the search text runs a new query.
     */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
        this.reload(true);
    }
}
