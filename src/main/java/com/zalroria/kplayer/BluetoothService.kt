/*
 * Runs a foreground service that links this player to another device over Bluetooth. As server it
 * listens through BLE or falls back to an RFCOMM accept loop; as client it connects to a given
 * address through BLE or RFCOMM. Classic sockets pass through one connection slot, and a socket
 * may read, write or deliver state only while `connection` still returns it, so late work from a
 * replaced socket is dropped. Incoming bytes are cut into lines by RemoteFrames: the server
 * executes each line on the main thread and writes the reply, and the client forwards `state`
 * objects to PlayerHub. The `running` flag, cleared first in onDestroy, makes the loops and posted
 * tasks stop after teardown.
 */
package com.zalroria.kplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Foreground service điều khiển từ xa qua Bluetooth (Classic hoặc BLE),
 * chạy ở vai trò máy chủ hoặc client.
 */
class BluetoothService : Service() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Blocking accept, connect and read loops each hold a thread from this cached pool, so several
     * can run at once.
     */
    private val worker = Executors.newCachedThreadPool()
    /**
     * One writer thread with room for 32 pending writes; when the queue is full, or after
     * shutdownNow, execute throws RejectedExecutionException, and sendClassic treats that as a
     * dead link.
     */
    private val writer = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(32),
    )
    /**
     * Set at construction and cleared only in onDestroy; it is read from worker and writer
     * threads, hence volatile.
     */
    @Volatile private var running = true
    /**
     * attach reports whether the new socket was taken and which socket it displaced; remove
     * reports whether the given socket was still the one held.
     */
    private val connections = RemoteConnectionSlot<BluetoothSocket>()
    /**
     * Guards `server` so onDestroy's close and the accept thread's publish cannot interleave.
     */
    private val serverLock = Any()
    private val writeLock = Any()
    private var peripheral: BlePeripheral? = null
    private var central: BleCentral? = null
    /**
     * Kept so onDestroy can close it, which makes a blocked accept() throw and ends the loop.
     */
    @Volatile private var server: BluetoothServerSocket? = null

    /**
     * Registered with PlayerHub; in server role it asks the BLE peripheral to push state. With
     * RFCOMM, `peripheral` is null and the tick below carries state instead.
     */
    private val listener: () -> Unit = {
        if (role == "server") peripheral?.state()
    }

    /**
     * Once a second, a server holding a socket pushes a "state" packet; it reposts itself until
     * onDestroy removes the callbacks.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) {
                return
            }
            if (role == "server" && connection != null) {
                sendClassic(RemoteProtocol.packet("state"))
            }
            main.postDelayed(this, 1_000)
        }
    }
    private val connection: BluetoothSocket?
        get() = connections.current

    override fun onCreate() {
        super.onCreate()
        // "starting" marks that onStartCommand has not chosen a mode yet; `instance` lets the
        // companion functions reach this service.
        instance = this
        role = "starting"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    "remote",
                    "Điều khiển Bluetooth",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        // The foreground notification is posted right away, which startForegroundService requires
        // on API 26+.
        notifyService("Bluetooth")
        PlayerHub.listeners.add(listener)
        main.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getStringExtra("mode") == "off") {
            stopSelf()
            return START_NOT_STICKY
        }
        // Only the first start picks a mode; later starts are ignored until the service is
        // destroyed and created again.
        if (role != "starting") {
            return START_NOT_STICKY
        }
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: throw IllegalStateException("Máy không hỗ trợ Bluetooth.")
            if (!adapter.isEnabled) {
                throw IllegalStateException("Hãy bật Bluetooth trong hệ thống.")
            }
            if (intent?.getStringExtra("mode") == "client") {
                role = "client"
                notifyService("Client")
                // An invalid address makes getRemoteDevice throw IllegalArgumentException, which
                // the catch below turns into a toast and a stop.
                val device = adapter.getRemoteDevice(intent.getStringExtra("address"))
                if (intent.getBooleanExtra("ble", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    central = BleCentral(this, device, { PlayerHub.remote(it) }, ::failure).also { it.connect() }
                } else {
                    connectClassic(device)
                }
            } else {
                role = "server"
                notifyService("Máy chủ")
                // BLE serving needs all four checks to pass; if any fails, the server listens on
                // RFCOMM.
                val lowEnergy = !AppPreferences.useBluetoothClassic(this) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    adapter.isMultipleAdvertisementSupported &&
                    adapter.bluetoothLeAdvertiser != null
                if (lowEnergy) {
                    // The lambda lets the peripheral switch to the RFCOMM listener later.
                    peripheral = BlePeripheral(this) { startClassic(adapter) }.also { it.start() }
                } else {
                    startClassic(adapter)
                }
            }
        } catch (error: Exception) {
            failure(error.message ?: "Không bật được Bluetooth")
        }
        return START_NOT_STICKY
    }

    private fun startClassic(adapter: BluetoothAdapter) {
        if (!running) {
            return
        }
        // The BLE peripheral is closed first, so only one transport serves at a time.
        peripheral?.close()
        peripheral = null
        worker.execute {
            var socket: BluetoothServerSocket? = null
            try {
                val local = adapter.listenUsingRfcommWithServiceRecord(
                    "kPlayer Remote",
                    RemoteProtocol.SERVICE,
                )
                socket = local
                // The socket is published only while still running; if onDestroy already ran, the
                // loop is skipped and the finally block closes it.
                val ready = synchronized(serverLock) {
                    if (!running) {
                        false
                    } else {
                        server = local
                        true
                    }
                }
                while (ready && running) {
                    val accepted = local.accept()
                    val attached = connections.attach(accepted, accepted.remoteDevice.address)
                    if (!attached.accepted) {
                        accepted.close()
                        continue
                    }
                    // Writes queued for the displaced socket would be skipped by the identity
                    // check anyway; clearing them frees the 32 queue slots for the new link.
                    if (attached.previous != null) {
                        writer.queue.clear()
                    }
                    attached.previous?.let { previous -> runCatching { previous.close() } }
                    // The read loop runs on its own worker thread, and the greeting is queued
                    // behind any writes still pending.
                    worker.execute { readClassic(accepted, client = false) }
                    sendClassic(accepted, RemoteProtocol.packet("connected"))
                }
            } catch (error: Exception) {
                if (running) {
                    failure(error.message ?: "Bluetooth không khả dụng")
                }
            } finally {
                synchronized(serverLock) {
                    // The field is cleared only if it still points at this socket.
                    if (server == socket) {
                        server = null
                    }
                }
                runCatching { socket?.close() }
            }
        }
    }

    private fun connectClassic(device: BluetoothDevice) {
        worker.execute {
            try {
                val socket = device.createRfcommSocketToServiceRecord(RemoteProtocol.SERVICE)
                // Attaching before connect() means onDestroy's connections.close() can close this
                // socket, which aborts a blocking connect().
                val attached = connections.attach(socket, device.address)
                if (!attached.accepted) {
                    socket.close()
                    return@execute
                }
                attached.previous?.let { previous -> runCatching { previous.close() } }
                socket.connect()
                // An empty state object reaches PlayerHub once connected, before the reply to
                // get_state arrives.
                main.post {
                    if (running && connection === socket) {
                        PlayerHub.remote(JSONObject())
                    }
                }
                // The trailing newline ends the frame.
                sendClassic(socket, JSONObject().put("v", 1).put("command", "get_state").toString() + "\n")
                readClassic(socket, client = true)
            } catch (error: Exception) {
                if (running) {
                    failure(error.message ?: "Không kết nối được máy chủ")
                }
            }
        }
    }

    private fun readClassic(socket: BluetoothSocket, client: Boolean) {
        try {
            val frames = RemoteFrames(if (client) 8_192 else 4_096) { line ->
                if (running && connection === socket) {
                    if (client) {
                        receiveState(socket, line)
                    } else {
                        // The reader waits up to 5 seconds for the main thread to run the command.
                        // A reply that comes later, or an empty one when the socket became stale,
                        // is not sent. Commands from one socket are therefore handled one at a
                        // time.
                        val done = CountDownLatch(1)
                        var response = ""
                        main.post {
                            try {
                                if (running && connection === socket) {
                                    response = RemoteProtocol.execute(line)
                                }
                            } finally {
                                done.countDown()
                            }
                        }
                        if (done.await(5, TimeUnit.SECONDS) && response.isNotEmpty()) {
                            sendClassic(socket, response)
                        }
                    }
                }
            }
            val buffer = ByteArray(1_024)
            while (running && connection === socket) {
                val read = socket.inputStream.read(buffer)
                if (read < 0) {
                    break
                }
                // Only the bytes actually read are passed on; a 37-byte read feeds a 37-byte
                // array.
                frames.feed(buffer.copyOf(read))
            }
        } catch (_: Exception) {
            // Lỗi đọc nghĩa là kết nối đã đóng; việc dọn dẹp nằm ở finally.
        } finally {
            // Only the client is notified: losing the server ends the client service, while a
            // server just waits for the next accept.
            closeClassic(socket, notify = client)
        }
    }

    private fun closeClassic(socket: BluetoothSocket, notify: Boolean) {
        // `owned` is false for a socket already displaced, so closing that socket stays silent.
        val owned = connections.remove(socket)
        runCatching { socket.close() }
        if (owned && notify && running) {
            failure("Đã ngắt kết nối máy chủ.")
        }
    }

    /**
     * When no socket is held, nothing is sent.
     */
    private fun sendClassic(line: String) =
        connection?.let { socket -> sendClassic(socket, line) } ?: Unit

    private fun sendClassic(target: BluetoothSocket, line: String) {
        try {
            writer.execute {
                try {
                    synchronized(writeLock) {
                        if (running && connection === target) {
                            target.outputStream.write(line.toByteArray())
                            target.outputStream.flush()
                        }
                    }
                } catch (_: Exception) {
                    // A failed write closes the socket; in client role that also stops the
                    // service.
                    closeClassic(target, notify = role == "client")
                }
            }
        } catch (_: RejectedExecutionException) {
            closeClassic(target, notify = role == "client")
        }
    }

    private fun receiveState(socket: BluetoothSocket, line: String) {
        // Lines without a `state` object are ignored.
        val state = JSONObject(line).optJSONObject("state") ?: return
        main.post {
            if (running && connection === socket) {
                PlayerHub.remote(state)
            }
        }
    }

    private fun command(command: String, args: JSONObject) {
        // Adds `v`, a random `id` and `command` to the caller's JSONObject in place, then sends it
        // through the BLE central if present, otherwise over RFCOMM.
        args.put("v", 1).put("id", UUID.randomUUID().toString()).put("command", command)
        val central = central
        if (central != null) {
            central.send(args.toString() + "\n")
        } else {
            sendClassic(args.toString() + "\n")
        }
    }

    private fun notifyService(label: String) {
        // FLAG_IMMUTABLE applies only from API 23 on.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // Calling this again under id 102 replaces the notification with the new label; its action
        // sends mode "off" back to this service.
        startForeground(
            102,
            NotificationCompat.Builder(this, "remote")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("kPlayer • $label")
                .setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        2,
                        Intent(this, MainActivity::class.java),
                        flags,
                    ),
                )
                .addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Tắt",
                    PendingIntent.getService(
                        this,
                        3,
                        Intent(this, BluetoothService::class.java).putExtra("mode", "off"),
                        flags,
                    ),
                )
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build(),
        )
    }

    private fun failure(message: String) {
        // Posted to the main thread because toasts need it; the `running` check drops errors
        // raised during teardown, and stopSelf leads to onDestroy.
        main.post {
            if (running) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                stopSelf()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Removing the app's task also stops the service.
     */
    override fun onTaskRemoved(intent: Intent?) {
        stopSelf()
        super.onTaskRemoved(intent)
    }

    override fun onDestroy() {
        // Cleared first so loops and posted tasks bail out before the sockets they use are closed
        // below.
        running = false
        main.removeCallbacksAndMessages(null)
        PlayerHub.listeners.remove(listener)
        peripheral?.close()
        central?.close()
        synchronized(serverLock) {
            runCatching { server?.close() }
            server = null
        }
        connections.close()?.let { runCatching { it.close() } }
        // shutdownNow interrupts the workers and makes any later write fail with
        // RejectedExecutionException.
        worker.shutdownNow()
        writer.shutdownNow()
        instance = null
        role = ""
        PlayerHub.remote(null)
        @Suppress("DEPRECATION")
        stopForeground(true)
        super.onDestroy()
    }

    companion object {
        /**
         * One of "", "starting", "client" or "server"; read from other threads.
         */
        @Volatile var role: String = ""
            private set
        @Volatile private var instance: BluetoothService? = null

        /**
         * API 26+ needs startForegroundService, and onCreate meets that by posting the
         * notification.
         */
        fun start(context: Context, mode: String, address: String = "", ble: Boolean = false) {
            val intent = Intent(context, BluetoothService::class.java)
                .putExtra("mode", mode)
                .putExtra("address", address)
                .putExtra("ble", ble)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BluetoothService::class.java))
        }

        /**
         * Stops the service only when it is running as a client.
         */
        fun disconnectClient() {
            if (role == "client") {
                instance?.stopSelf()
            }
        }

        /**
         * Does nothing when no service is running.
         */
        fun remoteCommand(command: String, args: JSONObject) {
            instance?.command(command, args)
        }
    }
}
