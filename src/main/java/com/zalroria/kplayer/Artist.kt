/*
 * Immutable record grouping an artist's name, tracks and favorite flag.
 */
package com.zalroria.kplayer

data class Artist(val name: String, val tracks: List<Track>, val favorite: Boolean)
