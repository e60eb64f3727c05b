/*
 * Keeps the chosen library root in the `music` preferences, turns uri strings into DocumentFile
 * nodes, and indexes the audio under the root into MusicDatabase, reusing cached tags when a
 * file's size and modification time still match. Playlists are `.m3u`/`.m3u8` text files in the
 * root's top-level `playlists` folder. readPlaylist resolves each entry to a Track through the
 * database or a file beside the playlist, and write stores library tracks as paths relative to the
 * playlist's folder, so the two round-trip. Most calls go through root(), so choose() must have
 * stored a readable folder first, or they throw IOException. Backup turns every playlist into
 * JSON, and restore saves each one under a name not already taken.
 */
package com.zalroria.kplayer

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The library root (a `file:` folder or a document tree), its scan, and the `.m3u`/`.m3u8`
 * playlists kept in the root's `playlists` folder.
 */
class MusicStorage(context: Context) {
    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("music", Context.MODE_PRIVATE)

    /**
     * An empty string means no library has been chosen yet; root() turns that into an IOException.
     */
    val rootUri: String get() = prefs.getString("root", "") ?: ""

    /**
     * Stores the picked uri as the new root. For content uris the grant is made persistable so it
     * survives restarts, with the picker's flags masked down to the read and write bits.
     */
    fun choose(uri: Uri, flags: Int) {
        // A file: folder from the legacy picker needs no grant.
        if (uri.scheme != "file") context.contentResolver.takePersistableUriPermission(uri, flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        // commit() writes synchronously, so rootUri already returns the new value when this
        // returns.
        prefs.edit().putString("root", uri.toString()).commit()
    }

    /**
     * Scans and playlist operations all start here, so an unset root or one that is not a readable
     * directory surfaces as IOException.
     */
    fun root(): DocumentFile {
        if (rootUri.isEmpty()) throw IOException("Chưa chọn thư mục thư viện.")
        val root = node(rootUri)
        if (!root.isDirectory || !root.canRead()) throw IOException("Không đọc được thư mục thư viện: $rootUri")
        return root
    }

    fun node(uri: String): DocumentFile {
        val parsed = Uri.parse(uri)
        // A file: uri maps straight to a java.io.File. A content uri whose first path segment is
        // `tree` is a picked folder and opens as a tree, and any other opens as a single document.
        // A null from either factory becomes IOException.
        return when {
            parsed.scheme == "file" -> DocumentFile.fromFile(File(parsed.path.orEmpty()))
            parsed.pathSegments.firstOrNull() == "tree" -> DocumentFile.fromTreeUri(context, parsed)
            else -> DocumentFile.fromSingleUri(context, parsed)
        } ?: throw IOException("Không mở được $uri")
    }

    /**
     * Collects audio as (file, path relative to the folder) pairs, through LocalMusicFiles for
     * file: folders or walk() for document trees; with a null folder the given files are used with
     * an empty path. report(0, 0, name) marks the indeterminate collecting phase, and report(done,
     * total, name) marks the reading phase.
     */
    fun scan(folder: DocumentFile?, files: List<DocumentFile>?, cancel: AtomicBoolean, report: (Int, Int, String) -> Unit): List<Track> {
        val found = when {
            folder == null -> files.orEmpty().map { it to "" }
            folder.uri.scheme == "file" -> LocalMusicFiles.scan(File(folder.uri.path.orEmpty()), true, cancel, Build.VERSION.SDK_INT) { report(0, 0, it) }
                .map { (file, relative) -> DocumentFile.fromFile(file) to relative }
            else -> ArrayList<Pair<DocumentFile, String>>().also { walk(folder, "", cancel, report, it) }
        }
        // use closes the database even when a CancellationException leaves the loop midway.
        return MusicDatabase(context).use { database ->
            found.mapIndexed { index, (file, relative) ->
                if (cancel.get()) throw CancellationException()
                // Progress is 1-based: the third of ten files reports (3, 10, name).
                report(index + 1, found.size, file.name.orEmpty())
                // The cache key is the uri plus size and lastModified, so an edited file is read
                // again. relative is applied afterwards, so the returned track carries this scan's
                // path whether it came from the cache or from a fresh read.
                val uri = file.uri.toString()
                val size = file.length()
                val modified = file.lastModified()
                (database.cached(uri, size, modified) ?: read(uri, file.name.orEmpty()).also { database.cache(it, size, modified) }).copy(relative = relative)
            }
        }
    }

    /**
     * Depth-first and sorted by name, so the output order is stable. Only the top-level
     * `playlists` folder is skipped, matched case-insensitively; a nested one such as
     * Pop/playlists is still walked.
     */
    private fun walk(folder: DocumentFile, relative: String, cancel: AtomicBoolean, report: (Int, Int, String) -> Unit, out: MutableList<Pair<DocumentFile, String>>) {
        report(0, 0, folder.name.orEmpty())
        for (entry in folder.listFiles().sortedBy { it.name.orEmpty() }) {
            if (cancel.get()) throw CancellationException()
            val name = entry.name.orEmpty()
            // For example, relative `Rock` and name `Deep` give `Rock/Deep`.
            val path = if (relative.isEmpty()) name else "$relative/$name"
            if (entry.isDirectory) {
                if (relative.isEmpty() && name.equals(PLAYLISTS, true)) continue
                walk(entry, path, cancel, report, out)
            } else if (AudioFormats.isAudio(name, Build.VERSION.SDK_INT)) out += entry to path
        }
    }

    /**
     * Missing tags become empty strings, and a duration that does not parse becomes 0.
     */
    private fun read(uri: String, name: String): Track {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, Uri.parse(uri))
            fun text(key: Int) = retriever.extractMetadata(key).orEmpty().trim()
            Track(uri, name, text(MediaMetadataRetriever.METADATA_KEY_TITLE), text(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                text(MediaMetadataRetriever.METADATA_KEY_ALBUM), text(MediaMetadataRetriever.METADATA_KEY_DURATION).toLongOrNull() ?: 0)
        } catch (e: Exception) {
            // A file whose tags can't be read is still listed under its name.
            Track(uri, name)
        } finally {
            // Runs on both the success and failure paths, so the retriever is always released.
            retriever.release()
        }
    }

