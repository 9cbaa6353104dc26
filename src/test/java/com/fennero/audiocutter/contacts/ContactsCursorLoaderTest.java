/*
 * Checks that ContactsCursorLoader lists named contacts in a fixed order and narrows them by a
 * search query, using a stub contacts provider registered under the "com.android.contacts"
 * authority. Rows are inserted through the app's content resolver. The loader is observed forever
 * so that every cursor it delivers is collected in one list. The helper then waits for the nth
 * delivery and reads display names from the latest cursor, so setting a query after the first
 * delivery must produce a second one.
 */
package com.fennero.audiocutter.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class ContactsCursorLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts one contact with both name forms, a ringtone string (null for none) and a starred
     * flag of 0 or 1.
     */
    private void add(String name, String alt, String ringtone, int starred) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        values.put(Contacts.DISPLAY_NAME_ALTERNATIVE, alt);
        values.put(Contacts.CUSTOM_RINGTONE, ringtone);
        values.put(Contacts.STARRED, starred);
        app.getContentResolver().insert(Contacts.CONTENT_URI, values);
    }

    /**
     * Polls up to 500 times, sleeping 10 ms each round (about 5 s in all), and idles the main
     * looper so posted deliveries run; it stops as soon as count cursors have arrived. The assert
     * demands exactly count, so an extra delivery fails as well as a missing one, and rows are
     * read from the cursor's current position onward.
     */
    private static List<String> names(List<Cursor> seen, int count) throws InterruptedException {
        for (int i = 0; i < 500 && seen.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, seen.size());
        Cursor cursor = seen.get(count - 1);
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME)));
        }
        return names;
    }

    @Test
    public void searchMatchesEitherNameFormAndKeepsTheRingtoneOrder() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        add("Bob Stone", "Stone, Bob", null, 0);
        add("Joanna Smith", "Smith, Joanna", null, 1);
        add("Dr. J", "Hanna, J", null, 0);
        add("Ann Lee", "Lee, Ann", "content://media/external/audio/media/3", 0);
        // A contact with no name at all; it appears in neither expected list.
        add(null, null, null, 0);

        ContactsCursorLoader loader = new ContactsCursorLoader(app);
        List<Cursor> seen = new ArrayList<>();
        loader.observeForever(seen::add);
        // without a query every named contact: custom ringtone first, then starred, then by name
        assertEquals(Arrays.asList("Ann Lee", "Joanna Smith", "Bob Stone", "Dr. J"), names(seen, 1));
        // Case-insensitive match on either name form: "Ann Lee" by display name, "Joanna Smith"
        // through "Joanna", and "Dr. J" only through its alternative form "Hanna, J"; "Bob Stone"
        // drops out while the three kept keep the ringtone-then-starred order.
        loader.setSearchQuery("ann");
        assertEquals(Arrays.asList("Ann Lee", "Joanna Smith", "Dr. J"), names(seen, 2));
    }
}
