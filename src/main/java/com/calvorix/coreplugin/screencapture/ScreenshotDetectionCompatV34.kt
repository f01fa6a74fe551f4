/*
 * Registers one Activity screen-capture callback on API 34+ and forwards its events to
 * UnityBridge, at most one per second. start calls stop first, so a repeated start never leaves
 * two callbacks registered. stop also resets the timestamp, so a capture soon after restarting is
 * not suppressed by one from before.
 */
package com.calvorix.coreplugin.screencapture

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi
import com.calvorix.coreplugin.bridge.UnityBridge
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
object ScreenshotDetectionCompatV34 {

    private var captureCallback: Activity.ScreenCaptureCallback? = null

    //Use AtomicLong for thread safe read/write
    private val lastScreenshotTimestamp = AtomicLong(0)
    private const val DEBOUNCE_INTERVAL_MS = 1000L

    fun start(activity: Activity, executor: Executor, listener: UnityBridge) {
        // A repeated start replaces the earlier callback rather than leaving it registered.
        stop(activity)
        captureCallback = Activity.ScreenCaptureCallback {
            val now = SystemClock.elapsedRealtime()
            val lastTime = lastScreenshotTimestamp.get()

            // Example: with the last capture forwarded at 5000 ms, an event at 5600 gives 600 <
            // 1000 and is dropped, while one at 6000 passes.
            if (now - lastTime < DEBOUNCE_INTERVAL_MS) return@ScreenCaptureCallback

            // If two events read the same lastTime, compareAndSet lets only one of them forward.
            if (lastScreenshotTimestamp.compareAndSet(lastTime, now)) {
                listener.screenshotCaptured()
            }
        }

        activity.registerScreenCaptureCallback(executor, captureCallback!!)
    }

    fun stop(activity: Activity) {
        captureCallback?.let {
            activity.unregisterScreenCaptureCallback(it)
            captureCallback = null
        }
        lastScreenshotTimestamp.set(0)
    }

}
