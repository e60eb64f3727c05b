/*
 * Holds one track's metadata, stores it to JSON and reads it back, and gives display names that
 * fall back to the file name.
 */
package com.zalroria.kplayer

import org.json.JSONObject

data class Track(val uri: String, val name: String, val title: String = "", val artist: String = "", val album: String = "", val duration: Long = 0, val relative: String = "") {
    val display: String get() = title.ifBlank { name }
    /**
     * If either title or artist is blank, the file name is used, e.g. title "Song" with artist ""
     * gives name.
     */
    val remoteTitle: String get() = if (title.isBlank() || artist.isBlank()) name else "$title - $artist"

    fun json(): JSONObject = JSONObject()
        .put("uri", uri).put("name", name).put("title", title)
        .put("artist", artist).put("album", album).put("duration", duration).put("relative", relative)

    companion object {
        // Only uri is required. Missing fields become empty strings or 0.
        fun parse(o: JSONObject) = Track(o.getString("uri"), o.optString("name"), o.optString("title"), o.optString("artist"), o.optString("album"), o.optLong("duration"), o.optString("relative"))
        fun artists(text: String): List<String> {
            // Splits on &, ; and commas, trims each part, drops empty ones and removes
            // case-insensitive duplicates, keeping the first spelling, e.g. "A & b, a" gives [A,
            // b]. If nothing remains, a fixed label is returned.
            val values = text.split('&',';',',').map(String::trim).filter(String::isNotEmpty).distinctBy(::key)
            return if (values.isEmpty()) listOf("Không rõ nghệ sĩ") else values
        }
        fun key(text: String) = text.trim().uppercase()
    }
}
