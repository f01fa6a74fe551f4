/*
 * Exercises ScreenshotDetectionManager on a Robolectric activity by calling the activity's own
 * screen capture observer directly and counting how often the callback runs. It checks that
 * delivery waits for the main looper, that a quick second capture is dropped, that restarting
 * detection lets the next capture through, and that nothing arrives after stopDetection.
 */
package com.calvorix.coreplugin.screencapture;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.IScreenCaptureObserver;

import dragon.virtual.pet.gamenative.DragonActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotDetectionManagerTest {
    private final Activity activity = Robolectric.buildActivity(DragonActivity.class).setup().get();
    private final ScreenshotDetectionManager manager = new ScreenshotDetectionManager(activity);
    private int captured;

    /**
     * What the system does on a screen capture: it calls the observer the activity registered
     * with ActivityTaskManager (Robolectric's ActivityTaskManager drops the registration).
     */
    private void capture() throws Exception {
        Object handler = ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler");
        ((IScreenCaptureObserver) ReflectionHelpers.getField(handler, "mObserver")).onScreenCaptured();
    }

    @After
    public void tearDown() {
        // Runs even after a failed assertion, so the manager never stays registered. The test has
        // usually stopped detection already, so a second stop must be harmless.
        manager.stopDetection();
    }

    @Test
    public void screenshotsReachCallbackDebounced() throws Exception {
        manager.setCallback(() -> captured++);
        manager.startDetection();
        ShadowLooper.idleMainLooper(5000, MILLISECONDS);

        capture();
        assertEquals(0, captured); // delivered on the main executor
        ShadowLooper.idleMainLooper();
        assertEquals(1, captured);

        // The second capture comes 999 ms after the first and is dropped, so the debounce window
        // is longer than 999 ms.
        ShadowLooper.idleMainLooper(999, MILLISECONDS);
        capture();
        ShadowLooper.idleMainLooper();
        assertEquals(1, captured);

        // Stopping and starting again clears the debounce: this capture, still within 999 ms of
        // the first, is delivered.
        manager.stopDetection();
        manager.startDetection();
        capture();
        ShadowLooper.idleMainLooper();
        assertEquals(2, captured);

        manager.stopDetection();
        // The observer can still be reached by reflection after stopDetection, yet the callback
        // does not run.
        capture();
        ShadowLooper.idleMainLooper();
        assertEquals(2, captured);
    }
}
