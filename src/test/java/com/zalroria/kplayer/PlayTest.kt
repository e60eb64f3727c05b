/*
 * Tests playback through PlayerHub and PlaybackService. PlayKit makes ten-second test tracks,
 * sends commands and runs pending services, reads state keys, and moves the main looper's clock
 * forward. Its MediaKeys shadow sends a controller's media button into the service's live session.
 * The first test drives play, pause, next, previous, shuffle, repeat, volume, seek and the
 * notification actions, then destroys the service and restores the saved state. The second test
 * checks how repeat modes and shuffle choose the next track and how volume is clamped.
 */
package com.zalroria.kplayer

import android.app.NotificationManager
import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.media.session.MediaButtonReceiver
import com.zalroria.kplayer.PlayKit.advance
import com.zalroria.kplayer.PlayKit.cmd
import com.zalroria.kplayer.PlayKit.mainScreen
import com.zalroria.kplayer.PlayKit.songs
import com.zalroria.kplayer.PlayKit.state
import com.zalroria.kplayer.TestKit.app
import com.zalroria.kplayer.TestKit.runServices
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaController
import java.io.File
import java.time.Duration

/** Shared by PlayTest, QueueTest and LikeTest. */
object PlayKit {
    /**
     * Each song is a real tagged file with a duration of 10_000, so advancing 11 seconds passes
     * its end.
     */
    fun songs(n: Int) = (1..n).map { val f = File(app.filesDir, "q/t$it.opus"); Track(TestKit.opus(f, "T$it|A").toString(), f.name, "T$it", "A", duration = 10_000) }
    fun cmd(name: String, args: JSONObject = JSONObject()) { PlayerHub.command(app, name, args); runServices() }
    fun state(vararg keys: String) = keys.map { PlayerHub.state.get(it) }
    fun mainScreen(): MainActivity {
        // The update check is marked as done just now before the screen starts.
        app.getSharedPreferences("app_update_check", 0).edit().putLong("last_check_time", System.currentTimeMillis()).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    /**
     * This waits up to 300 one-step settles and does not fail by itself; the caller's assertions
     * decide.
     */
    fun until(done: () -> Boolean) = repeat(300) { if (!done()) TestKit.settle(1) }
    /**
     * Idling the looper for s seconds moves playback time forward.
     */
    fun advance(s: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); TestKit.settle(5) }

