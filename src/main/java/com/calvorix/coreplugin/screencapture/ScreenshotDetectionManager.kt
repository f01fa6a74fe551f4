/*
 * Owns a UnityBridge for one Activity and sends start and stop requests to
 * ScreenshotDetectionCompatV34 only on API 34 or newer. On older versions both calls do nothing.
 * setCallback may come before or after startDetection, because the bridge reads the callback at
 * each event.
 */
package com.calvorix.coreplugin.screencapture

import android.app.Activity
import android.os.Build
import com.calvorix.coreplugin.bridge.UnityBridge
import com.calvorix.coreplugin.bridge.UnityCallback

class ScreenshotDetectionManager(private val activity: Activity) {

    private val unity = UnityBridge()

    fun setCallback(callback: UnityCallback) {
        unity.callback = callback
    }

    fun startDetection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ScreenshotDetectionCompatV34.start(
                activity = activity,
                executor = activity.mainExecutor,
                listener = unity
            )
        }
    }

    fun stopDetection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ScreenshotDetectionCompatV34.stop(activity)
        }
    }

}
