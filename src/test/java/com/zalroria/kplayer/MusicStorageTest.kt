/*
 * Works with MusicStorage directly on a chosen folder. Playlists are saved under the root's
 * playlists folder as .m3u8 files. The tests check naming, relative paths, renames, reading a
 * hand-written .m3u, restoring a JSON backup beside an existing playlist, and that cancelled scans
 * leave the stored library unchanged.
 */
package com.zalroria.kplayer

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/** MusicStorage's playlist rules in the root's playlists folder, backup restore, and cancelled scans. */
@RunWith(RobolectricTestRunner::class)
class MusicStorageTest {
    private lateinit var storage: MusicStorage
    private lateinit var tracks: List<Track>

    @Before
    fun setUp() {
        TestKit.reset()
        val folder = TestKit.library("Rock/a.opus" to "A|X", "b.opus" to "B|Y")
        storage = MusicStorage(TestKit.app).apply { choose(Uri.fromFile(folder), 0) }
        // The extra http track lies outside the root, so every playlist also holds an entry that
        // is not relative to the root.
        tracks = storage.rescanLibrary(AtomicBoolean()) { _, _, _ -> } + Track("http://127.0.0.1/s/c.opus", "c.opus")
    }

    private fun names() = storage.libraryFiles().map { it.name }
    private fun read(source: String) = storage.readPlaylist(storage.node(source)).tracks.map { it.uri }

    @Test
    fun playlistIsSavedReadRenamedAndDeleted() {
        val saved = storage.save(QueueData(tracks, index = 2, position = 7), storage.nextName())
        assertEquals(listOf("Playlist 1.m3u8"), names())
        assertEquals("Playlist 2", storage.nextName())
        assertEquals(tracks, saved.tracks)
        assertEquals(listOf("Playlist 1", "2", "7"), listOf(saved.title, "${saved.index}", "${saved.position}"))
        // Entries are written relative to the playlists folder, so the root file Rock/a.opus
        // becomes ../Rock/a.opus.
        assertTrue(File(Uri.parse(saved.source).path!!).readText().startsWith("#EXTM3U\n../Rock/a.opus\n"))
        // Names clash regardless of case, so playlist 1 is refused while Playlist 1 exists.
        assertThrows(IOException::class.java) { storage.save(QueueData(tracks), "playlist 1") }
        val renamed = storage.renamePlaylist(saved.source, "Mix")
        assertEquals("Mix" to tracks, renamed.title to renamed.tracks)
        assertEquals(listOf("Mix.m3u8"), names())
        // Renaming frees the number, so nextName offers Playlist 1 again.
        assertEquals("Playlist 1", storage.nextName())
        // Sources that differ only by a "Rock/.." detour count as the same.
        assertTrue(storage.sameSource(renamed.source, renamed.source.replace("/playlists/", "/Rock/../playlists/")))
        storage.deletePlaylist(renamed.source)
        assertTrue(names().isEmpty())
        // This file has no header and sits in the root, so its entries resolve against the root
        // and read back in file order: b, then a.
        val mix = File(Uri.parse(storage.rootUri).path, "mix.m3u").apply { writeText("b.opus\nRock/a.opus\n") }
        val read = storage.readPlaylist(storage.node(Uri.fromFile(mix).toString()))
        assertEquals(tracks.take(2).reversed(), read.tracks)
        // Saving without a name writes back to the playlist's own source.
        assertEquals(tracks.take(2), storage.save(read.copy(tracks = tracks.take(2))).tracks)
    }

    @Test
    fun backupIsRestoredBesideTheExistingPlaylist() {
        val mix = storage.save(QueueData(tracks), "Mix")
        val backup = storage.backupJson()
        storage.save(mix.copy(tracks = tracks.take(1)))
        storage.restoreBackup(backup)
        // The restored copy takes the free name Mix (2) and lists first, while Mix keeps the
        // single track it was overwritten with.
        assertEquals(listOf("Mix (2).m3u8", "Mix.m3u8"), names())
        assertEquals(tracks.map { it.uri }, read(storage.libraryFiles()[0].uri.toString()))
        assertEquals(tracks.take(1).map { it.uri }, read(mix.source))
    }

    @Test
    fun cancelledScansStoreNothing() {
        val before = MusicDatabase(TestKit.app).use { it.library(storage.rootUri) }
        TestKit.opus(File(Uri.parse(storage.rootUri).path, "d.opus"), "D|Z")
        // A flag that is already set makes both scan entry points throw CancellationException,
        // even with the new d.opus present.
        assertThrows(CancellationException::class.java) { storage.scan(storage.root(), null, AtomicBoolean(true)) { _, _, _ -> } }
        assertThrows(CancellationException::class.java) { storage.rescanLibrary(AtomicBoolean(true)) { _, _, _ -> } }
        assertEquals(before, MusicDatabase(TestKit.app).use { it.library(storage.rootUri) })
    }
}
