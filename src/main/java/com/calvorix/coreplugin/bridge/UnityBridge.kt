/*
 * Forwards a screenshot notification to the optional callback, and does nothing while it is null.
 */
package com.calvorix.coreplugin.bridge

class UnityBridge {
    var callback: UnityCallback? = null

    fun screenshotCaptured() {
        callback?.onScreenshotCaptured()
    }
}
