/*
 * Robolectric tests for the information and help screens, opened from MainActivity's toolbar menu
 * the way a user would. They check the screen texts, the ACTION_VIEW link each button starts, and
 * the mail intent. settled() and fromMainMenu() are internal, so other screen tests in the package
 * share them. The app locale is reset after each test, because the help test switches it to
 * Vietnamese.
 */
package com.zalroria.kplayer

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs [block], then lets the update check (sent to a closed local port by the test settings) fail. */
internal fun <T> settled(block: () -> T): T = block().also { TestKit.settle() }

/** Starts a job the way the user does: MainActivity's toolbar menu [item]; returns the intent it started. Shared by the screen tests. */
internal fun fromMainMenu(item: Int): Intent = settled {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Runs the menu item as if it were tapped.
    main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
    // Returns the intent the item started, which becomes the starting intent of the next screen.
    shadowOf(main).nextStartedActivity
}

/** Jobs 14 and 15: the information and help screens open their pages and mail. */
@RunWith(RobolectricTestRunner::class)
class InfoHelpScreensTest {
    /**
     * Clears the app locale so later tests run in the default language.
     */
    @After fun clear() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    /**
     * Returns the next started intent, or null when the click started nothing.
     */
    private fun tap(a: Activity, id: Int): Intent = a.findViewById<View>(id).performClick().let { shadowOf(a).nextStartedActivity }
    private fun link(a: Activity, id: Int) = tap(a, id).also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString

    @Test fun informationShowsItsTextsAndOpensItsPages() {
        val start = fromMainMenu(R.id.menu_information)
        val a = settled { Robolectric.buildActivity(InformationActivity::class.java, start).setup().get() }
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        // Checks the developer line, and the version and build date formatted into their string
        // resources.
        assertEquals(listOf(a.getString(R.string.developed_by), a.getString(R.string.app_version, "1.1.15.apk"), a.getString(R.string.build_date, "03:07 AM 21/11/2026")),
            listOf(text(R.id.information_developer), text(R.id.information_version), text(R.id.information_build_date)))
        // The update row stays hidden, because the update check fails in tests.
        assertEquals(View.GONE, a.findViewById<View>(R.id.information_update).visibility)
        assertEquals("https://www.app.example", link(a, R.id.information_website))
        // The update button's link is set even while the row is hidden.
        assertEquals("https://updates.example/?q=com.example.kplayer", link(a, R.id.information_update))
    }

    @Test fun helpButtonsOpenTheirLinksAndMail() {
        val a = Robolectric.buildActivity(HelpActivity::class.java, fromMainMenu(R.id.menu_help)).setup().get()
        assertEquals(listOf("https://group.example/support", "https://page.example/en", "https://forum.example/support", "https://chat.example/support", "https://messenger.example/support"),
            listOf(R.id.help_facebook_group, R.id.help_follow_page, R.id.help_reddit, R.id.help_telegram, R.id.help_messenger).map { link(a, it) })
        val mail = tap(a, R.id.help_email)
        // The subject is uri-encoded into the mailto data.
        assertEquals(Intent.ACTION_SENDTO to "mailto:support@mail.example?subject=" + android.net.Uri.encode(a.getString(R.string.email_subject)), mail.action to mail.dataString)
        // After switching the app locale to Vietnamese, the follow-page button opens a different
        // link.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("vi"))
        assertEquals("https://page.example/local", link(a, R.id.help_follow_page))
        // With activity checking on, a startActivity call that no activity resolves fails.
        shadowOf(TestKit.app).checkActivities(true)
        a.findViewById<View>(R.id.help_email).performClick()
        // With no mail app to resolve the intent, the click starts nothing and the screen does not
        // crash.
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }
}
