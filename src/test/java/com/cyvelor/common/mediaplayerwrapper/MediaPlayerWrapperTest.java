/*
 * Drives MediaPlayerWrapper against Robolectric's shadow media player and records each listener
 * callback as one word in events, so each test compares the order of callbacks. Before each test
 * two paths get a 1000 ms track with no preparation delay; any other path has no media info unless
 * a test registers it. Playback time moves only inside idle, which advances the main looper clock,
 * so preparation, progress, completion and scheduled errors all fire during those calls. One
 * Recorder implements both listener interfaces, and the cast at construction picks which
 * constructor overload, and so which callback set, the wrapper gets.
 */
package com.cyvelor.common.mediaplayerwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerWrapperTest {
    /**
     * JUnit makes a new test instance per test method, so the list starts empty in each test.
     */
    private final List<String> events = new ArrayList<>();
    private final Recorder recorder = new Recorder();

    @Before
    public void registerTracks() {
        // MediaInfo(1000, 0) is a 1000 ms duration with a 0 ms preparation delay, so a short idle
        // is enough for either track to become ready.
        for (String path : new String[] {"/a.mp3", "/b.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Runs every main-looper task that falls due within the next ms milliseconds of shadow time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The audio list: a new track replaces the playing one silently; the end and stop() report a stop. */
    @Test
    public void replacingATrackReportsNoStopWhileEndAndStopDo() {
        MediaPlayerWrapper player = new MediaPlayerWrapper(RuntimeEnvironment.getApplication(),
                (MediaPlayerWrapper.PlaybackListener) recorder);
        player.playPath("/a.mp3");
        idle(500);
        // At 500 ms into the 1000 ms track a, b replaces it; only a second "started" is expected,
        // with no "stopped" between them.
        player.playPath("/b.mp3");
        idle(10);
        assertEquals(Arrays.asList("started", "started"), events);
        // 10 + 1500 ms passes b's 1000 ms end, which adds the single "stopped".
        idle(1500);
        assertEquals(Arrays.asList("started", "started", "stopped"), events);

        player.playPath("/a.mp3");
        idle(10);
        // pause and stop report at once, without any idling, so their words follow directly after
        // the third "started".
        player.pause();
        player.stop();
        assertEquals(Arrays.asList("started", "started", "stopped", "started", "paused", "stopped"), events);
        assertFalse(player.isPlaying());
    }

    /** The detail screen: ready after preparing, progress while playing, a stop at the end. */
    @Test
    public void preparedTrackReportsReadyProgressAndEnd() {
        MediaPlayerWrapper player = new MediaPlayerWrapper(RuntimeEnvironment.getApplication(),
                (MediaPlayerWrapper.Listener) recorder);
        player.setDataPath("/a.mp3");
        // Preparation is asynchronous: right after setDataPath the player is not prepared until
        // the looper runs.
        assertFalse(player.isPrepared());
        idle(10);
        assertEquals(Arrays.asList("ready"), events);
        assertEquals(1000, player.getDuration());
        player.start();
        idle(500);
        assertTrue(player.isPlaying());
        // Recorder folds repeated progress into one word, so only its presence is checked, not a
        // count that would depend on the tick rate.
        assertTrue(events.contains("progress"));
        // 500 + 1000 ms is past the 1000 ms track, so the last word is the end's "stopped".
        idle(1000);
        assertEquals("stopped", events.get(events.size() - 1));
        int count = events.size();
        // A further second adds no event, so progress reporting has ended with the track.
        idle(1000);
        assertEquals(count, events.size());
    }

    /** A source that can't be played, at once or while playing, sets hasError and reports a stop. */
    @Test
    public void unplayableSourceSetsErrorAndReportsStop() {
        MediaPlayerWrapper player = new MediaPlayerWrapper(RuntimeEnvironment.getApplication(),
                (MediaPlayerWrapper.Listener) recorder);
        // No media info is registered for this path, so setting it fails at once: hasError and
        // "stopped" without any idling.
        player.setDataPath("/missing.mp3");
        assertTrue(player.hasError());
        assertEquals(Arrays.asList("stopped"), events);

        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The shadow player raises MEDIA_ERROR_UNKNOWN 300 ms into playback of this track.
        broken.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/broken.mp3"), broken);
        player.setDataPath("/broken.mp3");
        idle(10);
        // Loading a new source clears the error left by the missing file.
        assertFalse(player.hasError());
        player.start();
        // 500 ms of playback passes the 300 ms error point, which sets hasError, drops the
        // prepared state and reports a stop.
        idle(500);
        assertTrue(player.hasError());
        assertFalse(player.isPrepared());
        assertEquals("stopped", events.get(events.size() - 1));
    }

    private class Recorder implements MediaPlayerWrapper.Listener, MediaPlayerWrapper.PlaybackListener {
        @Override
        public void onPlayerReady() {
            events.add("ready");
        }

        @Override
        public void onPlaybackProgress() {
            // Adds "progress" only when the previous word differs, so a run of ticks records as
            // one word.
            if (!events.get(events.size() - 1).equals("progress"))
                events.add("progress");
        }

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void onPlaybackStarted() {
            events.add("started");
        }

        @Override
        public void onPlaybackPaused() {
            events.add("paused");
        }

        @Override
        public void onPlaybackStopped() {
            events.add("stopped");
        }
    }
}
