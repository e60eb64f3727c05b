/*
 * Robolectric tests for the main screen's bluetooth button acting as host or client, over Classic
 * sockets or BLE GATT. Robolectric shadows stand in for the radio and for the peer device.
 * launch() seeds preferences and adapter state and can start a two-track queue playing; press()
 * clicks the button, checks the permissions it must request and grants them. Host tests drive
 * newline-delimited JSON commands through the shared answers() script and read replies from socket
 * streams or from 20-byte notifications. Client tests pick a row in the device dialog and go
 * through client(), and tearDown destroys both services so the next test starts clean.
 */
package com.zalroria.kplayer

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt.GATT_FAILURE
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.getStaticField
import org.robolectric.util.ReflectionHelpers.setField
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Jobs 16 and 17: the main bluetooth button as Classic/BLE host and client; the shadows are the radio and the other phone. */
@RunWith(RobolectricTestRunner::class)
class BluetoothRemoteTest {
    /**
     * A getter, so the default adapter is fetched again on every use.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * Reads the service's static `instance` field, so it returns whichever service is alive at the
     * moment of the call.
     */
    private fun service() = getStaticField<BluetoothService>(BluetoothService::class.java, "instance")
    /**
     * Tries up to 200 times, running one settle step before each try, and returns the first
     * non-null value. If all 200 tries give null, firstNotNullOf throws and the test fails.
     */
    private fun <T> await(get: () -> T?): T = (1..200).firstNotNullOf { TestKit.settle(1); get() }
    /**
     * The Classic listening socket shows up only after the service has started asynchronously.
     */
    private fun listener() = await { getField<BluetoothServerSocket?>(service(), "server") }

    @After
    fun tearDown() {
        // Destroying both services keeps the static instance and role from leaking into the next
        // test.
        TestKit.destroyService(BluetoothService::class.java)
        TestKit.destroyService(PlaybackService::class.java)
    }

    private fun launch(playing: Boolean, classic: Boolean = true, enabled: Boolean = true): MainActivity {
        TestKit.reset()
        val app = TestKit.app
        // The `classic` flag picks the transport: true selects Classic sockets and false selects
        // BLE.
        app.getSharedPreferences(AppPreferences.FILE_NAME, 0).edit().putBoolean("classic", classic).commit()
        // Declaring the BLE feature lets the BLE paths run.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(enabled)
        if (playing) {
            val dir = TestKit.library("a.opus" to "A|X", "b.opus" to "B|X")
            // Tracks A and B, both by X, so after `next` the host's state in answers() reads `B -
            // X`.
            PlayerHub.load(app, QueueData(listOf("A", "B").map { Track(Uri.fromFile(File(dir, "${it.lowercase()}.opus")).toString(), it, it, "X") }))
            TestKit.runServices()
            // Guards the host tests, which rely on a queue that is already playing.
            assertTrue(PlayerHub.state.getBoolean("playing"))
        }
        return PlayKit.mainScreen()
    }

