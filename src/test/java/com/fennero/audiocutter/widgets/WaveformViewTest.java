/*
 * Checks WaveformView's conversions between pixels and time and how zooming rescales the selection
 * and scroll offset. A helper writes a file of silent samples and loads it through
 * SoundFile.fromBundle, so the view has real dimensions without decoding any audio. The test
 * measures and lays out a 200 by 100 pixel view and then checks the pixel values at each zoom
 * level.
 */
package com.fennero.audiocutter.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.fennero.audiocutter.audio.SoundFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WaveformViewTest {

    /** A decoded cache of silence, reopened the way the editor does after recreation. */
    static SoundFile cachedSoundFile(int sampleRate, int frames) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes frames times 2 zero bytes, for example 128000 frames give 256000 bytes.
        File cache = new File(context.getFilesDir(), "samples.tmp");
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(new byte[frames * 2]);
        }
        Bundle bundle = new Bundle();
        // Only the cache path, sample rate and channel count (1) are put in the bundle.
        bundle.putString("sound_file_cache_file_name", cache.getPath());
        bundle.putInt("sound_file_sample_rate", sampleRate);
        bundle.putInt("sound_file_channel_count", 1);
        return SoundFile.fromBundle(bundle, null, 0, context);
    }

    @Test
    public void convertsPixelsToTimeAndRescalesTheSelectionOnZoom() throws Exception {
        WaveformView view = new WaveformView(RuntimeEnvironment.getApplication());
        // Before a sound file is set the view is not ready, converts any time to 0 px and cannot
        // zoom in.
        assertFalse(view.isReady());
        assertEquals(0, view.secondsToPixels(1.0));
        assertFalse(view.canZoomIn());

        // 10 s at 12800 Hz: 500 frames of 256 samples, 50 px a second at the first zoom level.
        view.setSoundFile(cachedSoundFile(12800, 128000));
        // Gives the view a 200 px width, so half the view is 100 px, which is used in the offset
        // check below.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        // 128000 samples divided into frames of 256 samples give 500 px at one pixel per frame;
        // 12800 Hz divided by 256 gives 50 px a second.
        assertEquals(500, view.maxPos());
        assertEquals(50, view.secondsToPixels(1.0));
        assertEquals(1.0, view.pixelsToSeconds(50), 1e-9);
        // 2500 ms at 50 px a second is 125 px, and the reverse conversion gives 2500 back.
        assertEquals(125, view.millisecsToPixels(2500));
        assertEquals(2500, view.pixelsToMillisecs(125));

        // Selection 1 s to 3 s, view centred on 4 s: both keep their times at the new scale.
        view.setParameters(50, 150, 100);
        // Zooming in doubles the scale to 100 px a second: start becomes 100, end 300, and offset
        // 300, so that 300 plus 100 is 400 px, which is still 4 s.
        view.zoomIn();
        assertEquals(1000, view.maxPos());
        assertEquals(view.secondsToPixels(1.0), view.getStart());
        assertEquals(view.secondsToPixels(3.0), view.getEnd());
        assertEquals(view.secondsToPixels(4.0), view.getOffset() + 100);
        // Two steps out give 25 px a second: 250 px in all, start 25, end 75, and 4 s at 100 px
        // minus the half width 100 gives offset 0.
        view.zoomOut();
        view.zoomOut();
        assertEquals(250, view.maxPos());
        assertEquals(25, view.getStart());
        assertEquals(75, view.getEnd());
        assertEquals(0, view.getOffset());

        // After the loop the view is at its coarsest level.
        while (view.canZoomOut()) {
            view.zoomOut();
        }
        int level = view.getZoomLevel();
        // Zooming out once more must leave the level unchanged, while zooming in is possible
        // again.
        view.zoomOut();
        assertEquals(level, view.getZoomLevel());
        assertTrue(view.canZoomIn());
    }
}
