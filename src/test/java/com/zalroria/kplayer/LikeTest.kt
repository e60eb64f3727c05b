/*
 * Exercises dislike handling on a live queue. The first test presses the like and dislike buttons
 * on the main screen for the playing track and reads the stored preference after each press. The
 * second test sends filter_disliked commands straight to PlayerHub and checks when playback
 * restarts.
 */
package com.zalroria.kplayer

import android.net.Uri
import android.view.View
import android.widget.TextView
import com.zalroria.kplayer.PlayKit.advance
import com.zalroria.kplayer.PlayKit.cmd
import com.zalroria.kplayer.PlayKit.mainScreen
import com.zalroria.kplayer.PlayKit.songs
import com.zalroria.kplayer.PlayKit.state
import com.zalroria.kplayer.PlayKit.until
import com.zalroria.kplayer.TestKit.app
import com.zalroria.kplayer.TestKit.runServices
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LikeTest {
    @Test
    fun likeThenDislikeTheCurrentTrackOnTheMainScreen() {
        TestKit.reset()
        val dir = TestKit.library("Pop/a.opus" to "A|X", "Pop/b.opus" to "B|X", "Pop/c.opus" to "C|X")
        val storage = MusicStorage(app).apply { choose(Uri.fromFile(dir), 0) }
        val main = mainScreen()
        // The library gate must be hidden before the queue is loaded, so the tracks come from a
        // finished scan.
        until { main.findViewById<View>(R.id.library_gate).visibility == View.GONE }; runServices()
        val tracks = MusicDatabase(app).use { it.library(storage.rootUri) }
        PlayerHub.load(main, QueueData(tracks, index = 1)); runServices()
        fun press(id: Int): Int {
            val button = main.findViewById<View>(id)
            // The wait before the click covers the button starting out disabled, and the wait
            // after it lets the preference write finish before it is read back.
            until { button.isEnabled }; button.performClick(); TestKit.settle(); until { button.isEnabled }
            return MusicDatabase(app).use { it.trackPreference("Pop/b.opus") }
        }
        assertEquals(1, press(R.id.like_track))
        assertEquals(-1, press(R.id.dislike_track))
        // Disliking the playing b removes it from the queue; playback goes on at index 1, which is
        // now C.
        assertEquals(listOf("Pop/a.opus", "Pop/c.opus"), PlayerHub.queue.tracks.map { it.relative })
        assertEquals(listOf(true, 1), state("playing", "index"))
        assertEquals("C", main.findViewById<TextView>(R.id.track_title).text.toString())
    }

    @Test
    fun filterDislikedRestartsOnlyWhenTheActiveTrackGoes() {
        TestKit.reset()
        val t = songs(3).mapIndexed { i, s -> s.copy(relative = "r/$i.opus") }
        PlayerHub.load(app, QueueData(t, index = 1)); runServices(); advance(2)
        fun filter(vararg paths: String) = cmd("filter_disliked", JSONObject().put("paths", JSONArray(paths)))
        // The path key matches r/0.opus regardless of case. The active t[1] survives, so only the
        // index shifts, to 0, and the 2 seconds already played stay.
        filter("R/0.OPUS")
        assertEquals(listOf(t[1], t[2]), PlayerHub.queue.tracks)
        assertEquals(listOf(true, 0, 2.0), state("playing", "index", "position"))
        // With playback paused, removing the active t[1] moves to t[2] at position 0 and leaves it
        // paused.
        cmd("pause"); filter("r/0.opus", "r/1.opus")
        assertEquals(listOf(t[2]), PlayerHub.queue.tracks)
        assertEquals(listOf(false, 0, 0.0), state("playing", "index", "position"))
    }
}
