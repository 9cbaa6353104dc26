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
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.fennero.audiocutter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SelectAudioActivityTest {
    @Before
    public void device() throws Exception {
        setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    static SelectAudioActivity open(int chooseMode) throws Exception {
        return start(SelectAudioActivity.class, new Intent(RuntimeEnvironment.getApplication(), SelectAudioActivity.class)
                .putExtra("choose_mode", chooseMode));
    }

    /** Issue 5's three tabs; each tab's search filters it; coming back to the screen refreshes it. */
    @Test
    public void tabsListTheirAudioSearchFiltersAndReturnRefreshes() throws Exception {
        ActivityController<SelectAudioActivity> controller = Robolectric.buildActivity(SelectAudioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectAudioActivity.class)).setup();
        SelectAudioActivity activity = controller.get();
        idle();
        String[][] shown = {{"Song"}, {"Bell", "Ping", "Wake"}, {"Cut"}};
        for (int tab = 0; tab < 3; tab++) {
            assertEquals(Arrays.asList(shown[tab]), titles(list(activity, tab)));
        }
        ((EditText) ((View) list(activity, 1).getParent()).findViewById(R.id.search_edit)).setText("in");
        ((EditText) ((View) list(activity, 2).getParent()).findViewById(R.id.search_edit)).setText("x");
        idle();
        assertEquals(Arrays.asList("Ping"), titles(list(activity, 1)));
        assertEquals(Collections.emptyList(), titles(list(activity, 2)));
        controller.pause().stop();
        add("external", "Download/Tune", "is_music");
        controller.restart().resume();
        idle();
        assertEquals(Arrays.asList("Song", "Tune"), titles(list(activity, 0)));
    }

    /** Browse mode: the action button and the menu's Edit open the editor; Share; Report a problem mails the file. */
    @Test
    public void editorShareAndReportBugMail() throws Exception {
        SelectAudioActivity activity = open(0);
        row(list(activity, 0), "Song").findViewById(R.id.row_action).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.fennero.audiocutter.AudioCutterEditActivity", intent.getComponent().getClassName());
        assertEquals(song, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        row(list(activity, 1), "Bell").performLongClick();
        choose(R.string.context_menu_edit);
        assertEquals(bell, shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        row(list(activity, 2), "Cut").performLongClick();
        choose(R.string.common_share);
        intent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(cut, intent.getParcelableExtra(Intent.EXTRA_STREAM));

        for (Uri uri : new Uri[]{song, wake}) {
            row(list(activity, uri == song ? 0 : 1), uri == song ? "Song" : "Wake").performLongClick();
            choose(R.string.report_bug);
            DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
            intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, intent.getAction());
            assertEquals(Uri.parse("mailto:feedback@mail.example"), intent.getData());
            assertArrayEquals(new String[]{"feedback@mail.example"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(uri, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }
}
