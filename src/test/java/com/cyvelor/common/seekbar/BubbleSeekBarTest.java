/*
 * Builds a BubbleSeekBar from attributes giving a -100..100 range starting at 20, measures and
 * lays it out 200 px wide, then changes its progress by setProgress, synthetic touch drags and a
 * config rebuild. One test checks that progress stays clamped to the range. The other two record,
 * as strings in events, the order of callbacks from the two listener interfaces the bar accepts:
 * OnProgressChangedListener reports every change, while ProgressChangedListener reports
 * onProgressChanged only when a drag ends.
 */
package com.cyvelor.common.seekbar;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fennero.audiocutter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BubbleSeekBarTest {
    private final List<String> events = new ArrayList<>();

    /** A -100..100 bar (the volume slider), laid out 200 px wide. */
    private static BubbleSeekBar volumeBar() {
        // Robolectric.buildAttributeSet hands these values to the constructor as if they came from
        // a layout file.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bsb_min, "-100")
                .addAttribute(R.attr.bsb_max, "100")
                .addAttribute(R.attr.bsb_progress, "20")
                .build();
        BubbleSeekBar bar = new BubbleSeekBar(RuntimeEnvironment.getApplication(), attrs);
        // The width is fixed at exactly 200 px while the height is left for the bar to choose;
        // touch x positions are then read against that width.
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 200, bar.getMeasuredHeight());
        return bar;
    }

    private static void drag(BubbleSeekBar bar, float fromX, float toX) {
        // One down, one move and one up event, at times 0, 10 and 20 ms, all at y 10.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void progressStaysInTheRangeFromTheLayoutAndTheConfig() {
        BubbleSeekBar bar = volumeBar();
        assertEquals(20f, bar.getProgressFloat(), 0f);
        // Values beyond the range clamp: 150 reads back as max 100 and -150 as min -100.
        bar.setProgress(150f);
        assertEquals(100f, bar.getProgressFloat(), 0f);
        bar.setProgress(-150f);
        assertEquals(-100f, bar.getProgressFloat(), 0f);
        // The drag ends at x 100, half of the 200 px width, which lands near the middle value 0 of
        // -100..100; 0.5 of tolerance allows for rounding.
        drag(bar, -50, 100);
        assertEquals(0f, bar.getProgressFloat(), 0.5f);
        bar.setProgress(80f);
        // Lowering max to 50 while progress is 80 pulls progress down to the new max when the
        // config is built.
        bar.getConfigBuilder().max(50).build();
        assertEquals(50f, bar.getProgressFloat(), 0f);
    }

    /** The fade and volume sliders: every change is reported, the finger's lift once. */
    @Test
    public void onProgressChangedListenerHearsEveryChange() {
        BubbleSeekBar bar = volumeBar();
        bar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar b, int progress, float value, boolean fromUser) {
                events.add("changed " + progress + " " + fromUser);
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar b, int progress, float value, boolean fromUser) {
                events.add("up " + progress);
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar b, int progress, float value, boolean fromUser) {
                events.add("finally " + progress + " " + fromUser);
            }
        });
        // setProgress reports a change with fromUser false and then onFinally, but no action-up,
        // since no finger was involved.
        bar.setProgress(30f);
        // x 0 reads as the minimum -100 and x 500, past the 200 px width, clamps to 100; the lift
        // gives one "up" and then a "finally" with fromUser true.
        drag(bar, 0, 500);
        assertEquals(Arrays.asList("changed 30 false", "finally 30 false", "changed -100 true", "changed 100 true",
                "up 100", "finally 100 true"), events);
    }

    /** The player's seek bar: onProgressChanged only when the user's drag ends, never for setProgress. */
    @Test
    public void progressChangedListenerHearsTheEndOfADragOnly() {
        BubbleSeekBar bar = volumeBar();
        bar.setOnProgressChangedListener(new BubbleSeekBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar b, int progress, float value, boolean fromUser) {
                events.add("changed " + progress);
            }

            @Override
            public void onStartTrackingTouch(BubbleSeekBar b, int progress, float value, boolean fromUser) {
                events.add("start");
            }

            @Override
            public void onProgressSeeked(BubbleSeekBar b, int progress, float value, boolean fromUser) {
                events.add("seeked " + progress + " " + fromUser);
            }
        });
        // setProgress here gives only a seeked callback with fromUser false, never
        // onProgressChanged.
        bar.setProgress(0f);
        // The drag gives "start" on touch, a seeked for each position (-100, then 100) and
        // onProgressChanged only at the lift, with the final value.
        drag(bar, 0, 500);
        assertEquals(Arrays.asList("seeked 0 false", "start", "seeked -100 true", "seeked 100 true", "changed 100"),
                events);
    }
}
