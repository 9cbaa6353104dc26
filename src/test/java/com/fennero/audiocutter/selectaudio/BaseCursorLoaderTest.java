/*
 * Checks that the cursor loader delivers only the result of its newest query, closes the cursors
 * it drops, and reloads when the content Uri changes. A recording provider answers each query with
 * a fresh one-row cursor and keeps every cursor it made. The test can then compare what the
 * observer received with what was produced. The loader subclass takes its selection from a mutable
 * field, so the test can change it between reloads. Waiting is done by sleeping real time, so
 * background queries can run, and then draining the main looper, where results arrive.
 */
package com.fennero.audiocutter.selectaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseCursorLoaderTest {
    /**
     * Its authority "loader.test" must match the one the provider is registered under in the test,
     * or queries would find no provider.
     */
    static final Uri ITEMS = Uri.parse("content://loader.test/items");

    /** Answers each query with a one-row cursor holding the selection, and keeps them all. */
    public static class RecordingProvider extends ContentProvider {
        /**
         * Holds every cursor in query order, so index n is the n-th query the loader ran.
         */
        final List<MatrixCursor> made = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "selection"});
            // The _id is the list size before the add, so it equals the cursor's index in made;
            // the second column echoes the selection so a delivered cursor shows which query
            // produced it.
            cursor.addRow(new Object[]{made.size(), selection});
            made.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored; the notification alone is what should make the observing loader
            // reload.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Each query reads the selection field at the time it runs, while the content Uri is always
     * ITEMS and the other query parts are null.
     */
    static class Loader extends BaseCursorLoader {
        String selection;

        Loader(Application application) {
            super(application);
        }

        @Override
        public String[] getProjection() {
            return null;
        }

        @Override
        public String getSelection() {
            return selection;
        }

        @Override
        public String[] getSelectionArgs() {
            return null;
        }

        @Override
        public String getSortOrder() {
            return null;
        }

        @Override
        public Uri getContentUri() {
            return ITEMS;
        }
    }

    /** Runs the main looper until the observer has seen count cursors. */
    static void awaitDeliveries(List<Cursor> seen, int count) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about 5 s; the sleep lets the background query
        // finish and idle() runs the deliveries posted to the main looper.
        for (int i = 0; i < 500 && seen.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the exact count, so a delivery beyond the expected one that has already arrived
        // also fails.
        assertEquals(count, seen.size());
    }

    @Test
    public void deliversOnlyTheNewestQueryAndClosesTheOthers() throws Exception {
        RecordingProvider provider = Robolectric.setupContentProvider(RecordingProvider.class, "loader.test");
        Loader loader = new Loader(RuntimeEnvironment.getApplication());
        List<Cursor> seen = new ArrayList<>();
        loader.observeForever(seen::add);
        // typing: one reload per keystroke before any result is back
        loader.selection = "a";
        loader.reload(true);
        loader.selection = "ab";
        loader.reload(true);
        awaitDeliveries(seen, 1);
        // Two reloads but three queries: the loader is expected to run one query beyond the
        // reloads, and each one still reaches the provider.
        assertEquals(3, provider.made.size());
        Cursor delivered = seen.get(0);
        // The delivered cursor must be the very object from the third query, not a copy and not an
        // earlier one.
        assertSame(provider.made.get(2), delivered);
        delivered.moveToFirst();
        assertEquals("ab", delivered.getString(1));
        // Superseded results are never handed to the observer, so the loader must close them
        // itself.
        assertTrue(provider.made.get(0).isClosed());
        assertTrue(provider.made.get(1).isClosed());
        assertFalse(delivered.isClosed());

        // a change under the content Uri reloads; the delivered cursor is left to the adapter
        RuntimeEnvironment.getApplication().getContentResolver().insert(ITEMS, new ContentValues());
        // Runs the change notification posted on the main looper before waiting for the reload it
        // triggers.
        shadowOf(Looper.getMainLooper()).idle();
        awaitDeliveries(seen, 2);
        // Delivering a newer cursor must not close the one already handed out.
        assertFalse(delivered.isClosed());
    }
}
