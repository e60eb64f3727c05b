package com.zalroria.kplayer

import android.app.Service
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Shared test set-up: a library of .opus files the shadows know, the app's static state, and services run as the system does. */
object TestKit {
    val app get() = RuntimeEnvironment.getApplication()
    private val services = HashMap<Class<*>, ServiceController<out Service>>()

    /** Lets background threads finish and runs what they posted to the main looper. */
    fun settle(rounds: Int = 40) = repeat(rounds) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(15) }

    /** Makes a fresh app state; call first in each test. */
    fun reset() {
        services.clear()
        PlaybackService.instance = null
        PlayerHub.listeners.clear()
        PlayerHub.remote(null)
        PlayerHub.publish(QueueData(emptyList()), JSONObject())
    }

    /** Writes `relative path -> "title|artist"` as .opus files under a new folder, known to the metadata and media shadows (10 s each). */
    fun library(vararg tracks: Pair<String, String>, folder: File = File(app.filesDir, "music")): File {
        tracks.forEach { (path, tags) -> opus(File(folder, path), tags) }
        return folder.apply { mkdirs() }
    }

    fun opus(file: File, tags: String): Uri {
        file.parentFile!!.mkdirs()
        file.writeBytes(byteArrayOf(79, 103, 103, 83))
        val uri = Uri.fromFile(file)
        val source = DataSource.toDataSource(app, uri)
        val (title, artist) = (tags.split('|') + "").let { it[0] to it[1] }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(10_000, 0))
        return uri
    }

    /** Runs each service start the app asked for through one live instance per service class, as the system does. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            services.getOrPut(type) { Robolectric.buildService(type).create() }.withIntent(intent).startCommand(0, 1)
            settle(10)
        }
    }

    fun destroyService(type: Class<out Service>) = services.remove(type)?.destroy()

    /** Every view of the given type under root, in layout order. */
    fun <T : View> views(root: View, type: Class<T>): List<T> = if (type.isInstance(root)) listOf(type.cast(root)!!)
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } }.orEmpty()
}
