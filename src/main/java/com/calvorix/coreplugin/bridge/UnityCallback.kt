/*
 * UnityBridge invokes this receiver for each screenshot notification it forwards.
 */
package com.calvorix.coreplugin.bridge

interface UnityCallback {
    fun onScreenshotCaptured()
}
