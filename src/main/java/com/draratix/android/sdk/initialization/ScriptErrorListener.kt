/*
 * A single-method interface, so a lambda can receive each ScriptError.
 */
package com.draratix.android.sdk.initialization

/**
 * Listens for script errors reported by QuickJSEngine.
 */
fun interface ScriptErrorListener {
    fun onScriptError(error: ScriptError)
}
