/*
 * Runs account, preference sync and update checks against a StandInServer started for each test,
 * with its base URL put in the kplayer.server system property. Tests read each PIN as the last
 * line of outbox/<email>.txt. They choose the offered update by writing or deleting
 * updates/com.example.kplayer.json. The screen tests drive AccountActivity, MainActivity and
 * InformationActivity through their views, while the later tests call AccountStore, PreferenceSync
 * and AppUpdateChecker directly. Results arrive asynchronously, so each action is followed by
 * settle and an until poll on a visible outcome.
 */
package com.zalroria.kplayer

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.zalroria.kplayer.PlayKit.until
import standin.StandInServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 11-13 against the stand-in server, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: StandInServer
    private lateinit var outbox: File
    private lateinit var updates: File
    /**
     * Keeps any earlier value of the property so that stop can put it back.
     */
    private var saved: String? = null
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        outbox = tmp.newFolder("outbox"); updates = tmp.newFolder("updates")
        server = StandInServer.start(0, outbox.toPath(), updates.toPath())
        saved = System.getProperty("kplayer.server")
        System.setProperty("kplayer.server", server.baseUrl())
    }

    @After fun stop() {
        // Restores the earlier URL, or clears the property when none was set, before shutting the
        // server down.
        saved?.let { System.setProperty("kplayer.server", it) } ?: System.clearProperty("kplayer.server")
        server.stop()
    }

    /**
     * The last line of the address's mail file is taken as the current PIN, so a resend is read
     * from the newest line.
     */
    private fun pin(email: String) = File(outbox, "$email.txt").readLines().last()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The first request asks for a PIN; the second sends it and must report success.
     */
    private fun signIn(email: String) = AccountStore(app).run { request(email); assertTrue(request(email, pin = pin(email)).getBoolean("success")) }
    /**
     * Null deletes the feed file, leaving the server nothing to offer.
     */
    private fun feed(json: String?) = File(updates, "com.example.kplayer.json").run { if (json == null) delete() else writeText(json) }

    @Test fun job11AccountSignsInByPinAndPasswordAndLogsOut() {
        var a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        fun type(id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
        // One settle round starts the work, then until polls for the given outcome.
        fun click(id: Int, done: () -> Boolean = { true }) { a.findViewById<View>(id).performClick(); TestKit.settle(1); until(done) }
        fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
        type(R.id.account_email, "ann@example"); click(R.id.account_continue)
        assertNotNull(a.findViewById<EditText>(R.id.account_email).error)
        type(R.id.account_email, "ann@example.com"); click(R.id.account_continue) { shown(R.id.account_pin) }
        assertTrue(shown(R.id.account_pin) && shown(R.id.account_resend))
        val right = pin("ann@example.com")
        // Raising the first digit by one mod 10 gives a wrong PIN of the same length: 4821 becomes
        // 5821, and a leading 9 becomes 0.
        type(R.id.account_pin, "${(right[0] - '0' + 1) % 10}${right.drop(1)}"); click(R.id.account_continue) { ShadowDialog.getLatestDialog() != null }
        assertTrue(dialog().isShowing); dialog().dismiss()
        click(R.id.account_resend) { ShadowToast.getTextOfLatestToast() != null }
        type(R.id.account_pin, pin("ann@example.com")); click(R.id.account_continue) { shown(R.id.account_logout) }
        assertEquals("ann@example.com", a.findViewById<TextView>(R.id.account_profile).text.toString())
        val change = a.findViewById<Button>(R.id.account_change_password)
        assertEquals("Tạo mật khẩu", change.text.toString())
        // zip fills only as many EditTexts as there are values, so the first pass sets one field
        // and the second sets two; both passes end in the saved toast and the second label.
        for (values in listOf(listOf("pass1"), listOf("pass1", "pass2"))) {
            ShadowToast.reset(); click(R.id.account_change_password)
            val d = dialog()
            TestKit.views(d.window!!.decorView, EditText::class.java).zip(values).forEach { (e, v) -> e.setText(v) }
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); until { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Đã lưu mật khẩu", ShadowToast.getTextOfLatestToast())
            assertEquals("Đổi mật khẩu", change.text.toString())
        }
        // Logging out finishes the screen and clears authentication; a new screen then offers the
        // password field, and the last saved password, pass2, signs in.
        click(R.id.account_logout)
        assertTrue(a.isFinishing); assertFalse(AccountStore(app).authenticated)
        a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        assertTrue(shown(R.id.account_continue) && shown(R.id.account_password))
        type(R.id.account_password, "pass2"); click(R.id.account_continue) { shown(R.id.account_logout) }
        assertTrue(shown(R.id.account_logout) && !shown(R.id.account_continue))
        assertEquals("Đổi mật khẩu", a.findViewById<Button>(R.id.account_change_password).text.toString())
    }

    /**
     * Simulates a fresh install for the same account. It wipes the database and the account and
     * preference_sync stores, signs in again and likes the given paths.
     */
    private fun device(vararg liked: String): MainActivity {
        app.deleteDatabase("kplayer.sqlite")
        listOf("account", "preference_sync").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        signIn("ann@example.com")
        MusicDatabase(app).use { db -> liked.forEach { db.setTrackPreference(it, 1) } }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestKit.settle(20) }
    }
    private fun sync(a: MainActivity): CharSequence? {
        ShadowToast.reset(); a.findViewById<View>(R.id.sync_preferences).performClick()
        // Waits for a toast or a showing dialog and returns the toast text, or null when only a
        // dialog came up.
        until { ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowToast.getTextOfLatestToast()
    }
    /**
     * Reduces the snapshot to the value lists of liked, disliked and artists, in that order, so
     * two snapshots compare by content.
     */
    private fun snapshot() = MusicDatabase(app).use { it.preferenceSnapshot() }.let { s ->
        listOf("liked", "disliked", "artists").map { k -> s.getJSONArray(k).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("value") } } }
    }

    @Test fun job12SyncUploadsRestoresAndAsksOnConflict() {
        val first = device("a/one.mp3")
        MusicDatabase(app).use { it.setTrackPreference("b/two.mp3", -1); it.favorite("Ann Artist", true) }
        val data = snapshot()
        // The first device uploads; a wiped device then restores and ends with the same three
        // lists.
        assertEquals(app.getString(R.string.sync_uploaded), sync(first))
        assertEquals(app.getString(R.string.sync_restored), sync(device()))
        assertEquals(data, snapshot())
        val second = device("c/three.mp3")
        // Both the server and this device's new like have changed, so a conflict dialog appears
        // instead of a toast. Its negative button restores, replacing the local like with the
        // server's data.
        assertEquals(null, sync(second))
        assertEquals(app.getString(R.string.sync_restore), dialog().getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.sync_restored), ShadowToast.getTextOfLatestToast())
        assertEquals(data, snapshot())
    }

    @Test fun job13UpdateShowsOnlyForANewerVersion() {
        // Clears the cached check in app_update_check and serves the given version. It opens both
        // screens and waits until has_update is stored before reading the menu item and text.
        fun shown(version: String?): Pair<Boolean, Boolean> {
            val check = app.getSharedPreferences("app_update_check", 0).apply { edit().clear().commit() }
            feed(version?.let { """{"version":"$it"}""" })
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val info = Robolectric.buildActivity(InformationActivity::class.java).setup().get()
            val item = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_update)
            val text = info.findViewById<TextView>(R.id.information_update)
            until { check.contains("has_update") }; TestKit.settle(10)
            if (text.isShown) assertEquals(app.getString(R.string.update_available, version), text.text.toString())
            return item.isVisible to (text.visibility == View.VISIBLE)
        }
        // 1.1.16 shows both the menu item and the notice; no feed and 1.1.15 show neither.
        assertEquals(true to true, shown("1.1.16"))
        assertEquals(false to false, shown(null))
        assertEquals(false to false, shown("1.1.15"))
    }

    /**
     * The !! fails the test with a NullPointerException when block does not throw.
     */
    private fun fails(block: () -> Unit) = runCatching(block).exceptionOrNull()!!.message

    @Test fun accountIsAuthenticatedOnlyByPinOrPasswordAndAnExpiredSessionSignsOut() {
        val store = AccountStore(app); val e = "bo@example.com"
        assertTrue(store.request(e).getBoolean("success"))
        // A wrong PIN or password is refused and leaves the store signed out with an empty sync
        // token.
        assertFalse(store.request(e, pin = "-").optBoolean("success"))
        assertFalse(store.request(e, password = "nope").optBoolean("success"))
        assertFalse(store.authenticated); assertEquals("", store.syncToken)
        assertTrue(store.request(e, pin = pin(e)).getBoolean("success"))
        assertTrue(store.authenticated); assertEquals(256, store.syncToken.length)
        // A newly started server replaces the old one at a new URL. Opening AccountActivity then
        // ends with a dialog, the store signed out and the sign-in button shown again.
        server.stop(); server = StandInServer.start(0, outbox.toPath(), updates.toPath())
        System.setProperty("kplayer.server", server.baseUrl())
        val a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        until { ShadowDialog.getLatestDialog() != null }
        assertFalse(store.authenticated); assertEquals("", store.syncToken)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.account_continue).visibility)
    }

    @Test fun syncRefusesStalePlansAndSkipsWhenNothingMoved() {
        val sync = PreferenceSync(app)
        fun like(path: String, v: Int = 1) = MusicDatabase(app).use { it.setTrackPreference(path, v) }
        assertEquals(app.getString(R.string.sync_sign_in_required), fails { sync.prepare() })
        signIn("cy@example.com"); like("a/one.mp3")
        val plan = sync.prepare()
        assertTrue(plan.localChanged && !plan.serverChanged && !plan.conflict)
        // Choice 0 cancels and choice 2 fails for a plan with no server data; choice 1 uploads
        // further down.
        assertEquals(app.getString(R.string.sync_cancelled), sync.complete(plan, 0))
        assertEquals(app.getString(R.string.sync_missing_server), fails { sync.complete(plan, 2) })
        // Changing the like after prepare makes the plan stale, so completing it fails with
        // sync_local_changed.
        like("a/one.mp3", -1)
        assertEquals(app.getString(R.string.sync_local_changed), fails { sync.complete(plan, 1) })
        val stale = sync.prepare()
        assertEquals(app.getString(R.string.sync_uploaded), sync.complete(sync.prepare(), 1))
        // stale was prepared before that upload, so it now fails with sync_server_changed.
        assertEquals(app.getString(R.string.sync_server_changed), fails { sync.complete(stale, 1) })
        val same = sync.prepare()
        assertFalse(same.localChanged || same.serverChanged || same.conflict)
        // With nothing changed on either side, completing reports up to date.
        assertEquals(app.getString(R.string.sync_up_to_date), sync.complete(same, 1))
    }

    @Test fun updateComparesTheBuildPartAndCachesTheMainPageResult() {
        fun check(json: String?, throttle: Boolean = false): String? {
            // "-" marks that the callback has not run yet, since null is itself a valid result.
            feed(json); var r: String? = "-"
            AppUpdateChecker.checkForAppUpdate(app, throttle) { r = it }
            until { r != "-" }
            return r
        }
        // 1.1.9 is not offered while 1.1.16 is, although as text 1.1.9 sorts after 1.1.16. A build
        // field alone yields its number, and an unreadable feed yields null.
        assertEquals(null, check("""{"version":"1.1.9"}"""))
        assertEquals("20", check("""{"build":20}"""))
        assertEquals(null, check("not json"))
        assertEquals("1.1.16", check("""{"version":"1.1.16"}""", true))
        // With throttle on, the earlier 1.1.16 is returned even though the feed file is gone;
        // without throttle the missing feed gives null.
        assertEquals("1.1.16", check(null, true))
        assertEquals(null, check(null))
    }
}
