/*
 * Classifies a size by aspect ratio: height over 1.4 times width is PHONE, under 0.8 times is
 * SMALL, otherwise SQUARE, using Long math.
 */
package com.zalroria.kplayer

enum class MainLayoutMode {
    PHONE,
    SQUARE,
    SMALL;

    companion object {
        fun fromSize(width: Int, height: Int): MainLayoutMode =
            when {
                width <= 0 || height <= 0 -> PHONE
                height * 10L > width * 14L -> PHONE
                height * 10L < width * 8L -> SMALL
                else -> SQUARE
            }
    }
}
