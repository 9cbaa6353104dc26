/*
 * Drives ContactsRingtoneActivity end to end against stub media and contacts providers. setUp adds
 * two external audio items, an internal one set as the default ringtone, and three contacts of
 * which only Bob has a custom ringtone. Helpers let the main looper settle and then read each
 * laid-out RecyclerView row as "name: ringtone title", find a row by its text to tap, and read a
 * contact's stored ringtone back from the provider. The tests cover listing and search in default
 * mode, and choose mode assigning a given audio on a tap. They also cover default mode taking the
 * audio picked in SelectAudioActivity, including after the screen is destroyed and rebuilt from
 * saved state, and recycled rows while title lookups are pending.
 */
package com.fennero.audiocutter.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennero.audiocutter.R;
import com.fennero.audiocutter.selectaudio.SelectAudioActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ContactsProviderStub;
import host.MediaProviderStub;

@RunWith(RobolectricTestRunner.class)
public class ContactsRingtoneActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uris of the two external audio items made in setUp; gamma is the audio handed to choose mode
     * and the one picked in the library.
     */
    private Uri alpha, gamma;

    /**
     * Stores title plus title + ".mp3" as display name in the given volume and returns the new
     * item's uri, whose string form serves as a ringtone value.
     */
    private Uri audio(Uri volume, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title + ".mp3");
        return app.getContentResolver().insert(volume, values);
    }

    private void contact(String name, Uri ringtone) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        // A contact with no custom ringtone keeps a null column, which ringtoneOf reads back as
        // null.
        values.put(Contacts.CUSTOM_RINGTONE, ringtone == null ? null : ringtone.toString());
        app.getContentResolver().insert(Contacts.CONTENT_URI, values);
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        // the device's player opens every audio, so Ringtone reads its title
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        alpha = audio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Alpha");
        gamma = audio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Gamma");
        // Contacts without a custom ringtone show this internal "Beep" item, suffixed "
        // (default)".
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE,
                audio(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Beep"));
        contact("Ann", null);
        contact("Bob", alpha);
        contact("Cid", null);
    }

    /**
     * Runs a fixed 50 rounds of 10 ms sleep plus a main-looper idle, about half a second, so
     * background loads and their posted results reach the views; it waits on no condition.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RecyclerView list(Activity activity) throws InterruptedException {
        settle();
        return activity.findViewById(R.id.audio_list);
    }

    /** Each row as "name: ringtone title". */
    private static List<String> rows(Activity activity) throws InterruptedException {
        return rows(list(activity));
    }

    /**
     * Only reads attached children, so only rows currently laid out count, in on-screen order.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_display_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.row_ringtone_name)).getText());
        }
        return rows;
    }

    /**
     * Walks children from index 0 until one holds a view whose text contains text
     * (case-insensitive). The loop has no upper bound, so text found in no child ends in an
     * exception once getChildAt runs past the last row.
     */
    private static View row(RecyclerView list, String text) {
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; ; i++) {
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
    }

    private String ringtoneOf(String name) {
        try (Cursor cursor = app.getContentResolver().query(Contacts.CONTENT_URI, null,
                Contacts.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(Contacts.CUSTOM_RINGTONE));
        }
    }

    @Test
    public void listsContactsWithTheirRingtonesCustomFirstAndSearches() throws Exception {
        Activity activity = Robolectric.buildActivity(ContactsRingtoneActivity.class,
                ContactsRingtoneActivity.createDefaultModeIntent(app)).setup().get();
        // Bob has the only custom ringtone, so he leads; Ann and Cid follow by name.
        assertEquals(Arrays.asList("Bob: Alpha", "Ann: Beep (default)", "Cid: Beep (default)"), rows(activity));
        ((EditText) activity.findViewById(R.id.search_edit)).setText("i");
        // Only "Cid" contains "i".
        assertEquals(Arrays.asList("Cid: Beep (default)"), rows(activity));
    }

    @Test
    public void chooseModeGivesTheTappedContactTheAudio() throws Exception {
        Activity activity = Robolectric.buildActivity(ContactsRingtoneActivity.class,
                ContactsRingtoneActivity.createChooseModeIntent(app, gamma)).setup().get();
        // In choose mode a tap stores gamma for Cid at once. The reloaded list then puts Cid among
        // the custom-ringtone contacts, after Bob by name and ahead of Ann.
        row(list(activity), "Cid").performClick();
        assertEquals(Arrays.asList("Bob: Alpha", "Cid: Gamma", "Ann: Beep (default)"), rows(activity));
        row(list(activity), "Bob").performClick();
        assertEquals(gamma.toString(), ringtoneOf("Bob"));
        assertEquals(null, ringtoneOf("Ann"));
    }

    /** Taps a contact, picks the audio titled title in the library and returns the library's result. */
    private Activity pickFor(ActivityController<ContactsRingtoneActivity> controller, String name, String title,
                             boolean dropped) throws Exception {
        row(list(controller.get()), name).performClick();
        Intent pick = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().stop();
        Activity library = Robolectric.buildActivity(SelectAudioActivity.class, pick).setup().get();
        row(list(library), title).performClick();
        Activity contacts = controller.get();
        if (dropped) {
            // the system drops the screen while the library is open, and brings it back from its state
            Bundle state = new Bundle();
            controller.saveInstanceState(state).destroy();
            contacts = Robolectric.buildActivity(ContactsRingtoneActivity.class, controller.getIntent()).setup(state).get();
        } else {
            controller.restart();
        }
        shadowOf(contacts).receiveResult(pick, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        // Only the kept instance needs resuming; setup() already resumed the rebuilt one.
        if (!dropped) controller.resume();
        return contacts;
    }

    @Test
    public void defaultModeGivesTheTappedContactTheAudioPickedInTheLibrary() throws Exception {
        ActivityController<ContactsRingtoneActivity> controller = Robolectric.buildActivity(
                ContactsRingtoneActivity.class, ContactsRingtoneActivity.createDefaultModeIntent(app)).setup();
        assertEquals(Arrays.asList("Bob: Alpha", "Cid: Gamma", "Ann: Beep (default)"),
                rows(pickFor(controller, "Cid", "Gamma", false)));
        assertEquals(Arrays.asList("Bob: Gamma", "Cid: Gamma", "Ann: Beep (default)"),
                rows(pickFor(controller, "Bob", "Gamma", true)));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnContactsRingtone() throws Exception {
        // Adds D1 to D8, with D1 to D3 on gamma. The custom ringtones now sort as Bob, D1, D2, D3,
        // and the default ones as Ann, Cid, D4 to D8.
        for (int i = 1; i <= 8; i++) contact("D" + i, i <= 3 ? gamma : null);
        RecyclerView list = list(Robolectric.buildActivity(ContactsRingtoneActivity.class,
                ContactsRingtoneActivity.createDefaultModeIntent(app)).setup().get());
        // a quick fling down, up and down again, faster than the title lookups
        list.scrollBy(0, 10000);
        list.scrollBy(0, -10000);
        list.scrollBy(0, 10000);
        settle();
        // The bottom of the list holds D5 to D8, all on the default ringtone.
        assertEquals(Arrays.asList("D5: Beep (default)", "D6: Beep (default)", "D7: Beep (default)",
                "D8: Beep (default)"), rows(list));
        list.scrollBy(0, -10000);
        // Right after scrolling back, before the looper runs, rows that last showed other contacts
        // have blank titles rather than stale ones.
        assertEquals(Arrays.asList("Bob: ", "D1: ", "D2: ", "D3: "), rows(list));
        settle();
        assertEquals(Arrays.asList("Bob: Alpha", "D1: Gamma", "D2: Gamma", "D3: Gamma"), rows(list));
    }
}
