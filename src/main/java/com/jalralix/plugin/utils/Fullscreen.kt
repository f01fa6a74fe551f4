/*
 * Extension helpers that put a Dialog or Window into immersive full screen. They use
 * WindowInsetsController on API 30 and newer, and systemUiVisibility flags below that.
 * showFullScreen is the entry point. It makes the window non-focusable, lays out content behind
 * the system bars and hides them, shows the dialog, and then makes the window focusable again.
 */
package com.jalralix.plugin.utils

import android.app.Dialog
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

/**
 * The layout is extended behind the system bars first, and then the bars are hidden.
 */
internal fun Window.configFullscreen() {
    setDecorFitsSystemWindowCompat(false)
    ensureFullscreen()
}

internal fun Dialog.ensureFullscreen() = this.window?.ensureFullscreen()

internal fun Window.ensureFullscreen() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val controller = this.insetsController
        // Hidden bars reappear briefly on an edge swipe and then hide again.
        controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsets.Type.systemBars())
    } else {
        this.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}

internal infix fun Window.setDecorFitsSystemWindowCompat(fitsSystemWindows: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        this.setDecorFitsSystemWindows(fitsSystemWindows)
    } else {
        this.decorView.systemUiVisibility = if (fitsSystemWindows) {
            // ANDing with the inverted mask clears only these three layout flags and keeps every
            // other flag as it was.
            this.decorView.systemUiVisibility and (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        ).inv()
        } else {
            // ORing adds the three layout flags and keeps the existing ones, such as the hide
            // flags set by ensureFullscreen.
            this.decorView.systemUiVisibility or (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
    }
}

internal fun Dialog.showFullScreen() {
    // The window stays non-focusable while it is configured and shown, and becomes focusable right
    // after show().
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
    )
    window?.apply { configFullscreen() }
    show()
    window?.clearFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
    )
}
