/*
 * Stores a music player's data in SQLite: a metadata cache for scanned files, the scanned library
 * with an index of artists to tracks, favorite artists, liked and disliked track paths, and one
 * saved queue. Library reads and incremental updates first go through ready(), which accepts the
 * stored library only for the same root and upgrades an older artist index in place. Tracks are
 * kept as JSON text and turned back into Track objects with Track.parse. Each real change to
 * favorites or track preferences bumps the single preference_version row in the same transaction.
 * restorePreferences checks that row against the version and timestamp the caller expects before
 * it overwrites anything.
 */
package com.zalroria.kplayer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Schema version 3. onUpgrade and onOpen both rerun onCreate, so every table statement there has
 * to stay repeatable.
 */
class MusicDatabase(context: Context) : SQLiteOpenHelper(context, "kplayer.sqlite", null, 3), Closeable {
    override fun close() = super.close()

    override fun onCreate(db: SQLiteDatabase) {
        // IF NOT EXISTS and INSERT OR IGNORE let onCreate run again on an existing database
        // without failing or duplicating the seed row.
        db.execSQL("CREATE TABLE IF NOT EXISTS metadata(uri TEXT PRIMARY KEY,size INTEGER,modified INTEGER,data TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS library_tracks(path TEXT PRIMARY KEY,data TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS artists(key TEXT PRIMARY KEY,name TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS artist_tracks(artist TEXT,path TEXT,PRIMARY KEY(artist,path))")
        // Holds at most the row id=1. Its revision value tells ready() whether the artist index is
        // current (2) or must be rebuilt (1).
        db.execSQL("CREATE TABLE IF NOT EXISTS library_info(id INTEGER PRIMARY KEY,root TEXT NOT NULL,revision INTEGER NOT NULL)")
        // Artist favorites use an empty title, and updated_utc here holds epoch milliseconds. The
        // liked and disliked tables store text timestamps instead.
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_favorites(kind TEXT,title TEXT,artist TEXT,artist_key TEXT,active INTEGER,updated_utc INTEGER,PRIMARY KEY(kind,title,artist_key))")
        // NOCASE on the key means two paths that differ only in letter case collide on insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS liked_tracks(path TEXT PRIMARY KEY COLLATE NOCASE,updated_utc TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS disliked_tracks(path TEXT PRIMARY KEY COLLATE NOCASE,updated_utc TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS preference_version(id INTEGER PRIMARY KEY,version INTEGER NOT NULL,updated_utc TEXT NOT NULL)")
        // Seeds version 0 so preferenceSnapshot's check(moveToFirst) always finds a row.
        db.execSQL("INSERT OR IGNORE INTO preference_version(id,version,updated_utc) VALUES(1,0,'')")
        db.execSQL("CREATE TABLE IF NOT EXISTS queue(id INTEGER PRIMARY KEY,data TEXT NOT NULL)")
    }
    /**
     * Coming from schema 1, the library_info row is dropped, so ready() returns false and the next
     * updateLibrary rebuilds the whole library.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) { onCreate(db); if (old < 2) db.delete("library_info", null, null) }
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Repairs a database that has the current version number but lacks tables. A missing
        // artist table also clears library_info, which forces a full library rebuild.
        val artistIndexReady = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN ('artists','artist_tracks')", null).use { it.moveToFirst(); it.getInt(0) == 2 }
        val preferenceReady = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='personal_favorites'", null).use { it.moveToFirst() }
        if (!artistIndexReady || !preferenceReady) {
            onCreate(db)
            if (!artistIndexReady) db.delete("library_info", null, null)
        }
    }

    /**
     * Returns true only when row 1 exists with this exact root and revision 1 or 2. For example, a
     * stored root "/a" at revision 1 gets its artist index rebuilt and moved to revision 2 by
     * ready("/a"), while ready("/b") returns false. The early return inside use{} still runs the
     * finally block, so the transaction ends without being marked successful.
     */
    fun ready(root: String): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val revision = db.rawQuery(
                "SELECT revision FROM library_info WHERE id=1 AND root=?",
                arrayOf(root),
            ).use { c -> if (!c.moveToFirst()) return false; c.getInt(0) }
            when (revision) {
                2 -> {} // artist index already built
                1 -> {
                    // rebuild the artist index from the stored tracks
                    db.delete("artist_tracks", null, null)
                    db.delete("artists", null, null)
                    // Rebuilds the index from each stored track's JSON, the same way
                    // replaceLibrary builds it.
                    db.rawQuery("SELECT data FROM library_tracks", null).use { c ->
                        while (c.moveToNext()) indexArtists(db, Track.parse(JSONObject(c.getString(0))))
                    }
                    db.execSQL("UPDATE library_info SET revision=2 WHERE id=1")
                }
                else -> return false
            }
            // Committing here makes the rebuild and the revision bump take effect together.
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Splits the artist field with Track.artists and groups names under Track.key. CONFLICT_IGNORE
     * keeps the first spelling stored for a key and skips a repeated artist-path pair.
     */
    private fun indexArtists(db: SQLiteDatabase, track: Track) {
        Track.artists(track.artist).forEach { artist ->
            val key = Track.key(artist)
            db.insertWithOnConflict("artists", null, ContentValues().apply {
                put("key", key); put("name", artist)
            }, SQLiteDatabase.CONFLICT_IGNORE)
            db.insertWithOnConflict("artist_tracks", null, ContentValues().apply {
                put("artist", key); put("path", track.relative)
            }, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /**
     * A hit needs uri, size and modified all to match, so a file whose size or time changed misses
     * the cache.
     */
    fun cached(uri: String, size: Long, modified: Long): Track? = readableDatabase.rawQuery(
        "SELECT data FROM metadata WHERE uri=? AND size=? AND modified=?",
        arrayOf(uri, size.toString(), modified.toString()),
    ).use { if (it.moveToFirst()) Track.parse(JSONObject(it.getString(0))) else null }

    /**
     * Replaces any earlier entry for the same uri.
     */
    fun cache(track: Track, size: Long, modified: Long) {
        writableDatabase.insertWithOnConflict("metadata", null, ContentValues().apply {
            put("uri", track.uri); put("size", size); put("modified", modified); put("data", track.json().toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Wipes and rebuilds the library in one transaction and stamps root with revision 2. A
     * duplicate relative path makes insertOrThrow throw, which rolls back the whole replacement.
     */
    fun replaceLibrary(root: String, tracks: List<Track>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("artist_tracks", null, null)
            db.delete("artists", null, null)
            db.delete("library_tracks", null, null)
            tracks.forEach { insertLibraryTrack(db, it) }
            db.insertWithOnConflict("library_info", null, ContentValues().apply { put("id", 1); put("root", root); put("revision", 2) }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    private fun insertLibraryTrack(db: SQLiteDatabase, track: Track) {
        // insertOrThrow, unlike the CONFLICT_IGNORE inserts, turns a path collision into an
        // exception.
        db.insertOrThrow("library_tracks", null, ContentValues().apply { put("path", track.relative); put("data", track.json().toString()) })
        indexArtists(db, track)
    }

    /**
     * Applies a scan difference. If ready() fails, it falls back to replaceLibrary with only the
     * added list. Removals run before additions, so a track listed in both is deleted and then
     * inserted again without a key conflict.
     */
    internal fun updateLibrary(root: String, removed: List<Track>, added: List<Track>, presentUris: Set<String>) {
        if (!ready(root)) { replaceLibrary(root, added); return }
        if (removed.isEmpty() && added.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            removed.forEach { track ->
                db.delete("artist_tracks", "path=?", arrayOf(track.relative))
                db.delete("library_tracks", "path=?", arrayOf(track.relative))
                // The metadata cache entry survives when the uri is still present, for example
                // when only the track's library path changed.
                if (!presentUris.contains(track.uri)) db.delete("metadata", "uri=?", arrayOf(track.uri))
            }
            added.forEach { insertLibraryTrack(db, it) }
            // Drops artists left with no tracks. Only removals can leave such artists, since
            // additions never take tracks away.
            if (removed.isNotEmpty()) db.execSQL("DELETE FROM artists WHERE key NOT IN (SELECT artist FROM artist_tracks)")
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Skips the ready() check, so it can return rows stored for a different root.
     */
    fun trackByRelativePath(relative: String): Track? = readableDatabase.rawQuery(
        "SELECT data FROM library_tracks WHERE path=?", arrayOf(relative),
    ).use { if (it.moveToFirst()) Track.parse(JSONObject(it.getString(0))) else null }

    /**
     * Returns an empty list when the stored library belongs to another root or does not exist.
     */
    fun library(root: String): List<Track> {
        if (!ready(root)) return emptyList()
        return readableDatabase.rawQuery("SELECT data FROM library_tracks ORDER BY path", null).use { c ->
            buildList { while (c.moveToNext()) add(Track.parse(JSONObject(c.getString(0)))) }
        }
    }

    /**
     * Inner joins leave out artists with no stored tracks. A favorite row with active=0 counts as
     * not favorite. Favorites come first, then names in case-insensitive order.
     */
    fun artists(root: String): List<Artist> {
        if (!ready(root)) return emptyList()
        val grouped = linkedMapOf<String, Pair<String, MutableList<Track>>>()
        val favorites = HashSet<String>()
        readableDatabase.rawQuery(
            "SELECT a.key,a.name,t.data,COALESCE(f.active,0) FROM artists a " +
                "JOIN artist_tracks r ON r.artist=a.key " +
                "JOIN library_tracks t ON t.path=r.path " +
                "LEFT JOIN personal_favorites f ON f.kind='artist' AND f.title='' AND f.artist_key=a.key",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                val key = c.getString(0)
                // getOrPut keeps the name from the first row seen for each key and appends every
                // joined track.
                grouped.getOrPut(key) { c.getString(1) to mutableListOf() }.second += Track.parse(JSONObject(c.getString(2)))
                if (c.getInt(3) != 0) favorites += key
            }
        }
        return grouped.map { (key, value) -> Artist(value.first, value.second, key in favorites) }
            .sortedWith(compareByDescending<Artist> { it.favorite }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    }

    /**
     * UTC ISO-8601 text with milliseconds, used for version and track-preference timestamps.
     */
    private fun timestamp(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /**
     * Runs inside the caller's transaction, so the bump commits or rolls back with the change it
     * records.
     */
    private fun increment(db: SQLiteDatabase, updatedUtc: String) = db.execSQL(
        "UPDATE preference_version SET version=version+1,updated_utc=? WHERE id=1",
        arrayOf(updatedUtc),
    )

    /**
     * Does nothing when the stored state already matches, so the version moves only on real
     * changes. Unfavoriting writes an active=0 row rather than deleting. A blank key throws
     * IllegalArgumentException before the transaction starts.
     */
    fun favorite(artist: String, active: Boolean) {
        val db = writableDatabase
        val normalized = Track.key(artist); require(normalized.isNotBlank())
        db.beginTransaction()
        try {
            val current = db.rawQuery(
                "SELECT active FROM personal_favorites WHERE kind='artist' AND title='' AND artist_key=?",
                arrayOf(normalized),
            ).use { it.moveToFirst() && it.getInt(0) != 0 }
            if (current != active) {
                val updatedUtc = System.currentTimeMillis()
                // An insert result of -1 throws IllegalStateException, and the transaction then
                // ends without commit.
                check(db.insertWithOnConflict("personal_favorites", null, ContentValues().apply {
                    put("kind", "artist"); put("title", ""); put("artist", artist.trim())
                    put("artist_key", normalized); put("active", if (active) 1 else 0)
                    put("updated_utc", updatedUtc)
                }, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "Không lưu được nghệ sĩ yêu thích." }
                increment(db, timestamp())
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Accepts only relative slash-separated paths with no empty, "." or ".." segment. For example,
     * "a/b.mp3" passes, while "a//b", "a/../b", "/a" and "C:x" fail.
     */
    private fun validRelative(path: String): Boolean =
        path.isNotBlank() && !path.startsWith('/') && !path.startsWith('\\') && '\\' !in path &&
            ':' !in path && path.none { it == '\n' || it == '\r' || it == '\u0000' } &&
            path.split('/').all { it.isNotBlank() && it != "." && it != ".." }

    /**
     * Lowercases with Locale.ROOT so callers can test membership case-insensitively.
     */
    private fun paths(db: SQLiteDatabase, table: String): Set<String> =
        db.rawQuery("SELECT path FROM $table", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(0).lowercase(Locale.ROOT)) }
        }

    fun disliked(): Set<String> = paths(readableDatabase, "disliked_tracks")
    fun liked(): Set<String> = paths(readableDatabase, "liked_tracks")

    /**
     * An invalid path gives 0. A path in both tables reports -1, because disliked is checked
     * first. Each call reads both tables in full.
     */
    fun trackPreference(relative: String): Int {
        if (!validRelative(relative)) return 0
        val key = relative.lowercase(Locale.ROOT)
        return when {
            key in disliked() -> -1
            key in liked() -> 1
            else -> 0
        }
    }

    /**
     * value is -1 for dislike, 0 for neutral and 1 for like. Anything else, or an invalid path,
     * throws before the transaction opens.
     */
    fun setTrackPreference(relative: String, value: Int) {
        require(validRelative(relative) && value in -1..1)
        val db = writableDatabase
        val key = relative.lowercase(Locale.ROOT)
        db.beginTransaction()
        try {
            val liked = paths(db, "liked_tracks")
            val disliked = paths(db, "disliked_tracks")
            // True when the current membership differs from the one requested. For example, a path
            // only in liked with value 1 changes nothing and leaves the version unchanged.
            if (!(key in liked == (value == 1) && key in disliked == (value == -1))) {
                // drop every stored spelling of the path before writing the new state
                listOf("liked_tracks", "disliked_tracks").forEach { table ->
                    db.rawQuery("SELECT path FROM $table", null).use { c ->
                        buildList {
                            while (c.moveToNext()) {
                                val stored = c.getString(0)
                                // Collects the exact stored spellings that match ignoring case, so
                                // each one can be deleted by exact binary match below.
                                if (stored.equals(relative, true)) add(stored)
                            }
                        }
                    }.forEach { stored ->
                        db.delete(table, "path=? COLLATE BINARY", arrayOf(stored))
                    }
                }
                val updatedUtc = timestamp()
                // Stores the path in the caller's spelling. Value 0 only clears both tables.
                if (value != 0) db.insertOrThrow(
                    if (value == 1) "liked_tracks" else "disliked_tracks", null,
                    ContentValues().apply { put("path", relative); put("updated_utc", updatedUtc) },
                )
                // The version row shares the timestamp just written to the preference row.
                increment(db, updatedUtc)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Filters the library by the lowercased disliked set.
     */
    fun visibleLibrary(root: String): List<Track> {
        val hidden = disliked()
        return library(root).filterNot { it.relative.lowercase(Locale.ROOT) in hidden }
    }

    /**
     * Artists whose tracks are all disliked disappear from the result.
     */
    fun visibleArtists(root: String): List<Artist> {
        val hidden = disliked()
        return artists(root).map { artist ->
            artist.copy(tracks = artist.tracks.filterNot { it.relative.lowercase(Locale.ROOT) in hidden })
        }.filter { it.tracks.isNotEmpty() }
    }

    private fun timestampOf(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    /**
     * With numericTime, the millisecond values from personal_favorites are formatted as ISO text,
     * so all three lists share one timestamp format.
     */
    private fun entries(db: SQLiteDatabase, sql: String, numericTime: Boolean = false) =
        JSONArray().also { array -> db.rawQuery(sql, null).use { c -> while (c.moveToNext()) {
            array.put(JSONObject()
                .put("value", c.getString(0))
                .put("updatedUtc", if (numericTime) timestampOf(c.getLong(1)) else c.getString(1)))
        } } }

    /**
     * Reads the version row and all three lists in one transaction, so they describe the same
     * state. The result carries version, updatedUtc, and artists, liked and disliked arrays of
     * value and updatedUtc.
     */
    fun preferenceSnapshot(): JSONObject {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val payload = db.rawQuery("SELECT version,updated_utc FROM preference_version WHERE id=1", null).use { c ->
                check(c.moveToFirst())
                JSONObject().put("version", c.getLong(0)).put("updatedUtc", c.getString(1))
            }
            payload.put("artists", entries(db, "SELECT artist,updated_utc FROM personal_favorites WHERE kind='artist' AND active=1 ORDER BY artist_key", true))
            payload.put("liked", entries(db, "SELECT path,updated_utc FROM liked_tracks ORDER BY path COLLATE NOCASE"))
            payload.put("disliked", entries(db, "SELECT path,updated_utc FROM disliked_tracks ORDER BY path COLLATE NOCASE"))
            db.setTransactionSuccessful()
            return payload
        } finally { db.endTransaction() }
    }

    /**
     * Validates the whole snapshot before touching the database. The version must be a whole,
     * non-negative number no larger than 2^53-1, the largest integer a JSON double holds exactly.
     * The write then replaces all artist favorites and both track tables, and sets the version to
     * the snapshot's own value rather than incrementing it.
     */
    fun restorePreferences(snapshot: JSONObject, expectedVersion: Long, expectedTimestamp: String) {
        val version = snapshot.getDouble("version")
        require(version.isFinite() && version >= 0 && version <= 9_007_199_254_740_991.0 &&
            version % 1.0 == 0.0)
        val appliedVersion = version.toLong()
        val artists = snapshot.getJSONArray("artists")
        val liked = snapshot.getJSONArray("liked"); val disliked = snapshot.getJSONArray("disliked")
        // a path may appear only once across liked and disliked
        val trackPaths = LinkedHashSet<String>()
        for (items in listOf(liked, disliked)) {
            for (index in 0 until items.length()) {
                val value = items.getJSONObject(index).getString("value")
                // Rejects a path repeated in either list, ignoring case. For example, "A/x.mp3" in
                // liked and "a/X.mp3" in disliked fail together.
                require(validRelative(value) && trackPaths.add(value.lowercase(Locale.ROOT)))
            }
        }
        val artistKeys = LinkedHashSet<String>()
        for (index in 0 until artists.length()) {
            val normalized = artists.getJSONObject(index).getString("value").trim()
            // Artist names that trim and key to the same value are rejected as duplicates.
            require(normalized.isNotEmpty() && artistKeys.add(Track.key(normalized)))
        }
        val db = writableDatabase
        db.beginTransaction()
        try {
            val current = db.rawQuery("SELECT version,updated_utc FROM preference_version WHERE id=1", null).use { c ->
                c.moveToFirst() && c.getLong(0) == expectedVersion && c.getString(1) == expectedTimestamp
            }
            // Fails with IllegalStateException when the stored version or timestamp differs from
            // what the caller expected, so a change made since the caller read the data is never
            // overwritten.
            check(current) { "Dữ liệu trên máy đã thay đổi. Hãy đồng bộ lại." }
            // Only artist-kind favorites are cleared, and the snapshot carries only active
            // artists.
            db.delete("personal_favorites", "kind='artist'", null); db.delete("liked_tracks", null, null)
            db.delete("disliked_tracks", null, null)
            // Turns a timestamp back into milliseconds. Text longer than 24 characters is cut to
            // its first 23 and given a trailing Z, so a value with six fractional digits keeps
            // three. Text that cannot be parsed becomes 0.
            fun updatedMillis(value: String) = runCatching {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(if (value.length > 24) "${value.substring(0, 23)}Z" else value)?.time ?: 0L
            }.getOrDefault(0L)
            for (index in 0 until artists.length()) {
                val item = artists.getJSONObject(index)
                val value = item.getString("value").trim()
                db.insertOrThrow("personal_favorites", null, ContentValues().apply {
                    put("kind", "artist"); put("title", ""); put("artist", value)
                    put("artist_key", Track.key(value)); put("active", 1)
                    put("updated_utc", updatedMillis(item.optString("updatedUtc")))
                })
            }
            listOf("liked_tracks" to liked, "disliked_tracks" to disliked).forEach { (table, items) ->
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    db.insertOrThrow(table, null, ContentValues().apply {
                        // Stores the timestamp text as received. A missing updatedUtc becomes an
                        // empty string through optString.
                        put("path", item.getString("value")); put("updated_utc", item.optString("updatedUtc"))
                    })
                }
            }
            // The snapshot's updatedUtc, or an empty string, becomes the new stored timestamp.
            db.execSQL("UPDATE preference_version SET version=?,updated_utc=? WHERE id=1", arrayOf<Any>(appliedVersion, snapshot.optString("updatedUtc")))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Only one queue is kept, under id 1, and each save replaces it.
     */
    fun saveQueue(queue: QueueData) {
        writableDatabase.insertWithOnConflict("queue", null, ContentValues().apply { put("id", 1); put("data", queue.json()) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns null when no queue has been saved yet.
     */
    fun queue(): QueueData? = readableDatabase.rawQuery("SELECT data FROM queue WHERE id=1", null).use { if (it.moveToFirst()) QueueData.parse(it.getString(0)) else null }
}
