package com.fennero.audiocutter.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Plays a SoundFile's decoded PCM cache (16-bit little-endian, interleaved) through a streaming
 * AudioTrack. A writer thread reads the cache through its own file handle while it plays, so an
 * edit that rewrites the cache in place (a volume change) is heard without a new player. Positions
 * are in milliseconds; completion is reported on the main thread.
 */
public class AudioPlayer {

    public interface PlayerListener {
        void onPlaybackComplete();
    }

    private final String path;
    private final int sampleRate;
    private final int channels;
    private final AudioTrack audioTrack;
    private final int bufferBytes;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlayerListener listener;
    private Thread writer;
    /** Frame (sample per channel) where the current or next run starts. */
    private long startFrame;
    /** The track's head position when the current run started. */
    private long headAtStart;
    private boolean playing;
    private boolean paused;
    /** Counts runs: a writer stops, and its completion is dropped, once a newer run number is set. */
    private volatile int run;

    public AudioPlayer(SoundFile soundFile) {
        path = soundFile.getSourceBuffer().getPath();
        sampleRate = soundFile.getSampleRate();
        channels = soundFile.getChannels();
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBytes = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // At least 100 ms of sound, a whole number of frames.
        int bytes = Math.max(minBytes, sampleRate * channels * 2 / 10);
        bufferBytes = bytes / (2 * channels) * (2 * channels);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM);
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized int getCurrentPosition() {
        return (int) ((playing ? playedFrame() : startFrame) * 1000 / sampleRate);
    }

    /** Where the current run has got to; the silence written after the end doesn't count. */
    private long playedFrame() {
        long frame = startFrame + (audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL) - headAtStart;
        return Math.min(frame, new File(path).length() / (2 * channels));
    }

    /** Moves to msec; playback, if running, goes on from there. */
    public synchronized void seekTo(int msec) {
        boolean wasPlaying = playing;
        if (wasPlaying) {
            endRun();
        }
        startFrame = Math.max(0, (long) msec * sampleRate / 1000);
        if (wasPlaying) {
            beginRun();
        }
    }

    public synchronized void start() {
        if (playing) {
            return;
        }
        paused = false;
        beginRun();
    }

    /** Stops the sound; start() goes on from the same place. */
    public synchronized void pause() {
        if (!playing) {
            return;
        }
        startFrame = playedFrame();
        endRun();
        paused = true;
    }

    /** Stops the sound; start() begins again from the start of the file unless seekTo moves it. */
    public synchronized void stop() {
        if (playing) {
            endRun();
        }
        paused = false;
        startFrame = 0;
    }

    public synchronized void release() {
        stop();
        audioTrack.release();
    }

    private void beginRun() {
        headAtStart = audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        audioTrack.play();
        playing = true;
        final int thisRun = ++run;
        final long from = startFrame;
        final long headBase = headAtStart;
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                if (writeFrom(from, thisRun, headBase)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRunComplete(thisRun);
                        }
                    });
                }
            }
        }, "AudioPlayer");
        writer.start();
    }

    /** Stops the writer thread and drops what the track still holds. */
    private void endRun() {
        run++;
        audioTrack.pause();
        audioTrack.flush();
        try {
            writer.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        writer = null;
        playing = false;
    }

    private void onRunComplete(int completedRun) {
        synchronized (this) {
            if (completedRun != run || !playing) {
                return;
            }
            startFrame = playedFrame();
            endRun();
        }
        if (listener != null) {
            listener.onPlaybackComplete();
        }
    }

    /**
     * Writes the cache from frame `from` to its end, then waits until the track has played it.
     * Returns true when the end was reached, false when the run was ended first or the cache can't
     * be read.
     */
    private boolean writeFrom(long from, int thisRun, long headBase) {
        int frameBytes = 2 * channels;
        byte[] bytes = new byte[bufferBytes];
        long written = 0;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(from * frameBytes);
            int read;
            // The cache's little-endian samples go to the track as they are (Android is little-endian).
            while (run == thisRun && (read = file.read(bytes)) >= frameBytes) {
                int count = read / frameBytes * frameBytes;
                if (count < read) {
                    // a partial frame at the end of a read: read its bytes again next time
                    file.seek(file.getFilePointer() - (read - count));
                }
                int done = 0;
                while (run == thisRun && done < count) {
                    int n = audioTrack.write(bytes, done, count - done);
                    if (n <= 0) {
                        return false;
                    }
                    done += n;
                }
                written += done / frameBytes;
            }
        } catch (IOException e) {
            return false;
        }
        // A buffer of silence pushes the last of the sound through the track; then wait until the
        // head has passed the sound's end.
        Arrays.fill(bytes, (byte) 0);
        if (run == thisRun) {
            audioTrack.write(bytes, 0, bytes.length);
        }
        while (run == thisRun && (audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL) - headBase < written) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return run == thisRun;
    }
}