    /**
     * Scans the whole root, then diffs it against the stored library by relative path. A stored
     * track whose path vanished or whose data differs is removed, and a scanned track that is new
     * or different is added. The set of all scanned uris is passed along with the two lists.
     */
    fun rescanLibrary(cancel: AtomicBoolean, report: (Int, Int, String) -> Unit): List<Track> {
        // Read once, so the diff and the final read use the same root key even if choose() runs
        // meanwhile.
        val root = rootUri
        val current = scan(root(), null, cancel, report)
        // Checked again, so a cancel that lands after the last file still stores nothing.
        if (cancel.get()) throw CancellationException()
        return MusicDatabase(context).use { database ->
            val old = database.library(root)
            // Track is a data class, so the comparison is structural: a track whose title tag
            // changed compares unequal and lands in both the removed and the added list.
            val oldByPath = old.associateBy { it.relative }
            val newByPath = current.associateBy { it.relative }
            // A changed track is removed and added again.
            database.updateLibrary(root, old.filter { newByPath[it.relative] != it }, current.filter { oldByPath[it.relative] != it }, current.map { it.uri }.toSet())
            database.library(root)
        }
    }

    /**
     * Returns the root's existing `playlists` directory and creates it only when asked; returns
     * null when it is absent and create is false.
     */
    private fun playlists(create: Boolean): DocumentFile? {
        val root = root()
        root.findFile(PLAYLISTS)?.takeIf { it.isDirectory }?.let { return it }
        return if (create) root.createDirectory(PLAYLISTS) ?: throw IOException("Không tạo được thư mục $PLAYLISTS.") else null
    }

    /**
     * Only .m3u and .m3u8 files count, sorted case-insensitively. The result is empty when the
     * folder does not exist.
     */
    fun libraryFiles(): List<DocumentFile> = playlists(false)?.listFiles()
        ?.filter { it.isFile && extension(it.name.orEmpty()) in PLAYLIST_EXTENSIONS }
        ?.sortedBy { it.name.orEmpty().lowercase() }.orEmpty()

    /**
     * Names are compared lowercase and without their extension, so `Mix.m3u` blocks `mix`.
     */
    private fun taken(): Set<String> = libraryFiles().map { it.name.orEmpty().substringBeforeLast('.').lowercase() }.toSet()

    fun nextName(): String {
        val names = taken()
        // Picks the first free number from 1: with `Playlist 1` and `playlist 2` taken, it returns
        // `Playlist 3`.
        return generateSequence(1) { it + 1 }.map { "Playlist $it" }.first { it.lowercase() !in names }
    }

