package com.zalroria.kplayer

/**
 * Holds one row's title, detail, favorite flag and click action, plus nullable callbacks for
 * optional heart, remove, move, open and search actions.
 */
data class MusicRow(
    val title: String,
    val detail: String = "",
    val favorite: Boolean? = null,
    val action: () -> Unit = {},
    val heart: (() -> Unit)? = null,
    val remove: (() -> Unit)? = null,
    val up: (() -> Unit)? = null,
    val down: (() -> Unit)? = null,
    val open: (() -> Unit)? = null,
    val search: (() -> Unit)? = null,
    val canPlay: Boolean = true,
)
