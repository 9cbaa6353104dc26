/*
 * Keeps a float value clamped to a range and maps it to a thumb position along a padded horizontal
 * track. A touch down starts a drag, and each down or move sets the value from the finger's x
 * through trackTo. An up or cancel ends the drag and fires the end-of-drag callbacks. setProgress
 * changes the value from code with fromUser false, and ConfigBuilder changes max later. The
 * dragging flag decides whether onDraw shows the value bubble, and it gates move events.
 */
package com.cyvelor.common.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fennero.audiocutter.R;

import java.util.Locale;

/**
 * A seek bar over a float range (layout attributes bsb_min, bsb_max, bsb_progress). While the
 * user drags the thumb, a bubble above it shows the value.
 */
public class BubbleSeekBar extends View {
    /**
     * onProgressChanged comes on every change, by the user or by setProgress; getProgressOnActionUp
     * when the user lifts the finger; getProgressOnFinally after each finished change.
     */
    public interface OnProgressChangedListener {
        /**
         * Reached through notifyChanged, so on each trackTo step and each setProgress; progress is
         * the rounded value and progressFloat the exact one.
         */
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /**
     * onStartTrackingTouch comes when a drag starts; onProgressSeeked on every change (fromUser
     * false for setProgress); onProgressChanged only when a drag by the user ends.
     */
    public interface ProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void onStartTrackingTouch(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void onProgressSeeked(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /** Changes the range of a bar: getConfigBuilder().max(..).build(). */
    public class ConfigBuilder {
        /**
         * Starts from the bar's max when the builder is created, so build() without max(..) keeps
         * the range and only re-clamps progress.
         */
        private float max = BubbleSeekBar.this.max;

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        public void build() {
            BubbleSeekBar.this.max = max;
            // This matters when max shrinks: with min 0, max 100 and progress 80, building with
            // max 50 sets progress to 50 without telling any listener.
            progress = clamp(progress);
            invalidate();
        }
    }

    /**
     * With clamp, progress stays within [min, max], or equals min whenever max is not above min.
     */
    private float min;
    private float max;
    private float progress;
    /**
     * True between a touch down and its up or cancel.
     */
    private boolean dragging;
    private OnProgressChangedListener onProgressChangedListener;
    private ProgressChangedListener progressChangedListener;
    private final float density;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // min and max are read before progress so it is clamped against them; with the defaults 0
        // and 100, a bsb_progress of 150 becomes 100.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar, defStyleAttr, 0);
        min = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0f);
        max = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100f);
        progress = clamp(a.getFloat(R.styleable.BubbleSeekBar_bsb_progress, min));
        a.recycle();
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(ContextCompat.getColor(context, R.color.mdlg_seek_track));
        trackPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.mdlg_seek_progress));
        progressPaint.setStrokeWidth(3 * density);
        textPaint.setColor(ContextCompat.getColor(context, R.color.mdlg_seek_bubble_text));
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * A bar holds one listener of each type, picked by overload; setting one again replaces it.
     */
    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        onProgressChangedListener = listener;
    }

    public void setOnProgressChangedListener(ProgressChangedListener listener) {
        progressChangedListener = listener;
    }

    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder();
    }

    public float getProgressFloat() {
        return progress;
    }

    /**
     * Listeners see the clamped value, not the argument, and get onProgressChanged or
     * onProgressSeeked before getProgressOnFinally.
     */
    public void setProgress(float value) {
        progress = clamp(value);
        invalidate();
        notifyChanged(false);
        if (onProgressChangedListener != null)
            onProgressChangedListener.getProgressOnFinally(this, getProgress(), progress, false);
    }

    /**
     * Math.round rounds halves up, so 2.5 gives 3.
     */
    private int getProgress() {
        return Math.round(progress);
    }

    /**
     * When max is not above min, every value collapses to min, so an empty or inverted range
     * yields no value outside it.
     */
    private float clamp(float value) {
        return max > min ? Math.max(min, Math.min(max, value)) : min;
    }

    private void notifyChanged(boolean fromUser) {
        if (onProgressChangedListener != null)
            onProgressChangedListener.onProgressChanged(this, getProgress(), progress, fromUser);
        if (progressChangedListener != null)
            progressChangedListener.onProgressSeeked(this, getProgress(), progress, fromUser);
    }

    private float thumbRadius() {
        return 8 * density;
    }

    private float bubbleRadius() {
        return 12 * density;
    }

    /**
     * Insetting the track by the thumb radius keeps the thumb circle inside the padding at both
     * ends.
     */
    private float trackLeft() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    private float thumbX() {
        // Example: min 0, max 200 and progress 50 give fraction 0.25; with the track from 20 to
        // 220 px the thumb sits at x 70.
        float fraction = max > min ? (progress - min) / (max - min) : 0f;
        return trackLeft() + fraction * (trackRight() - trackLeft());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 this is 48 for the bubble, 32 for the thumb and 8 more, so 88 px plus the
        // vertical padding; the width simply follows the spec.
        int height = (int) (2 * bubbleRadius() + 2 * thumbRadius() + 4 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track lies below the room the bubble takes while dragging.
        float cy = getPaddingTop() + 2 * bubbleRadius() + thumbRadius();
        float x = thumbX();
        canvas.drawLine(trackLeft(), cy, trackRight(), cy, trackPaint);
        canvas.drawLine(trackLeft(), cy, x, cy, progressPaint);
        canvas.drawCircle(x, cy, thumbRadius(), progressPaint);
        if (dragging) {
            // The bubble's centre sits one thumb radius plus one bubble radius above the track
            // line, so it touches the top of the thumb.
            float by = cy - thumbRadius() - bubbleRadius();
            canvas.drawCircle(x, by, bubbleRadius(), progressPaint);
            // Ranges wider than 10 show the rounded integer; a narrower range such as 0 to 5 at
            // 2.34 shows 2.3, with the locale's decimal separator.
            String text = max - min > 10 ? String.valueOf(getProgress())
                    : String.format(Locale.getDefault(), "%.1f", progress);
            // Shifting by half of ascent plus descent centres the text vertically on the bubble.
            canvas.drawText(text, x, by - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes no touches, so they reach other views.
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Stops a scrolling parent from taking over the gesture while the thumb is
                // dragged.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // This reports the value from before the touch; trackTo then jumps the value to
                // the finger.
                if (progressChangedListener != null)
                    progressChangedListener.onStartTrackingTouch(this, getProgress(), progress, true);
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging)
                    trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel without a drag started here is consumed without callbacks.
                if (!dragging)
                    return true;
                dragging = false;
                // The redraw removes the bubble now that dragging is false.
                invalidate();
                if (onProgressChangedListener != null) {
                    onProgressChangedListener.getProgressOnActionUp(this, getProgress(), progress, true);
                    onProgressChangedListener.getProgressOnFinally(this, getProgress(), progress, true);
                }
                if (progressChangedListener != null)
                    progressChangedListener.onProgressChanged(this, getProgress(), progress, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTo(float x) {
        float width = trackRight() - trackLeft();
        // Touches beyond either end clamp the fraction to 0 or 1; a zero width before layout gives
        // 0, so progress becomes min.
        float fraction = width > 0 ? Math.max(0f, Math.min(1f, (x - trackLeft()) / width)) : 0f;
        // Example: min 0, max 100, track from 16 to 216 px and x 66 give fraction 0.25 and
        // progress 25.
        progress = clamp(min + fraction * (max - min));
        invalidate();
        notifyChanged(true);
    }
}