    /**
     * Drops blank lines and every line starting with `#` (the #EXTM3U header and any #EXTINF), and
     * silently skips entries that resolve to nothing. The title is the file name without its
     * extension.
     */
    fun readPlaylist(file: DocumentFile): QueueData {
        val folder = relativeFolder(file)
        val tracks = MusicDatabase(context).use { database ->
            readDocument(file.uri).lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                .mapNotNull { entry -> resolve(entry, file, folder, database) }
        }
        return QueueData(tracks, source = file.uri.toString(), title = file.name.orEmpty().substringBeforeLast('.'))
    }

    /** The playlist's folder as a path under the root, or null when it lies outside the root. */
    private fun relativeFolder(file: DocumentFile): String? {
        val uri = file.uri
        // For a document uri the location is inferred only from the prefix: any uri that starts
        // with the root is treated as lying in `playlists`.
        if (uri.scheme != "file") return if (uri.toString().startsWith(rootUri) && rootUri.isNotEmpty()) PLAYLISTS else null
        // A file: playlist also needs a file: root. Both sides are canonicalised, so `..` and
        // symlinks compare equal.
        val root = Uri.parse(rootUri).takeIf { it.scheme == "file" }?.path?.let { File(it).canonicalPath } ?: return null
        val parent = File(uri.path.orEmpty()).canonicalFile.parentFile?.path ?: return null
        // Root /m and parent /m/playlists give `playlists`. A parent /x outside the root is left
        // unchanged by removePrefix, so the result is null.
        return if (parent == root) "" else parent.removePrefix("$root/").takeIf { it != parent }
    }

