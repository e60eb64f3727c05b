// Stand-in for the unavailable huynguyen.hlibs library: picks the app language through AppCompatDelegate.
package huynguyen.hlibs.android.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class LanguageSelectorDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setItems(NAMES) { _, which ->
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(TAGS[which]))
        }.create()

    companion object {
        private val NAMES = arrayOf("English", "Tiếng Việt")
        private val TAGS = arrayOf("en", "vi")

        fun show(fragmentManager: FragmentManager) = LanguageSelectorDialog().show(fragmentManager, "language")
    }
}
