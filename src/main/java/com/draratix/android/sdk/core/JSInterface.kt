package com.draratix.android.sdk.core

import com.draratix.android.sdk.core.js.QuickJSEngine

/**
 * The JavaScript interface of a QuickJSEngine: it keeps the engine that scripts reach it through.
 */
class JSInterface(val engine: QuickJSEngine)
