/*
 * Tests AudioCursorLoader's three modes against a stub media provider. fillMediaStore inserts two
 * internal items and five external ones, two of them in the app's saved-output folder. titles()
 * observes a fresh loader and waits for its first delivery through
 * BaseCursorLoaderTest.awaitDeliveries. It optionally sets a filter and waits for a second
 * delivery, then reads the title column of the latest cursor.
 */
package com.fennero.audiocutter.selectaudio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.fennero.audiocutter.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.MediaProviderStub;

@RunWith(RobolectricTestRunner.class)
public class AudioCursorLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The volume uri and the relative folder decide which tab an item falls into; the display name
     * is title plus ".mp3".
     */
    private void add(Uri volume, String title, String artist, String folder, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title + ".mp3");
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        app.getContentResolver().insert(volume, values);
    }

    @Before
    public void fillMediaStore() {
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        // Taking the folder from MediaUtils keeps the saved items in whatever folder the loader
        // treats as output.
        String saved = MediaUtils.getRelativeOutputDir(app);
        add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Zeta", "System", "Ringtones/", 1);
        add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Alpha", "System", "Notifications/", 1);
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Old cut", "Me", saved, 100);
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "New cut", "Me", saved, 200);
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Rock song", "Band", "Music/", 50);
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Calm", "The Rockers", "Download/", 60);
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Birds", "Nature", "Music/", 70);
    }

    /**
     * Each call observes a new loader forever. A null filter skips the second wait; otherwise the
     * second cursor must come from setFilter.
     */
    private List<String> titles(AudioCursorLoader loader, String filter) throws Exception {
        List<Cursor> seen = new ArrayList<>();
        loader.observeForever(seen::add);
        BaseCursorLoaderTest.awaitDeliveries(seen, 1);
        if (filter != null) {
            loader.setFilter(filter);
            BaseCursorLoaderTest.awaitDeliveries(seen, 2);
        }
        Cursor cursor = seen.get(seen.size() - 1);
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }
        return titles;
    }

    @Test
    public void eachTabListsItsVolumeAndFolder() throws Exception {
        assertEquals(Arrays.asList("Alpha", "Zeta"),
                titles(new AudioCursorLoader(SelectAudioConstants.MODE_SYSTEM, app), null));
        assertEquals(Arrays.asList("Birds", "Calm", "Rock song"),
                titles(new AudioCursorLoader(SelectAudioConstants.MODE_USER, app), null));
        assertEquals(Arrays.asList("New cut", "Old cut"),
                titles(new AudioCursorLoader(SelectAudioConstants.MODE_SAVED, app), null));
    }

    @Test
    public void filterMatchesTitleArtistOrAlbumWithinTheTab() throws Exception {
        // "rock" matches "Rock song" by title and "Calm" through its artist "The Rockers", so
        // matching ignores case and also checks the artist.
        assertEquals(Arrays.asList("Calm", "Rock song"),
                titles(new AudioCursorLoader(SelectAudioConstants.MODE_USER, app), "rock"));
        // Within the saved tab "new" matches only "New cut".
        assertEquals(Arrays.asList("New cut"),
                titles(new AudioCursorLoader(SelectAudioConstants.MODE_SAVED, app), "new"));
        // Within the system tab "zet" matches part of "Zeta" only.
        assertEquals(Arrays.asList("Zeta"),
                titles(new AudioCursorLoader(SelectAudioConstants.MODE_SYSTEM, app), "zet"));
    }
}
