/*
 * Launches MainActivity with a launcher intent under three screen-size qualifiers. It waits
 * briefly, drains the main looper and checks App's start-up results: night mode and the ACRA
 * set-up. It also checks the library gate with like and dislike disabled, and the cover height
 * each layout gives.
 */
package com.zalroria.kplayer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import org.acra.ACRA
import org.acra.config.CoreConfiguration
import org.acra.config.HttpSenderConfiguration
import org.acra.config.ToastConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 1: the launcher starts App, then MainActivity, which shows the library gate. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun launch(): MainActivity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // Gives work started off the main thread time to post back before the looper is drained.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun coverHeight(activity: MainActivity) = activity.findViewById<ImageView>(R.id.track_cover).layoutParams.height

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    fun startsAppAndShowsTheLibraryGateOnAPhone() {
        val activity = launch()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        assertTrue(ACRA.isInitialised)
        // The live configuration is the side-load one that App.attachBaseContext builds.
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        val acra = field(field(ACRA.errorReporter, "reportExecutor"), "config") as CoreConfiguration
        assertEquals(BuildConfig::class.java, acra.buildConfigClass)
        // Exactly two plugin configurations are active: toast and HTTP sender.
        assertEquals(setOf(ToastConfiguration::class.java, HttpSenderConfiguration::class.java), acra.pluginConfigurations.map { it.javaClass }.toSet())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.library_gate).visibility)
        // With no track loaded, like and dislike are disabled.
        assertEquals(listOf(false, false), listOf(R.id.like_track, R.id.dislike_track).map { activity.findViewById<View>(it).isEnabled })
        // 180 dp is converted with the screen density and truncated by toInt, e.g. 360 px at
        // density 2.
        assertEquals((180 * activity.resources.displayMetrics.density).toInt(), coverHeight(activity))
    }

    @Test
    @Config(qualifiers = "w600dp-h600dp")
    fun picksTheSquareLayout() {
        val activity = launch()
        // A square 600 dp screen gives a 96 dp cover.
        assertEquals((96 * activity.resources.displayMetrics.density).toInt(), coverHeight(activity))
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp")
    fun picksTheSmallLayout() {
        // A wide, short screen gives the cover no height.
        assertEquals(0, coverHeight(launch()))
    }
}
