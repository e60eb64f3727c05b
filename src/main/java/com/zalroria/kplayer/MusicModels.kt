/*
 * Drops queue tracks whose lowercased relative path is in the given set, while tracks with a blank
 * relative path always stay, then repairs the index and position.
 */
package com.zalroria.kplayer

fun QueueData.withoutDisliked(paths: Set<String>): QueueData {
    val kept = tracks.filter {
        it.relative.isBlank() || it.relative.lowercase() !in paths
    }
    if (kept.size == tracks.size) return this
    val currentTrack = tracks.getOrNull(index)
    val currentIndex = currentTrack?.let { track -> kept.indexOfFirst { it.uri == track.uri } } ?: -1
    val keptBeforeCurrent = tracks.take(index.coerceAtLeast(0)).count {
        it.relative.isBlank() || it.relative.lowercase() !in paths
    }
    return copy(
        tracks = kept,
        index = if (kept.isEmpty()) 0 else currentIndex.takeIf { it >= 0 } ?: keptBeforeCurrent.coerceAtMost(kept.lastIndex),
        source = "",
        title = "Now playing",
        position = currentIndex.takeIf { it >= 0 }?.let { position } ?: 0L,
    )
}
