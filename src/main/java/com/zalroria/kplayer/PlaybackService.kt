/*
 * Runs music playback as a foreground service that holds the play queue, drives a single
 * MediaPlayer, and mirrors its state to a media session, an ongoing notification and PlayerHub.
 * Commands arrive from start intents, media buttons, the session callback and the notification
 * actions, and most of them go through execute, which changes the queue or the player and then
 * saves preferences and publishes. On startup the saved queue is loaded once on the io thread, and
 * commands that arrive before it is ready are queued and run in order once it is in place. State
 * is only touched on the main thread; the io executor handles database and playlist work and hands
 * its results back through the main Handler. A 500 ms tick republishes the position and saves the
 * queue about every five seconds.
 */
package com.zalroria.kplayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat as MediaNotificationCompat
import androidx.media.session.MediaButtonReceiver

import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Listens for audio focus changes itself, so the same object is passed to requestAudioFocus and
 * abandonAudioFocus.
 */
class PlaybackService : Service(), AudioManager.OnAudioFocusChangeListener {
    companion object {
        /**
         * Volatile because it is set in onCreate, cleared in onDestroy, and may be read from other
         * threads to reach the running service.
         */
        @Volatile
        internal var instance: PlaybackService? = null

        private const val NOTIFICATION_ID = 101
        private const val COMMAND_CLOSE = "close_notification"

        /**
         * Each command uses its own hashCode as the request code, so the PendingIntents stay
         * distinct and FLAG_UPDATE_CURRENT does not overwrite one action's extras with another's.
         */
        private fun notificationAction(service: Context, flags: Int, command: String) = PendingIntent.getService(
            service,
            command.hashCode(),
            Intent(service, PlaybackService::class.java).putExtra("command", command),
            flags
        )
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so restores, playlist saves and queue writes run one at a time in the order
     * they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val prefs by lazy { getSharedPreferences("player", MODE_PRIVATE) }
    private lateinit var audio: AudioManager
    private lateinit var session: MediaSessionCompat
    private var player: MediaPlayer? = null
    /**
     * Holds the canonical queue: tracks, active index, saved position in milliseconds, and the
     * bound playlist source and title. It is replaced as a whole and never mutated in place.
     */
    private var data = QueueData(emptyList())
    /**
     * Becomes true only when the current player fires onPrepared. Calls such as seekTo, pause,
     * duration and currentPosition are guarded by it.
     */
    private var prepared = false
    /**
     * Records whether the player should start as soon as preparation finishes. A player that is
     * preparing with this flag set counts as loading for play_pause and for the notification.
     */
    private var playWhenReady = false
    private var foreground = false
    private var notificationVisible = false
    private var init = false
    /**
     * Stays true while a restore runs on io, so later callers only add their callback and do not
     * start a second restore.
     */
    private var restoring = false
    private var closing = false
    private var shuttingDown = false
    private var resumeAfterFocus = false
    /**
     * Stays true while a move or remove is saved in the background. Shuffle and other edits are
     * refused until it clears, and so is load.
     */
    private var editBusy = false
    private var volume = 80
    /**
     * 0 means off, 1 repeats the current track and 2 repeats the whole queue, as shown by the
     * repeatOne and repeatAll flags in publish.
     */
    private var repeat = 0
    private var shuffle = false
    private var lastSave = 0L
    /**
     * In shuffle mode, holds indices already played (history) and indices still to come
     * (upcoming). Any change to the track order clears both, because the stored indices would
     * point at the wrong tracks.
     */
    private val history = mutableListOf<Int>()
    private val upcoming = mutableListOf<Int>()
    private val afterRestore = mutableListOf<() -> Unit>()
    /**
     * The title, artist and playing flag of the last posted notification, so identical refreshes
     * are skipped.
     */
    private var postedNotification: Triple<String?, String?, Boolean>? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        audio = getSystemService(AUDIO_SERVICE) as AudioManager
        volume = prefs.getInt("volume", 80)
        repeat = prefs.getInt("repeat", 0)
        shuffle = prefs.getBoolean("shuffle", false)
        // The session starts inactive. publish turns it on or off to match whether the playback
        // notification is visible.
        session = MediaSessionCompat(this, "kPlayer").apply {
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            setCallback(object : MediaSessionCompat.Callback() {
                // Play goes through execute so that an empty queue becomes an error message and
                // preferences and state are saved and published, which a bare play() would not do.
                override fun onPlay() { execute("play", JSONObject()) }
                override fun onPause() = pause()
                override fun onStop() = pause()
                override fun onSkipToNext() = step(1)
                override fun onSkipToPrevious() = step(-1)
                override fun onSeekTo(pos: Long) = seek(pos)
                override fun onCustomAction(action: String?, extras: Bundle?) {
                    if (action == COMMAND_CLOSE) closePlayback()
                }
                override fun onMediaButtonEvent(event: Intent): Boolean {
                    val key = event.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    // Only key-down events are handled here. Key-up and events without a key go to
                    // the default handling.
                    if (key == null || key.action != KeyEvent.ACTION_DOWN) return super.onMediaButtonEvent(event)
                    when (key.keyCode) {
                        KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> if (isPlaying()) pause() else execute("play", JSONObject())
                        KeyEvent.KEYCODE_MEDIA_NEXT -> step(1)
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> step(-1)
                        else -> return super.onMediaButtonEvent(event)
                    }
                    return true
                }
            })
            isActive = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationManager.createNotificationChannel(
            NotificationChannel("playback", "Phát nhạc", NotificationManager.IMPORTANCE_LOW)
        )

        // Goes to the foreground at once, because a service started with startForegroundService
        // must call startForeground soon after. The notification may still be empty at this point.
        promoteToForeground()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED)
        else registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        instance = this
        // Starts the periodic tick; onDestroy stops it by removing all main-thread callbacks.
        main.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The close action is checked before promotion so that closing does not first post the
        // foreground notification again.
        if (intent?.getStringExtra("command") == COMMAND_CLOSE) {
            closePlayback()
            return START_NOT_STICKY
        }
        if (!foreground) promoteToForeground()
        if (intent?.action == Intent.ACTION_MEDIA_BUTTON) {
            // A media button is only dispatched after the saved queue is available, so play or
            // next acts on the restored tracks.
            restore { MediaButtonReceiver.handleIntent(session, intent) }
            return START_NOT_STICKY
        }
        // A start with no command only triggers the restore.
        val command = intent?.getStringExtra("command") ?: "restore"
        // Malformed args fall back to an empty object, so a command that reads a required key then
        // fails inside execute.
        val args = runCatching { JSONObject(intent?.getStringExtra("args") ?: "{}") }.getOrNull() ?: JSONObject()
        // Load brings its own queue, so restore is skipped. Marking init and dropping pending
        // callbacks makes a restore still in flight discard its result and run nothing it had
        // queued.
        if (command == "load") {
            init = true
            afterRestore.clear()
            execute(command, args)
        } else restore { if (command != "restore") execute(command, args) }
        return START_NOT_STICKY
    }

