/*
 * Shows one stored playlist, lets the user play, rename, reorder, remove from and extend it, and
 * writes every change back through storage. The playlist is read in a background job from a source
 * taken from saved state or the launching intent, and each later job replaces the queue field and
 * redraws the rows. Edits that replace the stored playlist also notify a running PlaybackService,
 * so a queue bound to this playlist follows the change. The adding flag, set by the add action,
 * makes the next play call append the picked tracks instead of playing them.
 */
package com.zalroria.kplayer

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import java.util.Locale

class PlaylistDetailActivity : MusicActivity() {
    private var queue = QueueData(tracks = emptyList())
    private var adding = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Restored so that a file pick finishing after recreation is still treated as an addition.
        adding = state?.getBoolean("adding") ?: false
        page("Playlist")
        action(getString(R.string.add_audio_tracks)) {
            adding = true
            openFiles()
        }
        val source = state?.getString("source") ?: intent.getStringExtra("source").orEmpty()
        job({ storage.readPlaylist(storage.node(source)) }) {
            queue = it
            render()
        }
    }

    override fun onSaveInstanceState(state: Bundle) {
        // Before the load finishes the queue source is still blank, so the intent extra is saved
        // instead.
        state.putString("source", queue.source.ifBlank { intent.getStringExtra("source").orEmpty() })
        state.putBoolean("adding", adding)
        super.onSaveInstanceState(state)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 0, 0, "Play all").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, 1, 1, "Đổi tên")
        menu.add(0, 2, 2, "Lưu bản mới")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu actions are ignored while a job runs.
        if (busy) return true
        when (item.itemId) {
            0 -> super.play(queue)
            1 -> nameDialog("Đổi tên", queue.title) { name ->
                val source = queue.source
                job({ storage.renamePlaylist(source, name) }) { renamed ->
                    queue = renamed
                    PlaybackService.instance?.execute("rename_bound",
                        JSONObject().put("source", source).put("newSource", renamed.source).put("title", renamed.title))
                    render()
                }
            }
            2 -> job({ storage.nextName() }) { name ->
                nameDialog("Lưu playlist mới", name) { named ->
                    job({ storage.save(queue.copy(source = ""), named) }) {
                        queue = it
                        render()
                    }
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // While adding, picked tracks are appended to this playlist instead of being played.
    override fun play(candidate: QueueData): Boolean {
        if (!adding) return super.play(candidate)
        // Cleared first, so only one pick is appended per add action.
        adding = false
        save(queue.copy(tracks = queue.tracks + candidate.tracks))
        return true
    }

    private fun save(candidate: QueueData) {
        job({ storage.save(candidate) }) {
            queue = it
            PlaybackService.instance?.execute("replace_bound", JSONObject().put("queue", it.json()))
            render()
        }
    }

    private fun move(index: Int, to: Int) {
        val values = queue.tracks.toMutableList()
        // Removes, then inserts into the shortened list; moving 0 to 2 in [A,B,C,D] gives
        // [B,C,A,D].
        values.add(to, values.removeAt(index))
        save(queue.copy(tracks = values))
    }

    private fun render() {
        supportActionBar?.title = queue.title
        val disliked = MusicDatabase(this).use { it.disliked() }
        // Tracks whose lowercased relative path is disliked are hidden, but withIndex keeps their
        // positions in the full list, so play, remove and move act on queue.tracks indices rather
        // than row positions.
        val visible = queue.tracks.withIndex().filter {
            it.value.relative.isBlank() || it.value.relative.lowercase(Locale.ROOT) !in disliked
        }
        rows(visible.map { item ->
            MusicRow(item.value.display, item.value.artist,
                action = { super.play(queue.copy(index = item.index)) },
                remove = { save(queue.copy(tracks = queue.tracks.filterIndexed { n, _ -> n != item.index })) })
        }, { from, to -> move(visible[from].index, visible[to].index) })
    }

    private fun nameDialog(title: String, initial: String, done: (String) -> Unit) {
        val field = EditText(this).apply {
            setSingleLine()
            setText(initial)
            selectAll()
        }
        val dialog = AlertDialog.Builder(this).setTitle(title).setView(field)
            .setPositiveButton("Lưu", null).setNegativeButton("Hủy", null).create()
        dialog.setOnShowListener {
            // The listener is set after show, when the button exists; this replaces the default
            // click handling, so blank input shows an error and keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = field.text.toString().trim()
                if (value.isEmpty()) field.error = "Nhập tên playlist" else {
                    dialog.dismiss()
                    done(value)
                }
            }
        }
        dialog.show()
    }
}
