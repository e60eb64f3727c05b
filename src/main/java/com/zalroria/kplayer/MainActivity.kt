/*
 * Drives the main player screen: it picks a layout from the screen size, wires each control to a
 * named command sent through PlayerHub, and redraws everything from PlayerHub.currentState
 * whenever a hub listener fires between onStart and onStop. Startup waits until the library
 * database is ready, after a scan if needed, before finishStartup marks the activity initialized.
 * Intents that arrive earlier are held in pendingIntent, and drag-and-drop is refused until then.
 * Like and dislike marks, preference sync and cover art are loaded off the UI thread and posted
 * back, and each change to a mark resends the disliked paths to the playback service.
 */
package com.zalroria.kplayer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.DragEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : MusicActivity() {
	/**
	 * Holds the latest intent that arrived before startup finished or while a job was busy;
	 * finishStartup consumes it once and clears it.
	 */
	private var pendingIntent: Intent? = null
	/**
	 * Set only by finishStartup; gates intent handling and drag-and-drop.
	 */
	private var initialized = false
	/**
	 * Uri of the cover last requested, so refreshCover skips reloading while the track is
	 * unchanged; null means no track.
	 */
	private var coverUri: String? = null
	/**
	 * Uri whose mark is shown or being loaded; setting it to null forces the next refresh to
	 * reread the mark from the database.
	 */
	var preferenceUri: String? = null
	/**
	 * 1 is liked, -1 is disliked and 0 is neither, matching the values the like and dislike
	 * buttons write.
	 */
	private var trackPreference = 0
	private lateinit var coverLoader: CoverArtLoader
	/**
	 * True while the user drags the position bar, so refresh leaves its progress alone.
	 */
	private var seeking = false
	/**
	 * Kept as a single instance so that onStop removes the same lambda that onStart added to
	 * PlayerHub.listeners.
	 */
	private val changed: () -> Unit = { refresh() }

	override fun onCreate(saved: Bundle?) {
		super.onCreate(saved)
		val configuration = resources.configuration
		setContentView(
			when (MainLayoutMode.fromSize(configuration.screenWidthDp, configuration.screenHeightDp)) {
				MainLayoutMode.PHONE -> R.layout.activity_main
				MainLayoutMode.SQUARE -> R.layout.activity_main_square
				MainLayoutMode.SMALL -> R.layout.activity_main_small
			}
		)
		// Cover bitmaps are 180 dp converted to pixels, for example 360 px at density 2.0.
		val sizePx = (180f * resources.displayMetrics.density).toInt()
		coverLoader = CoverArtLoader(applicationContext, sizePx)
		findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
			when (it.itemId) {
				R.id.menu_settings -> startActivity(Intent(this, SettingsActivity::class.java))
				R.id.menu_account -> startActivity(Intent(this, AccountActivity::class.java))
				R.id.menu_playlist -> startActivity(Intent(this, PlaylistActivity::class.java))
				R.id.menu_information -> startActivity(Intent(this, InformationActivity::class.java))
				R.id.menu_help -> startActivity(Intent(this, HelpActivity::class.java))
				R.id.menu_update -> AppUpdateChecker.openUpdatePage(this)
				else -> return@setOnMenuItemClickListener false
			}
			true
		}
		findViewById<View>(R.id.bluetooth).setOnClickListener { bluetooth() }
		findViewById<View>(R.id.shuffle).setOnClickListener {
			// Sends the inverse of the current shuffle flag rather than a toggle command.
			command("shuffle", JSONObject().put(
				"enabled", !PlayerHub.currentState.optBoolean("shuffle")
			))
		}
		findViewById<View>(R.id.volume).setOnClickListener { volume() }
		findViewById<View>(R.id.repeat).setOnClickListener {
			// A remote session only takes an on/off repeat-one flag, while local playback cycles
			// through its repeat modes.
			if (PlayerHub.remote) command(
				"repeat", JSONObject().put(
					"enabled", !PlayerHub.currentState.optBoolean("repeatOne")
				)
			) else command("repeat_cycle")
		}
		findViewById<View>(R.id.sync_preferences).setOnClickListener { syncPreferences() }
		findViewById<View>(R.id.like_track).setOnClickListener {
			// Tapping the active mark clears it to 0; tapping the other button switches to that
			// mark.
			setTrackPreference(if (trackPreference == 1) 0 else 1)
		}
		findViewById<View>(R.id.dislike_track).setOnClickListener {
			setTrackPreference(if (trackPreference == -1) 0 else -1)
		}
		// No track has loaded yet, so both start disabled.
		showTrackPreference(false)
		findViewById<View>(R.id.play_pause).setOnClickListener { command("play_pause") }
		findViewById<View>(R.id.next).setOnClickListener { command("next") }
		findViewById<View>(R.id.previous).setOnClickListener { command("previous") }
		findViewById<View>(R.id.queue).setOnClickListener {
			// The queue screen is not opened during remote playback.
			if (!PlayerHub.remote) startActivity(Intent(this, QueueActivity::class.java))
		}
		findViewById<View>(R.id.library).setOnClickListener {
			startActivity(Intent(this, LibraryActivity::class.java))
		}
		findViewById<View>(R.id.choose_library).setOnClickListener { chooseLibrary() }
		// The seek bar works in thousandths of the track duration.
		findViewById<SeekBar>(R.id.position).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
			override fun onStartTrackingTouch(seekBar: SeekBar) { seeking = true }
			override fun onStopTrackingTouch(seekBar: SeekBar) {
				// Converts the thumb back to seconds: a 200 s track with progress 250 seeks to
				// 50.0.
				val duration = PlayerHub.currentState.optDouble("duration") * seekBar.progress / 1000.0
				command("seek", JSONObject().put("value", duration))
				seeking = false
			}
		})
		// Only a fresh launch keeps the launching intent; after recreation saved is non-null and
		// that intent is not imported again.
		if (saved == null) pendingIntent = intent
		findViewById<View>(android.R.id.content).setOnDragListener { _, event ->
			when (event.action) {
				// Returning false refuses the whole drag, so drops are accepted only after startup
				// and while no job runs.
				DragEvent.ACTION_DRAG_STARTED -> event.clipDescription != null && initialized && !busy

				DragEvent.ACTION_DROP -> {
					if (initialized && !busy) {
						// Requests access to the dropped content uris, which the platform offers
						// from Android N on.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) requestDragAndDropPermissions(event)
						val uris = ArrayList<Uri>()
						for (index in 0 until event.clipData.itemCount) {
							event.clipData.getItemAt(index).uri?.let(uris::add)
						}
						if (uris.isNotEmpty()) importUris(uris)
					}
					true
				}

				else -> true
			}
		}
		// Scan the library first if the database isn't ready for the chosen root yet.
		job({ runCatching { storage.root() }.getOrNull() }) { root ->
			if (root != null) job({ MusicDatabase(this).use { it.ready(storage.rootUri) } }) { ready ->
				if (!ready) scan(
					root,
					index = true,
					onCancelled = { onLibraryChanged() },
					done = { finishStartup() }
				) else finishStartup()
			}
		}
		// The update menu item is shown only when the check reports an update.
		AppUpdateChecker.checkForAppUpdate(this, throttleForMainPage = true) { update ->
			findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_update).isVisible = update != null
		}
	}

	/**
	 * This can run more than once through onLibraryChanged, and each call sends restore again and
	 * imports any pending intent.
	 */
	fun finishStartup() {
		initialized = true
		findViewById<View>(R.id.library_gate).visibility = View.GONE
		findViewById<View>(R.id.main_content).importantForAccessibility =
			View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
		// The notification permission is a runtime permission only on Android 13 and later, so
		// older versions skip the request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.POST_NOTIFICATIONS
			) != PackageManager.PERMISSION_GRANTED
		) ActivityCompat.requestPermissions(
			this,
			arrayOf(Manifest.permission.POST_NOTIFICATIONS),
			87
		)
		// restore is sent before the pending intent's uris are imported.
		PlayerHub.command(this, "restore")
		pendingIntent?.let(::acceptIntent)
		pendingIntent = null
	}

	/**
	 * A library change, including a cancelled startup scan, ends the gate just as a finished scan
	 * does.
	 */
	override fun onLibraryChanged() {
		finishStartup()
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		setIntent(intent)
		// An intent arriving during startup or a running job replaces any earlier pending one, so
		// only the last is imported.
		if (initialized && !busy) acceptIntent(intent) else pendingIntent = intent
	}

	/**
	 * Gathers uris from data, EXTRA_STREAM and clip items; a uri found in more than one place is
	 * imported once.
	 */
	private fun acceptIntent(intent: Intent) {
		val uris = ArrayList<Uri>()
		intent.data?.let(uris::add)
		intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::add)
		intent.clipData?.let { clip ->
			for (index in 0 until clip.itemCount) clip.getItemAt(index).uri?.let(uris::add)
		}
		if (uris.isNotEmpty()) importUris(uris.distinct())
	}

	override fun onStart() {
		super.onStart()
		PlayerHub.listeners.add(changed)
		// Redraws immediately, because no listener was registered while the activity was stopped.
		refresh()
	}

	override fun onStop() {
		PlayerHub.listeners.remove(changed)
		super.onStop()
	}

	override fun onDestroy() {
		coverLoader.close()
		super.onDestroy()
	}

	/**
	 * Exceptions from the hub go to error instead of escaping the click handler.
	 */
	fun command(name: String, args: JSONObject = JSONObject()) {
		try {
			PlayerHub.command(this, name, args)
		} catch (exception: Exception) {
			error(exception)
		}
	}

	fun refresh() {
		val state = PlayerHub.currentState
		// Remote playback has no local track, so the title falls back to the state's track string
		// and the artist is blank.
		val track = if (PlayerHub.remote) null
		else PlayerHub.queue.tracks.getOrNull(state.optInt("index", -1))
		findViewById<TextView>(R.id.track_title).text = track?.display ?: state.optString("track")
		findViewById<TextView>(R.id.track_artist).text = track?.artist ?: ""
		refreshCover(track?.uri)
		refreshTrackPreference(track)
		findViewById<ImageButton>(R.id.play_pause).setImageResource(
			if (state.optBoolean("playing")) R.drawable.ic_pause else R.drawable.ic_play
		)
		refreshPlaybackButtons(state)
		val duration = state.optDouble("duration", 0.0)
		val position = state.optDouble("position", 0.0)
		findViewById<TextView>(R.id.time).text = "${time(position)} / ${time(duration)}"
		findViewById<SeekBar>(R.id.position).apply {
			isEnabled = state.optBoolean("canSeek")
			// Position 30 of 120 gives progress 250; a zero duration shows 0 instead of dividing
			// by zero.
			if (!seeking) progress = if (duration > 0.0) (position / duration * 1000.0).toInt() else 0
		}
		findViewById<Button>(R.id.queue).apply {
			// Shows the queue title only when the queue has a source.
			text = if (PlayerHub.queue.source.isNotEmpty()) PlayerHub.queue.title else "Now playing"
			isEnabled = !PlayerHub.remote
		}
		refreshBluetoothButton()
	}

	private fun refreshPlaybackButtons(state: JSONObject) {
		findViewById<MaterialButton>(R.id.shuffle).apply {
			isChecked = state.optBoolean("shuffle")
			alpha = if (isChecked) 1f else 0.4f
		}
		findViewById<MaterialButton>(R.id.repeat).apply {
			isChecked = state.optBoolean("repeatOne") || state.optBoolean("repeatAll")
			contentDescription = getString(
				when {
					state.optBoolean("repeatOne") -> R.string.playback_repeat_one
					state.optBoolean("repeatAll") -> R.string.playback_repeat_all
					else -> R.string.playback_repeat_off
				}
			)
			alpha = if (isChecked) 1f else 0.4f
		}
	}

	private fun refreshTrackPreference(track: Track?) {
		// Tracks with a blank relative path get no uri and so no mark, because marks are stored by
		// relative path.
		val uri = track?.takeIf { it.relative.isNotBlank() }?.uri
		// Repeated refreshes for the same track stop here; only a new track or a cleared
		// preferenceUri reloads the mark.
		if (uri == preferenceUri) return
		preferenceUri = uri
		trackPreference = 0
		showTrackPreference(false)
		if (uri == null) return
		// uri is non-null only when track is non-null, so the assertion holds here.
		val relative = track!!.relative
		work.execute {
			val value = runCatching {
				MusicDatabase(applicationContext).use { it.trackPreference(relative) }
			}.getOrDefault(0)
			runOnUiThread {
				// Drops the result if the activity is finishing, the track changed meanwhile, or
				// playback went remote.
				if (!isFinishing && preferenceUri == uri && !PlayerHub.remote) {
					trackPreference = value
					showTrackPreference(true)
				}
			}
		}
	}

	private fun showTrackPreference(enabled: Boolean) {
		findViewById<View>(R.id.like_track).apply {
			isEnabled = enabled
			alpha = if (enabled && trackPreference == 1) 1f else 0.4f
		}
		findViewById<View>(R.id.dislike_track).apply {
			isEnabled = enabled
			alpha = if (enabled && trackPreference == -1) 1f else 0.4f
		}
	}

	private fun setTrackPreference(value: Int) {
		val track = PlayerHub.queue.tracks.getOrNull(PlayerHub.currentState.optInt("index", -1)) ?: return
		// Only the track whose mark is shown can be changed, and not during a job or remote
		// playback.
		if (busy || PlayerHub.remote || track.relative.isBlank() || track.uri != preferenceUri) return
		job({
			MusicDatabase(applicationContext).use {
				it.setTrackPreference(track.relative, value)
				// The disliked list is read after the write, so the service receives the updated
				// paths.
				it.disliked()
			}
		}) { disliked ->
			preferenceUri = null
			refresh()
			PlaybackService.instance?.execute(
				"filter_disliked",
				JSONObject().put("paths", JSONArray(disliked))
			)
		}
	}

	private fun syncPreferences() {
		val sync = PreferenceSync(applicationContext)
		job({ sync.prepare() }) { plan ->
			if (plan.conflict) {
				// On conflict the user picks: choice 1 overwrites, choice 2 restores, and cancel
				// does nothing.
				AlertDialog.Builder(this)
					.setTitle(R.string.sync_conflict_title)
					.setMessage(
						getString(
							R.string.sync_conflict_message,
							plan.head?.optLong("version") ?: 0L,
							plan.head?.optString("deviceName") ?: ""
						)
					)
					.setPositiveButton(R.string.sync_overwrite) { _, _ -> completeSync(sync, plan, 1) }
					.setNegativeButton(R.string.sync_restore) { _, _ -> completeSync(sync, plan, 2) }
					.setNeutralButton(R.string.cancel_playlist, null)
					.show()
			} else completeSync(sync, plan, if (plan.serverChanged && plan.head != null && !plan.localChanged) 2 else 1)
		}
	}

	private fun completeSync(sync: PreferenceSync, plan: PreferenceSync.Plan, choice: Int) {
		job({
			val message = sync.complete(plan, choice)
			// Pairs the sync message with the disliked paths read after syncing, so both reach the
			// UI callback together.
			message to MusicDatabase(applicationContext).use { it.disliked() }
		}) { result ->
			preferenceUri = null
			refresh()
			PlaybackService.instance?.execute(
				"filter_disliked",
				JSONObject().put("paths", JSONArray(result.second))
			)
			Toast.makeText(this, result.first, Toast.LENGTH_LONG).show()
		}
	}

	private fun refreshCover(uri: String?) {
		if (uri == coverUri) return
		coverUri = uri
		val cover = findViewById<ImageView>(R.id.track_cover)
		// Shows the placeholder at once so the previous cover doesn't linger while the new one
		// loads.
		cover.setImageResource(R.drawable.main)
		coverLoader.load(uri) { bitmap ->
			if (bitmap != null) cover.setImageBitmap(bitmap)
			else cover.setImageResource(R.drawable.main)
		}
	}

	private fun time(seconds: Double) =
		seconds.toLong().coerceAtLeast(0L).let { "%d:%02d".format(it / 60, it % 60) }

	private fun volume() {
		val bar = SeekBar(this).apply {
			max = 100
			// Starts at 80 when the state has no volume.
			progress = PlayerHub.currentState.optInt("volume", 80)
		}
		// lateinit lets the bar's listener refer to the dialog, which is built after the bar.
		lateinit var dialog: AlertDialog

		dialog = AlertDialog.Builder(this)
			.setTitle("Âm lượng")
			.setView(bar)
			.setPositiveButton("Đóng", null)
			.create()

		bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
				// Only user drags send set_volume, so assigning the initial progress sends
				// nothing.
				if (fromUser) {
					dialog.setTitle("Âm lượng $progress%")
					command("set_volume", JSONObject().put("value", progress))
				}
			}

			override fun onStartTrackingTouch(seekBar: SeekBar) {}
			override fun onStopTrackingTouch(seekBar: SeekBar) {}
		})

		dialog.setCanceledOnTouchOutside(true)
		dialog.show()
	}

	private fun refreshBluetoothButton() {
		findViewById<MaterialButton>(R.id.bluetooth).apply {
			contentDescription = if (BluetoothService.role.isBlank()) "Bật Bluetooth"
			else "Tắt Bluetooth • ${BluetoothService.role}"
			// A blank role means no Bluetooth session, shown dimmed.
			alpha = if (BluetoothService.role.isBlank()) 0.43f else 1f
		}
	}

	private fun bluetooth() {
		// A non-empty role means a session is running, so the button stops it.
		if (BluetoothService.role.isNotEmpty()) {
			BluetoothService.stop(this)
			return
		}
		// A device that is playing locally hosts the session; otherwise it joins one.
		val host = PlayerHub.state.optBoolean("playing") && !PlayerHub.remote
		val lowEnergy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
			!AppPreferences.useBluetoothClassic(this) &&
			packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
		val requested = ArrayList<String>()
		// From Android 12 connect is always needed, plus advertise for a host or scan for a joiner
		// over low energy; on Android 6 to 11, only a low-energy joiner needs fine location.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			requested += Manifest.permission.BLUETOOTH_CONNECT
			if (lowEnergy) requested +=
				if (host) Manifest.permission.BLUETOOTH_ADVERTISE
				else Manifest.permission.BLUETOOTH_SCAN
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && lowEnergy && !host) {
			requested += Manifest.permission.ACCESS_FINE_LOCATION
		}
		val missing = requested.filter {
			ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
		}
		// Request code 88 brings onRequestPermissionsResult back into bluetooth once the user
		// grants everything.
		if (missing.isNotEmpty()) {
			ActivityCompat.requestPermissions(this, missing.toTypedArray(), 88)
			return
		}
		try {
			if (host) BluetoothService.start(this, "server")
			else BluetoothDevices.choose(this) { device, secure ->
				BluetoothService.start(this, "client", device.address, secure)
			}
		} catch (exception: Exception) {
			error(exception)
		}
	}

	override fun onRequestPermissionsResult(
		request: Int, permissions: Array<out String>, results: IntArray
	) {
		super.onRequestPermissionsResult(request, permissions, results)
		// Retries only when every requested permission was granted; a denial or an empty result
		// leaves Bluetooth off.
		if (request == 88 && results.isNotEmpty() && results.all {
				it == PackageManager.PERMISSION_GRANTED
			}) bluetooth()
	}
}