    private fun restore(done: () -> Unit) {
        // Once the queue is available, the callback runs at once and synchronously.
        if (init) return done()
        afterRestore += done
        if (restoring) return
        restoring = true
        io.execute {
            try {
                val saved = MusicDatabase(this).use { it.queue() }
                // For a bound queue, the tracks are read again from the playlist source, and only
                // the saved index and position are kept. Unbound queues use the saved tracks as
                // they are.
                val restored = saved?.takeIf { it.source.isNotBlank() }?.let {
                    MusicStorage(this).readPlaylist(MusicStorage(this).node(it.source)).copy(index = it.index, position = it.position)
                } ?: saved
                val loaded = restored?.let { q ->
                    MusicDatabase(this).use { db -> q.withoutDisliked(db.disliked()) }
                }
                main.post {
                    if (shuttingDown) return@post
                    // A load that ran during the background read has already set init, and its
                    // queue wins over the restored one.
                    if (!init) {
                        data = loaded ?: QueueData(emptyList())
                        init = true
                        publish()
                    }
                    restoring = false
                    // Callbacks are copied before they run, because a callback may call restore
                    // again and add to the list.
                    val waiting = afterRestore.toList()
                    afterRestore.clear()
                    waiting.forEach { it() }
                }
            } catch (e: Exception) {
                main.post {
                    restoring = false
                    // On failure, the queued commands are dropped and init stays false, so the
                    // next restore call reads the database again.
                    afterRestore.clear()
                    error(e)
                }
            }
        }
    }