    /** Clicks R.id.bluetooth, checks the permissions it asks for, grants them and answers the request. */
    private fun press(activity: MainActivity, vararg asked: String) {
        activity.findViewById<View>(R.id.bluetooth).performClick()
        // The button must ask for exactly these permissions, in this order.
        assertEquals(asked.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(TestKit.app).grantPermissions(*asked)
        // 88 is passed as the request code. An all-zero IntArray grants every permission, because
        // PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(88, arrayOf(*asked), IntArray(asked.size))
        TestKit.runServices()
    }

    /**
     * Bytes fed here appear on the socket's input stream, as if the peer had sent them.
     */
    private fun send(socket: BluetoothSocket, text: String) = shadowOf(socket).inputStreamFeeder.run { write(text.toByteArray()); flush() }

    /**
     * Reads the service's output one byte at a time until a newline and parses the line. It polls
     * for up to 300 settle steps, then fails with whatever bytes it has.
     */
    private fun line(socket: BluetoothSocket): JSONObject {
        val sink = shadowOf(socket).outputStreamSink
        val bytes = ByteArrayOutputStream()
        repeat(300) {
            // The `return` leaves line() itself, not just the lambda.
            while (sink.available() > 0) sink.read().let { if (it == '\n'.code) return JSONObject(bytes.toString()) else bytes.write(it) }
            TestKit.settle(1)
        }
        throw AssertionError("no line: $bytes")
    }

    /** The client's side of a host session: `connected`, two commands answered with the new state, a bad line refused. */
    private fun answers(send: (String) -> Unit, line: () -> JSONObject) {
        // State events are pushed unprompted, so a reply is the first line that is not a state
        // event.
        val reply = { generateSequence { line() }.first { it.optString("event") != "state" } }
        assertEquals("connected", reply().getString("event"))
        // Moves the queue from A to B.
        send("""{"v":1,"id":"1","command":"next"}""" + "\n")
        reply().let { assertEquals("1", it.getString("id")); assertTrue(it.getBoolean("ok")); assertEquals("B - X", it.getJSONObject("state").getString("track")) }
        // Two lines arrive in one write, the valid command and then `bad`, so two replies follow
        // in that order.
        send("""{"v":1,"id":"2","command":"set_volume","value":30}""" + "\nbad\n")
        reply().let { assertTrue(it.getBoolean("ok")); assertEquals(30, it.getJSONObject("state").getInt("volume")) }
        reply().let { assertFalse(it.getBoolean("ok")); assertEquals("invalid_request", it.getString("error")) }
    }

    @Test
    fun classicHostAnswersCommandsSendsStateAndStops() {
        val activity = launch(playing = true)
        press(activity, BLUETOOTH_CONNECT)
        assertEquals("server", BluetoothService.role)
        // deviceConnected makes the listener's accept return a socket linked to this remote
        // device.
        val socket = shadowOf(listener()).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"))
        answers({ send(socket, it) }) { line(socket) }
        // After a second of idle main-looper time, a state event is expected on the socket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("state", line(socket).getString("event"))
        // A second click on the same button stops the service.
        activity.findViewById<View>(R.id.bluetooth).performClick()
        assertEquals(BluetoothService::class.java.name, shadowOf(TestKit.app).nextStoppedService.component!!.className)
        // Robolectric only records the stop, so the service is destroyed by hand to run its
        // teardown and clear the role.
        TestKit.destroyService(BluetoothService::class.java)
        assertEquals("", BluetoothService.role)
    }

    /**
     * Reaches the GATT server through the service's `peripheral` field.
     */
    private fun gattServer() = getField<BluetoothGattServer>(getField<Any>(service(), "peripheral"), "gatt")

    @Test
    fun bleHostAdvertisesAndAnswersInNotifications() {
        press(launch(playing = true, classic = false), BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE)
        val gatt = gattServer()
        val service = gatt.getService(RemoteProtocol.SERVICE)
        val callback = shadowOf(gatt).gattServerCallback
        // The test reports the service as added; exactly one advertisement request is expected to
        // follow.
        callback.onServiceAdded(GATT_SUCCESS, service)
        TestKit.settle()
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        setField(gatt, "mServerIf", 1) // the radio registers the server; the shadow leaves it unregistered, so notifications would be refused
        val peer = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(gatt).notifyConnection(peer)
        TestKit.settle()
        val state = service.getCharacteristic(RemoteProtocol.STATE)
        // Writing ENABLE_NOTIFICATION_VALUE to the CCCD subscribes the peer to state
        // notifications.
        callback.onDescriptorWriteRequest(peer, 1, state.getDescriptor(RemoteProtocol.CCCD), false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        val command = service.getCharacteristic(RemoteProtocol.COMMAND)
        // Each command is split into 20-byte write requests with request ids counting up from 2,
        // the payload a default-MTU peer can send.
        answers({ text -> text.toByteArray().toList().chunked(20).forEachIndexed { i, chunk -> shadowOf(gatt).notifyOnCharacteristicWriteRequest(peer, 2 + i, command, false, true, 0, chunk.toByteArray()) } }) {
            val bytes = ByteArrayOutputStream()
            // Joins the state value chunks until a newline, stopping at 4096 bytes. Every chunk
            // must fit in 20 bytes, and onNotificationSent acknowledges each chunk before the next
            // one is read.
            while (!bytes.toString().endsWith("\n") && bytes.size() < 4096) {
                TestKit.settle(2)
                assertTrue(state.value.size <= 20)
                bytes.write(state.value)
                callback.onNotificationSent(peer, GATT_SUCCESS)
            }
            JSONObject(bytes.toString())
        }
    }

    @Test
    fun bleHostFallsBackToClassicWhenTheServiceIsRefused() {
        press(launch(playing = true, classic = false), BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE)
        val gatt = gattServer()
        // A refused GATT service must close the GATT server and open a Classic listener, with the
        // role still `server`.
        shadowOf(gatt).gattServerCallback.onServiceAdded(GATT_FAILURE, gatt.getService(RemoteProtocol.SERVICE))
        assertNotNull(listener())
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals("server", BluetoothService.role)
    }

    @Test
    fun hostWithBluetoothOffStopsWithAMessage() {
        // With the adapter off, the service shows the toast below and stops itself.
        press(launch(playing = true, enabled = false), BLUETOOTH_CONNECT)
        assertEquals("Hãy bật Bluetooth trong hệ thống.", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(service()).isStoppedBySelf)
    }

    /** Picks the only row of the picker, then checks the mirrored state, the commands sent and the end on a dropped link. */
    private fun client(activity: MainActivity, feed: (String) -> Unit, sent: () -> JSONObject, drop: () -> Unit) {
        // The first thing a client sends is get_state.
        assertEquals("get_state", sent().getString("command"))
        feed("""{"v":1,"event":"state","state":{"track":"Far Song","playing":true}}""" + "\n")
        // Waits until the mirrored remote state has a non-empty track.
        await { PlayerHub.remoteState?.optString("track")?.ifEmpty { null } }
        TestKit.settle(2)
        assertEquals("Far Song", activity.findViewById<TextView>(R.id.track_title).text.toString())
        // Each player button must send its own command to the host.
        for ((id, name) in listOf(R.id.play_pause to "play_pause", R.id.next to "next")) {
            activity.findViewById<View>(id).performClick()
            TestKit.settle()
            assertEquals(name, sent().getString("command"))
        }
        val service = service()
        // A dropped link must stop the service, clear the role and turn off remote mode.
        drop()
        await { shadowOf(service).isStoppedBySelf.takeIf { it } }
        TestKit.destroyService(BluetoothService::class.java)
        assertEquals("", BluetoothService.role)
        assertFalse(PlayerHub.remote)
    }

    private fun pick(row: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        TestKit.settle(2)
        assertEquals(row, dialog.listView.adapter.getItem(0))
        // Clicks row 0 of the device list.
        dialog.listView.performItemClick(null, 0, 0)
        TestKit.runServices()
        assertEquals("client", BluetoothService.role)
    }

    @Test
    fun classicClientPicksABondedServerAndMirrorsIt() {
        val activity = launch(playing = false)
        val host = adapter.getRemoteDevice("00:11:22:33:44:77")
        shadowOf(host).setName("Host")
        // Bonded devices are listed by name alone, while a BLE scan row also shows the address on
        // a second line.
        shadowOf(adapter).setBondedDevices(setOf(host))
        press(activity, BLUETOOTH_CONNECT)
        pick("Host")
        // The socket the client opened to the host, taken from the service's connection slot.
        val socket = await { getField<RemoteConnectionSlot<BluetoothSocket>>(service(), "connections").current }
        // Closing the feeder ends the socket's input, which is how the dropped link is simulated.
        client(activity, { send(socket, it) }, { line(socket) }) { shadowOf(socket).inputStreamFeeder.close() }
    }

    @Test
    fun bleClientPicksAScannedServerAndMirrorsIt() {
        val activity = launch(playing = false, classic = false)
        val host = adapter.getRemoteDevice("00:11:22:33:44:88")
        shadowOf(host).setName("Host")
        press(activity, BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        // Exactly one scan callback must be registered; it receives a result for the host device.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(host, null, -50, 0))
        pick("Host\n00:11:22:33:44:88")
        val gatt = shadowOf(host).bluetoothGatts.single()
        val written = ByteArrayOutputStream()
        // Records every chunk the client writes and asserts that each one fits in 20 bytes.
        val command = object : BluetoothGattCharacteristic(RemoteProtocol.COMMAND, PROPERTY_WRITE, 0) {
            override fun setValue(value: ByteArray?) = super.setValue(value).also { assertTrue(value!!.size <= 20); written.write(value) }
        }
        val state = BluetoothGattCharacteristic(RemoteProtocol.STATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        state.addDescriptor(BluetoothGattDescriptor(RemoteProtocol.CCCD, 0))
        // Service discovery on this GATT finds the command and state characteristics.
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(RemoteProtocol.SERVICE, 0).apply { addCharacteristic(command); addCharacteristic(state) })
        shadowOf(gatt).allowCharacteristicNotification(state)
        shadowOf(gatt).notifyConnection(host.address)
        TestKit.settle()
        // State text reaches the client as 20-byte notifications. Each read of the sent commands
        // parses the collected bytes as one JSON object and clears them.
        client(activity, { text -> text.toByteArray().toList().chunked(20).forEach { state.value = it.toByteArray(); shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, state) } },
            { JSONObject(written.toString()).also { written.reset() } }) { shadowOf(gatt).notifyDisconnection(host.address) }
    }
}
