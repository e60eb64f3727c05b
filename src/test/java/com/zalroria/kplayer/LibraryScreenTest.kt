/*
 * Drives LibraryActivity over a real folder of three tagged files. Each file's tag is
 * "title|artist", and before the screen opens one track is liked and c.opus is disliked. Helpers
 * click the view switches, the menu items and the buttons inside a row, and settle the looper
 * after each click, so every assertion sees the list rebuilt. The screen's count suffix "bài"
 * appears in the expected folder and artist details.
 */
package com.zalroria.kplayer

import android.content.Intent
import android.net.Uri
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Job 5: the library screen's views, play all, favourite and search an artist, reset a disliked track, quick rescan. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    private lateinit var folder: File
    private lateinit var screen: LibraryActivity

    @Before
    fun setUp() {
        TestKit.reset()
        folder = TestKit.library("Rock/Deep/a.opus" to "Alpha|Zed", "Rock/b.opus" to "beta|Amy & Zed", "c.opus" to "Gamma|amy")
        val storage = MusicStorage(TestKit.app).apply { choose(Uri.fromFile(folder), 0) }
        // The scan must finish before the database is touched and before the screen starts, so the
        // preferences land on tracks that are already stored.
        storage.rescanLibrary(AtomicBoolean()) { _, _, _ -> }
        MusicDatabase(TestKit.app).use { it.setTrackPreference("Rock/Deep/a.opus", 1); it.setTrackPreference("c.opus", -1) }
        screen = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        TestKit.settle()
    }

    private val list get() = screen.findViewById<ListView>(R.id.music_list)
    private fun rows() = (0 until list.adapter.count).map { list.adapter.getItem(it) as MusicRow }
    private fun titles() = rows().map { "${it.title}:${it.detail}" }
    private fun show(id: Int) { screen.findViewById<android.view.View>(id).performClick(); TestKit.settle() }
    private fun menu(id: Int) { shadowOf(screen).clickMenuItem(id); TestKit.settle() }
    /**
     * This builds a fresh row view through the adapter and clicks a child inside it, so the click
     * listener must be set up in getView.
     */
    private fun press(row: Int, id: Int) { list.adapter.getView(row, null, list).findViewById<android.view.View>(id).performClick(); TestKit.settle() }

    @Test
    fun viewsListTheirRows() {
        // Folders are listed flat, each with its own count: Rock holds Deep's a.opus and b.opus.
        // The disliked root file c.opus is not counted.
        assertEquals(listOf("Rock:2 bài", "Deep:1 bài"), titles())
        show(R.id.library_songs)
        assertEquals(listOf("Alpha:Zed", "beta:Amy & Zed"), titles())
        show(R.id.library_artists)
        // Amy counts one track because Gamma's amy is hidden by the dislike, while Zed counts
        // a.opus and b.opus.
        assertEquals(listOf("Amy:1 bài", "Zed:2 bài"), titles())
        menu(R.id.library_liked)
        assertEquals(listOf("Alpha:Zed"), titles())
        menu(R.id.library_disliked)
        assertEquals(listOf("Gamma:amy"), titles())
    }

    @Test
    fun rowsAndMenuActOnTheLibrary() {
        show(R.id.library_artists)
        // Row 1 is Zed, and its search button starts an ACTION_VIEW intent.
        press(1, R.id.row_search)
        assertEquals(Intent.ACTION_VIEW, shadowOf(TestKit.app).nextStartedActivity.action)
        press(1, R.id.row_heart)
        // Marking Zed as a favourite moves it to the first row.
        assertEquals(listOf("Zed" to true, "Amy" to false), rows().map { it.title to it.favorite })
        menu(R.id.library_disliked)
        // Removing Gamma from the disliked view resets its preference, so it leaves that view and
        // reappears among the songs.
        press(0, R.id.row_remove)
        assertTrue(rows().isEmpty())
        show(R.id.library_songs)
        assertEquals(listOf("Alpha", "beta", "Gamma"), rows().map { it.title })
        menu(R.id.library_play_all)
        TestKit.runServices()
        assertEquals(listOf("Alpha", "beta", "Gamma"), PlayerHub.queue.tracks.map { it.title })
        // Play all loads every track into the queue and then closes the screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun quickRescanCountsTheTracks() {
        File(folder, "c.opus").delete()
        TestKit.opus(File(folder, "Pop/d.opus"), "Delta|Amy")
        TestKit.opus(File(folder, "Rock/b.opus"), "Beta2|Amy")
        // The modification time is moved ahead so the overwritten b.opus differs from the earlier
        // scan; the expected title Beta2 shows it was read again.
        File(folder, "Rock/b.opus").setLastModified(System.currentTimeMillis() + 5000)
        menu(R.id.library_rescan)
        // The toast reports 3, the number of tracks left after one deletion and one addition.
        assertEquals(screen.getString(R.string.library_scan_complete, 3), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Pop:1 bài", "Rock:2 bài", "Deep:1 bài"), titles())
        assertEquals(listOf("Pop/d.opus:Delta", "Rock/Deep/a.opus:Alpha", "Rock/b.opus:Beta2"),
            MusicDatabase(screen).use { it.library(MusicStorage(screen).rootUri) }.map { "${it.relative}:${it.title}" })
    }
}
