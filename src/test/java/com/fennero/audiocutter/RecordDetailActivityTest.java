/*
 * Drives the detail screen for one audio item under Robolectric and reaches it the way a user
 * does. The library activity is started, a row in one of its tabs is clicked (or that row's play
 * button), and the activity the library started next is taken as the detail screen. Static helpers
 * imported from Library supply the fixture items song, cut and bell, the contacts looked up by
 * name, the dialog and menu clicks, and looper idling. Each test then presses the screen's buttons
 * and More entries and checks the player state, started intents, MediaStore rows, default
 * ringtones and contact ringtones.
 */
package com.fennero.audiocutter;

import static com.fennero.audiocutter.selectaudio.Library.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennero.audiocutter.selectaudio.SelectAudioActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordDetailActivityTest {
    @Before
    public void device() throws Exception {
        // Library's setUp runs before every test; the helpers and the song, cut and bell Uris used
        // below rely on what it prepares.
        setUp();
    }

    /** The library's row opens this screen; the row's play button opens it playing. */
    static RecordDetailActivity detail(int tab, String title, boolean play) throws Exception {
        // A new library activity is started on every call, so one test can open several detail
        // screens in turn. The tab index picks which list is searched for the row with the given
        // title.
        SelectAudioActivity library = start(SelectAudioActivity.class, new Intent(app(), SelectAudioActivity.class));
        View row = row(list(library, tab), title);
        (play ? row.findViewById(R.id.row_play) : row).performClick();
        // next returns the activity the library started after the click; the cast throws if that
        // activity is not a RecordDetailActivity.
        return (RecordDetailActivity) next(library);
    }

    static void more(RecordDetailActivity detail, int item) {
        // Opens the More menu from more_btn, then choose picks the entry whose text is the string
        // resource item.
        detail.findViewById(R.id.more_btn).performClick();
        choose(item);
    }

    static String name(RecordDetailActivity detail) {
        // Reads the name the screen shows, so tests compare against the displayed text rather than
        // the intent extras.
        return ((TextView) detail.findViewById(R.id.tv_display_name)).getText().toString();
    }

    /** Issue 5: a list row opens the detail screen; its play button opens it playing (library, browse mode). */
    @Test
    public void listRowOpensTheDetailScreenAndThePlayButtonAutoplays() throws Exception {
        // The fixture items sit in fixed tabs: Song in tab 0, Bell in tab 1 and Cut in tab 2.
        RecordDetailActivity detail = detail(0, "Song", false);
        assertEquals("Song", name(detail));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.play_btn).getVisibility());
        // Opened from the row body, the player must not have started.
        assertFalse(detail.player.isPlaying());
        detail = detail(1, "Bell", true);
        assertEquals("Bell", name(detail));
        assertTrue(detail.player.isPlaying());
    }

    /** Play, seek with the slider while playing, pause. */
    @Test
    public void playSeekAndPause() throws Exception {
        // The same steps run on Song from tab 0 and on the saved Cut from tab 2.
        for (String title : new String[]{"Song", "Cut"}) {
            RecordDetailActivity detail = detail(title.equals("Song") ? 0 : 2, title, false);
            detail.findViewById(R.id.play_btn).performClick();
            assertTrue(detail.player.isPlaying());
            View slider = detail.findViewById(R.id.slider);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // A down then an up at 80% of the slider's width taps that point; only the x
                // coordinate sets the seek target.
                slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, slider.getWidth() * 0.8f, 10, 0));
            }
            shadowOf(Looper.getMainLooper()).idle();
            // After the looper runs, the position must be at least 2300 ms, so the tap seeked
            // forward while playback kept going.
            assertTrue(detail.player.getCurrentPosition() >= 2300);
            assertTrue(detail.player.isPlaying());
            // The same button toggles, so a second click pauses.
            detail.findViewById(R.id.play_btn).performClick();
            assertFalse(detail.player.isPlaying());
        }
    }

    /** Share, open in the editor, delete (after the confirmation) back to the Saved tab. */
    @Test
    public void shareEditAndDelete() throws Exception {
        // The comparison uri == song works because the loop walks the very Uri objects from
        // Library.
        for (Uri uri : new Uri[]{song, cut}) {
            RecordDetailActivity detail = detail(uri == song ? 0 : 2, uri == song ? "Song" : "Cut", false);
            detail.findViewById(R.id.share_btn).performClick();
            // Share wraps its intent, so the share intent is read from EXTRA_INTENT of the started
            // intent, and its EXTRA_STREAM must be the item's Uri.
            Intent intent = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(uri, intent.getParcelableExtra(Intent.EXTRA_STREAM));
            detail.findViewById(R.id.audio_cutter_btn).performClick();
            intent = shadowOf(detail).getNextStartedActivity();
            assertEquals(AudioCutterEditActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(uri, intent.getParcelableExtra(Intent.EXTRA_STREAM));
            // Delete asks first; positive presses the confirmation's positive button, after which
            // the screen must finish and send the user to the library with show_saved_page set.
            detail.findViewById(R.id.del_btn).performClick();
            positive();
            assertTrue(detail.isFinishing());
            intent = shadowOf(detail).getNextStartedActivity();
            assertEquals(SelectAudioActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue(intent.getBooleanExtra("show_saved_page", false));
            // The item's row must be gone, so the query finds no first row.
            assertFalse(detail.getContentResolver().query(uri, null, null, null, null).moveToFirst());
        }
    }

    /** The voice changer: its store page while it isn't installed, the app itself once it is. */
    @Test
    public void voiceChangerOpensTheAppOrItsStorePage() throws Exception {
        // The saved cut is used because its Uri is what the installed voice changer must receive.
        RecordDetailActivity detail = detail(2, "Cut", false);
        detail.findViewById(R.id.voice_changer_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.fennero.voicechanger"),
                shadowOf(detail).getNextStartedActivity().getData());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.fennero.voicechanger";
        // Adding a PackageInfo with that package name to the shadow package manager makes the next
        // click take the installed branch.
        shadowOf(detail.getPackageManager()).installPackage(info);
        detail.findViewById(R.id.voice_changer_btn).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // With the package present, the button starts its ResultActivity directly with the cut as
        // EXTRA_STREAM and shows no dialog.
        assertEquals("com.fennero.voicechanger.ResultActivity", intent.getComponent().getClassName());
        assertEquals(cut, intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** More: default ringtone, notification, alarm; ringtone for one contact; for all contacts, after asking for the contacts permission, and only once it is the default. */
    @Test
    public void setAsDefaultsAndContactRingtones() throws Exception {
        RecordDetailActivity detail = detail(0, "Song", false);
        // Each pair links a More entry to the RingtoneManager type it must set, so one loop checks
        // ringtone, notification and alarm.
        int[][] cases = {{R.string.context_menu_default_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.context_menu_default_notification, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.context_menu_default_alarm, RingtoneManager.TYPE_ALARM}};
        for (int[] c : cases) {
            more(detail, c[0]);
            assertEquals(song, RingtoneManager.getActualDefaultRingtoneUri(detail, c[1]));
        }
        // Set for all contacts first requests WRITE_CONTACTS. The test grants what was asked and
        // passes back an all-zero results array, which is PERMISSION_GRANTED for every entry.
        more(detail, R.string.context_menu_contact_all);
        ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_CONTACTS));
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        idle();
        // After the all-contacts pass, the contact Ann must still have no ringtone of her own.
        assertNull(ringtone("Ann"));

        // A second screen for Bell makes it the default ringtone before it is given to contacts.
        detail = detail(1, "Bell", false);
        more(detail, R.string.context_menu_default_ringtone);
        assertEquals(bell, RingtoneManager.getActualDefaultRingtoneUri(detail, RingtoneManager.TYPE_RINGTONE));
        more(detail, R.string.context_menu_contact);
        // next returns the contact picker the screen started; clicking Bob's row in its audio_list
        // must store Bell's Uri as his ringtone.
        row(next(detail).findViewById(R.id.audio_list), "Bob").performClick();
        assertEquals(bell.toString(), ringtone("Bob"));
        // Bell's file under Ringtones is deleted before the all-contacts pass, and Bob's ringtone
        // must still read as Bell's Uri afterwards.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Ringtones/Bell.mp3").delete());
        more(detail, R.string.context_menu_contact_all);
        idle();
        assertEquals(bell.toString(), ringtone("Bob"));
    }

    /** Rename, where the item is modifiable (the list offers it only before scoped storage); a file that can't be renamed keeps its row's path. */
    @Test
    public void renameWhereModifiable() throws Exception {
        for (Uri uri : new Uri[]{song, cut}) {
            // Each item is opened straight from createIntent with the display name Old, so the
            // rename must replace that text.
            RecordDetailActivity detail = start(RecordDetailActivity.class, RecordDetailActivity.createIntent(
                    app(), uri, "Old", null, null, false, true, AudioTypes.AudioType.AUDIO_TYPE_MUSIC, false));
            more(detail, R.string.menu_rename);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rename_edit)).setText("New " + uri.getLastPathSegment());
            positive();
            assertEquals("New " + uri.getLastPathSegment(), name(detail));
            // The title column of the MediaStore row must hold the new name too, not only the
            // view.
            Cursor row = detail.getContentResolver().query(uri, new String[]{"title"}, null, null, null);
            row.moveToFirst();
            assertEquals("New " + uri.getLastPathSegment(), row.getString(0));
        }
        File file = new File(Environment.getExternalStorageDirectory(), "Music/Song.mp3");
        // This path is the one held in the _data column of song's row, and the screen is started
        // from the path extra alone.
        RecordDetailActivity detail = start(RecordDetailActivity.class, new Intent(app(), RecordDetailActivity.class).putExtra("path", file.getPath()));
        // With the file deleted before renameAudio, the file cannot be moved, and the row's _data
        // must keep the old path.
        assertTrue(file.delete());
        detail.renameAudio("New");
        Cursor row = detail.getContentResolver().query(song, new String[]{"_data"}, null, null, null);
        row.moveToFirst();
        assertEquals(file.getPath(), row.getString(0));
    }

    /** Slip: started without its audio, the screen finishes instead of crashing. */
    @Test
    public void withoutItsAudioTheScreenFinishes() throws Exception {
        for (Intent intent : new Intent[]{null, new Intent().putExtra("display_name", "Song")}) {
            // A null intent and an intent with only display_name both lack the item. setup runs
            // create, start and resume, and by then the screen must be finishing.
            assertTrue(Robolectric.buildActivity(RecordDetailActivity.class, intent).setup().get().isFinishing());
        }
    }
}
