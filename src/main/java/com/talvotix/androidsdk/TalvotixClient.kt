/*
 * Provides a process-wide client that exposes device and app properties and reports three kinds of
 * events to registered callbacks: app foreground changes, locale changes and new package installs.
 * setup stores the Application, adds the client as a process lifecycle observer and registers two
 * broadcast receivers. dispose undoes all of this and clears the callbacks. Property getters,
 * receiver registration and the lazily built migrator all reach the Application through one
 * checked getter, so they need setup to have run first. The legacy-file methods only pass through
 * to that migrator.
 */
package com.talvotix.androidsdk

import android.annotation.SuppressLint
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.talvotix.androidsdk.callback.OnForegroundStateChangeCallback
import com.talvotix.androidsdk.callback.OnLocaleChangeCallback
import com.talvotix.androidsdk.callback.OnNewPackageInstallCallback
import com.talvotix.androidsdk.utils.getCountryCode
import com.talvotix.androidsdk.utils.getLanguageWithRegion
import com.talvotix.androidsdk.utils.isPackageInstalled
import com.talvotix.androidsdk.utils.isTablet
import com.talvotix.androidsdk.utils.mainThread
import com.talvotix.androidsdk.utils.tweakCurrentLocale
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance is shared through getInstance, and it observes the process lifecycle once setup has
 * run.
 */
public class TalvotixClient: DefaultLifecycleObserver {

    /**
     * Every path that touches Android services goes through this getter. It throws before setup
     * and again after dispose, because dispose sets application back to null.
     */
    private val context: Context
        get() = application?:throw IllegalStateException("Talvotix client wasn't configured. Call 'setup' method before any other calls.")

