/*
 * Checks whether a newer build has been published online and hands the version string, or null, to
 * a callback on the main thread. checkForAppUpdate can throttle: within 30 minutes of the last
 * recorded check it replays the result cached in shared preferences. Otherwise it records the
 * check time and runs fetchAvailableVersion on a new thread, caching the outcome for later
 * replays. fetchAvailableVersion compares a build code taken from JSON metadata with the third
 * dot-separated part of the running app's version name.
 */
package com.zalroria.kplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import huynguyen.hlibs.android.inet.Browser
import java.net.HttpURLConnection
import org.json.JSONObject

object AppUpdateChecker {
    private const val PREFERENCES = "app_update_check"
    private const val LAST_CHECK_TIME = "last_check_time"
    private const val HAS_UPDATE = "has_update"
    private const val LATEST_VERSION = "latest_version"
    /**
     * 30 minutes is 1,800,000 ms; throttled calls inside this window never reach the network.
     */
    private const val CHECK_INTERVAL_MS = 30L * 60L * 1000L

    fun checkForAppUpdate(
            context: Context,
            throttleForMainPage: Boolean,
            onResult: (String?) -> Unit,
    ) {
        val preferences =
                context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (throttleForMainPage) {
            val now = System.currentTimeMillis()
            val lastCheck = preferences.getLong(LAST_CHECK_TIME, 0L)
            // A stored time of 0 means no check yet, so the first throttled call always fetches.
            // Example: lastCheck 1,000,000 and now 2,000,000 gives 1,000,000 < 1,800,000, so the
            // cached answer is replayed.
            if (lastCheck > 0L && now - lastCheck < CHECK_INTERVAL_MS) {
                val latestVersion = preferences.getString(LATEST_VERSION, null)
                // Posting keeps the callback on the main thread and asynchronous, the same as on
                // the network path.
                Handler(Looper.getMainLooper()).post {
                    onResult(if (preferences.getBoolean(HAS_UPDATE, false)) latestVersion else null)
                }
                return
            }
            // The time is stored before fetching, so a failed fetch still counts as a check, and
            // calls made meanwhile replay the previous cached answer.
            preferences.edit().putLong(LAST_CHECK_TIME, now).apply()
        }

        Thread {
                    val availableVersion = fetchAvailableVersion()
                    // Only throttled calls write the cache. A failed check returns null too, which
                    // clears HAS_UPDATE.
                    if (throttleForMainPage && availableVersion != null) {
                        preferences
                                .edit()
                                .putBoolean(HAS_UPDATE, true)
                                .putString(LATEST_VERSION, availableVersion)
                                .apply()
                    } else if (throttleForMainPage && availableVersion == null) {
                        preferences.edit().putBoolean(HAS_UPDATE, false).remove(LATEST_VERSION).apply()
                    }
                    Handler(Looper.getMainLooper()).post { onResult(availableVersion) }
                }
                .start()
    }

    fun openUpdatePage(context: Context) {
        Browser.openLink(context, "https://updates.example/?q=com.example.kplayer")
    }

    /** Returns the newer version published online, or null when there is none or the check fails. */
    private fun fetchAvailableVersion(): String? {
        var connection: HttpURLConnection? = null
        // Any exception, including bad JSON, yields null, and the finally block disconnects in
        // every case.
        return try {
            connection =
                    (serverUrl("https://updates.example/com.example.kplayer.json")
                            .openConnection() as HttpURLConnection)
            LegacyTls.configure(connection)
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.requestMethod = "GET"
            val responseCode = connection.responseCode
            // Any status outside 200–299 is treated as no update.
            if (200 > responseCode || responseCode >= 300) return null
            val json = connection.inputStream.bufferedReader().use { it.readText() }
            val metadata = JSONObject(json)
            val latestBuildCode = readLatestBuildCode(metadata)
            // The build code is the third part of the version name
            val currentBuildCode = BuildConfig.VERSION_NAME.split(".").getOrNull(2)?.toIntOrNull()
            if (latestBuildCode == null || currentBuildCode == null) return null
            if (latestBuildCode > currentBuildCode) {
                // Reports the published version name when there is one, otherwise the bare build
                // code, for example "31".
                readLatestVersion(metadata) ?: latestBuildCode.toString()
            } else {
                null
            }
        } catch (ignored: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Tries the three keys in order and returns the first non-blank value, or null when none has
     * one.
     */
    private fun readLatestVersion(metadata: JSONObject): String? {
        return arrayOf("version", "appVersion", "latestVersion").asSequence().map {
            metadata.optString(it)
        }.firstOrNull { it.isNotBlank() }
    }

    /**
     * Prefers the third part of the version name ("2.0.45" gives 45), then the whole version as an
     * integer ("45" gives 45), then the build keys.
     */
    private fun readLatestBuildCode(metadata: JSONObject): Int? {
        readLatestVersion(metadata)?.let { version ->
            version.split(".").getOrNull(2)?.toIntOrNull()?.let { return it }
            version.toIntOrNull()?.let { return it }
        }
        // Numeric strings are parsed, other numbers are truncated (12.0 gives 12), and negative
        // values are skipped.
        arrayOf("build", "buildCode", "build_code").forEach { key ->
            val value = metadata.opt(key)
            val buildCode =
                    when (value) {
                        is Int -> value
                        is Number -> value.toInt()
                        is String -> value.toIntOrNull()
                        else -> null
                    }
            if (buildCode != null && buildCode >= 0) return buildCode
        }
        return null
    }
}
