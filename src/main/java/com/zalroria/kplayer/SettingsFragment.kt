/*
 * Shows the preference screen stored in the AppPreferences file. Clicks on library path and rescan
 * are forwarded to SettingsActivity by cast, so the fragment only works inside that activity. The
 * change listener is registered in onResume and removed in onPause, so a theme switch applies at
 * once only while the screen is visible. The library path summary is refreshed on creation and on
 * each resume, which covers returning from the library chooser.
 */
package com.zalroria.kplayer

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import huynguyen.hlibs.android.dialog.LanguageSelectorDialog

class SettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Migration and choosing the file name must both come before inflating the XML, or the
        // preferences would read and write the default file without the migrated values.
        AppPreferences.migrateClassicPreference(requireContext())
        preferenceManager.sharedPreferencesName = AppPreferences.FILE_NAME
        setPreferencesFromResource(R.xml.settings_preferences, rootKey)
        findPreference<Preference>("library_path")?.setOnPreferenceClickListener {
            (requireActivity() as SettingsActivity).changeLibrary()
            true
        }
        findPreference<Preference>("rescan_library")?.setOnPreferenceClickListener {
            (requireActivity() as SettingsActivity).rescanLibrary()
            true
        }
        findPreference<Preference>("language")?.setOnPreferenceClickListener {
            LanguageSelectorDialog.show(parentFragmentManager)
            true
        }
        updateLibraryPath()
    }

    fun updateLibraryPath() {
        // An empty rootUri means no library is chosen, so the placeholder text is shown instead.
        findPreference<Preference>("library_path")?.summary =
            MusicStorage(requireContext()).rootUri.ifEmpty { getString(R.string.settings_no_library) }
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        updateLibraryPath()
    }

    override fun onPause() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(
        preferences: SharedPreferences,
        key: String?
    ) {
        if (key == "force_white_theme") {
            // Checked off means dark mode before Android 9 (P) and following the system from P
            // onward. Checked on always forces light.
            AppCompatDelegate.setDefaultNightMode(
                when {
                    preferences.getBoolean(key, false) -> AppCompatDelegate.MODE_NIGHT_NO
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> AppCompatDelegate.MODE_NIGHT_YES
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
            )
        }
    }
}
