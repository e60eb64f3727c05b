/*
 * Drives the two playlist screens over a root of three tagged files whose library is already
 * stored. Helpers lay out list rows so children can be clicked, find action buttons by label, type
 * into the latest name dialog, and answer a pending document request with one file or several. The
 * tests follow saved .m3u8 files and PlayerHub's queue through create, import, play, delete,
 * backup, add, reorder, rename and copy. They also cover a queue bound to a playlist, hidden
 * disliked tracks, refused renames, and a screen recreated mid-request.
 */
package com.zalroria.kplayer

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.DragEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Jobs 8 and 9: the playlist list and a playlist's details, through their screens. */
@RunWith(RobolectricTestRunner::class)
class PlaylistScreensTest {
    private val app get() = TestKit.app
    private lateinit var root: File
    private lateinit var storage: MusicStorage

    @Before fun library() {
        TestKit.reset()
        root = TestKit.library("a.opus" to "A|X", "b.opus" to "B|Y", "c.opus" to "C|Z")
        storage = MusicStorage(app).apply { choose(Uri.fromFile(root), 0) }
        // The library is stored first, so tracks the screens read resolve against known root
        // files.
        MusicDatabase(app).use { it.replaceLibrary(storage.rootUri, tracks()) }
    }

    private fun tracks() = storage.scan(storage.root(), null, AtomicBoolean()) { _, _, _ -> }
    private fun detail(source: String) = Robolectric.buildActivity(PlaylistDetailActivity::class.java, Intent().putExtra("source", source)).setup()
        .also { TestKit.settle() }
    private fun lists() = File(root, "playlists").list().orEmpty().sorted()
    private fun text(name: String) = File(root, "playlists/$name").readText()
    /**
     * Populating the items lays out the rows, so getChildAt returns views.
     */
    private fun list(a: Activity) = a.findViewById<ListView>(R.id.music_list).also { shadowOf(it).populateItems() }
    private fun row(a: Activity, i: Int, id: Int = 0) = list(a).getChildAt(i).let { if (id == 0) it else it.findViewById(id) }.performClick()
    private fun button(a: Activity, label: String) = a.findViewById<ViewGroup>(R.id.music_actions).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) as MaterialButton }.first { it.text == label } }.performClick()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /** Types [name] into the showing name dialog and presses its positive button; returns whether it closed. */
    private fun answer(name: String? = null): Boolean {
        TestKit.settle(1); val d = dialog()
        name?.let { TestKit.views(d.window!!.decorView, EditText::class.java).first().setText(it) }
        d.getButton(Dialog.BUTTON_POSITIVE).performClick(); TestKit.settle()
        return !d.isShowing
    }
    private fun pick(a: Activity, vararg files: File) {
        val request = shadowOf(a).nextStartedActivityForResult
        val data = Intent().setData(Uri.fromFile(files[0]))
        // With more than one file, the result also carries a clip of every file, the first
        // included.
        if (files.size > 1) data.clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, data); TestKit.settle()
    }
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    @Test fun playlistsScreenListsCreatesOpensPlaysDeletesAndBacksUp() {
        storage.save(QueueData(tracks().take(2)), "Mix")
        val a = Robolectric.buildActivity(PlaylistActivity::class.java, fromMainMenu(R.id.menu_playlist)).setup().get(); TestKit.settle()
        assertEquals(1, list(a).adapter.count)

        button(a, "Tạo mới"); TestKit.settle()
        // A blank name keeps the dialog open; Road closes it, creates the file and opens its
        // details.
        assertTrue(!answer("  ") && answer("Road"))
        assertEquals(listOf("Mix.m3u8", "Road.m3u8"), lists())
        assertEquals(Uri.fromFile(File(root, "playlists/Road.m3u8")).toString(), started(a).getStringExtra("source"))

        val outside = File(app.filesDir, "in/trip.m3u8").apply { parentFile!!.mkdirs(); writeText("#EXTM3U\nc.opus\n") }
        button(a, "Mở M3U"); assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).peekNextStartedActivityForResult().intent.action)
        pick(a, outside); answer("Trip")
        assertEquals(PlaylistDetailActivity::class.java.name, started(a).component!!.className)
        // The imported entry c.opus is written as ../c.opus, relative to the playlists folder.
        assertTrue(text("Trip.m3u8").endsWith("\n../c.opus\n"))

        row(a, 0, R.id.row_play); TestKit.settle(); TestKit.runServices()
        val mix = Uri.fromFile(File(root, "playlists/Mix.m3u8")).toString()
        assertEquals(listOf("A", "B"), PlayerHub.queue.tracks.map { it.title })
        // Playing a row binds the queue to that playlist's source.
        assertEquals(mix, PlayerHub.queue.source)
        row(a, 0); assertEquals(mix, started(a).getStringExtra("source"))

        row(a, 0, R.id.row_remove); answer(); TestKit.settle()
        assertEquals(listOf("Road.m3u8", "Trip.m3u8"), lists())
        // Deleting the bound playlist clears the queue's source.
        assertEquals("", PlayerHub.queue.source)
        assertEquals(2, list(a).adapter.count)

        val backup = File(app.filesDir, "backup.json")
        // Menu item 71 asks for a document to create, and the backup is written there.
        shadowOf(a).clickMenuItem(71); assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(a).peekNextStartedActivityForResult().intent.action)
        pick(a, backup)
        assertTrue(backup.readText().contains("Trip"))
        shadowOf(a).clickMenuItem(72); pick(a, backup); answer(); TestKit.settle()
        // Menu item 72 restores from the picked file. Names already taken get (2) copies beside
        // them.
        assertEquals(listOf("Road (2).m3u8", "Road.m3u8", "Trip (2).m3u8", "Trip.m3u8"), lists())
        assertEquals(4, list(a).adapter.count)
    }

    @Test fun detailScreenAddsPlaysEditsRenamesAndCopiesKeepingTheBoundQueueInStep() {
        val source = storage.save(QueueData(tracks()), "Mix").source
        val a = detail(source).get()
        assertEquals("Mix", a.supportActionBar!!.title)
        // Menu item 0 plays the whole playlist and binds the queue to it.
        shadowOf(a).clickMenuItem(0); TestKit.settle(); TestKit.runServices()
        assertEquals(source, PlayerHub.queue.source)
        fun titles() = PlayerHub.queue.tracks.map { it.display }

        val d = File(app.filesDir, "new/d.opus").also { TestKit.opus(it, "D|W") }
        val e = File(app.filesDir, "new/e.opus").also { TestKit.opus(it, "E|W") }
        button(a, a.getString(R.string.add_audio_tracks)); pick(a, d, e); TestKit.settle()
        assertEquals(listOf("A", "B", "C", "D", "E"), titles())
        assertEquals("W", PlayerHub.queue.tracks[3].artist)
        assertEquals("W", list(a).getChildAt(3).findViewById<TextView>(R.id.row_detail).text.toString())
        // Picked files from outside the root are appended as full file URIs, and the queue shows
        // their tagged artist.
        assertTrue(text("Mix.m3u8").endsWith("../c.opus\n${Uri.fromFile(d)}\n${Uri.fromFile(e)}\n"))

        row(a, 0, R.id.row_remove); TestKit.settle()
        val l = list(a)
        // The drag carries row 0, which is B once A is removed, and drops it just inside row 2, so
        // B, C, D, E becomes C, D, B, E.
        val drop = DragEventBuilder.newBuilder().setLocalState(0).setY(l.getChildAt(2).top + 1f)
        listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP).forEach { l.dispatchDragEvent(drop.setAction(it).build()) }
        TestKit.settle()
        assertEquals(listOf("C", "D", "B", "E"), titles())
        assertEquals(4, list(a).adapter.count)

        row(a, 1); TestKit.settle(); TestKit.runServices()
        assertEquals(1, PlayerHub.queue.index)
        // Menu item 1 renames the playlist; the bound queue follows with the new title and source.
        shadowOf(a).clickMenuItem(1); answer("Trip")
        assertEquals(listOf("Trip.m3u8"), lists())
        assertEquals("Trip" to Uri.fromFile(File(root, "playlists/Trip.m3u8")).toString(), PlayerHub.queue.let { it.title to it.source })
        // Menu item 2 copies the playlist under the default name, and the screen switches to the
        // copy.
        shadowOf(a).clickMenuItem(2); TestKit.settle(); answer()
        assertEquals(listOf("Playlist 1.m3u8", "Trip.m3u8"), lists())
        assertEquals(text("Trip.m3u8"), text("Playlist 1.m3u8"))
        assertEquals("Playlist 1", a.supportActionBar!!.title)
    }

    @Test fun detailHidesDislikedTracksButEditsAndPlaysTheRightOnes() {
        val source = storage.save(QueueData(tracks()), "Mix").source
        MusicDatabase(app).use { it.setTrackPreference("A.OPUS", -1) }
        val a = detail(source).get()
        // The disliked a.opus is hidden, so only B and C are shown.
        assertEquals(2, list(a).adapter.count)
        row(a, 1); TestKit.settle(); TestKit.runServices()
        // Row 1 is C, and playing it starts on C, not on the hidden A's position.
        assertEquals("C", PlayerHub.queue.let { it.tracks[it.index].title })
        row(a, 0, R.id.row_remove); TestKit.settle()
        // Row 0 is B, so B is removed and the hidden a.opus stays in the file.
        assertEquals("#EXTM3U\n../a.opus\n../c.opus\n", text("Mix.m3u8"))
    }

    @Test fun boundQueueFollowsItsOwnPlaylistOnlyRefusedEditsChangeNothingAndABusyPickIsReplayed() {
        val mix = storage.save(QueueData(tracks()), "Mix").source
        storage.save(QueueData(tracks().take(1)), "Other")
        val a = detail(mix).get()
        row(a, 1); TestKit.settle(); TestKit.runServices()
        row(a, 0, R.id.row_remove); TestKit.settle()
        // Removing A while B plays keeps B playing at the new index 0.
        assertEquals(listOf("B", "C") to 0, PlayerHub.queue.let { q -> q.tracks.map { it.title } to q.index })
        shadowOf(a).clickMenuItem(1); answer("other")
        // other clashes with Other regardless of case, so the dialog stays open and no file
        // changes.
        assertTrue(dialog().isShowing)
        assertEquals(listOf("Mix.m3u8", "Other.m3u8"), lists())

        val p = Robolectric.buildActivity(PlaylistActivity::class.java).setup()
        // The screen is paused and resumed between the request and the pick, and the backup is
        // still written.
        TestKit.settle(); shadowOf(p.get()).clickMenuItem(71); p.pause().resume()
        val backup = File(app.filesDir, "b.json"); pick(p.get(), backup)
        assertTrue(backup.readText().contains("Other"))
        row(p.get(), 1, R.id.row_remove); answer(); TestKit.settle()
        assertEquals(listOf("Mix.m3u8"), lists())
        // Deleting another playlist leaves the queue bound to Mix.
        assertEquals(mix to "Mix", PlayerHub.queue.let { it.source to it.title })
    }

    @Test fun recreatedDetailKeepsTheRenamedPlaylistAndAPendingAdd() {
        val c = detail(storage.save(QueueData(tracks().take(1)), "Mix").source)
        shadowOf(c.get()).clickMenuItem(1); answer("Trip")
        button(c.get(), c.get().getString(R.string.add_audio_tracks))
        // The add request is left pending while the screen is recreated.
        c.recreate(); TestKit.settle()
        assertEquals("Trip", c.get().supportActionBar!!.title)
        pick(c.get(), File(root, "b.opus")); TestKit.settle()
        // After recreation, the pick still lands in the renamed Trip, as a full file URI even
        // though b.opus lies in the root.
        assertEquals("#EXTM3U\n../a.opus\n${Uri.fromFile(File(root, "b.opus"))}\n", text("Trip.m3u8"))
    }
}
