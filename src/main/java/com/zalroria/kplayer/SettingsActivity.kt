/*
 * Shows the settings screen, whose toolbar back arrow closes the activity. It exposes library
 * change and rescan actions that SettingsFragment calls, and refreshes the fragment's library path
 * summary through onLibraryChanged.
 */
package com.zalroria.kplayer

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

class SettingsActivity : MusicActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<Toolbar>(R.id.settings_toolbar).apply {
            title = getString(R.string.menu_settings)
            setNavigationIcon(R.drawable.outline_back)
            setNavigationContentDescription(R.string.back)
            setNavigationOnClickListener { finish() }
        }
    }

    fun changeLibrary() = chooseLibrary()
    fun rescanLibrary() {
        // Refuses to start a second scan while busy is set, and only shows a short notice.
        if (busy) Toast.makeText(this, R.string.library_scan_busy, Toast.LENGTH_SHORT).show()
        else try {
            // The callback refreshes the path summary and reports how many tracks were found.
            scan(null, index = true) { tracks ->
                onLibraryChanged()
                Toast.makeText(this, getString(R.string.library_scan_complete, tracks.size), Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Exceptions thrown while starting the scan go to error.
            error(e)
        }
    }

    override fun onLibraryChanged() {
        (supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as? SettingsFragment)?.updateLibraryPath()
    }
}
