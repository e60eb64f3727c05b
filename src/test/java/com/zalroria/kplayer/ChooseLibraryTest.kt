/*
 * Robolectric tests for picking the library folder. The picker is answered with a file: uri, which
 * must become the stored root, be scanned into MusicDatabase and hide the library gate. pick()
 * clicks the button and answers the tree picker, and opened() waits for the gate to go. The cancel
 * test presses the scan dialog's cancel button while holding MusicActivity's static
 * libraryScanLock.
 */
package com.zalroria.kplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalroria.kplayer.PlayKit.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 2: the picker's folder becomes the root, is scanned into MusicDatabase and the gate hides; a cancelled scan stores nothing. */
@RunWith(RobolectricTestRunner::class)
class ChooseLibraryTest {
    @Before fun setUp() = TestKit.reset()

    private fun pick(folder: File): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestKit.settle()
        main.findViewById<View>(R.id.choose_library).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder)))
        return main
    }

    private fun opened(main: MainActivity) = until { main.findViewById<View>(R.id.library_gate).visibility == View.GONE }
    private fun library(root: String) = MusicDatabase(TestKit.app).use { it.library(root) }

    @Test
    fun chosenFolderIsIndexedAndOpensThePlayer() {
        // Five opus files are set up. Only the top-level playlists folder is skipped, so
        // Pop/playlists/c.opus is indexed and four are counted, and notes.txt is not audio.
        val folder = TestKit.library("Rock/Deep/a.opus" to "A|X", "b.opus" to "B|Y", "B/b.opus" to "B|Y", "playlists/p.opus" to "P|Z", "Pop/playlists/c.opus" to "C|Z")
        File(folder, "notes.txt").writeText("x")
        val main = pick(folder)
        opened(main)
        // The dialog's final count shows four of four files read.
        assertEquals("4 / 4", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.scan_count).text.toString())
        val root = MusicStorage(main).rootUri
        assertEquals(Uri.fromFile(folder).toString(), root)
        // The expected order is plain string order of the paths, where uppercase sorts first, so
        // `b.opus` comes last.
        assertEquals(listOf("B/b.opus" to "B", "Pop/playlists/c.opus" to "C", "Rock/Deep/a.opus" to "A", "b.opus" to "B"), library(root).map { it.relative to it.title })
        assertEquals(View.GONE, main.findViewById<View>(R.id.library_gate).visibility)
        // After a scan, the player service is started with a `restore` command.
        assertEquals("restore", shadowOf(TestKit.app).nextStartedService.getStringExtra("command"))
    }

    @Test
    fun cancelledScanStoresNothingAndOpensThePlayer() {
        val folder = TestKit.library("a.opus" to "A|X")
        // The lock is read by reflection from the static field.
        val lock = MusicActivity::class.java.getDeclaredField("libraryScanLock").apply { isAccessible = true }.get(null)
        val main = synchronized(lock) {
            pick(folder).also {
                until { ShadowDialog.getLatestDialog() != null }
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            }
        }
        opened(main)
        assertEquals(View.GONE, main.findViewById<View>(R.id.library_gate).visibility)
        // A cancelled scan stores no tracks, and the root is not marked ready.
        assertTrue(library(MusicStorage(main).rootUri).isEmpty())
        assertFalse(MusicDatabase(main).use { it.ready(Uri.fromFile(folder).toString()) })
    }
}