    /**
     * On Tiramisu and later the int overload is deprecated, so the flags are widened to Long and
     * wrapped in PackageInfoFlags. Earlier versions get the raw int.
     */
    private fun getPackageInfoCompat(packageManager: PackageManager, packageName: String, flags: Int = 0): PackageInfo {
        return if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        }
        else {
            packageManager.getPackageInfo(packageName, flags)
        }
    }

    private var application: Application? = null
    private val isInitialized = AtomicBoolean(false)
    /**
     * Starts false, but setup sets it to true before the first onStart arrives. That keeps the
     * start-up onStart from reporting a transition.
     */
    private var isInForeground: AtomicBoolean = AtomicBoolean(false)

    /**
     * Built on first use with whatever Application is current at that moment, and then reused. A
     * later dispose followed by setup with another Application does not rebuild it.
     */
    private val migrator by lazy { LegacyDataMigrator(context) }
    /**
     * Non-null exactly while a receiver is registered by this client. The register and unregister
     * methods use this to refuse double registration and to skip unregistering.
     */
    private var packageInstallReceiver: BroadcastReceiver? = null
    private var localeChangeReceiver: BroadcastReceiver? = null

    private var foregroundStateCallback: OnForegroundStateChangeCallback? = null
    private var localeChangeCallback: OnLocaleChangeCallback? = null
    private var packageInstalledCallback: OnNewPackageInstallCallback? = null

    /**
     * Get system device properties
     */

    public val androidId: String?
        @SuppressLint("HardwareIds")
        get() {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

    /**
     * Each of these getters reads live from the context on every call. No result is cached.
     */
    public val isTablet: Boolean get() = context.isTablet()

    public fun isPackageInstalled(packageName: String): Boolean =
        context.isPackageInstalled(packageName)

    /**
     * For example, versionCode 42 gives 42 on both branches. From P onward the value comes from
     * longVersionCode, which can also carry a major-version part in its upper bits.
     */
    public val buildNumber: Long get() {
        val packageInfo = getPackageInfoCompat(context.packageManager, context.packageName)
        return if (VERSION.SDK_INT >= VERSION_CODES.P) {
            packageInfo.longVersionCode
        }
        else {
            @Suppress("deprecation")
            packageInfo.versionCode.toLong()
        }
    }
    public fun getCountryCode(): String? = context.getCountryCode()
    public fun getLanguageWithRegion(): String? = context.getLanguageWithRegion()

    /**
     * The Play services call blocks and is not allowed on the main thread, so callers must run
     * this in the background. A null result means the user has limited ad tracking, not that the
     * lookup failed.
     */
    public fun getGpsAdId(): String? {
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        return if (adInfo.isLimitAdTrackingEnabled) {
            null
        }
        else {
            adInfo.id
        }
    }

    public fun tweakUserLocale(languageTag: String) {
        Log.d(TAG, "TweakUserLocale called.")
        val newLocale = context.tweakCurrentLocale(languageTag)
        Log.d(TAG, "New user locale: $newLocale")

        // Empty parts fall back to US values. For example, a locale of plain "fr" reports country
        // "US" and language "fr", while a locale with an empty language reports "en-US".
        val newCountry = if (newLocale.country.isNotEmpty()) {
            newLocale.country
        }
        else {
            Locale.US.country
        }
        val newLanguage = newLocale.toLanguageTag().let { if (newLocale.language.isNotEmpty()) {
            it
        }
        else {
            Locale.US.toLanguageTag()
        } }

        // The callback is called directly here, because changing the app's own locale through this
        // method is handled without a system broadcast.
        localeChangeCallback?.onChange(newCountry, newLanguage)

        Log.d(TAG, "Locale was changed. New values: country=$newCountry | language=$newLanguage")
    }

    /**
     * Package observer block
     */

    private fun registerPackageInstallReceiver() {
        // A second call only logs an error, so at most one package receiver is ever held.
        if (packageInstallReceiver != null) {
            Log.e(TAG, "Package install receiver already registered.")
        }
        else {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    context?:return
                    // A package broadcast carries data such as "package:com.example". The
                    // scheme-specific part is just "com.example", and broadcasts without data are
                    // ignored.
                    val packageName = intent?.data?.encodedSchemeSpecificPart?:return
                    packageInstalledCallback?.onNewInstall(packageName)
                    Log.d(TAG, "New package installed: $packageName")
                }
            }

            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addDataScheme("package")
            }
            // The field is assigned only after registration succeeds, so an exception here leaves
            // the client without a stored receiver.
            this.context.registerReceiver(receiver, filter)
            packageInstallReceiver = receiver
        }
    }

    private fun unregisterLocaleChangeReceiver() {
        localeChangeReceiver?.let {
            try {
                this.context.unregisterReceiver(it)
                localeChangeReceiver = null
            }
            catch (e: IllegalArgumentException) {
                localeChangeReceiver = null
                Log.e(TAG, "Error while unregister locale receiver", e)
            }
        }
    }

    private fun unregisterPackageInstallReceiver() {
        packageInstallReceiver?.let {
            try {
                this.context.unregisterReceiver(it)
                packageInstallReceiver = null
            }
            catch (e: IllegalArgumentException) {
                packageInstallReceiver = null
                Log.e(TAG, "Error while unregister package receiver", e)
            }
        }
    }

    /**
     * Locale observer block
     */

    private fun registerLocaleChangeReceiver() {
        if (localeChangeReceiver != null) {
            Log.e(TAG, "Locale change receiver already registered.")
        }
        else {

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    context?:return

                    // Unlike tweakUserLocale, this path does no US fallback. If either value is
                    // null the callback is skipped.
                    val newCountry = context.getCountryCode()?:return
                    val newLanguage = context.getLanguageWithRegion()?:return

                    localeChangeCallback?.onChange(newCountry, newLanguage)

                    Log.d(TAG, "Locale was changed. New values: country=$newCountry | language=$newLanguage")
                }
            }

            this.context.registerReceiver(receiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
            localeChangeReceiver = receiver
        }
    }

    /**
     * Application lifecycle block
     */

    override fun onStart(owner: LifecycleOwner) {
        Log.d(TAG, "App moved to foreground")
        // getAndSet makes the callback fire only on a real false-to-true change, so repeated
        // starts report once.
        if (!isInForeground.getAndSet(true)) {
            foregroundStateCallback?.onChange(true)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.d(TAG, "App moved to background")
        if (isInForeground.getAndSet(false)) {
            foregroundStateCallback?.onChange(false)
        }
    }

    /**
     * Setup lifecycle observer
     */

    public fun setup(app: Application) {
        // Only the first call after construction or dispose does anything. Later calls only log.
        if (isInitialized.getAndSet(true)) {
            Log.d(TAG, "Talvotix client already setup.")
        }
        else {
            Log.d(TAG, "Talvotix client setup.")
            // The Application must be stored before the two register calls below, because they
            // read it through the context getter.
            application = app
            // App in foreground right after initialization
            isInForeground.set(true)
            // Attaching to main thread because we should register lifecycle observer on that looper
            mainThread {
                // add lifecycle observer
                ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            }
            // These receivers are registered directly on the calling thread, while the observer is
            // added through mainThread.
            registerPackageInstallReceiver()
            registerLocaleChangeReceiver()
        }
    }

    public fun dispose() {
        Log.d(TAG, "Talvotix client disposed")
        // Clearing this flag first lets setup be called again afterwards.
        isInitialized.set(false)
        mainThread {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        }
        isInForeground.set(false)
        // The receivers must be unregistered before application is nulled, because unregistering
        // goes through the context getter. If setup never ran, both fields are null and nothing
        // throws.
        unregisterPackageInstallReceiver()
        unregisterLocaleChangeReceiver()
        foregroundStateCallback = null
        localeChangeCallback = null
        packageInstalledCallback = null
        application = null
    }

    /**
     * Callback setters
     */

    public fun setForegroundStateChangeCallback(callback: OnForegroundStateChangeCallback) {
        Log.d(TAG, "Set Foreground State Change Callback.")
        // Callbacks may be set before setup. Each setter replaces the previous callback, and
        // dispose clears all three.
        foregroundStateCallback = callback
    }

    public fun setLocaleChangeCallback(callback: OnLocaleChangeCallback) {
        Log.d(TAG, "Set Locale Change Callback.")
        localeChangeCallback = callback
    }

    public fun setNewPackageInstallCallback(callback: OnNewPackageInstallCallback) {
        Log.d(TAG, "Set New Package Installed Callback.")
        packageInstalledCallback = callback
    }

    /**
     * Data migration block
     */

    public fun startLegacyDataMigration() {
        // The first call to any migrator method builds the migrator, so setup must have run before
        // that first call.
        migrator.startLegacyDataMigration()
    }

    public fun cleanLegacyDataAfterMigration() {
        migrator.cleanLegacyDataAfterMigration()
    }

    public fun getLegacyAnalyticsFile(eventType: String): String {
        return migrator.getAnalyticsFile(eventType)
    }

    public fun getLegacyContextFile(): String {
        return migrator.contextFile
    }

    public fun getLegacyCountersFile(): String {
        return migrator.countersFile
    }

    public fun getLegacyLtoFile(): String {
        return migrator.ltoFile
    }

    public fun getLegacyLtoPrefsFile(): String {
        return migrator.ltoPrefsFile
    }

    public fun getLegacyPrefsFile(): String {
        return migrator.prefsFile
    }

    public fun getLegacyPurchasesFile(): String {
        return migrator.purchasesFile
    }

    public companion object {
        public const val TAG = "TalvotixAndroid"

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still get a single
         * instance.
         */
        private val sharedClient by lazy { TalvotixClient() }

        @JvmStatic
        public fun getInstance(): TalvotixClient = sharedClient
    }
}
