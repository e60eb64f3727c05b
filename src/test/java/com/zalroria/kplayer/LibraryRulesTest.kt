/*
 * Runs two tests against storage and plain values, with no screen. The first test stores one
 * root's library twice and then reads back its tracks, artists, cache and preferences. The second
 * test builds queues by hand and checks what dislike filtering keeps.
 */
package com.zalroria.kplayer

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MusicDatabase's library index rules, QueueData's parsing defaults and withoutDisliked's index rules. */
@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    private fun track(path: String, artist: String = "") = Track("file:///m/$path", path, path.uppercase(), artist, relative = path)

    @Test
    fun libraryIndexFollowsItsRoot() = MusicDatabase(TestKit.app).use { db ->
        val a = track("a.opus", "Amy & amy; Zed"); val b = track("Sub/b.opus", "zed"); val c = track("c.opus", "Bo")
        db.updateLibrary("file:///m", listOf(c), listOf(a, b), emptySet())
        assertTrue(db.ready("file:///m"))
        assertFalse(db.ready("file:///n"))
        // A root that has never been given a library reads as empty.
        assertTrue(db.library("file:///n").isEmpty())
        assertEquals(listOf(b, a), db.library("file:///m"))
        // The artist string Amy & amy; Zed splits into Amy and Zed, and the repeated amy counts
        // only once. Track b's zed then merges into Zed, so Zed has two tracks.
        assertEquals(listOf("Amy" to 1, "Zed" to 2), db.artists("file:///m").map { it.name to it.tracks.size })
        db.cache(b, 1, 1)
        // After this update the library holds c and a copy of b with a new relative path. Because
        // b's URI is in the set, the cached entry still returns the original b.
        db.updateLibrary("file:///m", listOf(a, b), listOf(c, b.copy(relative = "b.opus")), setOf(b.uri))
        assertEquals(b, db.cached(b.uri, 1, 1))
        assertEquals(listOf("Bo", "Zed"), db.artists("file:///m").map { it.name })
        db.favorite("ZED ", true)
        db.setTrackPreference("C.OPUS", -1)
        // Favourite and dislike keys match regardless of case and trailing spaces, and the
        // favourite Zed is listed first.
        assertEquals(listOf("Zed" to true, "Bo" to false), db.artists("file:///m").map { it.name.trim() to it.favorite })
        assertEquals(listOf("b.opus"), db.visibleLibrary("file:///m").map { it.relative })
        assertEquals(listOf("Zed"), db.visibleArtists("file:///m").map { it.name })
        // Once the revision is changed and the artists table is emptied, artists come back from
        // the stored tracks, so b's own spelling zed returns.
        db.writableDatabase.execSQL("UPDATE library_info SET revision=1")
        db.writableDatabase.execSQL("DELETE FROM artists")
        assertEquals(listOf("Bo", "zed"), db.artists("file:///m").map { it.name }.sorted())
    }

    @Test
    fun queueParsingAndDislikedFilter() {
        val empty = QueueData.parse("""{"tracks":[{"uri":"u"}]}""")
        assertEquals(QueueData(listOf(Track("u", "")), 0, "", "Now playing", 0), empty)
        assertThrows(JSONException::class.java) { QueueData.parse("{}") }
        val q = QueueData(listOf(track("a"), track("B"), Track("x", "x"), track("c")), index = 1, source = "s", title = "T", position = 9)
        assertSame(q, q.withoutDisliked(setOf("z")))
        // Removing the active track B keeps index 1, which now points at the next track, but
        // resets source, title and position to the parse defaults.
        assertEquals(QueueData(listOf(track("a"), Track("x", "x"), track("c")), 1, "", "Now playing", 0), q.withoutDisliked(setOf("b")))
        assertEquals("2/9", q.copy(index = 3).withoutDisliked(setOf("a")).let { "${it.index}/${it.position}" })
        // Track a is removed before the active c, and c itself is removed, so the index lands on
        // the last remaining track, 1.
        assertEquals(1, q.copy(index = 3).withoutDisliked(setOf("a", "c")).index)
        // Track x is built without relative =, so the key x does not remove it.
        assertEquals(listOf("x"), q.withoutDisliked(setOf("a", "b", "c", "x")).tracks.map { it.uri })
        assertEquals(0, QueueData(listOf(track("a"))).withoutDisliked(setOf("a")).let { it.index + it.tracks.size })
    }
}
