/*
 * Sends error logs to android.util.Log, under the caller's tag or, with a throwable, under the
 * fixed tag.
 */
package com.draratix.android.sdk.utility

import android.util.Log

object DraraTixLog {
    private const val TAG = "DraraTix"

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun e(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