    /** Stands in for the system's media-session service: a controller's media button reaches the live session. */
    @Implements(MediaController::class)
    class MediaKeys : ShadowMediaController() {
        @Implementation
        protected fun dispatchMediaButtonEvent(key: KeyEvent): Boolean {
            // The session is taken by reflection from the running PlaybackService.instance, so the
            // service must already be started.
            val compat = PlaybackService::class.java.getDeclaredField("session").apply { isAccessible = true }.get(PlaybackService.instance) as MediaSessionCompat
            // The key is wrapped in an ACTION_MEDIA_BUTTON intent and handed to the platform
            // session's hidden dispatchMediaButton method.
            MediaSession::class.java.getDeclaredMethod("dispatchMediaButton", RemoteUserInfo::class.java, Intent::class.java).apply { isAccessible = true }
                .invoke(compat.mediaSession, RemoteUserInfo("x", 0, 0), Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key))
            return true
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayKit.MediaKeys::class])
class PlayTest {
    @Test
    fun playsFromMainScreenNotificationAndMediaButtonsAndRestores() {
        TestKit.reset()
        fun mediaButton() = app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver::class.java)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        mediaButton(); TestKit.settle(5); runServices()
        // A media button with nothing loaded starts nothing, and the queue stays empty.
        assertEquals(listOf(false, 0), state("playing", "count"))
        PlayerHub.load(app, QueueData(songs(3)))
        runServices()
        assertEquals(listOf(true, 0, 3), state("playing", "index", "count"))
        val main = mainScreen()
        fun click(id: Int) { main.findViewById<View>(id).performClick(); runServices() }
        click(R.id.play_pause)
        assertEquals(false, state("playing")[0])
        click(R.id.play_pause)
        click(R.id.next)
        assertEquals(listOf(true, 1), state("playing", "index"))
        // Two previous presses from index 1 settle on index 0.
        click(R.id.previous); click(R.id.previous)
        assertEquals(0, state("index")[0])
        click(R.id.shuffle); click(R.id.repeat)
        // The repeat button cycles off, then repeat one, then repeat all; the click that follows
        // turns repeat off again.
        assertEquals(listOf(true, true, false), state("shuffle", "repeatOne", "repeatAll"))
        click(R.id.shuffle); click(R.id.repeat)
        assertEquals(listOf(false, false, true), state("shuffle", "repeatOne", "repeatAll"))
        click(R.id.repeat)
        main.findViewById<View>(R.id.volume).performClick()
        val volume = TestKit.views(ShadowDialog.getLatestDialog().window!!.decorView, SeekBar::class.java).first()
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 30, true); runServices()
        assertEquals(30, state("volume")[0])

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(listOf("Trước", "Phát / Dừng", "Sau", "Đóng"), notification.actions.map { it.title })
        // The third action moves to the next track, so two sends take index 0 to 2.
        repeat(2) { notification.actions[2].actionIntent.send(); runServices() }
        assertEquals(listOf(true, 2), state("playing", "index"))
        advance(11)
        // With repeat off, the end of the last track stops playback at position 0 on the same
        // index.
        assertEquals(listOf(false, 2, 0.0), state("playing", "index", "position"))
        val seek = main.findViewById<SeekBar>(R.id.position)
        seek.progress = 400
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek); runServices(); advance(1)
        // Progress 400 becomes position 4.0 once the touch ends.
        assertEquals(4.0, state("position")[0])

        notification.actions[3].actionIntent.send(); runServices()
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        TestKit.destroyService(PlaybackService::class.java); TestKit.settle()
        // Publishing an empty queue clears what PlayerHub holds in memory, so the restore must
        // read saved state.
        PlayerHub.publish(QueueData(emptyList()), JSONObject())
        cmd("restore"); TestKit.settle()
        assertEquals(songs(3), PlayerHub.queue.tracks)
        // Index, position and volume all come back from before the service was destroyed.
        assertEquals(listOf(2, 4.0, 30), state("index", "position", "volume"))
        mediaButton()
        TestKit.settle(5); runServices(); advance(1)
        assertEquals(listOf(true, 2), state("playing", "index"))
        // The media button resumes from 4.0, and one second of play reaches about 5.0.
        assertEquals(5.0, state("position")[0] as Double, 0.1)
    }

    @Test
    fun repeatAndShuffleStepRules() {
        TestKit.reset()
        PlayerHub.load(app, QueueData(songs(3), index = 2)); runServices()
        cmd("repeat_cycle"); advance(11)
        // Repeat one restarts the same track, so 11 seconds on a ten-second track leaves it about
        // 1 second in.
        assertEquals(listOf(true, 2, true), state("playing", "index", "repeatOne"))
        assertEquals(1.0, state("position")[0] as Double, 0.1)
        cmd("repeat_cycle"); advance(10)
        // Repeat all wraps from the last track to index 0.
        assertEquals(listOf(true, 0, true), state("playing", "index", "repeatAll"))
        cmd("shuffle", JSONObject().put("enabled", true))
        val order = (1..2).map { cmd("next"); state("index")[0] }
        // Shuffled next visits the other two tracks in some order.
        assertEquals(setOf(1, 2), order.toSet())
        cmd("previous"); assertEquals(order[0], state("index")[0])
        // Previous retraces the shuffled order back to where it began.
        cmd("previous"); cmd("previous"); assertEquals(0, state("index")[0])
        // The shuffled order is kept, so next replays the same sequence.
        assertEquals(order, (1..2).map { cmd("next"); state("index")[0] })
        cmd("repeat_cycle"); advance(11)
        // With repeat off again, the end of the last shuffled track stops playback.
        assertEquals(listOf(false, order[1], 0.0), state("playing", "index", "position"))
        cmd("set_volume", JSONObject().put("value", 150)); assertEquals(100, state("volume")[0])
        cmd("volume_down", JSONObject().put("step", 50)); assertEquals(80, state("volume")[0])
        // Volume is clamped into 0 to 100: 150 becomes 100 and -4 becomes 0.
        cmd("set_volume", JSONObject().put("value", -4)); assertEquals(0, state("volume")[0])
    }
}
