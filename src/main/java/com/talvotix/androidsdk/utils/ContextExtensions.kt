/*
 * Context helpers that read the configuration's locale and screen size, check installed packages,
 * switch the app locale and run code on the main thread. tweakCurrentLocale writes the resources'
 * configuration that currentLocale reads, so the locale getters report the new locale once it
 * returns.
 */
package com.talvotix.androidsdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import java.util.Locale

/**
 * The first entry of the configuration's locale list is the user's top preference, and both locale
 * getters read it.
 */
private val Context.currentLocale: Locale
    get() = resources.configuration.locales[0]

/** The current locale's country, such as "US"; null when it has none. */
fun Context.getCountryCode(): String? = currentLocale.country.ifEmpty { null }

/** The current locale as a language tag, such as "en-US"; null when it is undetermined. */
fun Context.getLanguageWithRegion(): String? = currentLocale.toLanguageTag().takeIf { it != "und" }

/**
 * Keeps only the size bits of screenLayout. Large (3) and xlarge (4) count as a tablet; normal (2)
 * and small (1) do not.
 */
fun Context.isTablet(): Boolean =
    resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE

/**
 * getPackageInfo with no flags is called only for its exception. It throws NameNotFoundException
 * for a package the package manager does not know, which maps to false.
 */
fun Context.isPackageInstalled(packageName: String): Boolean = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/** Makes the locale of languageTag, such as "fr-CA", the app's current one and returns it. */
@Suppress("DEPRECATION")
fun Context.tweakCurrentLocale(languageTag: String): Locale {
    val locale = Locale.forLanguageTag(languageTag)
    Locale.setDefault(locale)
    // Copies the configuration so that changing the locale leaves the resources' own object alone
    // until updateConfiguration applies the copy.
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(locale)
    resources.updateConfiguration(configuration, resources.displayMetrics)
    return locale
}

/** Runs the block now on the main thread, or posts it to the main looper from any other thread. */
fun mainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}