    /**
     * Returns null on success, or a short error string: queue_busy, unknown_command, or the
     * exception message. Exceptions are reported through error() and are not rethrown.
     */
    internal fun execute(command: String, args: JSONObject): String? {
        try {
            when (command) {
                "load" -> {
                    // Never replace the canonical queue while a reorder/delete write is in flight.
                    if (editBusy) return "queue_busy"
                    releasePlayer()
                    data = QueueData.parse(args.getString("queue"))
                    history.clear()
                    upcoming.clear()
                    open(data.index)
                    persist()
                }
                "bind" -> {
                    val binding = QueueData.parse(args.getString("queue"))
                    // Only metadata may change during a bind. The track URIs must match in order,
                    // otherwise require throws and the message is returned.
                    require(binding.tracks.map { it.uri } == data.tracks.map { it.uri }) { "Danh sách đã thay đổi. Hãy lưu lại." }
                    data = data.copy(source = binding.source, title = binding.title)
                    persist()
                }
                "replace_bound" -> {
                    val replacement = QueueData.parse(args.getString("queue"))
                    // The replacement is ignored unless it comes from the same source as the
                    // current queue.
                    if (MusicStorage(this).sameSource(data.source, replacement.source)) {
                        // Keep the active song at its position in the replacement queue.
                        val currentUri = data.tracks.getOrNull(data.index)?.uri
                        val targetIndex = replacement.tracks.indexOfFirst { it.uri == currentUri }
                        val wasPlaying = isPlaying()
                        val liveSeconds = position()
                        data = replacement.copy(
                            index = if (targetIndex >= 0) targetIndex else data.index.coerceAtMost(replacement.tracks.lastIndex),
                            position = if (targetIndex >= 0) liveSeconds else 0
                        )
                        history.clear()
                        upcoming.clear()
                        // When the active track is still present, the player keeps running
                        // untouched. Only the queue around it changes.
                        if (targetIndex < 0) {
                            // The active track is no longer in the queue.
                            releasePlayer()
                            if (wasPlaying && data.tracks.isNotEmpty()) open(data.index)
                        }
                        persist()
                    }
                }
                "rename_bound" -> {
                    val storage = MusicStorage(this)
                    if (storage.sameSource(data.source, args.getString("source"))) {
                        val source = args.getString("newSource")
                        val title = args.getString("title")
                        data = data.copy(source = source, title = title)
                        persist()
                    }
                }
                "detach" -> {
                    val storage = MusicStorage(this)
                    if (storage.sameSource(data.source, args.getString("source"))) {
                        // Unbinding keeps the tracks but clears the source, so persist stores the
                        // full track list again rather than an empty one.
                        data = data.copy(source = "", title = "Now playing")
                        persist()
                    }
                }
                "filter_disliked" -> {
                    // Paths are lowercased before they are handed to withoutDisliked.
                    val blocked = args.getJSONArray("paths").let { array -> (0 until array.length()).map { array.getString(it).lowercase() } }.toSet()
                    val current = data
                    val active = current.tracks.getOrNull(current.index)
                    val playing = isPlaying()
                    val reduced = current.withoutDisliked(blocked)
                    if (reduced.tracks.size != current.tracks.size) {
                        // Only stop the active player when the disliked file is the file actually chosen.
                        val activeBlocked = active != null && reduced.tracks.none { it.uri == active.uri }
                        data = reduced
                        history.clear()
                        upcoming.clear()
                        if (activeBlocked) {
                            releasePlayer()
                            // The player restarts only if it was playing, on whatever track now
                            // sits at the old index.
                            if (playing && data.tracks.isNotEmpty()) open(data.index)
                        }
                        persist()
                    }
                }
                "shuffle_queue" -> shuffleQueue()
                "move", "remove" -> editQueue(command, args)
                "select" -> {
                    val i = args.getInt("index")
                    require(i in data.tracks.indices)
                    history += data.index
                    open(i)
                }
                "play" -> play()
                "pause" -> pause()
                "play_pause" -> if (isPlaying() || (player != null && !prepared && playWhenReady)) pause() else play()
                "stop" -> { pause(); seek(0) }
                "next", "previous" -> step(if (command == "next") 1 else -1)
                "seek" -> seek((args.getDouble("value") * 1000).toLong())
                "set_volume", "volume_up", "volume_down" -> {
                    // The step defaults to 5 and is clamped to 1 to 20, and the result to 0 to
                    // 100. For example, volume 98 with volume_up and step 5 gives 103, which
                    // becomes 100.
                    volume = if (command == "set_volume") args.getInt("value").coerceIn(0, 100)
                    else (volume + (if (command == "volume_up") 1 else -1) * args.optInt("step", 5).coerceIn(1, 20)).coerceIn(0, 100)
                    applyVolume()
                }
                "repeat" -> repeat = if (args.optBoolean("enabled")) 1 else 0
                "shuffle" -> { shuffle = args.optBoolean("enabled"); upcoming.clear(); history.clear() }
                "repeat_cycle" -> repeat = (repeat + 1) % 3
                "get_state", "get_track" -> Unit
                else -> return "unknown_command"
            }
            // Runs after every successful command, including get_state, so settings are saved and
            // listeners get a fresh state.
            prefs.edit().putInt("volume", volume).putInt("repeat", repeat).putBoolean("shuffle", shuffle).apply()
            publish()
            return null
        } catch (e: Exception) {
            error(e)
            return e.message ?: "player_error"
        }
    }

