/*
 * Checks that AudioPlayer plays the samples currently in a SoundFile's cache file and calls its
 * listener on the main thread when playback ends. The SoundFile is rebuilt from a Bundle that
 * points at a hand-written mono PCM file. A ShadowAudioTrack listener collects every byte the
 * player writes, and playFrom seeks, starts and waits for exactly one completion. The same player
 * plays again after applyGain rewrites the cache and must deliver the new samples.
 */
package com.fennero.audiocutter.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Holds the raw little-endian bytes the track received; playFrom clears it, so index 0 is the
     * seek point.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener tap =
            (track, data, format) -> played.write(data, 0, data.length);
    /**
     * Raised by the player listener; playFrom waits for it to go up by one.
     */
    private int completions;

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(tap);
    }

    private void playFrom(AudioPlayer player, int msec) throws InterruptedException {
        int before = completions;
        played.reset();
        player.seekTo(msec);
        player.start();
        // Polls up to 500 times at 10 ms (about 5 s) and idles the main looper each time, so a
        // completion posted there can run.
        for (int i = 0; i < 500 && completions == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, completions);
    }

    /** Sample i of what the track received. */
    private short playedSample(int i) {
        byte[] b = played.toByteArray();
        // Joins two little-endian bytes into a signed short: the low byte is masked to 0..255 and
        // the high byte keeps its sign. For example, 0xD0 and 0x07 give 2000.
        return (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
    }

    @Test
    public void playsTheCacheAsItIsNowAndReportsCompletionOnTheMainThread() throws Exception {
        // 0.5 s mono at 8000 Hz, sample i = i
        Context context = RuntimeEnvironment.getApplication();
        File cache = new File(context.getFilesDir(), "samples.tmp");
        // 4000 two-byte samples make 0.5 s at 8000 Hz mono.
        byte[] pcm = new byte[8000];
        for (int i = 0; i < 4000; i++) {
            pcm[2 * i] = (byte) i;
            pcm[2 * i + 1] = (byte) (i >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(pcm);
        }
        Bundle bundle = new Bundle();
        bundle.putString("sound_file_cache_file_name", cache.getPath());
        bundle.putInt("sound_file_sample_rate", 8000);
        bundle.putInt("sound_file_channel_count", 1);
        SoundFile soundFile = SoundFile.fromBundle(bundle, null, 0, context);
        ShadowAudioTrack.addAudioDataListener(tap);
        AudioPlayer player = new AudioPlayer(soundFile);
        player.setPlayerListener(() -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            completions++;
        });

        // 250 ms at 8000 Hz is sample 2000, so the first played sample is 2000 and the 2000th is
        // 3999, the last one; the position ends at 500 ms.
        playFrom(player, 250);
        assertFalse(player.isPlaying());
        assertEquals(500, player.getCurrentPosition());
        assertEquals(2000, playedSample(0));
        assertEquals(3999, playedSample(1999));

        // A volume change rewrites the cache; the same player plays the new samples.
        soundFile.applyGain(0, 0.5, 0.5f);
        playFrom(player, 0);
        // After the whole 0.5 s is halved, sample 2000 reads 1000, and 3999 comes out as 1999.
        assertEquals(1000, playedSample(2000));
        assertEquals(1999, playedSample(3999));
        player.release();
    }
}
