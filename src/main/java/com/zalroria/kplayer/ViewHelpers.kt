package com.zalroria.kplayer

import android.content.Context
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat

/** Shows the toolbar's title in the orbitron font; call it after the title is set. */
fun applyOrbitronToToolbar(toolbar: Toolbar) {
    val font = ResourcesCompat.getFont(toolbar.context, R.font.orbitron) ?: return
    for (index in 0 until toolbar.childCount) {
        (toolbar.getChildAt(index) as? TextView)?.takeIf { it.text == toolbar.title }?.typeface = font
    }
}

fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