    private fun shuffleQueue() {
        check(!editBusy) { "Đang cập nhật danh sách." }
        if (data.tracks.size < 2) return
        val current = data.index
        // When something is playing or loading, the current track is kept at the front, so the new
        // order starts from what is heard. For example, with four tracks and current index 2
        // playing, the order becomes [2, then 0, 1 and 3 shuffled] and the index becomes 0.
        val keepCurrentFirst = isPlaying() || (player != null && playWhenReady)
        val order = if (keepCurrentFirst) listOf(current) + data.tracks.indices.filterNot { it == current }.shuffled()
        else data.tracks.indices.shuffled()
        data = data.copy(
            tracks = order.map { data.tracks[it] },
            index = order.indexOf(current),
            source = "",
            title = "Now playing",
            position = position()
        )
        history.clear()
        upcoming.clear()
        persist()
    }

    private fun editQueue(command: String, args: JSONObject) {
        check(!editBusy) { "Đang cập nhật danh sách." }
        val tracks = data.tracks.toMutableList()
        val from = args.getInt("index")
        require(from in tracks.indices)
        val currentUri = data.tracks.getOrNull(data.index)?.uri
        val currentSeconds = position()
        val wasPlaying = isPlaying()
        val removingActive = command == "remove" && from == data.index
        // A move removes the track and inserts it at the target index of the shortened list. For
        // example, with five tracks, moving from 1 to 3 places that track at index 3.
        if (command == "remove") tracks.removeAt(from) else {
            val to = args.getInt("to")
            require(to in tracks.indices)
            tracks.add(to, tracks.removeAt(from))
        }
        // After a move, the active track is found again by URI. After removing the active track,
        // the index stays at the same slot, clamped to the new end, and becomes -1 if the list is
        // now empty.
        val nextIndex = if (removingActive) from.coerceAtMost(tracks.lastIndex) else tracks.indexOfFirst { it.uri == currentUri }
        val next = data.copy(tracks = tracks, index = nextIndex, position = if (removingActive) 0 else currentSeconds)
        // Set before the background save and cleared on the main thread in both the success and
        // the failure path.
        editBusy = true
        io.execute {
            try {
                // A bound queue is written back to its playlist, and whatever save returns becomes
                // the new data, its index aside (see below).
                val snapshot = if (next.source.isNotEmpty()) MusicStorage(this).save(next) else next
                main.post {
                    if (!shuttingDown) {
                        // A next or select during the save changed the active track; the index
                        // then follows that track into the snapshot.
                        val activeUri = data.tracks.getOrNull(data.index)?.uri
                        val activeIndex = snapshot.tracks.indexOfFirst { it.uri == activeUri }
                        val moved = activeUri != currentUri && activeIndex >= 0
                        // If the active URI changed during the save and is present in the
                        // snapshot, the index follows it. Otherwise the snapshot, with the index
                        // computed before the save, is used.
                        data = if (moved) snapshot.copy(index = activeIndex, position = position()) else snapshot
                        history.clear()
                        upcoming.clear()
                        // Removing the active track restarts playback on the track that slid into
                        // its slot, or releases the player if the queue is empty or nothing was
                        // playing.
                        if (removingActive && !moved) {
                            if (data.tracks.isEmpty() || !wasPlaying) releasePlayer() else open(data.index)
                        }
                        persist()
                        publish()
                    }
                    editBusy = false
                }
            } catch (e: Exception) {
                main.post {
                    editBusy = false
                    error(e)
                }
            }
        }
    }


