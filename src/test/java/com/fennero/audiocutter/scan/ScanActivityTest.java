/*
 * Tests ScanActivity over real files created under the external storage root. setUp makes five
 * empty files, four with media extensions and one .txt, then starts the activity. rows() settles
 * the main looper and returns the listed paths relative to the root, sorted, so the order of
 * discovery does not matter. The tests cover a full scan with search filtering and opening the
 * editor. They also cover cancelling at several moments, with each background walk run by hand
 * through an overridden AsyncTask executor, and the file-type dialog narrowing what a scan looks
 * for.
 */
package com.fennero.audiocutter.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fennero.audiocutter.AudioCutterEditActivity;
import com.fennero.audiocutter.AudioPrefs;
import com.fennero.audiocutter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Listed names are full paths starting with this root; rows() strips root plus one character
     * for the separator.
     */
    private final String root = Environment.getExternalStorageDirectory().getPath();
    private ScanActivity activity;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[]{"Music/a.mp3", "Music/b.wav", "Movies/c.mp4", "Download/notes.txt", "Download/x/d.ogg"}) {
            File file = new File(root, name);
            // Creates Music, Movies, Download and the nested Download/x, so the scan must descend
            // into subfolders to find d.ogg.
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        activity = Robolectric.buildActivity(ScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class)).setup().get();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The listed files, relative to the storage root, sorted. */
    private List<String> rows() throws InterruptedException {
        settle();
        RecyclerView list = activity.findViewById(R.id.audio_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // With root R, the row "R/Music/a.mp3" becomes "Music/a.mp3".
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_display_name)).getText().toString()
                    .substring(root.length() + 1));
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void scansTheStorageFiltersTheResultsAndOpensOneInTheEditor() throws Exception {
        TextView scan = activity.findViewById(R.id.scan_button);
        assertEquals("Scan", scan.getText().toString());
        scan.performClick();
        assertEquals("Cancel", scan.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_scan_status).getVisibility());
        // notes.txt is not a scanned type, and d.ogg is found one level down.
        assertEquals(Arrays.asList("Download/x/d.ogg", "Movies/c.mp4", "Music/a.mp3", "Music/b.wav"), rows());
        ((EditText) activity.findViewById(R.id.search_edit)).setText("Music");
        // The search text matches the path, so only the two files under Music remain.
        assertEquals(Arrays.asList("Music/a.mp3", "Music/b.wav"), rows());
        RecyclerView list = activity.findViewById(R.id.audio_list);
        ArrayList<View> row = new ArrayList<>();
        list.findViewsWithText(row, "b.wav", View.FIND_VIEWS_WITH_TEXT);
        ((View) row.get(0).getParent()).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioCutterEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(root + "/Music/b.wav", editor.getStringExtra("TMP_SOLUTION_FOR_FILE_URI"));
    }

    @Test
    public void cancellingShowsWhatTheScanFoundOrClosesTheScreenWhenNothing() throws Exception {
        List<Runnable> walks = new ArrayList<>();
        // AsyncTask work is queued in walks instead of running. Each walks.remove(0).run() then
        // runs the oldest pending walk at a moment the test chooses.
        ShadowPausedAsyncTask.overrideExecutor(walks::add);
        TextView scan = activity.findViewById(R.id.scan_button);
        scan.performClick();
        Thread.sleep(60); // the walk reports the file it is at every 50 ms
        walks.remove(0).run(); // the walk ends; the user cancels before it is shown
        scan.performClick();
        // All four files stay listed and the status still begins with the root, so the cancelled
        // scan shows what it found.
        assertEquals(4, rows().size());
        assertTrue(((TextView) activity.findViewById(R.id.tv_scan_status)).getText().toString().startsWith(root));

        // With only .amr searched, no created file matches, so this walk finds nothing and Back
        // then finishes the screen.
        AudioPrefs.setSearchMask(activity, ".amr");
        activity = Robolectric.buildActivity(ScanActivity.class, activity.getIntent()).setup().get();
        activity.findViewById(R.id.scan_button).performClick();
        walks.remove(0).run();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertTrue(activity.isFinishing());

        // scan, cancel, scan again: the cancelled walk's end leaves the new scan alone
        activity = Robolectric.buildActivity(ScanActivity.class, activity.getIntent()).setup().get();
        scan = activity.findViewById(R.id.scan_button);
        // Scan, Cancel, Scan: two walks are queued, the first belonging to the cancelled scan.
        for (int i = 0; i < 3; i++) scan.performClick();
        walks.remove(0).run();
        settle();
        assertFalse(activity.isFinishing());
        walks.remove(0).run();
        settle();
        // The second walk ends the live scan, which hides the scan button.
        assertEquals(View.GONE, scan.getVisibility());
    }

    @Test
    public void theFileTypeDialogChoosesWhatTheScanLooksFor() throws Exception {
        // Opens the file-type dialog through the scan settings menu item.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.scan_settings));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        settle();
        ListView types = dialog.getListView();
        // every type is checked at first: uncheck .mp3, .aac, .amr, .m4a and .ogg
        for (int i = 0; i < 5; i++) types.performItemClick(types.getChildAt(i), i, i);
        // Confirming stores the narrowed choice; the next scan finds only .mp4 and .wav files, so
        // c.mp4 and b.wav.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        activity.findViewById(R.id.scan_button).performClick();
        assertEquals(Arrays.asList("Movies/c.mp4", "Music/b.wav"), rows());
    }
}
