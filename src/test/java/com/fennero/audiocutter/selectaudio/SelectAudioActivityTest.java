/*
 * Exercises the audio selection screen under Robolectric against the fake device that Library
 * builds before each test. It covers the three tabs and their search fields, refresh after coming
 * back to the screen, and browse-mode actions such as edit, share, problem reports, deletion and
 * setting defaults or contact ringtones. It also covers pick mode, where rows preview and return a
 * result. Each step goes through Library helpers that wait for background work, so assertions
 * follow actions directly.
 */
package com.fennero.audiocutter.selectaudio;

import static com.fennero.audiocutter.selectaudio.Library.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennero.audiocutter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SelectAudioActivityTest {
    @Before
    public void device() throws Exception {
        // Robolectric gives each test a fresh application, so the providers and rows are built
        // again every time.
        setUp();
        // Contacts permissions are granted up front so the contact actions need no permission
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * choose_mode 0 is browse mode; 1, 2 and 3 are the pick modes tested below.
     */
    static SelectAudioActivity open(int chooseMode) throws Exception {
        return start(SelectAudioActivity.class, new Intent(app(), SelectAudioActivity.class)
                .putExtra("choose_mode", chooseMode));
    }

    /** Issue 5's three tabs; each tab's search filters it; coming back to the screen refreshes it. */
    @Test
    public void tabsListTheirAudioSearchFiltersAndReturnRefreshes() throws Exception {
        // Uses the controller directly, not start, so the test can pause, stop and restart the
        // activity later.
        ActivityController<SelectAudioActivity> controller = Robolectric.buildActivity(SelectAudioActivity.class,
                new Intent(app(), SelectAudioActivity.class)).setup();
        SelectAudioActivity activity = controller.get();
        idle();
        // Expected titles per tab: the user tab shows Music/Song but not Cut from the saved
        // folder, the system tab shows the three internal sounds, and the saved tab shows only
        // Cut.
        String[][] shown = {{"Song"}, {"Bell", "Ping", "Wake"}, {"Cut"}};
        for (int tab = 0; tab < 3; tab++) {
            assertEquals(Arrays.asList(shown[tab]), titles(list(activity, tab)));
        }
        ((EditText) ((View) list(activity, 1).getParent()).findViewById(R.id.search_edit)).setText("in");
        ((EditText) ((View) list(activity, 2).getParent()).findViewById(R.id.search_edit)).setText("x");
        // "in" matches only Ping among Bell, Ping and Wake, while "x" matches nothing in the saved
        // tab.
        idle();
        assertEquals(Arrays.asList("Ping"), titles(list(activity, 1)));
        assertEquals(Collections.emptyList(), titles(list(activity, 2)));
        controller.pause().stop();
        // The file is added while the screen is stopped, so it can only show up if coming back
        // reloads the list.
        add("external", "Download/Tune", "is_music");
        controller.restart().resume();
        idle();
        // A music file under Download counts as a user file next to Song.
        assertEquals(Arrays.asList("Song", "Tune"), titles(list(activity, 0)));
    }

    /** Browse mode: the action button and the menu's Edit open the editor; Share; Report a problem mails the file. */
    @Test
    public void editorShareAndReportBugMail() throws Exception {
        SelectAudioActivity activity = open(0);
        // The row's action button must open the editor with that row's Uri.
        row(list(activity, 0), "Song").findViewById(R.id.row_action).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.fennero.audiocutter.AudioCutterEditActivity", intent.getComponent().getClassName());
        assertEquals(song, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The context menu's Edit does the same for a system sound.
        menu(activity, 1, "Bell", R.string.context_menu_edit);
        assertEquals(bell, shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        menu(activity, 2, "Cut", R.string.common_share);
        // Share is expected to start a wrapper intent that carries the actual send intent in
        // EXTRA_INTENT.
        intent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(cut, intent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Covers both a user file and a system sound; comparing with == works because uri is one
        // of the two static objects.
        for (Uri uri : new Uri[]{song, wake}) {
            menu(activity, uri == song ? 0 : 1, uri == song ? "Song" : "Wake", R.string.report_bug);
            // Reporting asks for confirmation in a MaterialDialog before the mail starts.
            positive();
            intent = shadowOf(activity).getNextStartedActivity();
            // Expects a SENDTO mail intent addressed to the feedback address, with the reported
            // file attached as a stream.
            assertEquals(Intent.ACTION_SENDTO, intent.getAction());
            assertEquals(Uri.parse("mailto:feedback@mail.example"), intent.getData());
            assertArrayEquals(new String[]{"feedback@mail.example"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(uri, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    /** Delete asks first; Cancel keeps the file, OK removes file and row. */
    @Test
    public void deleteAfterConfirmation() throws Exception {
        SelectAudioActivity activity = open(0);
        // Deletion is checked on the user tab and the saved tab.
        for (int tab : new int[]{0, 2}) {
            String title = tab == 0 ? "Song" : "Cut";
            menu(activity, tab, title, R.string.delete);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // This second menu call needs the row again, so Cancel must have kept it; otherwise
            // row returns null and this line throws.
            menu(activity, tab, title, R.string.delete);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // OK empties the tab, since each tab held one file.
            assertEquals(Collections.emptyList(), titles(list(activity, tab)));
        }
        // Only Song's file is checked on disk; Cut's is not.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/Song.mp3").exists());
    }

    /** Set as default ringtone, notification or alarm; ringtone for one contact; ringtone for all contacts, which first asks to modify system settings. */
    @Test
    public void setAsDefaultsAndContactRingtones() throws Exception {
        SelectAudioActivity activity = open(0);
        // Each case is the tab, row title, menu entry, RingtoneManager type and the Uri expected
        // as that default afterwards.
        Object[][] cases = {{0, "Song", R.string.context_menu_default_ringtone, RingtoneManager.TYPE_RINGTONE, song},
                {1, "Ping", R.string.context_menu_default_notification, RingtoneManager.TYPE_NOTIFICATION, ping},
                {1, "Wake", R.string.context_menu_default_alarm, RingtoneManager.TYPE_ALARM, wake},
                {2, "Cut", R.string.context_menu_default_alarm, RingtoneManager.TYPE_ALARM, cut}};
        // Cases run in order, so the ringtone default stays Song, which the denied case below
        // relies on.
        for (Object[] c : cases) {
            menu(activity, (int) c[0], (String) c[1], (int) c[2]);
            assertEquals(c[4], RingtoneManager.getActualDefaultRingtoneUri(activity, (int) c[3]));
        }

        // Opens a contact picker, which the next line starts; tapping Bob there stores Cut's Uri
        // string as his own ringtone.
        menu(activity, 2, "Cut", R.string.context_menu_contact);
        row(next(activity).findViewById(R.id.audio_list), "Bob").performClick();
        assertEquals(cut.toString(), ringtone("Bob"));

        AppOpsManager ops = app().getSystemService(AppOpsManager.class);
        // Denies the write-settings app op so the app must ask before changing the default
        // ringtone.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
        menu(activity, 1, "Bell", R.string.context_menu_contact_all);
        // The dialog must show the formatted prompt naming the write-settings permission and the
        // app.
        assertTrue(row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app().getString(R.string.permission_prompt_fmt,
                app().getString(R.string.permit_write_settings), app().getString(R.string.audio_cutter_app_name))).isShown());
        // While denied, nothing changes: the default is still Song from the first case, Ann keeps
        // Bell and Bob keeps Cut.
        assertEquals(song, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals(bell.toString(), ringtone("Ann"));
        assertEquals(cut.toString(), ringtone("Bob"));

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once allowed, the same action makes Bell the default ringtone and clears every contact's
        // own ringtone to null.
        menu(activity, 1, "Bell", R.string.context_menu_contact_all);
        assertEquals(bell, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertNull(ringtone("Ann"));
        assertNull(ringtone("Bob"));
    }

    /** Pick mode (choose_mode 1, 2, 3): play previews with a play/stop icon; tapping a row returns its Uri. */
    @Test
    public void pickModePreviewsAndReturnsTheTappedRow() throws Exception {
        // Mode m opens tab m minus 1, so these titles and Uris are indexed by mode minus 1.
        String[] titles = {"Song", "Bell", "Cut"};
        Uri[] uris = {song, bell, cut};
        for (int mode = 1; mode <= 3; mode++) {
            SelectAudioActivity activity = open(mode);
            RecyclerView list = list(activity, mode - 1);
            // Pick mode hides the row's overflow menu.
            assertEquals(View.GONE, row(list, titles[mode - 1]).findViewById(R.id.row_menu).getVisibility());
            // The first tap starts playback and shows a stop icon; the second stops it and shows
            // the play icon again.
            for (boolean playing : new boolean[]{true, false}) {
                row(list, titles[mode - 1]).findViewById(R.id.row_play).performClick();
                idle();
                assertEquals(playing, activity.player.isPlaying());
                ImageView icon = row(list, titles[mode - 1]).findViewById(R.id.row_play);
                assertEquals(playing ? R.drawable.ic_stop_in_list : R.drawable.ic_play_in_list,
                        shadowOf(icon.getDrawable()).getCreatedFromResId());
            }
            // Tapping the row itself picks it and finishes the activity.
            row(list, titles[mode - 1]).performClick();
            assertTrue(activity.isFinishing());
            // The result code is 7 plus the mode, so modes 1, 2 and 3 give 8, 9 and 10.
            assertEquals(7 + mode, shadowOf(activity).getResultCode());
            // The Uri comes back as a string under the extra key spelled exactly as here.
            assertEquals(uris[mode - 1].toString(), shadowOf(activity).getResultIntent().getStringExtra("choosen_audio_uri"));
        }
    }
}
