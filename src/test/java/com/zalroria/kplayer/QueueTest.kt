/*
 * Drives the play queue end to end in Robolectric. The first test builds a four-track library,
 * loads it into PlayerHub and works QueueActivity's rows, drag target, shuffle and
 * save-as-playlist controls. It then checks that a restarted PlaybackService restores the saved
 * queue. The second test sends edits through PlayKit.cmd and PlaybackService.execute to check that
 * the active index follows the playing track and that a pending edit makes other edits wait. Each
 * action is followed by runServices or TestKit.settle because commands reach the service as
 * started intents and their results land later.
 */
package com.zalroria.kplayer

import android.content.DialogInterface
import android.net.Uri
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalroria.kplayer.PlayKit.cmd
import com.zalroria.kplayer.PlayKit.songs
import com.zalroria.kplayer.PlayKit.state
import com.zalroria.kplayer.TestKit.app
import com.zalroria.kplayer.TestKit.runServices
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class QueueTest {
    @Test
    fun queueScreenSelectsRemovesMovesShufflesAndSavesAsPlaylist() {
        TestKit.reset()
        // Four files, Rock/t1.opus to Rock/t4.opus, tagged with titles T1 to T4 and artist A; the
        // spread passes the pair array as the vararg.
        val dir = TestKit.library(*(1..4).map { "Rock/t$it.opus" to "T$it|A" }.toTypedArray())
        val storage = MusicStorage(app).apply { choose(Uri.fromFile(dir), 0) }
        val tracks = storage.scan(storage.root(), null, AtomicBoolean()) { _, _, _ -> }
        MusicDatabase(app).use { it.replaceLibrary(storage.rootUri, tracks) }
        // runServices delivers the service start that load requested, so the queue is live before
        // the screen is built.
        PlayerHub.load(app, QueueData(tracks)); runServices()
        val screen = Robolectric.buildActivity(QueueActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.music_list)
        // A null convertView builds a fresh row on each call, so every read shows the adapter's
        // current state rather than a recycled view.
        fun row(i: Int) = list.adapter.getView(i, null, list)
        fun titles() = (0 until list.adapter.count).map { row(it).findViewById<TextView>(R.id.row_title).text.toString() }
        assertEquals(listOf("▶ T1", "T2", "T3", "T4"), titles())
        assertEquals(screen.getString(R.string.now_playing), screen.supportActionBar!!.title)
        row(2).performClick(); runServices()
        assertEquals(listOf("T1", "T2", "▶ T3", "T4"), titles())
        // Removing T1, which is not playing, keeps T3 active and the marker on it.
        row(0).findViewById<View>(R.id.row_remove).performClick(); runServices()
        assertEquals(listOf("T2", "▶ T3", "T4"), titles())
        // Local state 1 is the index of the dragged row, which is ▶ T3 after the removal; y alone
        // chooses the drop target.
        fun drag(action: Int, y: Int) = list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(1).setY(y.toFloat()).setX(5f).build())
        drag(DragEvent.ACTION_DRAG_STARTED, 0)
        // Dropping on the vertical centre of child 2 (T4) moves T3 from index 1 to the end, and T3
        // stays active.
        drag(DragEvent.ACTION_DROP, list.getChildAt(2).let { it.top + it.height / 2 }); runServices()
        assertEquals(listOf("T2", "T4", "▶ T3"), titles())
        screen.findViewById<View>(R.id.shuffle_songs).performClick(); runServices()
        // Shuffle keeps the active track at the top and only reorders the rest, so the set of
        // titles is unchanged.
        assertEquals("▶ T3", titles()[0])
        assertEquals(setOf("▶ T3", "T2", "T4"), titles().toSet())
        screen.findViewById<View>(R.id.save_queue_playlist).performClick(); TestKit.settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.findViewById<EditText>(R.id.playlist_name)!!
        assertEquals("Playlist 1", field.text.toString())
        // A blank name sets an error on the field, and the dialog stays open instead of saving.
        field.setText(" "); dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(screen.getString(R.string.enter_playlist_name), field.error)
        assertTrue(dialog.isShowing)
        field.setText("Mix"); dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); TestKit.settle(); runServices()
        // Saving writes playlists/Mix.m3u8 inside the library folder, and the queue's source
        // switches to that file.
        assertEquals(File(dir, "playlists/Mix.m3u8").path, Uri.parse(PlayerHub.queue.source).path)
        assertEquals(listOf("Mix", "T3"), listOf(PlayerHub.queue.title, PlayerHub.queue.tracks[0].title))
        assertEquals("Mix", screen.supportActionBar!!.title)
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertTrue(screen.isFinishing)
        val bound = PlayerHub.queue
        TestKit.destroyService(PlaybackService::class.java); TestKit.settle(); cmd("restore"); TestKit.settle()
        // Position is zeroed on both sides, so the restored queue must match the bound one in
        // everything except playback position.
        assertEquals(bound.copy(position = 0), PlayerHub.queue.copy(position = 0))
    }

    @Test
    fun editsFollowTheActiveTrackAndWaitForEachOther() {
        TestKit.reset()
        val t = songs(4)
        PlayerHub.load(app, QueueData(t, index = 1)); runServices()
        fun edit(name: String, index: Int, to: Int = 0) = cmd(name, JSONObject().put("index", index).put("to", to))
        fun queue() = PlayerHub.queue.tracks.map { t.indexOf(it) } to PlayerHub.queue.index
        // Start [0,1,2,3] with index 1; moving 1 to 3 gives [0,2,3,1], and the index follows track
        // 1 to 3.
        edit("move", 1, 3); assertEquals(listOf(0, 2, 3, 1) to 3, queue())
        edit("move", 0, 3); assertEquals(listOf(2, 3, 1, 0) to 2, queue())
        // Removing a row before the active one lowers the index: [3,1,0], index 1.
        edit("remove", 0); assertEquals(listOf(3, 1, 0) to 1, queue())
        // Removing the active track leaves index 1 on the next track, 0, and playback carries on
        // with it as T1 - A.
        edit("remove", 1); assertEquals(listOf(3, 0) to 1, queue())
        assertEquals(listOf(true, "T1 - A"), state("playing", "track"))
        // While paused, removing the active last row clamps the index to 0, and playback stays
        // stopped.
        cmd("pause"); edit("remove", 1); assertEquals(listOf(3) to 0, queue())
        assertEquals(listOf(false, 0), state("playing", "index"))
        edit("remove", 0); assertEquals(emptyList<Int>() to -1, queue())
        assertEquals(listOf(false, -1), state("hasTrack", "index"))

        PlayerHub.load(app, QueueData(t)); runServices()
        val service = PlaybackService.instance!!
        val one = JSONObject().put("index", 0).put("to", 1)
        // The first remove is accepted with a null answer; while it is pending, move and
        // shuffle_queue get the busy message and load gets queue_busy.
        assertNull(service.execute("remove", one))
        assertEquals("Đang cập nhật danh sách.", service.execute("move", one))
        assertEquals("Đang cập nhật danh sách.", service.execute("shuffle_queue", one))
        assertEquals("queue_busy", service.execute("load", JSONObject().put("queue", QueueData(t).json())))
        TestKit.settle()
        // After settling, only the remove has been applied: [1,2,3] with index 0.
        assertEquals(listOf(1, 2, 3) to 0, queue())
        assertNull(service.execute("move", one))
        assertNull(service.execute("next", JSONObject()))
        TestKit.settle()
        // Only one order matches this result: next moves play from track 1 at index 0 to track 2
        // at index 1, then the move of 0 to 1 gives [2,1,3] and carries track 2 to index 0.
        assertEquals(listOf(2, 1, 3) to 0, queue())
        assertEquals("T3 - A", state("track")[0])
    }
}
