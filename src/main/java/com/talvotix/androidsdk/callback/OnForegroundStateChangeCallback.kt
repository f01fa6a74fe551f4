/*
 * Receives each new foreground state as a boolean; a lambda can implement it.
 */
package com.talvotix.androidsdk.callback

fun interface OnForegroundStateChangeCallback {
    fun onChange(isForeground: Boolean)
}
