/*
 * Runs JavaScript in one QuickJS context created through Quack, and reports script failures to
 * registered listeners. Both evaluate methods wrap the source in a JavaScript try/catch that turns
 * a thrown error into a string tagged with a fixed marker. The Kotlin side checks the result for
 * that marker and rethrows it, so JavaScript errors and Kotlin exceptions reach the same catch.
 * That catch logs the failure and calls each listener in list order. If the context could not be
 * created, every call is a no-op and evaluateForResponse returns null.
 */
package com.draratix.android.sdk.core.js

import com.draratix.android.sdk.core.JSInterface
import com.draratix.android.sdk.initialization.ScriptError
import com.draratix.android.sdk.initialization.ScriptErrorListener
import com.draratix.android.sdk.utility.DraraTixLog
import com.koushikdutta.quack.QuackContext
import java.io.Closeable

class QuickJSEngine : Closeable {
    /**
     * Creation failures are caught as Error, not Exception, so an Error thrown by create leaves
     * context null instead of escaping the constructor.
     */
    val context = try {
        QuackContext.create()
    } catch (e: Error) {
        DraraTixLog.e("QuickJSEngine", "Error creating context: $e")
        null
    }
    val listeners = ArrayList<ScriptErrorListener>()
    val jsInterface = JSInterface(this)

    /**
     * Runs the script as statements, so response stays undefined unless the JavaScript catch
     * fires; only that failure case is examined and nothing is returned.
     */
    fun evaluate(script: String) {
        try {
            val script = """
          var response = undefined;
          try {
            $script
          } catch (error) {
            response = "HyprEvalError " + error;
          }
          response;
        """.trimIndent()
            // Toss an exception if somehow we end up with the magic error string
            context?.evaluate(script)
                ?.toString()?.takeIf { it.contains("HyprEvalError") }
                ?.also { throw Exception(it) }
        } catch (e: Exception) {
            val message = "Evaluate $script failed with exception $e"
            DraraTixLog.e(message, e)
            listeners.forEach {
                val errorMessage = e.localizedMessage ?: e.stackTraceToString()
                it.onScriptError(ScriptError(errorMessage))
            }
        }
    }

    fun setGlobal(name: String, obj: Any) {
        context?.globalObject?.set(name, obj)
    }

    /**
     * Assigns the script to response, so it must be a single expression; for example "1 + 2"
     * evaluates response = 1 + 2 and returns that value, while any failure returns null after
     * listeners are notified.
     */
    fun evaluateForResponse(script: String): Any? {
        return try {
            val script = """
          var response = undefined;
          try {
            response = $script
          } catch (error) {
            response = "HyprEvalError " + error;
          }
          response;
        """.trimIndent()
            context?.evaluate(script)?.also {
                // Toss an exception if somehow we end up with the magic error string
                if (it.toString().contains("HyprEvalError")) {
                    throw Exception(it.toString())
                }
            }
        } catch (e: Exception) {
            val message = "evaluateScriptForResponse $script failed with exception $e"
            DraraTixLog.e(message, e)
            listeners.forEach {
                val errorMessage = e.localizedMessage ?: e.stackTraceToString()
                it.onScriptError(ScriptError(errorMessage))
            }
            null
        }
    }

    override fun close() {
        context?.close()
    }
}
