/*
 * Runs AudioRecorder against a ShadowAudioRecord source and checks the MP3 it writes and the
 * messages it posts to a handler. The Tone source supplies a fixed count of samples of a 440 Hz
 * tone. The test waits until all of them are read, stops the recorder, searches the file as text
 * for its ID3 tags, and decodes it with SoundFile.create to check duration, channels and, on the
 * constant-bitrate pass, bitrate. A second test makes every read fail and expects exactly one
 * message, with what 2.
 */
package com.fennero.audiocutter.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    /**
     * RATE is shared by the AudioRecord, the recorder and the Tone's phase, so 2 * RATE samples is
     * 2 s of audio.
     */
    private static final int RATE = 16000;
    private final Context context = RuntimeEnvironment.getApplication();
    private final File mp3 = new File(context.getFilesDir(), "record.mp3");
    private final List<Integer> messages = new ArrayList<>();
    /**
     * Messages are queued on the main looper and reach the list only when the test idles that
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };

    @After
    public void tearDown() {
        // Clears the source each test set, so no later test reads from it.
        ShadowAudioRecord.clearSource();
    }

    /** A microphone that gives `total` samples of a 440 Hz tone, then nothing. */
    private static class Tone implements ShadowAudioRecord.AudioRecordSource {
        final int total;
        /**
         * volatile because the recorder reads through readInShortArray on its own thread while the
         * test thread polls given in waitFor.
         */
        volatile int given;

        Tone(int total) {
            this.total = total;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // Near the end a read returns fewer samples than asked, and 0 once total is reached.
            // For example, total 32000 with size 4096 gives seven reads of 4096 and then 3328.
            int n = Math.min(size, total - given);
            for (int i = 0; i < n; i++) {
                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (given + i) / RATE));
            }
            given += n;
            return n;
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 1000 × 10 ms, about 10 s, without failing; the asserts that follow then
        // report the problem.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    private AudioRecorder recorder(boolean highQuality) {
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 8192);
        // The recorder gets 64 and the title, artist and album strings that the later ID3 and
        // bitrate checks look for; only highQuality changes between passes.
        AudioRecorder recorder = new AudioRecorder(mp3.getPath(), RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, audioRecord, true, 64, "My take", "Me", "Demos", highQuality, 5);
        recorder.setHandler(handler);
        return recorder;
    }

    @Test
    public void writesAnMp3OfTheRecordedLengthThatTheEditorReads() throws Exception {
        // The flag named cbr is passed as highQuality, and only when it is true is the bitrate
        // compared with the 64 given to the recorder.
        for (boolean cbr : new boolean[]{true, false}) {
            Tone tone = new Tone(2 * RATE);
            ShadowAudioRecord.setSource(tone);
            AudioRecorder recorder = recorder(cbr);
            recorder.start();
            assertTrue(recorder.isRecording());
            waitFor(() -> tone.given == tone.total);
            recorder.stop();
            assertFalse(recorder.isRecording());

            // ISO_8859_1 maps each byte to one char, so the whole file can be searched for the tag
            // text without decoding errors.
            String head = new String(Files.readAllBytes(mp3.toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(head.startsWith("ID3"));
            assertTrue(head.contains("My take") && head.contains("Me") && head.contains("Demos"));
            SoundFile soundFile = SoundFile.create(mp3.getPath(), null,
                    new File(context.getFilesDir(), "samples.tmp").getPath(), "t", "a", "b", 0, context);
            assertEquals(2.0, soundFile.getDuration(), 0.1);
            // The decoded file reports two channels, although the recorder was given
            // CHANNEL_IN_MONO.
            assertEquals(2, soundFile.getChannels());
            if (cbr) {
                assertEquals(64, soundFile.getAvgBitrate());
            }
            soundFile.releaseBuffers();
        }
        // After two clean recordings and stops, no message may have been posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());
    }

    @Test
    public void reportsAMicrophoneFailureWithWhat2() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read returns ERROR_INVALID_OPERATION, so the recorder must stop by itself;
                // waitFor watches isRecording for that.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        AudioRecorder recorder = recorder(true);
        recorder.start();
        waitFor(() -> !recorder.isRecording());
        // stop is still called after the failure, and idling the looper must then deliver exactly
        // one message.
        recorder.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        assertEquals(2, (int) messages.get(0));
        assertFalse(recorder.isRecording());
    }
}
