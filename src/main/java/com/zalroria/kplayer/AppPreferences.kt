/*
 * Reads app settings from the "kplayer_preferences" file and resolves the in-app locale chosen
 * through AppCompatDelegate. Each read of the Bluetooth classic flag first copies it from the
 * older "music" file when the new file lacks it. App reads isForceWhite at startup.
 */
package com.zalroria.kplayer

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

object AppPreferences {
    const val FILE_NAME = "kplayer_preferences"

    private fun values(context: Context): SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Copies the legacy "classic" flag from the old "music" preferences once, if not already present.
     */
    fun migrateClassicPreference(context: Context) {
        val target = values(context)
        val legacy = context.getSharedPreferences("music", Context.MODE_PRIVATE)
        if (!target.contains("classic") && legacy.contains("classic")) {
            // Default true matches the default in useBluetoothClassic.
            target.edit().putBoolean("classic", legacy.getBoolean("classic", true)).apply()
        }
    }

    fun useBluetoothClassic(context: Context): Boolean {
        migrateClassicPreference(context)
        return values(context).getBoolean("classic", true)
    }

    /**
     * Falls back to the configuration locale when no app locale override is set.
     */
    private fun appLocale(context: Context): Locale = AppCompatDelegate.getApplicationLocales()[0] ?: context.resources.configuration.locale

    /**
     * Any language other than Vietnamese counts as English, so "fr" returns true.
     */
    fun isEnglish(context: Context): Boolean = !appLocale(context).language.equals("vi", ignoreCase = true)

    /**
     * Returns a context using the in-app locale override, or the given context when none is set.
     */
    fun localizedContext(context: Context): Context {
        val locale = AppCompatDelegate.getApplicationLocales()[0] ?: return context
        // This is a copy, so on API 17 and above the context's own configuration is left
        // unchanged.
        val configuration = Configuration(context.resources.configuration)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale)
            return context.createConfigurationContext(configuration)
        }
        // Before API 17 the given context's resources are updated in place, and the same context
        // is returned.
        @Suppress("DEPRECATION")
        configuration.locale = locale
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        return context
    }

    fun isForceWhite(context: Context): Boolean = values(context).getBoolean("force_white_theme", false)
}
