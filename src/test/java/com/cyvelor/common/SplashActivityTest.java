/*
 * Robolectric tests of the splash screen's delayed launch timer. The tests drive time by advancing
 * the paused main looper's clock. Each one starts timers on a splash that is only created, then
 * checks which activity starts, if any, after the delays pass and whether the splash is finishing.
 */
package com.cyvelor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennero.audiocutter.MySplashActivity;
import com.fennero.audiocutter.OptionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private ActivityController<MySplashActivity> controller;
    private MySplashActivity splash;

    @Before
    public void setUp() {
        // Only created, so nothing that reacts to a started splash arms a timer of its own.
        controller = Robolectric.buildActivity(MySplashActivity.class).create();
        splash = controller.get();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void laterTimerReplacesTheEarlierOne() {
        splash.startTimer(OptionsActivity.class, false, 2000);
        splash.startTimer(ExitActivity.class, false, 5000);
        // At 2500 ms the replaced 2000 ms timer would already have fired, so no start here shows
        // it was dropped.
        idle(2500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        // At 5000 ms in total the later timer fires. It starts ExitActivity and finishes the
        // splash, and the second null check shows that only one activity was started.
        idle(2500);
        assertEquals(ExitActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void nothingStartsAfterCancelOrDestruction() {
        splash.startTimer(OptionsActivity.class, false, 2000);
        splash.cancelTimer();
        idle(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.startTimer(OptionsActivity.class, false, 2000);
        // Destroying the activity with a timer still pending must not let that timer start
        // anything later.
        controller.destroy();
        idle(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
