package com.cyvelor.common.mediaplayerwrapper;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * One android.media.MediaPlayer for one track at a time. A new source is prepared
 * asynchronously; the listener hears when it is ready, started, paused, and when playback stops:
 * on stop(), at the end of the track, or when the source can't be played (then hasError() is
 * true). Replacing a track reports no stop for it.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    /** What the detail screen hears; onPlaybackProgress comes every PROGRESS_INTERVAL_MS while playing. */
    public interface Listener {
        void onPlayerReady();

        void onPlaybackStopped();

        void onPlaybackProgress();

        Context getContext();
    }

    /** What the audio list hears. */
    public interface PlaybackListener {
        void onPlaybackStarted();

        void onPlaybackPaused();

        void onPlaybackStopped();
    }

    static final int PROGRESS_INTERVAL_MS = 200;

    private final Context context;
    private final Listener listener;
    private final PlaybackListener playbackListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying())
                return;
            if (listener != null)
                listener.onPlaybackProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };
    private MediaPlayer player;
    private boolean prepared;
    private boolean error;
    private boolean startWhenPrepared;

    public MediaPlayerWrapper(Context context, Listener listener) {
        this(context, listener, null);
    }

    public MediaPlayerWrapper(Context context, PlaybackListener playbackListener) {
        this(context, null, playbackListener);
    }

    private MediaPlayerWrapper(Context context, Listener listener, PlaybackListener playbackListener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.playbackListener = playbackListener;
    }

    public void setDataPath(String path) {
        open(null, path, false);
    }

    public void setDataUri(Uri uri) {
        open(uri, null, false);
    }

    /** Plays the track as soon as it is prepared, in place of the current one. */
    public void playUri(Uri uri) {
        open(uri, null, true);
    }

    public void playPath(String path) {
        open(null, path, true);
    }

    private void open(Uri uri, String path, boolean start) {
        releasePlayer();
        error = false;
        startWhenPrepared = start;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (uri != null)
                player.setDataSource(context, uri);
            else
                player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (listener != null)
            listener.onPlayerReady();
        if (startWhenPrepared) {
            startWhenPrepared = false;
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTick);
        reportStopped();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        releasePlayer();
        error = true;
        reportStopped();
    }

    private void reportStopped() {
        if (listener != null)
            listener.onPlaybackStopped();
        if (playbackListener != null)
            playbackListener.onPlaybackStopped();
    }

    public void start() {
        if (!prepared || player.isPlaying())
            return;
        player.start();
        if (playbackListener != null)
            playbackListener.onPlaybackStarted();
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    public void pause() {
        if (!isPlaying())
            return;
        player.pause();
        handler.removeCallbacks(progressTick);
        if (playbackListener != null)
            playbackListener.onPlaybackPaused();
    }

    /** Stops and drops the current track, if any, and reports the stop. */
    public void stop() {
        if (player == null)
            return;
        releasePlayer();
        reportStopped();
    }

    public void seekTo(int ms) {
        if (prepared)
            player.seekTo(ms);
    }

    public boolean hasError() {
        return error;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** Frees the player without reporting anything; a later source starts a new one. */
    public void release() {
        releasePlayer();
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTick);
        prepared = false;
        startWhenPrepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
