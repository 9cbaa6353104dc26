/*
 * Runs AudioCutterEditActivity end to end under Robolectric. Each test encodes a 440 Hz sine MP3
 * into a temporary folder, opens the editor with an intent that names it, and works the screen by
 * clicks, typed times, marker drags and dialogs. MediaProviderStub serves the "media" authority,
 * so rows inserted by row() and files saved by the editor are found by MediaStore queries. Work
 * that finishes off the main thread is awaited by waitFor, which polls a condition while advancing
 * the main looper. Sound levels are checked by reading the editor's decoded cache file samples.tmp
 * through rms.
 */
package com.fennero.audiocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.cyvelor.common.seekbar.BubbleSeekBar;
import com.fennero.audiocutter.audio.SoundFile;
import com.fennero.audiocutter.audio.SoundFileTest;
import com.fennero.audiocutter.selectaudio.SelectAudioActivity;
import com.fennero.audiocutter.widgets.MarkerView;
import com.fennero.audiocutter.widgets.WaveformView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import host.MediaProviderStub;

@RunWith(RobolectricTestRunner.class)
public class AudioCutterEditActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCutterEditActivity editor;

    @Before
    public void setUp() {
        // Registers the stub provider before each test so every content resolver call on "media"
        // reaches it, and grants the audio and video read permissions before any activity starts.
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
    }

    @Test
    public void opensAnMp3GivenAsAPath() throws Exception {
        open(new Intent().putExtra("TMP_SOLUTION_FOR_FILE_URI", mp3("song.mp3", 44100, 2, 4).getPath()));
        // The first dialog shown while the file loads is a ProgressDialog.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // The 4 s stereo sine at 44100 Hz is expected to report 4.05 s and 128 kbps; the toolbar
        // title is the file name without ".mp3".
        assertEquals("mp3, 44100 Hz, Stereo, 128 kbps, 4.05s", text(R.id.info));
        assertEquals("song", ((Toolbar) editor.findViewById(R.id.toolbar)).getTitle());
        assertTrue(((WaveformView) editor.findViewById(R.id.waveform)).isReady());
        assertEquals("0.00", text(R.id.starttext));
        assertEquals("4.05", text(R.id.endtext));
    }

    @Test
    public void opensAStreamOrData() throws Exception {
        // A MediaStore row with a title makes the toolbar show "file name - title", whether the
        // row's Uri arrives as EXTRA_STREAM or as the intent data.
        Uri row = row(mp3("tune.mp3", 22050, 1, 3), "My tune");
        open(new Intent().putExtra(Intent.EXTRA_STREAM, row));
        assertEquals("tune - My tune", ((Toolbar) editor.findViewById(R.id.toolbar)).getTitle());
        assertTrue(text(R.id.info).startsWith("mp3, 22050 Hz, Mono, "));
        open(new Intent().setData(row));
        assertEquals("tune - My tune", ((Toolbar) editor.findViewById(R.id.toolbar)).getTitle());
        // A bare file path parsed as a Uri has no row, so only the file name shows as the title.
        open(new Intent().setData(Uri.parse(mp3("path.mp3", 44100, 2, 2).getPath())));
        assertEquals("path", ((Toolbar) editor.findViewById(R.id.toolbar)).getTitle());
        assertTrue(text(R.id.info).startsWith("mp3, 44100 Hz, Stereo, "));
    }

    @Test
    public void selectsByMarkersTypedTimesAndNudgesAndZooms() throws Exception {
        open(new Intent().putExtra("TMP_SOLUTION_FOR_FILE_URI", mp3("song.mp3", 44100, 2, 4).getPath()));
        // Start is typed as 1.5, then one tap each on start-plus and end-minus gives 1.51 and
        // 4.04, so a nudge is 0.01 s; the length is 4.04 − 1.51 = 2.53.
        type(R.id.starttext, "1.5");
        click(R.id.start_time_add);
        click(R.id.end_time_reduce);
        editor.findViewById(R.id.mark_start).requestFocus();
        idle();
        assertEquals("Length\n2.53", text(R.id.length_title));
        assertEquals("1.51", text(R.id.starttext));
        assertEquals("4.04", text(R.id.endtext));
        MarkerView start = editor.findViewById(R.id.startmarker);
        WaveformView waveform = editor.findViewById(R.id.waveform);
        // Pixels for one second at the current zoom, so the drags below move by known times.
        int px = waveform.secondsToPixels(1.0);
        // Dragging the start marker one second left gives 0.51 and also moves the end from 4.04 to
        // 3.04, keeping the 2.53 s length.
        drag(start, -px);
        assertEquals("0.51", text(R.id.starttext));
        assertEquals("3.04", text(R.id.endtext));
        // Half a second to the right on the end marker alone: 3.04 + 0.5 = 3.54.
        drag(editor.findViewById(R.id.endmarker), px / 2);
        assertEquals("3.54", text(R.id.endtext));
        int zoom = waveform.getZoomLevel();
        // A zoom step changes the level by one but leaves the selected times as they were.
        click(R.id.zoom_in);
        assertEquals(zoom + 1, waveform.getZoomLevel());
        assertEquals("0.51", text(R.id.starttext));
        assertEquals("3.54", text(R.id.endtext));
        assertTrue(editor.findViewById(R.id.zoom_out).isEnabled());
        click(R.id.zoom_out);
        assertEquals(zoom, waveform.getZoomLevel());
    }

    @Test
    public void playsFromTheSelectionAndMarksAndSeeksWhilePlaying() throws Exception {
        // The track takes 100 ms of sound at each gate permit, so positions are exact.
        Semaphore gate = new Semaphore(0);
        // Each audio write blocks its thread on the gate, so getQueueLength() == n means the nth
        // write of playback is waiting and the play position is held still.
        ShadowAudioTrack.OnAudioDataWrittenListener hold = (track, data, format) -> gate.acquireUninterruptibly();
        ShadowAudioTrack.addAudioDataListener(hold);
        try {
            open(new Intent().putExtra("TMP_SOLUTION_FOR_FILE_URI", mp3("song.mp3", 44100, 2, 10).getPath()));
            type(R.id.starttext, "1");
            click(R.id.play);
            waitFor(() -> gate.getQueueLength() == 1);
            assertTrue(editor.findViewById(R.id.forward).isEnabled());
            // With one write taken, the start mark is set at the held play position, expected near
            // 1.1 s.
            click(R.id.mark_start);
            click(R.id.forward);
            waitFor(() -> gate.getQueueLength() == 2);
            click(R.id.backward);
            waitFor(() -> gate.getQueueLength() == 3);
            // After the third write the end mark is expected near 1.3 s.
            click(R.id.mark_end);
            // a pixel is 1/172 s
            assertEquals(1.1, Double.parseDouble(text(R.id.starttext)), 0.015);
            assertEquals(1.3, Double.parseDouble(text(R.id.endtext)), 0.015);
            assertFalse(editor.findViewById(R.id.forward).isEnabled());
        } finally {
            // The listener is removed and 1000 permits released, so any writer thread still
            // blocked can finish and no later test is held by this gate.
            ShadowAudioTrack.removeAudioDataListener(hold);
            gate.release(1000);
        }
    }

    @Test
    public void savesTheSelectionInMediaStoreAndBackOpensTheSavedTab() throws Exception {
        open(new Intent().putExtra("TMP_SOLUTION_FOR_FILE_URI", mp3("song.mp3", 44100, 2, 4).getPath()));
        type(R.id.starttext, "1");
        type(R.id.endtext, "3");
        // Saves seconds 1 to 3 as "ring" with format item 0, quality item 0 and fade-in on.
        save("ring", 0, 2, true);
        File mp3 = savedFile("ring.mp3");
        File copy = new File(tmp.getRoot(), "copy.mp3");
        // The saved MP3 is decoded from a copy in the temporary folder.
        Files.copy(mp3.toPath(), copy.toPath());
        SoundFile cut = SoundFile.create(copy.getPath(), null, tmp.newFile().getPath(), "", "", "", 0, app);
        assertEquals(2.0, cut.getDuration(), 0.06);
        // Quality item 0 is expected to give 192 kbps.
        assertEquals(192, cut.getAvgBitrate());
        int[] gains = cut.getFrameGains();
        // With fade-in, the gain of the third frame is under a quarter of the gain at the middle
        // of the cut.
        assertTrue(gains[2] * 4 < gains[gains.length / 2]);

        click(R.id.save_option);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks item 1 of the save options dialog before the second save.
        shadowOf(options).clickOnItem(1);
        save("ring2", 2, 0, false);
        File wav = savedFile("ring2.wav");
        // 44 bytes are taken off the length for the WAV header; 4 bytes make one 16-bit stereo
        // frame, so 2.05 s × 44100 × 4 = 361620 bytes, give or take 0.03 s.
        assertEquals(2.05 * 44100 * 4, wav.length() - 44, 44100 * 4 * 0.03);

        // Back starts SelectAudioActivity with "show_saved_page" set and finishes the editor; that
        // library then opens on tab 2.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(SelectAudioActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("show_saved_page", false));
        assertTrue(editor.isFinishing());
        SelectAudioActivity library = Robolectric.buildActivity(SelectAudioActivity.class, next).setup().get();
        assertEquals(2, ((ViewPager) library.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void changesTheVolumeOfTheSelection() throws Exception {
        open(new Intent().putExtra("TMP_SOLUTION_FOR_FILE_URI", mp3("song.mp3", 44100, 2, 4).getPath()));
        type(R.id.starttext, "1");
        type(R.id.endtext, "2");
        // Inside the 1..2 s selection versus outside it; after the change this ratio should halve.
        double before = rms(1.2) / rms(2.2);
        // The dialog's slider is then set to -50.
        click(R.id.change_vol_button);
        ((BubbleSeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.vol_slider)).setProgress(-50);
        ok();
        // The change runs off the main thread, so the cache is polled until the ratio is within
        // 0.02 of half its old value.
        waitFor(() -> Math.abs(rms(1.2) / rms(2.2) - before / 2) < 0.02);
    }

    @Test
    public void appendsAndMixesAnAudioPickedInTheLibrary() throws Exception {
        // A MediaStore row for a second track, so the library has an item to pick.
        row(mp3("other.mp3", 44100, 2, 2), "Other");
        open(new Intent().putExtra("TMP_SOLUTION_FOR_FILE_URI", mp3("song.mp3", 44100, 2, 4).getPath()));
        // The add button starts the library with choose_mode 1; row 0 is picked.
        pick(R.id.add_button, 1, 0);
        // About 4.05 s plus the roughly 2 s track appended at the end gives 6.09 s.
        assertTrue(text(R.id.info).endsWith(" 6.09s"));
        // The appended sine has the same amplitude, so the level at 0.5 s and at 4.5 s stays about
        // equal.
        assertEquals(1, rms(0.5) / rms(4.5), 0.05);
        // Mix (choose_mode 2) lays the picked track over the start, so at 0.5 s the level rises
        // above 1.3 times the level at 4.5 s.
        pick(R.id.mix_button, 2, 0);
        assertTrue(rms(0.5) / rms(4.5) > 1.3);
        assertEquals("song", ((Toolbar) editor.findViewById(R.id.toolbar)).getTitle());
        click(R.id.save_button);
        // Adding and mixing keep the title "song", and the save dialog proposes "song_cut".
        assertEquals("song_cut", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rename_edit)).getText().toString());
    }

    @Test
    public void aFailedAppendLeavesTheEditorWorking() throws Exception {
        File gone = mp3("gone.mp3", 44100, 2, 1);
        row(gone, "Gone");
        row(mp3("other.mp3", 44100, 2, 2), "Other");
        // The row stays in MediaStore while its file is gone, so picking row 0 fails to read.
        gone.delete();
        open(new Intent().putExtra("TMP_SOLUTION_FOR_FILE_URI", mp3("song.mp3", 44100, 2, 4).getPath()));
        pick(R.id.add_button, 1, 0);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The failure shows an alert with the read_error text instead of closing the editor.
        assertEquals(app.getText(R.string.read_error), shadowOf(error).getMessage());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(editor.isFinishing());
        // 100 px to the left takes the end from 4.05 to 3.47 s, about 1/172 s per pixel at this
        // zoom.
        drag(editor.findViewById(R.id.endmarker), -100);
        assertEquals("3.47", text(R.id.endtext));
        // Row 1 of the same list is a readable file, and the append now succeeds.
        pick(R.id.add_button, 1, 1);
        assertTrue(text(R.id.info).endsWith(" 6.09s"));
        type(R.id.endtext, "1");
        save("after", 0, 0, false);
        assertTrue(savedFile("after.mp3").length() > 0);
    }

    // ---- helpers

    private void open(Intent intent) throws Exception {
        intent.setClass(app, AudioCutterEditActivity.class);
        editor = Robolectric.buildActivity(AudioCutterEditActivity.class, intent).setup().get();
        // The end time is only filled in once loading has finished.
        waitFor(() -> text(R.id.endtext).length() > 0);
    }

    /** Add or mix: the tip, the library in pick mode, a tap on row `row` of its first tab. */
    private void pick(int button, int chooseMode, int row) throws Exception {
        click(button);
        // A material dialog tip may come up before the library; it is confirmed only when one is
        // showing.
        if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ok();
        }
        // The intent the editor started is used to build a real SelectAudioActivity, whose result
        // is handed back to the editor through receiveResult.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(chooseMode, intent.getIntExtra("choose_mode", 0));
        SelectAudioActivity picker = Robolectric.buildActivity(SelectAudioActivity.class, intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.audio_list);
        waitFor(() -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(editor).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Reads the editor's private pendingLoad flag to wait until the picked file has been read
        // in.
        Field pendingLoad = AudioCutterEditActivity.class.getDeclaredField("pendingLoad");
        pendingLoad.setAccessible(true);
        AtomicBoolean loading = (AtomicBoolean) pendingLoad.get(editor);
        waitFor(() -> !loading.get());
        idle();
    }

    private void save(String name, int format, int quality, boolean fadeIn) throws Exception {
        click(R.id.save_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_edit)).setText(name);
        ((Spinner) dialog.findViewById(R.id.audio_format)).setSelection(format);
        ((Spinner) dialog.findViewById(R.id.audio_quality)).setSelection(quality);
        CheckBox fade = dialog.findViewById(R.id.fade_in_checkbox);
        // performClick flips the box, so it is clicked only when the state differs from the one
        // wanted.
        if (fade.isChecked() != fadeIn) {
            fade.performClick();
        }
        idle();
        // The save count is taken before confirming; the save runs off the main thread, and a
        // higher count means it finished.
        int saved = AudioPrefs.getSaveCount(app);
        ok();
        waitFor(() -> AudioPrefs.getSaveCount(app) > saved);
    }

    /** The file of the MediaStore row with this display name, in the app's output folder. */
    private File savedFile(String name) {
        // Looks up the row by display name in the app's output folder; moveToFirst must succeed
        // and is_pending must be 0, so the file is complete.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.getContentUri("external"),
                new String[]{"_data", "is_pending"}, "_display_name=? AND relative_path=?",
                new String[]{name, "Music/AudioCutter/"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(1));
            return new File(c.getString(0));
        }
    }

    /**
     * Inserts a row for an existing file under Music/ with a title and the audio/mpeg type, and
     * returns the new row's Uri.
     */
    private Uri row(File file, String title) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("relative_path", "Music/");
        values.put("title", title);
        values.put("mime_type", "audio/mpeg");
        return app.getContentResolver().insert(MediaStore.Audio.Media.getContentUri("external"), values);
    }

    /** RMS of 0.3 s of the left channel of the editor's decoded cache from `from` s. */
    private double rms(double from) {
        try (RandomAccessFile cache = new RandomAccessFile(new File(app.getFilesDir(), "samples.tmp"), "r")) {
            double sum = 0;
            // 0.3 s × 44100 = 13230 frames.
            int n = 13230;
            // Each frame is 4 bytes, two 16-bit channels; from 1.2 s the read starts at 52920 × 4
            // = 211680.
            cache.seek((long) (from * 44100) * 4);
            for (int i = 0; i < n; i++) {
                // readShort reads big-endian, so reversing the bytes gives the little-endian
                // sample of the left channel; the next read skips the right one.
                short s = Short.reverseBytes(cache.readShort());
                cache.readShort();
                sum += s * s;
            }
            return Math.sqrt(sum / n);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void drag(View marker, int dx) {
        // The drag starts at x 100 inside the marker and moves by dx before lifting; the looper is
        // then idled so the times update.
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
        idle();
    }

    private void type(int id, String value) {
        EditText field = editor.findViewById(id);
        field.requestFocus();
        field.setText(value);
        // Focus leaves the field before idling; the tests read the updated times only after this
        // step.
        editor.findViewById(R.id.mark_start).requestFocus();
        idle();
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    static void ok() {
        // Presses the positive button of the latest material dialog, then idles the main looper.
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep plus 300 ms of looper time; the final assert fails if
        // the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    File mp3(String name, int rate, int channels, double seconds) throws Exception {
        // Frames = rate × seconds, e.g. 44100 × 4 = 176400 frames, or 352800 shorts in stereo.
        int n = (int) (rate * seconds);
        short[] pcm = new short[n * channels];
        for (int i = 0; i < pcm.length; i++) {
            // i / channels is the frame index, so both channels of a frame share one sample of a
            // 440 Hz sine at amplitude 12000.
            pcm[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate));
        }
        return SoundFileTest.encodeMp3(new File(tmp.getRoot(), name), pcm, rate, channels);
    }
}
