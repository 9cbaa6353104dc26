// Host stand-in, not part of the app: a SQLite-backed contacts provider for authority
// "com.android.contacts", serving content://com.android.contacts/contacts[/<id>] with the columns
// the app reads and writes. Robolectric has no contacts provider; register this one with
// Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts").
package host;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

public class ContactsProviderStub extends SqliteProvider {

    @Override
    String[] schema() {
        return new String[]{"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " display_name_alt TEXT, custom_ringtone TEXT, starred INTEGER NOT NULL DEFAULT 0,"
                + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER NOT NULL DEFAULT 0,"
                + " photo_uri TEXT)"};
    }

    @Override
    String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || segments.size() > 2 || !"contacts".equals(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return "contacts";
    }

    @Override
    Uri collection(String table) {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (!values.containsKey("display_name_alt")) {
            values.put("display_name_alt", values.getAsString("display_name"));
        }
        return super.insert(uri, values);
    }

    @Override
    public String getType(Uri uri) {
        table(uri);
        return isRow(uri) ? ContactsContract.Contacts.CONTENT_ITEM_TYPE : ContactsContract.Contacts.CONTENT_TYPE;
    }
}
