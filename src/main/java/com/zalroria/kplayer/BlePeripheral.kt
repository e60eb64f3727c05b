/*
 * Runs a BLE GATT server that lets one connected peer write command bytes and receive replies as
 * notifications. Bytes written to the command characteristic go into a RemoteFrames decoder, each
 * decoded line goes through RemoteProtocol.execute, and the reply is queued as 20-byte chunks sent
 * one at a time on the state characteristic. Every server and advertise callback is posted to the
 * main-looper handler, so the shared fields (device, subscribed, outgoing, sending, frames) are
 * only touched on that thread. start() opens the server and adds the service, and advertising
 * begins only after onServiceAdded reports success. Failure at any of these steps goes through
 * fallback(), which closes once and then calls unavailable.
 */
package com.zalroria.kplayer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import java.util.ArrayDeque

class BlePeripheral(private val context: Context, private val unavailable: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * FIFO of notification chunks still to send; sendNext takes from the head, and it is cleared
     * on disconnect, send failure and close.
     */
    private val outgoing = ArrayDeque<ByteArray>()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private var gatt: BluetoothGattServer? = null
    private val stateCharacteristic = BluetoothGattCharacteristic(
        RemoteProtocol.STATE,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
    )
    private var device: BluetoothDevice? = null
    /**
     * Replaced on each new connection so that a partial frame left by an earlier link cannot join
     * the next peer's bytes.
     */
    private var frames = RemoteFrames { line -> enqueue(RemoteProtocol.execute(line)) }
    private var subscribed = false
    /**
     * True while one notification is in flight, which keeps at most one outstanding until
     * onNotificationSent clears it.
     */
    private var sending = false
    private var closed = false

    private val advertise = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            handler.post { fallback() }
        }
    }
    private val callback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            handler.post {
                if (closed) return@post
                // fallback() returns Unit, so this both shuts down and leaves the posted block.
                if (status != BluetoothGatt.GATT_SUCCESS) return@post fallback()
                try {
                    // Advertises only the service UUID with no device name and with timeout 0,
                    // meaning no time limit; an exception here or a later onStartFailure both end
                    // in fallback.
                    adapter.bluetoothLeAdvertiser.startAdvertising(
                        AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .setConnectable(true).setTimeout(0).build(),
                        AdvertiseData.Builder().addServiceUuid(ParcelUuid(RemoteProtocol.SERVICE)).build(),
                        AdvertiseData.Builder().setIncludeDeviceName(false).build(),
                        advertise
                    )
                } catch (_: Exception) {
                    fallback()
                }
            }
        }
        override fun onConnectionStateChange(peer: BluetoothDevice, status: Int, newState: Int) {
            handler.post {
                if (closed) return@post
                // A reconnect from the same address is accepted and resets the subscription and
                // the decoder; the peer must then re-enable notifications.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Only one client at a time; other peers are dropped.
                    if (device != null && device?.address != peer.address) {
                        gatt?.cancelConnection(peer)
                        return@post
                    }
                    device = peer
                    subscribed = false
                    frames = RemoteFrames { line -> enqueue(RemoteProtocol.execute(line)) }
                } else if (device?.address == peer.address) {
                    device = null
                    subscribed = false
                    outgoing.clear()
                    sending = false
                }
            }
        }
        // The state value is delivered only by notification, so direct reads are refused.
        override fun onCharacteristicReadRequest(peer: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
            handler.post { gatt?.sendResponse(peer, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, null) }
        }
        override fun onDescriptorReadRequest(peer: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor) {
            handler.post {
                val value = if (subscribed) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                // The CCCD value is 2 bytes, so offsets 0 to 2 are accepted; offset 1 returns the
                // last byte and offset 2 returns an empty array.
                if (descriptor.uuid != RemoteProtocol.CCCD || peer.address != device?.address || offset !in 0..value.size) {
                    gatt?.sendResponse(peer, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, null)
                    return@post
                }
                gatt?.sendResponse(peer, requestId, BluetoothGatt.GATT_SUCCESS, offset, value.copyOfRange(offset, value.size))
            }
        }
        override fun onCharacteristicWriteRequest(peer: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            handler.post {
                // Only plain single writes at offset 0 to the command characteristic from the
                // current device are fed; prepared or long writes are refused.
                val status = if (closed || preparedWrite || offset != 0 || characteristic.uuid != RemoteProtocol.COMMAND) {
                    BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
                } else if (peer.address != device?.address) {
                    BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
                } else try {
                    frames.feed(value)
                    BluetoothGatt.GATT_SUCCESS
                } catch (_: Exception) {
                    // A decoder exception drops the link as well as reporting failure for this
                    // write.
                    gatt?.cancelConnection(peer)
                    BluetoothGatt.GATT_FAILURE
                }
                if (responseNeeded) gatt?.sendResponse(peer, requestId, status, 0, null)
            }

        }
        override fun onDescriptorWriteRequest(peer: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            handler.post {
                val valid = !preparedWrite && offset == 0 && descriptor.uuid == RemoteProtocol.CCCD &&
                    peer.address == device?.address &&
                    (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ||
                    value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
                if (valid) subscribed = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                if (responseNeeded) gatt?.sendResponse(peer, requestId,
                    if (valid) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 0, null)
                // Runs after the write response, so the peer sees its CCCD write confirmed before
                // the first "connected" chunk arrives.
                if (valid && subscribed) enqueue(RemoteProtocol.packet("connected"))
            }
        }
        override fun onNotificationSent(peer: BluetoothDevice, status: Int) {
            handler.post {
                sending = false
                if (status == BluetoothGatt.GATT_SUCCESS) sendNext()
                else {
                    // A failed notification discards every queued chunk and drops the peer, since
                    // a partial reply cannot be resumed.
                    outgoing.clear()
                    device?.let { gatt?.cancelConnection(it) }
                }
            }
        }
    }

    fun start() {
        try {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            gatt = manager.openGattServer(context, callback)
            val openedGatt = gatt
            if (openedGatt == null) {
                fallback()
                return
            }
            stateCharacteristic.addDescriptor(BluetoothGattDescriptor(
                RemoteProtocol.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED or BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED
            ))
            val service = BluetoothGattService(RemoteProtocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(
                RemoteProtocol.COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
            ))
            service.addCharacteristic(stateCharacteristic)
            if (!openedGatt.addService(service)) fallback()
        } catch (_: Exception) {
            fallback()
        }
    }

    fun state() {
        // Skipped while anything is queued or in flight, so repeated calls do not pile up
        // duplicate state packets.
        handler.post { if (!sending && outgoing.isEmpty()) enqueue(RemoteProtocol.packet("state")) }
    }

    private fun enqueue(line: String) {
        if (closed || !subscribed || device == null) return
        // Checked before adding, so the queue can exceed 1024 by one line's chunks; past that the
        // peer is disconnected instead of buffering more.
        if (outgoing.size > 1_024) {
            device?.let { gatt?.cancelConnection(it) }
            return
        }
        // Notifications carry at most 20 bytes each.
        line.encodeToByteArray().toList().chunked(20).forEach { outgoing.add(it.toByteArray()) }
        sendNext()
    }

    private fun sendNext() {
        val peer = device ?: return
        if (closed || sending || !subscribed || outgoing.isEmpty()) return
        // The chunk is set as the characteristic value before notifying, because this notify call
        // sends the characteristic's current value.
        stateCharacteristic.value = outgoing.removeFirst()
        sending = true
        try {
            // If the notify call is rejected or throws, the queue is dropped but the link stays
            // up, and sending is reset so a later enqueue can start again.
            if (gatt?.notifyCharacteristicChanged(peer, stateCharacteristic, false) != true) {
                sending = false
                outgoing.clear()
            }
        } catch (_: Exception) {
            sending = false
            outgoing.clear()
        }
    }

    private fun fallback() {
        // Because close() sets closed, unavailable is called at most once however many failure
        // paths fire.
        if (closed) return
        close()
        unavailable()
    }

    fun close() {
        if (closed) return
        closed = true
        // Wrapped in runCatching because the advertiser may be null or may throw once Bluetooth is
        // off.
        runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertising(advertise) }
        gatt?.close()
        gatt = null
        outgoing.clear()
        // Drops callbacks already posted but not yet run, so none of them executes against the
        // closed server.
        handler.removeCallbacksAndMessages(null)
    }
}