    private fun open(index: Int) {
        // An out-of-range index, including -1 on an empty queue, is ignored and leaves the current
        // player running.
        if (index !in data.tracks.indices) return
        releasePlayer()
        playWhenReady = true
        data = data.copy(index = index, position = 0)
        val track = data.tracks[index]
        val current = MediaPlayer()
        player = current
        current.setAudioStreamType(AudioManager.STREAM_MUSIC)
        current.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
        current.setOnPreparedListener { mp ->
            if (player !== mp) return@setOnPreparedListener
            prepared = true
            applyVolume()
            // Starts only if playWhenReady is still set and focus is granted. A pause during
            // preparation leaves the player prepared but stopped.
            if (playWhenReady && audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) mp.start()
            publish()
        }
        current.setOnCompletionListener { mp ->
            if (repeat == 1) { mp.seekTo(0); mp.start() } else step(1, true)
        }
        current.setOnErrorListener { mp, what, extra ->
            if (player === mp) {
                releasePlayer()
                error(IllegalStateException("Không phát được ${track.name} ($what/$extra)"))
                publish()
            }
            // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
            // afterwards.
            true
        }
        try { current.setDataSource(this, Uri.parse(track.uri)); current.prepareAsync() }
        catch (e: Exception) { releasePlayer(); error(e) }
        publish()
    }

    private fun play() {
        // This resolves to Kotlin's error(String), which throws IllegalStateException. execute
        // then reports it and returns its message.
        if (data.tracks.isEmpty()) error("Danh sách đang phát trống.")
        playWhenReady = true
        val current = player
        if (current == null) {
            // Taken before open, because open resets the stored position to 0.
            val resumePosition = data.position
            open(data.index.coerceIn(0, data.tracks.lastIndex))
            // Replaces the listener that open installed with one that also seeks to the saved
            // position, clamped to the track's duration, before starting.
            player?.setOnPreparedListener { mp ->
                prepared = true
                applyVolume()
                if (resumePosition > 0) mp.seekTo(resumePosition.coerceAtMost(mp.duration.toLong()).toInt())
                if (playWhenReady && audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) mp.start()
                publish()
            }
        } else if (prepared && audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player?.start(); publish()
        }
    }

    private fun pause(abandonFocus: Boolean = true) {
        playWhenReady = false
        if (prepared) player?.pause()
        resumeAfterFocus = false
        // Transient focus loss passes false, so focus is kept and the later AUDIOFOCUS_GAIN can
        // resume playback.
        if (abandonFocus) audio.abandonAudioFocus(this)
        // Persisting before init would overwrite the saved queue with the empty placeholder.
        if (init) persist()
        publish()
    }

    private fun step(direction: Int, natural: Boolean = false) {
        if (data.tracks.isEmpty()) return
        val next = if (shuffle) {
            // Going back pops the previous track from history and pushes the current one onto the
            // front of upcoming, so a later next returns to it.
            if (direction < 0) { if (history.isEmpty()) return; upcoming.add(0, data.index); history.removeAt(history.lastIndex) }
            else {
                if (upcoming.isEmpty()) {
                    // A natural end of a shuffle pass, with history covering every other track and
                    // no repeat-all, stops at the start of the current track. A user next always
                    // refills instead.
                    if (natural && history.size >= data.tracks.size - 1 && repeat != 2) { pause(); seek(0); return }
                    upcoming += data.tracks.indices.filterNot { it == data.index }.shuffled()
                    // Repeat-all starts a fresh pass, so history from the previous pass is
                    // dropped.
                    if (repeat == 2) history.clear()
                }
                // A one-track queue leaves upcoming empty even after the refill. Repeat-all then
                // reopens that track, and any other mode pauses.
                if (upcoming.isEmpty()) { if (repeat == 2) open(data.index) else pause(); return }
                history += data.index
                upcoming.removeAt(0)
            }
        } else {
            val raw = data.index + direction
            when {
                // In order mode, going past the end stops unless repeat-all is set, which wraps to
                // 0. Going back from 0 stays at 0. For example, with three tracks at index 2, next
                // under repeat-all opens index 0.
                raw >= data.tracks.size && repeat != 2 -> { pause(); seek(0); return }
                raw >= data.tracks.size -> 0
                raw < 0 -> 0
                else -> raw
            }
        }
        open(next)
        persist()
    }

