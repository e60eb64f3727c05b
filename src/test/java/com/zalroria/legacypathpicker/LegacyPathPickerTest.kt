/*
 * Exercises LegacyPathPickerActivity only through its views and dialogs. A fixed tree under
 * filesDir/pick is browsed in folder mode and in file mode with an extension filter. A third test
 * checks that refused or failed actions leave the picker where it was. start builds the activity
 * from a LegacyPathPicker intent and settles; helpers read the listed entries and the path label,
 * and results come back through LegacyPathPicker.selectedPath. Write permission is granted only
 * where a test needs it, so creating a folder is refused until then.
 */
package com.zalroria.legacypathpicker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.zalroria.kplayer.TestKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Job 18: the legacy folder and file picker, browsed through its own views. */
@RunWith(RobolectricTestRunner::class)
class LegacyPathPickerTest {
    /**
     * Empty files: b.m3u8 and a.mp3 at the top, x.m3u8 in Zed and y.txt in Alpha.
     */
    private val top = File(TestKit.app.filesDir, "pick").apply {
        listOf("b.m3u8", "a.mp3", "Zed/x.m3u8", "Alpha/y.txt").forEach { File(this, it).apply { parentFile!!.mkdirs(); writeText("") } }
    }

    private fun start(intent: Intent) = Robolectric.buildActivity(LegacyPathPickerActivity::class.java, intent).setup().also { TestKit.settle() }
    /**
     * Labels are the adapter items' toString, with folders prefixed by 📁.
     */
    private fun shown(a: Activity) = a.findViewById<ListView>(R.id.lpp_entries).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }
    private fun path(a: Activity) = a.findViewById<TextView>(R.id.lpp_path).text.toString()
    private fun open(a: Activity, i: Int) { shadowOf(a.findViewById<ListView>(R.id.lpp_entries)).performItemClick(i); TestKit.settle() }
    /**
     * One settle round shows the dialog; its view must be the EditText itself, and the positive
     * button submits the typed text.
     */
    private fun dialog(text: String): AlertDialog {
        TestKit.settle(1)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(d).view as EditText).setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TestKit.settle()
        return d
    }

    @Test fun foldersBrowseCreateAndSelect() {
        shadowOf(TestKit.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = start(LegacyPathPicker.folderIntent(TestKit.app, top.path)).get()
        // Folder mode lists only folders, Alpha before Zed, and hides files.
        assertEquals(listOf("📁 Alpha", "📁 Zed"), shown(a))
        open(a, 1); assertEquals(File(top, "Zed").path, path(a))
        a.findViewById<View>(R.id.lpp_up).performClick(); TestKit.settle()
        assertEquals(top.path, path(a))
        // Back retraces the visited folders in reverse, so it returns to Zed rather than to the
        // parent of top.
        a.onBackPressed(); TestKit.settle(); assertEquals(File(top, "Zed").path, path(a))
        a.onBackPressed(); TestKit.settle(); assertEquals(top.path, path(a))

        a.findViewById<View>(R.id.lpp_open_path).performClick(); dialog(File(top, "Alpha").path)
        assertEquals(File(top, "Alpha").path, path(a))
        a.findViewById<View>(R.id.lpp_create_folder).performClick()
        // A name containing a separator is refused, and the dialog stays open.
        assertTrue(dialog("x/y").isShowing)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // The new folder is made inside Alpha, and the picker moves into it.
        a.findViewById<View>(R.id.lpp_create_folder).performClick(); dialog("New")
        assertTrue(File(top, "Alpha/New").isDirectory)
        assertEquals(File(top, "Alpha/New").path, path(a))

        a.findViewById<View>(R.id.lpp_select).performClick(); TestKit.settle()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(File(top, "Alpha/New").path, LegacyPathPicker.selectedPath(shadowOf(a).resultIntent))
    }

    @Test fun filesAreFilteredByExtensionAndReturned() {
        val a = start(LegacyPathPicker.fileIntent(TestKit.app, top.path, arrayOf("M3U8"))).get()
        // b.m3u8 matches the "M3U8" filter, so extensions compare without case. a.mp3 is hidden,
        // while folders are listed whatever they hold, such as Alpha with only y.txt.
        assertEquals(listOf("📁 Alpha", "📁 Zed", "b.m3u8"), shown(a))
        open(a, 2)
        // Tapping a file opens a dialog whose first item returns that file.
        ShadowAlertDialog.getLatestAlertDialog().listView.let { it.performItemClick(it, 0, 0) }; TestKit.settle()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(File(top, "b.m3u8").path, LegacyPathPicker.selectedPath(shadowOf(a).resultIntent))
    }

    @Test fun refusalsAndErrorsKeepThePickerWhereItWas() {
        val c = start(LegacyPathPicker.fileIntent(TestKit.app, File(top, "missing").path)); val a = c.get()
        // A missing start folder falls back to external storage.
        assertEquals(Environment.getExternalStorageDirectory().path, path(a))
        a.findViewById<View>(R.id.lpp_open_path).performClick(); dialog(top.path)
        // Opening a missing folder reports it unreadable and keeps the picker on top.
        a.findViewById<View>(R.id.lpp_open_path).performClick(); dialog(File(top, "missing").path)
        fun status() = a.findViewById<TextView>(R.id.lpp_status).text.toString()
        assertEquals(a.getString(R.string.lpp_storage_folder_unreadable, File(top, "missing").path) to top.path, status() to path(a))
        a.findViewById<View>(R.id.lpp_create_folder).performClick()
        // Without write permission, creating a folder only sets the status text.
        assertEquals(a.getString(R.string.lpp_storage_write_required), status())
        // Pausing and resuming after the grant lets the picker see the new permission.
        shadowOf(TestKit.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); c.pause().resume(); TestKit.settle()
        a.findViewById<View>(R.id.lpp_create_folder).performClick(); dialog("Zed")
        assertEquals(a.getString(R.string.lpp_folder_exists), status())
        // b.m3u8 is deleted after the listing, so its row, index 3 after Alpha, Zed and a.mp3, now
        // points at a missing file.
        File(top, "b.m3u8").delete(); open(a, 3)
        ShadowAlertDialog.getLatestAlertDialog().listView.let { it.performItemClick(it, 0, 0) }; TestKit.settle()
        assertEquals(a.getString(R.string.lpp_storage_file_unreadable, File(top, "b.m3u8").path), status())
        // The first entry of the locations dialog goes to external storage.
        a.findViewById<View>(R.id.lpp_locations).performClick(); TestKit.settle()
        ShadowAlertDialog.getLatestAlertDialog().listView.let { it.performItemClick(it, 0, 0) }; TestKit.settle()
        assertEquals(Environment.getExternalStorageDirectory().path, path(a))
        // The first two backs step to top and then to external storage; the third has no earlier
        // folder and finishes with RESULT_CANCELED.
        a.onBackPressed(); TestKit.settle(); a.onBackPressed(); TestKit.settle(); a.onBackPressed()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }
}
