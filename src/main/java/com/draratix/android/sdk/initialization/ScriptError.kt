package com.draratix.android.sdk.initialization

/**
 * A script error, carrying its message.
 */
class ScriptError(val message: String)