    /**
     * An entry with a scheme is taken as a uri. Any other entry is a path, looked up in the index
     * first relative to the playlist's folder and then relative to the root. As a last step, and
     * only for file: playlists, it is looked up as a file next to the playlist.
     */
    private fun resolve(entry: String, playlist: DocumentFile, folder: String?, database: MusicDatabase): Track? {
        // The scheme must be at least two characters before the colon, so a drive path like
        // `C:\Music\a.mp3` falls through to the path branch.
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:").containsMatchIn(entry)) {
            // A file the scan has read keeps its tags; node() has no document file below KitKat.
            val file = runCatching { node(entry) }.getOrNull()
            // Without a cached match, the track gets only a name, taken from the last path
            // segment.
            return file?.let { database.cached(entry, it.length(), it.lastModified()) } ?: Track(entry, Uri.parse(entry).lastPathSegment.orEmpty().substringAfterLast('/'))
        }
        // Backslash separators from playlists written on Windows become `/` before normalising.
        val path = entry.replace('\\', '/')
        // With folder `playlists`, the entry `../Rock/a.opus` normalises to `Rock/a.opus`.
        val underRoot = folder?.let { normalize(if (it.isEmpty()) path else "$it/$path") }
        listOfNotNull(underRoot, normalize(path)).firstNotNullOfOrNull { database.trackByRelativePath(it) }?.let { return it }
        // Outside the library index, a file next to a local playlist is still played.
        if (playlist.uri.scheme != "file") return null
        // canonicalFile resolves `..` against the playlist's own directory.
        val file = File(File(playlist.uri.path.orEmpty()).parentFile, path).canonicalFile
        return if (file.isFile) Track(Uri.fromFile(file).toString(), file.name, relative = underRoot.orEmpty()) else null
    }

    /**
     * Drops empty and `.` segments and pops one segment for each `..`. Returns null when `..`
     * climbs above the start or nothing is left: `../a` gives null, and `a/./b/../c` gives `a/c`.
     */
    private fun normalize(path: String): String? {
        val parts = ArrayList<String>()
        for (part in path.split('/')) when (part) {
            "", "." -> {}
            ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.lastIndex)
            else -> parts += part
        }
        return parts.joinToString("/").ifEmpty { null }
    }

    private fun write(file: DocumentFile, queue: QueueData): QueueData {
        // Library tracks are written relative to the playlist's folder, others as their uri.
        val up = relativeFolder(file)?.split('/')?.count { it.isNotEmpty() }?.let { "../".repeat(it) }
        // A track with no relative path, or a playlist whose folder is unknown, is written as its
        // full uri.
        val text = queue.tracks.joinToString("\n", "#EXTM3U\n", "\n") { if (it.relative.isBlank() || up == null) it.uri else up + it.relative }
        writeDocument(file.uri, text)
        // Reading the file back makes the returned queue match what a later load sees, while the
        // caller's index and position are kept.
        return readPlaylist(file).copy(index = queue.index, position = queue.position)
    }

    /**
     * Overwrites the file the queue was loaded from.
     */
    fun save(queue: QueueData): QueueData = write(node(queue.source), queue)

    /**
     * A name already used in any letter case throws before anything is created.
     */
    fun save(queue: QueueData, name: String): QueueData {
        if (name.lowercase() in taken()) throw IOException("Playlist $name đã có.")
        // playlists(true) either returns a folder or throws, so the `!!` cannot fail.
        val folder = playlists(true)!!
        val file = if (folder.uri.scheme == "file") DocumentFile.fromFile(File(folder.uri.path.orEmpty(), "$name.m3u8").apply { createNewFile() })
        else folder.createFile("application/octet-stream", "$name.m3u8")
        return write(file ?: throw IOException("Không tạo được playlist $name."), queue)
    }

    fun deletePlaylist(source: String) {
        if (!node(source).delete()) throw IOException("Không xóa được playlist.")
    }

    fun renamePlaylist(source: String, name: String): QueueData {
        val file = node(source)
        if (name.lowercase() in taken()) throw IOException("Playlist $name đã có.")
        // Keeps the old extension, or m3u8 if there is none. Because taken() includes this file's
        // own name, renaming `Mix` to `mix` throws.
        if (!file.renameTo("$name.${extension(file.name.orEmpty()).ifEmpty { "m3u8" }}")) throw IOException("Không đổi tên được playlist.")
        return readPlaylist(file)
    }

    /**
     * file: uris compare by canonical path, so two spellings of one file match; other uris compare
     * as raw strings. A blank side never matches.
     */
    fun sameSource(a: String, b: String): Boolean {
        fun key(value: String) = Uri.parse(value).let { if (it.scheme == "file") File(it.path.orEmpty()).canonicalPath else value }
        return a.isNotBlank() && b.isNotBlank() && key(a) == key(b)
    }

    /**
     * Each playlist goes through readPlaylist, so entries that no longer resolve are left out of
     * the backup.
     */
    fun backupJson(): String = JSONObject().put("playlists", JSONArray().also { array ->
        libraryFiles().forEach { array.put(JSONObject(readPlaylist(it).json())) }
    }).toString()

    fun restoreBackup(json: String) {
        val playlists = JSONObject(json).getJSONArray("playlists")
        for (index in 0 until playlists.length()) {
            val queue = QueueData.parse(playlists.getJSONObject(index).toString())
            // A name already in use gets a number, so existing playlists are kept.
            val names = taken()
            val base = queue.title.ifBlank { nextName() }
            // With `mix` taken, the base `Mix` becomes `Mix (2)`; if that is taken too, it becomes
            // `Mix (3)`.
            val name = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base ($it)" }.first { it.lowercase() !in names }
            // The stored source is cleared; the saved queue gets its new source from readPlaylist.
            save(queue.copy(source = ""), name)
        }
    }

    /**
     * file: uris use java.io directly, while others go through the content resolver, whose null
     * stream becomes IOException.
     */
    fun readDocument(uri: Uri): String =
        (if (uri.scheme == "file") FileInputStream(uri.path.orEmpty()) else context.contentResolver.openInputStream(uri) ?: throw IOException("Không đọc được $uri"))
            .use { it.readBytes().toString(Charsets.UTF_8) }

    /**
     * Mode `wt` truncates, so a shorter playlist leaves no tail of the old text.
     */
    fun writeDocument(uri: Uri, text: String) =
        (if (uri.scheme == "file") FileOutputStream(uri.path.orEmpty()) else context.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("Không ghi được $uri"))
            .use { it.write(text.toByteArray(Charsets.UTF_8)) }

    companion object {
        private const val PLAYLISTS = "playlists"
        private val PLAYLIST_EXTENSIONS = setOf("m3u", "m3u8")

        /**
         * Returns the lowercase text after the last dot, or an empty string when there is no dot:
         * `Mix.M3U8` gives `m3u8`.
         */
        fun extension(name: String): String = name.substringAfterLast('.', "").lowercase()
    }
}
