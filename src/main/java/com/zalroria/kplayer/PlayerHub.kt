/*
 * Holds the last published local queue and playback snapshot, plus an optional remote snapshot.
 * While a remote snapshot is set, currentState reports it, and commands other than load and
 * restore go to BluetoothService instead of PlaybackService. Each change posts one notification to
 * every listener on the main thread.
 */
package com.zalroria.kplayer

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

object PlayerHub {
    @Volatile var queue = QueueData(emptyList())
        private set
    @Volatile var state = JSONObject()
        private set
    @Volatile var remoteState: JSONObject? = null
        private set
    val listeners = CopyOnWriteArraySet<() -> Unit>()
    val currentState: JSONObject get() = remoteState ?: state
    val remote: Boolean get() = remoteState != null

    fun publish(data: QueueData, snapshot: JSONObject) {
        queue = data
        state = snapshot
        notifyChanged()
    }

    fun remote(snapshot: JSONObject?) {
        remoteState = snapshot
        notifyChanged()
    }

    private fun notifyChanged() {
        Handler(Looper.getMainLooper()).post { listeners.forEach { it() } }
    }

    fun command(context: Context, command: String, args: JSONObject = JSONObject()) {
        if (remote && command !in listOf("load", "restore")) {
            BluetoothService.remoteCommand(command, args)
            return
        }
        val intent = Intent(context, PlaybackService::class.java).putExtra("command", command).putExtra("args", args.toString())
        // From Android 8, startForegroundService is required so that the service may be started
        // while the app is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    fun load(context: Context, queue: QueueData) {
        // Clearing the remote state first makes the following load command go to the local
        // service.
        BluetoothService.disconnectClient()
        remote(null)
        command(context, "load", JSONObject().put("queue", queue.json()))
    }
}
