/*
 * Decides by file extension whether a name is audio; opus is accepted only from Lollipop upward.
 */
package com.zalroria.kplayer

import android.os.Build

object AudioFormats {
    private val base = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
    private val modern = base + "opus"

    fun extensions(sdkInt: Int): Set<String> = if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) modern else base

    /**
     * Matching ignores case: "Song.OPUS" gives "opus", which is accepted only when sdkInt is at
     * least Lollipop.
     */
    fun isAudio(name: String, sdkInt: Int): Boolean = name.substringAfterLast('.', "").lowercase() in extensions(sdkInt)
}
