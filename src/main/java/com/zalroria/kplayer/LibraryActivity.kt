/*
 * Shows the music library as rows in one of five views chosen by an integer: folders (0), songs
 * (1), artists (2), liked (3) and disliked (4). The view is restored from saved state and switched
 * by click listeners or menu items, and each switch calls load. load passes a database query to
 * job and builds rows from its result. Tapping a playable row starts a queue through play and
 * finishes the activity when play returns true.
 */
package com.zalroria.kplayer

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import huynguyen.hlibs.android.inet.Browser

class LibraryActivity : MusicActivity() {
    /**
     * Current view index, 0 to 4, saved under "view" so the chosen list survives recreation.
     */
    private var view = 0
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        view = saved?.getInt("view") ?: 0
        page(getString(R.string.settings_library), layout = R.layout.activity_library)
        findViewById<View>(R.id.library_folder).setOnClickListener { selectView(0) }
        findViewById<View>(R.id.library_songs).setOnClickListener { selectView(1) }
        findViewById<View>(R.id.library_artists).setOnClickListener { selectView(2) }
        load()
    }
    /**
     * Ignored while busy is set, so a tap cannot start another load during a running job.
     */
    private fun selectView(choice: Int) { if (!busy) { view = choice; load() } }
    override fun onCreateOptionsMenu(menu: Menu): Boolean { menuInflater.inflate(R.menu.library_menu, menu); return true }
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Queues the whole visible library sorted by lowercase display name.
        R.id.library_play_all -> { job({ MusicDatabase(this).use { it.visibleLibrary(storage.rootUri) } }) { tracks -> if (play(QueueData(tracks.sortedBy { it.display.lowercase() }))) finish() }; true }
        // After the quick rescan, the callback reports the track count and reloads the current
        // view.
        R.id.library_rescan -> { scan(null, quickRescan = true) { tracks -> Toast.makeText(this, getString(R.string.library_scan_complete, tracks.size), Toast.LENGTH_SHORT).show(); load() }; true }
        R.id.library_liked -> { selectView(3); true }
        R.id.library_disliked -> { selectView(4); true }
        else -> super.onOptionsItemSelected(item)
    }
    override fun onSaveInstanceState(out: Bundle) { out.putInt("view", view); super.onSaveInstanceState(out) }
    fun load() {
        // Captured so the callbacks act on the view that was requested, even if view changes
        // before they run.
        val choice = view
        // Keeps library tracks whose lowercase relative path appears in the liked or disliked set.
        if (choice == 3 || choice == 4) job({ MusicDatabase(this).use { database -> val set = if (choice == 3) database.liked() else database.disliked(); database.library(storage.rootUri).filter { set.contains(it.relative.lowercase()) } } }) { songs ->
            val sorted = songs.sortedBy { it.display.lowercase() }
            // Only liked rows play; disliked rows instead get a remove action that sets preference
            // 0 and reloads.
            rows(sorted.mapIndexed { index, track -> MusicRow(track.display, track.artist, action = { if (choice == 3 && play(QueueData(sorted, index = index))) finish() }, remove = if (choice == 4) {{ job({ MusicDatabase(this).use { it.setTrackPreference(track.relative, 0) } }) { load() } }} else null, canPlay = choice == 3) })
        } else if (choice == 2) job({ MusicDatabase(this).use { it.visibleArtists(storage.rootUri) } }) { artists ->
            rows(artists.map { artist -> MusicRow(artist.name, "${artist.tracks.size} bài", favorite = artist.favorite, action = { if (play(QueueData(artist.tracks.sortedBy { it.display.lowercase() }, title = artist.name))) finish() }, heart = { job({ MusicDatabase(this).use { it.favorite(artist.name, !artist.favorite) } }) { load() } }, search = { Browser.startTab(this, "https://www.google.com/search?q=" + Uri.encode(artist.name)) }) })
        }
        else job({ MusicDatabase(this).use { it.visibleLibrary(storage.rootUri) } }) { songs ->
            val sorted = songs.sortedBy { it.display.lowercase() }
            if (choice == 1) rows(sorted.mapIndexed { index, track -> MusicRow(track.display, track.artist, action = { if (play(QueueData(sorted, index = index))) finish() }) })
            else {
                // Every parent folder path of each track, sorted case-insensitively
                val folders = sortedSetOf(String.CASE_INSENSITIVE_ORDER)
                // Example: "a/b/x.mp3" adds "a" and "a/b"; a file at the root adds nothing.
                sorted.forEach { track -> val parts = track.relative.split('/'); for (i in 1 until parts.size) folders.add(parts.take(i).joinToString("/")) }
                // The "folder/" prefix makes "a" also count tracks under "a/b" but not under "ab".
                rows(folders.map { folder -> val name = folder.substringAfterLast('/'); val children = sorted.filter { it.relative.startsWith("$folder/") }; MusicRow(name, "${children.size} bài", action = { if (play(QueueData(children, title = name))) finish() }) })
            }
        }
    }
}
