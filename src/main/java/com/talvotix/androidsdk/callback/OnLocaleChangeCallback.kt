/*
 * Receives the country and language strings after a locale change, as a single-method interface.
 */
package com.talvotix.androidsdk.callback

fun interface OnLocaleChangeCallback {
    fun onChange(country: String, language: String)
}
