/*
 * Robolectric tests for the saved-cuts list screen, run against a stub media provider registered
 * under the "media" authority. `saved` writes zero-filled files into the output folder with chosen
 * modification times and registers each with the shadow media player, so rows can be played.
 * `rows` reads the titles of the rows that are laid out, `menu` drives a row's context menu, and
 * `defaultRow` reads back the MediaStore row that a default ringtone or notification points to.
 * The main test is one ordered sequence: contact assignment reuses the ringtone default set just
 * before it, and deletion runs last.
 */
package com.fennero.audiocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.fennero.audiocutter.contacts.ContactsRingtoneActivity;
import com.fennero.audiocutter.selectaudio.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.MediaProviderStub;

@RunWith(RobolectricTestRunner.class)
public class AudioListActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ListView list;

    /**
     * Writes `size` zero bytes so the copies made later can be checked by length. The modification
     * time decides the list order. MediaInfo(1000, 0) gives the shadow player a 1000 ms duration
     * and no preparation delay.
     */
    private File saved(String name, int size, long modified) throws Exception {
        File file = new File(MediaUtils.getOutputDir(app), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(modified);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file;
    }

    private List<String> rows() {
        // Idling first lets pending adapter and click work reach the views before they are read.
        // Only laid-out children are counted, not every adapter item.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks an item of its context menu by its label. */
    private void menu(int row, int label) {
        list.showContextMenuForChild(list.getChildAt(row));
        Library.choose(label);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the copy thread, then returns the MediaStore row the default now points at. */
    private List<String> defaultRow(int type) throws Exception {
        // Polls up to 300 times, 10 ms apart (about 3 s), and stops as soon as the URI is set.
        // Idling on each turn lets main-thread callbacks posted by the worker run.
        for (int i = 0; i < 300 && RingtoneManager.getActualDefaultRingtoneUri(app, type) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        try (Cursor c = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[]{"_data", "is_ringtone", "is_notification"}, null, null, null)) {
            c.moveToFirst();
            // Packs path, is_ringtone, is_notification and the copy's byte length into one list so
            // a single assertEquals checks all four. The length shows the copy kept every byte of
            // the source.
            return Arrays.asList(c.getString(0), c.getString(1), c.getString(2), "" + new File(c.getString(0)).length());
        }
    }

    @Test
    public void listsPlaysEditsDeletesSharesSetsDefaultsAndAssigns() throws Exception {
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        File older = saved("Older cut.mp3", 300, 1000000);
        File newer = saved("Newer cut.mp3", 500, 2000000);
        AudioListActivity activity = Robolectric.buildActivity(AudioListActivity.class,
                new Intent(app, AudioListActivity.class)).setup().get();
        list = activity.findViewById(R.id.list);
        // Newer cut (modified at 2000000) sorts above Older cut (1000000), and titles are shown
        // without the extension.
        assertEquals(Arrays.asList("Newer cut", "Older cut"), rows());

        // Play on row 0, then on row 1, switches playback to row 1; tapping row 1 again stops it,
        // and -1 means nothing is playing. `rows()` between clicks rebinds the rows after each
        // change.
        list.getChildAt(0).findViewById(R.id.row_play).performClick();
        assertEquals(0, activity.getPlayingPosition());
        rows();
        list.getChildAt(1).findViewById(R.id.row_play).performClick();
        assertEquals(1, activity.getPlayingPosition());
        assertTrue(activity.mediaPlayer.isPlaying());
        rows();
        list.getChildAt(1).findViewById(R.id.row_play).performClick();
        assertEquals(-1, activity.getPlayingPosition());

        // A plain tap on row 1 (Older cut) opens the editor with that file's path as the intent
        // data.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioCutterEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(older.getPath(), edit.getData().toString());

        menu(0, R.string.context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(newer.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // Defaults are served from copies under the external media/audio folder, in a ringtones or
        // notifications subfolder that matches the type.
        String audio = Environment.getExternalStorageDirectory() + "/media/audio/";
        menu(0, R.string.context_menu_default_ringtone);
        // Row 0 is Newer cut, so its 500-byte copy is flagged as a ringtone only; row 1's 300-byte
        // copy below is flagged as a notification only.
        assertEquals(Arrays.asList(audio + "ringtones/Newer cut.mp3", "1", "0", "500"), defaultRow(RingtoneManager.TYPE_RINGTONE));
        menu(1, R.string.context_menu_default_notification);
        assertEquals(Arrays.asList(audio + "notifications/Older cut.mp3", "0", "1", "300"), defaultRow(RingtoneManager.TYPE_NOTIFICATION));
        menu(0, R.string.context_menu_assign_to_contact);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsRingtoneActivity.class.getName(), contact.getComponent().getClassName());
        // The contact screen is handed the current default ringtone URI, which the ringtone step
        // above set.
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
                contact.getParcelableExtra("contact_uri"));

        // Gives the newer file a MediaStore row, so the delete has a row to remove as well as the
        // file.
        ContentValues values = new ContentValues();
        values.put("_data", newer.getPath());
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        menu(0, R.string.delete_audio);
        // Deletion waits for the confirmation dialog; tapping its positive button removes the row
        // from the list, the file from disk and the MediaStore entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        assertEquals(Arrays.asList("Older cut"), rows());
        assertFalse(newer.exists());
        assertEquals(0, app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    }

    /** A MediaStore that answers every query without a cursor. */
    public static class NoCursorMedia extends MediaProviderStub {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }
    }

    /** When MediaStore gives no cursor for the copy, the copy is inserted and set as the ringtone. */
    @Test
    public void setsRingtoneWhenMediaStoreGivesNoCursor() throws Exception {
        Robolectric.setupContentProvider(NoCursorMedia.class, "media");
        saved("Cut.mp3", 300, 1000000);
        AudioListActivity activity = Robolectric.buildActivity(AudioListActivity.class,
                new Intent(app, AudioListActivity.class)).setup().get();
        list = activity.findViewById(R.id.list);
        rows();
        menu(0, R.string.context_menu_default_ringtone);
        // Same wait as `defaultRow`, written inline because this provider returns no cursor for
        // `defaultRow` to read.
        for (int i = 0; i < 300 && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String copy = Environment.getExternalStorageDirectory() + "/media/audio/ringtones/Cut.mp3";
        // The expected URI ends in row id "1", the id the assertion expects the stub to give the
        // inserted copy.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(copy), "1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
