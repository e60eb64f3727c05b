/*
 * Recursively walks a music folder and collects readable audio files, each paired with its
 * slash-joined path relative to the root, in name-sorted depth-first order. A shared set of
 * canonical paths keeps any folder from being walked twice. The cancel flag or thread interruption
 * aborts the scan with CancellationException. An unreadable folder or file aborts the whole scan
 * with IOException instead of being skipped, and progress receives each folder's path before it is
 * listed.
 */
package com.zalroria.kplayer

import android.os.Build
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

object LocalMusicFiles {
    fun scan(
        folder: File,
        skipPlaylists: Boolean,
        cancel: AtomicBoolean,
        sdkInt: Int = Build.VERSION_CODES.JELLY_BEAN,
        progress: (String) -> Unit,
    ): List<Pair<File, String>> {
        val files = ArrayList<Pair<File, String>>()
        val seen = HashSet<String>()
        fun walk(dir: File, relative: String) {
            check(cancel)
            // Symlinks reaching an already walked folder resolve to the same canonical path, so
            // link cycles stop here.
            if (!seen.add(dir.canonicalPath)) return
            if (!dir.isDirectory || !dir.canRead()) throw IOException("Không đọc được thư mục: ${dir.absolutePath}")
            progress(dir.absolutePath)
            val entries = dir.listFiles()?.sortedBy { it.name }
                ?: throw IOException("Không liệt kê được file trong thư mục: ${dir.absolutePath}")
            for (entry in entries) {
                check(cancel)
                // For example, song.mp3 inside the root's Rock folder becomes "Rock/song.mp3",
                // while a root-level file keeps its bare name.
                val rel = if (relative.isEmpty()) entry.name else "$relative/${entry.name}"
                if (entry.isDirectory) {
                    // Only the top-level "playlists" folder is skipped.
                    if (skipPlaylists && relative.isEmpty() && entry.name.equals("playlists", true)) continue
                    walk(entry, rel)
                } else if (entry.isFile && AudioFormats.isAudio(entry.name, sdkInt)) {
                    if (!entry.canRead()) throw IOException("Không đọc được file: ${entry.absolutePath}")
                    files.add(entry to rel)
                }
            }
        }
        walk(folder, "")
        // A cancel raised during the last entries still discards the collected list.
        check(cancel)
        return files
    }

    private fun check(cancel: AtomicBoolean) {
        if (cancel.get() || Thread.currentThread().isInterrupted) {
            throw CancellationException()
        }
    }
}
