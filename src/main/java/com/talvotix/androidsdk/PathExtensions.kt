package com.talvotix.androidsdk

import java.io.File

/** Joins a path and a child, such as "/data/files" and "prefs" into "/data/files/prefs". */
internal fun String.appendPath(child: String): String = File(this, child).path
