/*
 * Runs AudioCutterSelectActivity against MediaProviderStub. Each test creates empty files on
 * external storage and inserts MediaStore rows for them, each with one type flag set. It then
 * checks the titles shown, the search filter, the row taps and context-menu actions, and keyboard
 * selection, or, with storage shared, the warning. add() keeps the files in creation order, so
 * intents the activity starts can be matched against them by index. rows() polls the list until it
 * reaches an expected count, running main-looper tasks between tries.
 */
package com.fennero.audiocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fennero.audiocutter.contacts.ContactsRingtoneActivity;
import com.fennero.audiocutter.selectaudio.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.MediaProviderStub;

@RunWith(RobolectricTestRunner.class)
public class AudioCutterSelectActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<File> files = new ArrayList<>();
    private ListView list;

    /**
     * Creates an empty file, then inserts a row into the given volume with the file's path and the
     * flag column set to 1; returns the new row's Uri.
     */
    private Uri add(Uri volume, String name, String flag) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.createNewFile();
        files.add(file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(flag, 1);
        return app.getContentResolver().insert(volume, values);
    }

    /** Waits for the loaders, then returns the titles the rows show. */
    private List<String> rows(int count) throws Exception {
        // Up to 300 tries 10 ms apart; the titles are returned even if the count is never reached,
        // leaving the caller's assertion to catch it.
        for (int i = 0; i < 300 && list.getCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.line3)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks an item of its context menu by its label. */
    private void menu(int row, int label) {
        // Opens the context menu for that row; Library.choose is handed the string resource of the
        // item to press.
        list.showContextMenuForChild(list.getChildAt(row));
        Library.choose(label);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSearchesEditsDeletesSetsDefaultsAndAssigns() throws Exception {
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        // Files index 0 Bell, 1 Ding, 2 Zeta, 3 Rock song, 4 notes, across both the internal and
        // the external volume.
        Uri bell = add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Bell.mp3", "is_ringtone");
        Uri ding = add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Ding.mp3", "is_notification");
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Zeta.wav", "is_alarm");
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Rock song.mp3", "is_music");
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "notes.txt", "is_music");
        AudioCutterSelectActivity activity = Robolectric.buildActivity(AudioCutterSelectActivity.class,
                new Intent(app, AudioCutterSelectActivity.class)).setup().get();
        list = activity.getListView();
        // Rows from both volumes show together in title order, and notes.txt is not listed despite
        // its music flag.
        assertEquals(Arrays.asList("Bell", "Ding", "Rock song", "Zeta"), rows(4));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.findViewById(R.id.menu_search).performClick();
        SearchView search = activity.findViewById(R.id.menu_search);
        // Of the four titles only "Rock song" contains "o".
        search.setQuery("o", false);
        assertEquals(Arrays.asList("Rock song"), rows(1));
        search.setQuery("", false);
        assertEquals(4, rows(4).size());

        // Row 2 is "Rock song", file index 3; a tap starts the editor with the file path as data.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioCutterEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(files.get(3).getPath(), edit.getData().toString());
        // Row 3 is "Zeta", file index 2.
        menu(3, R.string.context_menu_edit);
        assertEquals(files.get(2).getPath(), shadowOf(activity).getNextStartedActivity().getData().toString());

        // Row 1 "Ding" becomes the default notification and row 0 "Bell" the default ringtone,
        // both by their row Uris.
        menu(1, R.string.context_menu_default_notification);
        assertEquals(ding, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        menu(0, R.string.context_menu_default_ringtone);
        assertEquals(bell, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Assigning to a contact starts ContactsRingtoneActivity with the row's Uri in
        // "contact_uri".
        menu(0, R.string.context_menu_assign_to_contact);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsRingtoneActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(bell, contact.getParcelableExtra("contact_uri"));

        // Deleting "Zeta" asks for confirmation, then removes the row and its file.
        menu(3, R.string.delete_audio);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Bell", "Ding", "Rock song"), rows(3));
        assertFalse(files.get(2).exists());
    }

    /** A keyboard user moves down the list until it scrolls, then holds Enter for the selected row's menu. */
    @Test
    public void heldEnterOpensTheMenuOfTheSelectedRow() throws Exception {
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        // "Song 10" to "Song 29" have the same number of digits, so title order matches creation
        // order and file index = number − 10.
        for (int i = 10; i < 30; i++) {
            add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Song " + i + ".mp3", "is_music");
        }
        AudioCutterSelectActivity activity = Robolectric.buildActivity(AudioCutterSelectActivity.class,
                new Intent(app, AudioCutterSelectActivity.class)).setup().get();
        list = activity.getListView();
        rows(20);
        list.requestFocus();
        // Presses down at most 20 times, stopping once the list has scrolled.
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() == 0; i++) {
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(list.getFirstVisiblePosition() > 0);
        int row = list.getSelectedItemPosition();
        // One key-down and a second of looper time count as a held Enter, which opens the menu
        // titled with the selected row's song.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Song " + (10 + row), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        Library.choose(R.string.context_menu_edit);
        // Edit from that menu opens the file of the selected row.
        assertEquals(files.get(row).getPath(), shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    /** While the storage is shared only the warning shows; typing in the search box leaves it so. */
    @Test
    public void searchWhileStorageIsSharedKeepsTheWarning() {
        // Shared storage makes the activity show a warning dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        AudioCutterSelectActivity activity = Robolectric.buildActivity(AudioCutterSelectActivity.class,
                new Intent(app, AudioCutterSelectActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.findViewById(R.id.menu_search).performClick();
        ((SearchView) activity.findViewById(R.id.menu_search)).setQuery("o", false);
        shadowOf(Looper.getMainLooper()).idle();
        // After a search query the warning dialog is still showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
