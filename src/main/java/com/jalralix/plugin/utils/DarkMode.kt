/*
 * Reports night mode by masking the night bits out of the configuration's uiMode.
 */
package com.jalralix.plugin.utils

import android.content.Context
import android.content.res.Configuration

internal val Context.isDarkMode: Boolean
    get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
