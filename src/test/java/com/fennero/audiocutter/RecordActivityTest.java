/*
 * Robolectric tests for the recording screen. A synthetic tone is fed through ShadowAudioRecord,
 * record and stop are pressed, and the info line of the editor opened on the recording is checked.
 * Shared idle, ok and waitFor helpers come from the editor test. `settings` rebuilds the screen
 * and opens its settings dialog. Choices saved there apply to the next `record` call. A further
 * test checks that the format dialog fragment survives recreation and reports its id once.
 */
package com.fennero.audiocutter;

import static com.fennero.audiocutter.AudioCutterEditActivityTest.idle;
import static com.fennero.audiocutter.AudioCutterEditActivityTest.ok;
import static com.fennero.audiocutter.AudioCutterEditActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cyvelor.common.customdialog.CustomDialogListener;
import com.cyvelor.common.customdialog.CustomDialogTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private RecordActivity recorder;

    @Before
    public void setUp() {
        // Granting RECORD_AUDIO before setup lets recording start without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder = Robolectric.buildActivity(RecordActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clears the fake microphone so it cannot feed later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void showsTheRecordButtonAndTheSettingsMenu() {
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.stop_btn).getVisibility());
        // The timer stays hidden until recording starts.
        assertEquals(View.INVISIBLE, recorder.findViewById(R.id.time_text).getVisibility());
        idle();
        assertNotNull(((Toolbar) recorder.findViewById(R.id.toolbar)).getMenu().findItem(R.id.record_settings));
    }

    @Test
    public void recordsWithTheSavedSettingsAndOpensTheEditorOnTheRecording() throws Exception {
        assertEquals("mp3, 44100 Hz, Stereo, 64 kbps, 3.00s", record());
        Dialog dialog = settings();
        ((Spinner) dialog.findViewById(R.id.sample_rate_spinner)).setSelection(1);
        idle();
        ((Spinner) dialog.findViewById(R.id.mp3_bitrate_spinner)).setSelection(4);
        ((Spinner) dialog.findViewById(R.id.channel_spinner)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.artist_edit)).setText("The Band");
        ((EditText) dialog.findViewById(R.id.album_edit)).setText("Live");
        idle();
        // Confirms the dialog, which saves the choices read by the following recording.
        ok();
        // stereo input: the 132300 samples make 3 s
        assertEquals("mp3, 22050 Hz, Stereo, 128 kbps, 3.03s", record());
        // ISO-8859-1 maps every byte to one char, so the artist and album text can be found in the
        // raw file.
        String mp3 = new String(Files.readAllBytes(Paths.get(MediaUtils.getRecordFilePath(recorder))), StandardCharsets.ISO_8859_1);
        assertTrue(mp3.contains("The Band") && mp3.contains("Live"));

        dialog = settings();
        ((Spinner) dialog.findViewById(R.id.mode_spinner)).setSelection(1);
        idle();
        ((Spinner) dialog.findViewById(R.id.vbr_level_spinner)).setSelection(9);
        idle();
        ok();
        assertEquals("mp3, 22050 Hz, Stereo, 24 kbps, 3.03s", record());
    }

    @Test
    public void theFormatDialogReportsBackOnceWithItsIdAfterRecreation() {
        List<String> clicks = new ArrayList<>();
        CustomDialogListener listener = CustomDialogTest.recorder(clicks);
        // The fragment is shown with dialog id 5, and the activity is then recreated, which
        // rebuilds the fragment from saved state.
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class).setup();
        AudioFormatDialogFragment.newInstance(5, listener).show(controller.get().getSupportFragmentManager(), "format");
        idle();
        controller.recreate();
        idle();
        AudioFormatDialogFragment fragment = (AudioFormatDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("format");
        // The listener is attached again to the rebuilt fragment before the dialog is used.
        fragment.setCallback(listener);
        Dialog dialog = fragment.getDialog();
        // A full Back press (down, then up) must cancel the dialog and report "negative" with id 5
        // exactly once.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("[negative 5]", clicks.toString());
        assertFalse(dialog.isShowing());
    }

    /** A new recorder screen with its settings dialog open. */
    private Dialog settings() {
        // Replaces the field, so the following `record()` runs on this new screen and picks up the
        // saved settings.
        recorder = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertTrue(recorder.onOptionsItemSelected(new RoboMenuItem(R.id.record_settings)));
        return ShadowDialog.getLatestDialog();
    }

    /** Records for 1 s, stops, and opens the editor as asked; returns its info line. */
    private String record() throws Exception {
        // a microphone that gives 132300 samples of a tone, then nothing
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts the samples handed out over every read, so the tone stops at the
            // 132300-sample limit.
            int given;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Returns the smaller of the request and what remains, never below 0. For example,
                // with 1228 samples left and a request of 4096, 1228 are given, and every later
                // read returns 0.
                int n = Math.max(0, Math.min(size, 3 * 44100 - given));
                for (int i = 0; i < n; i++) {
                    // Using `given + i` continues the sine's phase across reads, so the tone has
                    // no break between buffers.
                    data[offset + i] = (short) (8000 * Math.sin((given + i) * 0.06));
                }
                given += n;
                return n;
            }
        });
        // The same button starts recording and later stops it.
        recorder.findViewById(R.id.stop_btn).performClick();
        TextView time = recorder.findViewById(R.id.time_text);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Real time must pass for the timer to reach one second; the two idles let its posted
        // update reach the text view.
        Thread.sleep(1100);
        idle();
        idle();
        assertEquals("00:00:01", time.getText().toString());
        recorder.findViewById(R.id.stop_btn).performClick();
        // Stopping finishes the recorder and starts the editor on the new file.
        assertTrue(recorder.isFinishing());
        Intent intent = shadowOf(recorder).getNextStartedActivity();
        AudioCutterEditActivity editor = Robolectric.buildActivity(AudioCutterEditActivity.class, intent).setup().get();
        TextView info = editor.findViewById(R.id.info);
        // The editor fills its info line later, so the test waits for it.
        waitFor(() -> info.getText().length() > 0);
        String title = ((Toolbar) editor.findViewById(R.id.toolbar)).getTitle().toString();
        // The title is a date-time stamp of the form yyyy-MM-dd__HH-mm-ss, then " - ", then the
        // app name. The title is passed as the failure message.
        assertTrue(title, title.matches("\\d{4}-\\d\\d-\\d\\d__\\d\\d-\\d\\d-\\d\\d - "
                + editor.getString(R.string.audio_cutter_app_name)));
        return info.getText().toString();
    }
}