    /**
     * Only the player's seek is clamped to the duration. The stored position keeps the requested
     * value.
     */
    private fun seek(ms: Long) { if (prepared) player?.seekTo(ms.coerceIn(0, duration()).toInt()); data = data.copy(position = ms); publish() }

    /**
     * Wrapped in runCatching because MediaPlayer getters throw IllegalStateException in some
     * states, for example after release. Any such failure reads as not playing or as 0.
     */
    private fun isPlaying() = runCatching { prepared && player?.isPlaying == true }.getOrDefault(false)
    /**
     * Returns milliseconds. While no player is prepared, the stored position is reported instead,
     * so a restored queue shows where it left off.
     */
    private fun position() = runCatching { if (prepared) player!!.currentPosition.toLong() else data.position }.getOrDefault(0)
    private fun duration() = runCatching { if (prepared) player!!.duration.toLong() else data.tracks.getOrNull(data.index)?.duration ?: 0 }.getOrDefault(0)
    private fun applyVolume() { val v = volume / 100f; player?.setVolume(v, v) }
    /**
     * Flags are cleared before release, so nothing reads the player as prepared while it is being
     * torn down.
     */
    private fun releasePlayer() { prepared = false; playWhenReady = false; player?.release(); player = null }

    private fun persist() {
        // The position is captured on the main thread. The write runs on io, and any failure is
        // swallowed.
        val snapshot = data.copy(position = position())
        // A bound queue is stored without its tracks. restore rebuilds them from the playlist
        // source.
        io.execute { runCatching { MusicDatabase(this).use { it.saveQueue(if (snapshot.source.isNotEmpty()) snapshot.copy(tracks = emptyList()) else snapshot) } } }
    }

    private val tick = object : Runnable {
        override fun run() {
            if (shuttingDown) return
            publish()
            // lastSave starts at 0, so the first tick after init persists at once.
            if (init && System.currentTimeMillis() - lastSave > 5000) {
                persist()
                lastSave = System.currentTimeMillis()
            }
            main.postDelayed(this, 500)
        }
    }

