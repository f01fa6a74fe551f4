/*
 * Moves SDK data kept in SharedPreferences into JSON files under the app's files directory, and
 * separately deletes legacy files, the analytics directory and the old preference stores.
 * Construction fixes one name prefix for all four stores, which open lazily on first use.
 * startLegacyDataMigration runs three steps, each reading stores, optionally filtering keys and
 * overwriting one file. A failed write is rethrown, so later steps do not run and the caller sees
 * the exception.
 */
package com.talvotix.androidsdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.talvotix.androidsdk.utils.JsonFacade
import java.io.File

/**
 * Migrates SDK data stored in old format to new format.
 */
class LegacyDataMigrator(
    private val context: Context
) {
    companion object {
        private const val PREFS_LEGACY_DOMAIN = "gandalf"
        private const val PREFS_DOMAIN = "sdk"

        private const val FILE_CONTEXT = "context"
        private const val FILE_LTO = "lto"
        private const val FILE_LTO_PREFS = "lto_prefs"
        private const val FILE_PREFS = "prefs"
        private const val FILE_COUNTERS = "counters"
        private const val FILE_PURCHASES = "purchase_records"
        private const val DIR_CAMPAIGNS = "campaigns"
        private const val DIR_ANALYTICS = "analytics"
        private const val DIR_PURCHASES = "purchases"
        private const val GENERAL_PREFS = "general.prefs"
        private const val SESSION_PREFS = "session.prefs"
        private const val COUNTERS_PREFS = "counter.prefs"

        // match global counter keys
        private val GLOBAL_COUNTER_SUFFIX = arrayOf(
            ".global_impressions",
            ".global_nested",
            ".global_events",
            ".counter",
            ".global_clicks",
            ".global_rewards",
            ".global_bonuses",
        )

        /**
         * Matched with contains like the list above, so "counter." may appear anywhere in a key:
         * "offer.counter.1" is kept, while "counter" alone is not.
         */
        private val GLOBAL_ACTIVATION_COUNTER_SUFFIX = arrayOf(
            "counter.",
        )

        private const val LTO_PREFS = "lto.prefs"
    }

    private var currentPrefsDomain: String

    /**
     * If the legacy general store ("gandalf.general.prefs") holds at least one entry, all four
     * stores use the legacy prefix; otherwise they use "sdk", e.g. "sdk.session.prefs". Only the
     * general store decides.
     */
    init {
        val legacySharedPrefsFileName = "$PREFS_LEGACY_DOMAIN.$GENERAL_PREFS"
        val legacySharedPreferences =
            context.getSharedPreferences(legacySharedPrefsFileName, Context.MODE_PRIVATE)
        currentPrefsDomain =
            if (legacySharedPreferences.all.isNotEmpty()) PREFS_LEGACY_DOMAIN else PREFS_DOMAIN
    }

    /**
     * Lazy, so the store opens on first use with the prefix already fixed in init; the other three
     * stores follow the same rule.
     */
    private val generalPrefs by lazy {
        context.getSharedPreferences("$currentPrefsDomain.$GENERAL_PREFS", Context.MODE_PRIVATE)
    }

    private val sessionPrefs by lazy {
        context.getSharedPreferences("$currentPrefsDomain.$SESSION_PREFS", Context.MODE_PRIVATE)
    }

    private val countersPrefs by lazy {
        context.getSharedPreferences("$currentPrefsDomain.$COUNTERS_PREFS", Context.MODE_PRIVATE)
    }

    private val ltoPrefs by lazy {
        context.getSharedPreferences("$currentPrefsDomain.$LTO_PREFS", Context.MODE_PRIVATE)
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. A null from
     * listFiles is treated as no children, and every delete result is ignored.
     */
    private fun deleteDirectoryWithFiles(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles().orEmpty()) {
                deleteDirectoryWithFiles(child)
            }
        }
        fileOrDirectory.delete()
    }

    /**
     * Migrates SDK prefs content from two legacy files
     * from SharedPreferences to the single prefs file
     */
    private fun migrateGeneralPrefs() {
        val fromGeneralPrefs = generalPrefs.all
        val fromSessionPrefs = sessionPrefs.all
        // Map plus keeps the right-hand value on duplicate keys, so a key present in both stores
        // is written with its session value.
        val mergedPrefs = fromGeneralPrefs + fromSessionPrefs
        writeDataToFile(File(prefsFile), mergedPrefs)
    }

    private fun migrateGlobalCounters() {
        val oldCounters = countersPrefs.all
        // Keeps an entry if its key contains any listed string anywhere, not only at the end:
        // "a.global_clicks" and "a.counter.x" are kept, while "a.clicks" is dropped.
        val globalCounters = oldCounters.filter { item ->
            GLOBAL_COUNTER_SUFFIX.any { suffix ->
                item.key.contains(suffix)
            }
        }
        writeDataToFile(File(countersFile), globalCounters)
    }

    private fun migrateLtoPrefs() {
        val oldLtoCounters = ltoPrefs.all
        val activationCounters = oldLtoCounters.filter { item ->
            GLOBAL_ACTIVATION_COUNTER_SUFFIX.any { suffix ->
                item.key.contains(suffix)
            }
        }
        writeDataToFile(File(ltoPrefsFile), activationCounters)
    }

    /**
     * Overwrites the target file. Failures are logged and rethrown, so the caller does not go on to
     * clean legacy data that was not migrated.
     */
    private fun writeDataToFile(targetFile: File, data: Map<String, Any?>) {
        try {
            val jsonString = JsonFacade.mapToJson(data)
            targetFile.writeText(jsonString)
            Log.d(TalvotixClient.TAG, "writeDataToFile($targetFile): $jsonString")
        } catch (e: Exception) {
            Log.e(TalvotixClient.TAG, "Failed to save data to file: ${targetFile.name}", e)
            throw e
        }
    }

    /**
     * An exception from one step skips the later ones; files written by earlier steps stay in
     * place.
     */
    fun startLegacyDataMigration() {
        migrateGeneralPrefs()
        migrateGlobalCounters()
        migrateLtoPrefs()
    }

    fun cleanLegacyDataAfterMigration() {
        File(contextFile).delete()
        File(ltoFile).delete()
        File(ltoPrefsFile).delete()
        File(prefsFile).delete()
        File(countersFile).delete()
        File(purchasesFile).delete()

        // The analytics directory is removed with its whole tree; for campaigns and purchases only
        // the named files are deleted, not the directories.
        val path = context.filesDir.absolutePath
        val analyticsFile = File(path.appendPath(DIR_ANALYTICS))
        deleteDirectoryWithFiles(analyticsFile)

        // clear sp files
        generalPrefs
            .edit()
            .clear()
            .apply()

        // apply clears the in-memory store at once and writes to disk in the background, so this
        // method can return before the files are emptied.
        sessionPrefs
            .edit()
            .clear()
            .apply()

        countersPrefs
            .edit()
            .clear()
            .apply()

        ltoPrefs
            .edit()
            .clear()
            .apply()
    }

    fun getAnalyticsFile(eventType: String): String {
        return context.filesDir.absolutePath.appendPath(DIR_ANALYTICS).appendPath(eventType)
    }

    /**
     * Each path getter rebuilds its value from context.filesDir on every read instead of caching
     * it.
     */
    val contextFile: String
        get() = run {
            val path = context.filesDir.absolutePath

            path.appendPath(DIR_CAMPAIGNS).appendPath(FILE_CONTEXT)
        }

    val ltoFile: String
        get() = run {
            val path = context.filesDir.absolutePath
            path.appendPath(DIR_CAMPAIGNS).appendPath(FILE_LTO)
        }

    val ltoPrefsFile: String
        get() = run {
            val path = context.filesDir.absolutePath
            path.appendPath(FILE_LTO_PREFS)
        }

    val prefsFile: String
        get() = run {
            val path = context.filesDir.absolutePath
            path.appendPath(FILE_PREFS)
        }

    val countersFile: String
        get() = run {
            val path = context.filesDir.absolutePath
            path.appendPath(FILE_COUNTERS)
        }

    val purchasesFile: String
        get() = run {
            val path = context.filesDir.absolutePath
            path.appendPath(DIR_PURCHASES).appendPath(FILE_PURCHASES)
        }
}
