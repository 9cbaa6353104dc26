package com.fennero.audiocutter.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fennero.audiocutter.R;
import com.fennero.audiocutter.audio.SoundFile;

/**
 * Draws a SoundFile's frame gains, one column per pixel, at one of several zoom levels, and
 * converts between pixels, seconds and milliseconds at the current level. The selection (start to
 * end) and the rest are shaded by the sound file's cut mode: the part that a save keeps is drawn in
 * the "kept" colour. Touches, flings, pinches and each draw are reported to the listener; a pinch
 * only asks the listener to zoom.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        /** @param x horizontal fling velocity in screen pixels per second */
        void waveformFling(float x);

        void waveformDraw();

        void onZoomIn();

        void onZoomOut();

        /** The playback line has been shown or hidden. */
        void onPlaybackUpdated();
    }

    /** Frame gains are square roots of 16-bit peaks, so full scale is sqrt(32767). */
    private static final float FULL_SCALE_GAIN = 181f;
    /** Level DEFAULT_ZOOM draws one pixel per frame; each level up doubles, each level down halves. */
    private static final int DEFAULT_ZOOM = 4;
    private static final int MAX_ZOOM = 6;
    private static final float PINCH_STEP = 1.5f;

    private final Paint keptPaint = new Paint();
    private final Paint cutPaint = new Paint();
    private final Paint boundPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private WaveformListener listener;
    private SoundFile soundFile;
    private float[] heights;
    private int sampleRate;
    private int samplesPerFrame;
    private int zoomLevel = DEFAULT_ZOOM;
    private double pixelsPerFrame = 1.0;
    private int start;
    private int end;
    private int offset;
    private int playbackPos = -1;
    private float density = 1f;
    private float pinchSpan;
    private boolean pinching;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        keptPaint.setColor(ContextCompat.getColor(context, R.color.waveform_kept));
        cutPaint.setColor(ContextCompat.getColor(context, R.color.waveform_cut));
        boundPaint.setColor(ContextCompat.getColor(context, R.color.waveform_bound));
        playbackPaint.setColor(ContextCompat.getColor(context, R.color.waveform_playback));
        applyDensity(1f);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (pinching || listener == null) {
                    return false;
                }
                listener.waveformFling(vx);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinching = true;
                pinchSpan = detector.getCurrentSpan();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float span = detector.getCurrentSpan();
                if (listener != null && span > pinchSpan * PINCH_STEP) {
                    pinchSpan = span;
                    listener.onZoomIn();
                } else if (listener != null && span * PINCH_STEP < pinchSpan) {
                    pinchSpan = span;
                    listener.onZoomOut();
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public boolean hasSoundFile() {
        return soundFile != null;
    }

    /** Takes the file's current frame gains; called again with the same file after append or mix. */
    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        playbackPos = -1;
        recompute(true);
    }

    /**
     * Rebuilds the column heights from the sound file's current frame gains (after a volume change,
     * say). The zoom level is kept unless resetZoom is set.
     */
    public void recompute(boolean resetZoom) {
        if (soundFile == null) {
            return;
        }
        sampleRate = soundFile.getSampleRate();
        samplesPerFrame = soundFile.getSamplesPerFrame();
        int[] gains = soundFile.getFrameGains();
        int count = gains == null ? 0 : Math.min(gains.length, soundFile.getFrameCount());
        float[] h = new float[count];
        for (int i = 0; i < count; i++) {
            h[i] = Math.min(1f, gains[i] / FULL_SCALE_GAIN);
        }
        heights = h;
        if (resetZoom) {
            setZoomLevel(DEFAULT_ZOOM);
        }
    }

    public boolean isReady() {
        return soundFile != null && heights != null && sampleRate > 0;
    }

    public void applyDensity(float density) {
        this.density = density;
        boundPaint.setStrokeWidth(density);
        playbackPaint.setStrokeWidth(2 * density);
        invalidate();
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /** Sets the level without rescaling start, end and offset (the caller sets them next). */
    public void setZoomLevel(int level) {
        zoomLevel = Math.max(0, Math.min(MAX_ZOOM, level));
        pixelsPerFrame = Math.pow(2, zoomLevel - DEFAULT_ZOOM);
        invalidate();
    }

    public boolean canZoomIn() {
        return isReady() && zoomLevel < MAX_ZOOM;
    }

    public boolean canZoomOut() {
        return isReady() && zoomLevel > 0;
    }

    /** Doubles the scale; start, end and playback follow it and the view keeps its centre. */
    public void zoomIn() {
        if (!canZoomIn()) {
            return;
        }
        setZoomLevel(zoomLevel + 1);
        int half = getMeasuredWidth() / 2;
        start *= 2;
        end *= 2;
        offset = Math.max(0, (offset + half) * 2 - half);
        if (playbackPos >= 0) {
            playbackPos *= 2;
        }
    }

    /** Halves the scale; start, end and playback follow it and the view keeps its centre. */
    public void zoomOut() {
        if (!canZoomOut()) {
            return;
        }
        setZoomLevel(zoomLevel - 1);
        int half = getMeasuredWidth() / 2;
        start /= 2;
        end /= 2;
        offset = Math.max(0, (offset + half) / 2 - half);
        if (playbackPos >= 0) {
            playbackPos /= 2;
        }
    }

    /** Width of the whole waveform in pixels at the current level. */
    public int maxPos() {
        return isReady() ? (int) (heights.length * pixelsPerFrame) : 0;
    }

    public int secondsToPixels(double seconds) {
        return isReady() ? (int) (seconds * sampleRate * pixelsPerFrame / samplesPerFrame + 0.5) : 0;
    }

    public double pixelsToSeconds(int pixels) {
        return isReady() ? pixels * (double) samplesPerFrame / (sampleRate * pixelsPerFrame) : 0;
    }

    public int millisecsToPixels(int msecs) {
        return isReady() ? (int) (msecs * (double) sampleRate * pixelsPerFrame / (1000.0 * samplesPerFrame) + 0.5) : 0;
    }

    public int pixelsToMillisecs(int pixels) {
        return isReady() ? (int) (pixels * (1000.0 * samplesPerFrame) / (sampleRate * pixelsPerFrame) + 0.5) : 0;
    }

    public void setParameters(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    /** @param pos playback position in pixels, or -1 to hide the playback line */
    public void setPlayback(int pos) {
        boolean changed = (pos < 0) != (playbackPos < 0);
        playbackPos = pos;
        if (changed && listener != null) {
            listener.onPlaybackUpdated();
        }
    }

    /** Height of column pos as a fraction of full scale: the loudest frame it covers, or between two. */
    private float heightAt(int pos) {
        float[] h = heights;
        if (pixelsPerFrame < 1) {
            int from = (int) (pos / pixelsPerFrame);
            int to = Math.min(h.length, (int) ((pos + 1) / pixelsPerFrame));
            float max = 0;
            for (int i = from; i < to; i++) {
                max = Math.max(max, h[i]);
            }
            return max;
        }
        double frame = pos / pixelsPerFrame;
        int i = Math.min((int) frame, h.length - 1);
        int next = Math.min(i + 1, h.length - 1);
        return (float) (h[i] + (h[next] - h[i]) * (frame - (int) frame));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isReady() && heights.length > 0) {
            int width = getMeasuredWidth();
            float centre = getMeasuredHeight() / 2f;
            boolean keepSelection = soundFile.cutMode != SoundFile.CutMode.CUT_MODE_REMOVE_MIDDLE;
            int last = maxPos();
            for (int x = 0; x < width && offset + x < last; x++) {
                int pos = offset + x;
                boolean selected = pos >= start && pos < end;
                float half = Math.max(0.5f, heightAt(pos) * (centre - density));
                canvas.drawLine(x + 0.5f, centre - half, x + 0.5f, centre + half, selected == keepSelection ? keptPaint : cutPaint);
            }
            canvas.drawLine(start - offset + 0.5f, 0, start - offset + 0.5f, getMeasuredHeight(), boundPaint);
            canvas.drawLine(end - offset + 0.5f, 0, end - offset + 0.5f, getMeasuredHeight(), boundPaint);
            if (playbackPos >= offset && playbackPos < offset + width) {
                canvas.drawLine(playbackPos - offset + 0.5f, 0, playbackPos - offset + 0.5f, getMeasuredHeight(), playbackPaint);
            }
        }
        if (listener != null) {
            listener.waveformDraw();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (pinching) {
            // After a pinch the scroll resumes only with the next touch; lifting ends the touch.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pinching = false;
                listener.waveformTouchEnd();
            }
            return true;
        }
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                listener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.waveformTouchEnd();
                break;
        }
        return true;
    }
}
