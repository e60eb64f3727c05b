/*
 * Builds intents that open LegacyPathPickerActivity in folder or file mode and reads the chosen
 * path back from its result intent. The picker is meant for devices where isSupported is true,
 * which is only below API 21.
 */
package com.zalroria.legacypathpicker

import android.content.Context
import android.content.Intent
import android.os.Build

object LegacyPathPicker {
    const val EXTRA_SELECTED_PATH = "com.zalroria.legacypathpicker.selectedPath"
    const val EXTRA_MODE = "mode"
    const val EXTRA_INITIAL_PATH = "initialPath"
    const val EXTRA_EXTENSIONS = "com.zalroria.legacypathpicker.extensions"

    const val MODE_FOLDER = "folder"
    const val MODE_FILE = "file"

    @JvmStatic
    fun isSupported(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP

    @JvmStatic
    @JvmOverloads
    fun folderIntent(context: Context, initialPath: String? = null): Intent =
        Intent(context, LegacyPathPickerActivity::class.java)
            .putExtra(EXTRA_MODE, MODE_FOLDER)
            .putExtra(EXTRA_INITIAL_PATH, initialPath)

    /**
     * The extensions array is always stored as an extra, even when it is empty by default.
     */
    @JvmStatic
    @JvmOverloads
    fun fileIntent(
        context: Context,
        initialPath: String? = null,
        extensions: Array<String> = emptyArray(),
    ): Intent =
        Intent(context, LegacyPathPickerActivity::class.java)
            .putExtra(EXTRA_MODE, MODE_FILE)
            .putExtra(EXTRA_INITIAL_PATH, initialPath)
            .putExtra(EXTRA_EXTENSIONS, extensions)

    /**
     * Prefers the string extra; if it is absent, falls back to the data URI's path, but only for
     * file scheme URIs, so content URIs or a null intent give null.
     */
    @JvmStatic
    fun selectedPath(data: Intent?): String? =
        data?.getStringExtra(EXTRA_SELECTED_PATH)
            ?: data?.data?.takeIf { it.scheme == "file" }?.path
}