    private fun publish() {
        val track = data.tracks.getOrNull(data.index)
        val state = JSONObject()
            .put("volume", volume).put("playing", isPlaying()).put("hasTrack", track != null)
            .put("track", track?.remoteTitle?.take(512) ?: "")
            .put("repeatOne", repeat == 1).put("repeatAll", repeat == 2).put("shuffle", shuffle)
            .put("index", if (track == null) -1 else data.index).put("count", data.tracks.size)
            .put("position", position() / 1000.0).put("duration", duration() / 1000.0).put("canSeek", prepared)
        PlayerHub.publish(data, state)
        val playing = isPlaying()
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_SEEK_TO
                )
                .addCustomAction(COMMAND_CLOSE, "Đóng", android.R.drawable.ic_menu_close_clear_cancel)
                .setState(if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED, position(), if (playing) 1f else 0f)
                .build()
        )
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track?.display ?: "kPlayer")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track?.artist ?: "")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration()).build()
        )
        updatePlaybackNotification(playing)
        // The session is active only while the playback notification is shown.
        session.isActive = notificationVisible
    }

    private fun updatePlaybackNotification(playing: Boolean) {
        if (closing) return
        // The notification becomes visible the first time playback is actually heard, and stays
        // visible until it is hidden.
        if (playing) notificationVisible = true
        // A player that is still preparing counts as active playback.
        val loading = player != null && !prepared && playWhenReady
        when {
            playing || loading -> if (!foreground) promoteToForeground() else if (notificationVisible) refreshPlaybackNotification(playing)
            notificationVisible -> {
                if (foreground) {
                    // A paused player leaves the foreground, but the notification is kept, so the
                    // controls stay available.
                    stopForeground(false)
                    foreground = false
                }
                refreshPlaybackNotification(playing)
            }
            // Foreground without a visible notification only happens before anything has played,
            // for example the placeholder from onCreate. It is removed entirely.
            foreground -> hidePlaybackNotification()
        }
    }

    private val notificationManager: NotificationManager
        get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun notificationState(playing: Boolean): Triple<String?, String?, Boolean> {
        val track = data.tracks.getOrNull(data.index)
        return Triple(track?.display, track?.artist, playing)
    }

    private fun refreshPlaybackNotification(playing: Boolean) {
        val state = notificationState(playing)
        // Skips the notify when the title, artist and playing flag are the same as last time. The
        // 500 ms tick would otherwise repost it every time.
        if (postedNotification == state) return
        notificationManager.notify(NOTIFICATION_ID, notification())
        postedNotification = state
    }

    private fun promoteToForeground() {
        startForeground(NOTIFICATION_ID, notification())
        postedNotification = notificationState(isPlaying())
        foreground = true
    }

    private fun hidePlaybackNotification() {
        if (foreground) {
            @Suppress("DEPRECATION")
            stopForeground(true)
            foreground = false
        }
        notificationManager.cancel(NOTIFICATION_ID)
        notificationVisible = false
        postedNotification = null
    }

    private fun closePlayback() {
        if (closing) return
        // The flag blocks re-entry and stops updatePlaybackNotification from posting again while
        // the service shuts down.
        closing = true
        hidePlaybackNotification()
        BluetoothService.stop(this)
        stopSelf()
    }

    private fun notification(): Notification {
        // On API 23 and later the PendingIntents are immutable. Below that, no flag is available.
        val intentFlags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val track = data.tracks.getOrNull(data.index)
        return NotificationCompat.Builder(this, "playback")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(track?.display ?: "kPlayer")
            .setContentText(track?.artist ?: "")
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), intentFlags))
            .setOngoing(isPlaying()).setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_media_previous, "Trước", notificationAction(this, intentFlags, "previous"))
            .addAction(
                if (isPlaying()) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                "Phát / Dừng", notificationAction(this, intentFlags, "play_pause")
            )
            .addAction(android.R.drawable.ic_media_next, "Sau", notificationAction(this, intentFlags, "next"))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Đóng", notificationAction(this, intentFlags, COMMAND_CLOSE))
            .setStyle(MediaNotificationCompat.MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0, 1, 3))
            .build()
    }

    override fun onAudioFocusChange(change: Int) {
        // Focus callbacks are moved to the main thread, because all player and queue state is used
        // only there.
        main.post {
            if (shuttingDown) return@post
            when (change) {
                AudioManager.AUDIOFOCUS_LOSS -> pause()
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    val wasPlaying = isPlaying()
                    pause(abandonFocus = false)
                    // Set after pause, because pause clears it.
                    resumeAfterFocus = wasPlaying
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> player?.let {
                    // Ducking plays at one fifth of the normal gain. For example, volume 80 gives
                    // 0.16 instead of 0.8.
                    val lowered = volume / 500f
                    it.setVolume(lowered, lowered)
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    applyVolume()
                    if (resumeAfterFocus) { resumeAfterFocus = false; play() }
                }
            }
        }
    }

    private val noisy = object : BroadcastReceiver() {
        // Pauses when audio is about to switch to the loudspeaker, for example when headphones are
        // unplugged.
        override fun onReceive(context: Context, intent: Intent) = pause()
    }

    private fun error(e: Exception) {
        Log.e("kPlayer", "Playback", e)
        // The toast is posted to the main thread, because error is also reached from io failure
        // paths.
        main.post { Toast.makeText(this, e.message ?: "Không phát được nhạc", Toast.LENGTH_LONG).show() }
    }

    override fun onDestroy() {
        // Set first, so posted restore, edit, focus and tick work that still runs sees it and
        // stops.
        shuttingDown = true
        instance = null
        main.removeCallbacksAndMessages(null)
        // Persists while the player still exists, so position() can read the live position.
        if (init) persist()
        releasePlayer()
        // The last published state is copied and marked as stopped, so listeners do not keep
        // showing playback.
        PlayerHub.publish(data, JSONObject(PlayerHub.state.toString()).put("playing", false).put("canSeek", false))
        session.release()
        audio.abandonAudioFocus(this)
        unregisterReceiver(noisy)
        // shutdown still runs the writes already queued, including the persist just above.
        io.shutdown()
        super.onDestroy()
    }
}
