/*
 * Opens SettingsActivity and clicks its SettingsFragment's preferences as rows of the fragment's
 * list view. It checks the library folder choice and scan, a repeated rescan, the language, the
 * white-theme switch and the Bluetooth classic switch. The second test starts from a legacy
 * "music" preference file to see how the classic switch reads it, and checks that switching the
 * theme off returns to following the system. The After hook clears application locales so the
 * Vietnamese choice does not carry into other tests.
 */
package com.zalroria.kplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 10: the settings screen's preferences, clicked in its list. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @After fun locale() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    @Test fun settingsChangeRescanLanguageThemeAndClassic() {
        TestKit.reset()
        val folder = TestKit.library("a.opus" to "A|X", "Rock/b.opus" to "B|Y")
        val a = Robolectric.buildActivity(SettingsActivity::class.java, fromMainMenu(R.id.menu_settings)).setup().get(); TestKit.settle()
        val f = a.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as SettingsFragment
        fun summary() = f.findPreference<Preference>("library_path")!!.summary.toString()
        // Finds the visible row whose title matches the preference and clicks that view; a
        // preference scrolled out of view would make first throw.
        fun click(key: String) {
            val title = f.findPreference<Preference>(key)!!.title
            val list = f.listView
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(android.R.id.title).text == title }.performClick()
        }
        // No folder is chosen yet, so the summary shows the no-library text.
        assertEquals(a.getString(R.string.settings_no_library), summary())

        click("library_path")
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // The tree result comes back as a file URI, and settle lets the scan finish.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder))); TestKit.settle()
        val root = Uri.fromFile(folder).toString()
        assertEquals(root, summary())
        // Rock/b.opus is expected before a.opus, which matches code-point order where R comes
        // before a.
        assertEquals(listOf("Rock/b.opus", "a.opus"), MusicDatabase(a).use { it.library(root) }.map { it.relative })

        TestKit.library("c.opus" to "C|Z")
        // The second click lands while the first scan runs and gets the busy toast; after
        // settling, the scan counts three tracks, c.opus included.
        click("rescan_library"); click("rescan_library")
        assertEquals(a.getString(R.string.library_scan_busy), ShadowToast.getTextOfLatestToast())
        TestKit.settle()
        assertEquals(a.getString(R.string.library_scan_complete, 3), ShadowToast.getTextOfLatestToast())

        click("language"); TestKit.settle(2)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        assertEquals("vi", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        click("force_white_theme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        click("classic")
        assertFalse(AppPreferences.useBluetoothClassic(a))
    }

    @Test fun classicComesFromTheOldFileOnceAndTheThemeSwitchOffFollowsTheSystem() {
        val legacy = TestKit.app.getSharedPreferences("music", 0).apply { edit().putBoolean("classic", false).commit() }
        val f = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            .supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as SettingsFragment
        val classic = f.findPreference<SwitchPreferenceCompat>("classic")!!
        // The legacy false is read into the switch.
        assertFalse(classic.isChecked)
        // Writing false to the legacy file again after the click does not turn the switch back, so
        // the file is read only once.
        classic.performClick(); legacy.edit().putBoolean("classic", false).commit()
        assertTrue(AppPreferences.useBluetoothClassic(TestKit.app))
        val white = f.findPreference<Preference>("force_white_theme")!!
        // Two clicks turn the white theme on and then off, and off means following the system.
        white.performClick(); white.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }
}
