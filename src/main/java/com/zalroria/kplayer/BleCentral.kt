/*
 * Runs a BLE GATT client session with one remote device: connect, discover the service, enable
 * notifications on the state characteristic, then exchange newline-terminated JSON lines. Every
 * GATT callback is posted to the main-looper handler, so the flags, the write queue and the frame
 * decoder are only touched on the main thread. Outgoing lines are cut into chunks and written one
 * at a time, and each write starts only after the previous write's callback arrives. Any failure
 * closes the session and reports one message through failed.
 */
package com.zalroria.kplayer

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.ArrayDeque

class BleCentral(
    private val context: Context,
    private val device: BluetoothDevice,
    private val state: (JSONObject) -> Unit,
    private val failed: (String) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private val writes = ArrayDeque<ByteArray>()
    /**
     * Notification bytes are reassembled into lines. Only a line whose JSON holds a "state" object
     * reaches the state callback; other lines are dropped.
     */
    private val frames = RemoteFrames(8192) { line ->
        JSONObject(line).optJSONObject("state")?.let(state)
    }
    private var gatt: BluetoothGatt? = null
    private var command: BluetoothGattCharacteristic? = null
    private var ready = false
    private var writing = false
    private var closed = false
    /**
     * Fires fifteen seconds after connect and fails unless the descriptor write has already
     * succeeded; close also removes it.
     */
    private val timeout = Runnable {
        if (!ready) fail("Không tìm thấy dịch vụ BLE kPlayer. Thử bật Bluetooth Classic trong Cài đặt.")
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(connection: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (closed) return@post
                // A non-success status counts as a disconnect even when newState reports
                // connected.
                if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail("Đã ngắt kết nối BLE.")
                } else if (newState == BluetoothProfile.STATE_CONNECTED && !connection.discoverServices()) {
                    fail("Không đọc được dịch vụ BLE.")
                }
            }
        }

        override fun onServicesDiscovered(connection: BluetoothGatt, status: Int) {
            handler.post {
                if (closed) return@post
                val service = connection.getService(RemoteProtocol.SERVICE)
                command = service?.getCharacteristic(RemoteProtocol.COMMAND)
                val characteristic = service?.getCharacteristic(RemoteProtocol.STATE)
                val descriptor = characteristic?.getDescriptor(RemoteProtocol.CCCD)
                if (status != BluetoothGatt.GATT_SUCCESS || command == null || descriptor == null ||
                    !connection.setCharacteristicNotification(characteristic, true)
                ) {
                    fail("Máy chủ không có dịch vụ kPlayer.")
                    return@post
                }
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                if (!connection.writeDescriptor(descriptor)) fail("Không đăng ký được thông báo BLE.")
            }
        }

        override fun onDescriptorWrite(
            connection: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            handler.post {
                if (closed) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("Không đăng ký được thông báo BLE. Hãy ghép đôi thiết bị.")
                    return@post
                }
                // Sends are accepted only from here on. An empty JSONObject is passed to state
                // before the device's real state is requested.
                ready = true
                handler.removeCallbacks(timeout)
                state(JSONObject())
                send("""{"v":1,"command":"get_state"}""" + "\n")
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            connection: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // The value is copied on the callback thread before posting, because the
            // characteristic's value may change before the main-thread runnable runs.
            val value = characteristic.value?.copyOf() ?: return
            handler.post {
                if (closed) return@post
                try {
                    frames.feed(value)
                } catch (_: Exception) {
                    fail("Dữ liệu BLE không hợp lệ.")
                }
            }
        }

        override fun onCharacteristicWrite(
            connection: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            handler.post {
                // Cleared even when closed, so the flag never stays set. A successful write drains
                // the next queued chunk.
                writing = false
                if (closed) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) fail("Không gửi được lệnh BLE. Hãy ghép đôi thiết bị.")
                else next()
            }
        }
    }

    fun connect() {
        @Suppress("DEPRECATION")
        gatt = device.connectGatt(context, false, callback)
        handler.postDelayed(timeout, 15_000)
    }

    fun send(line: String) {
        handler.post {
            // Lines sent before the descriptor write succeeds are dropped, not queued.
            if (closed || !ready) return@post
            val bytes = line.toByteArray(Charsets.UTF_8)
            require(bytes.size <= 4097)
            // Queue the line in 20-byte chunks
            var offset = 0
            while (offset < bytes.size) {
                // For example, a 45-byte line becomes chunks of 20, 20 and 5 bytes.
                val end = (offset + 20).coerceAtMost(bytes.size)
                writes.add(bytes.copyOfRange(offset, end))
                offset = end
            }
            // The limit counts queued chunks, not lines, and going over it ends the session.
            if (writes.size > 1024) fail("Quá nhiều lệnh Bluetooth.") else next()
        }
    }

    private fun next() {
        // Only one write is in flight at a time. writing is set before writeCharacteristic and
        // cleared in onCharacteristicWrite.
        if (writing || closed || writes.isEmpty()) return
        val target = command ?: return
        target.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        @Suppress("DEPRECATION")
        target.value = writes.removeFirst()
        writing = true
        @Suppress("DEPRECATION")
        if (gatt?.writeCharacteristic(target) != true) fail("Không gửi được lệnh BLE.")
    }

    private fun fail(message: String) {
        if (closed) return
        // close runs before failed, and the closed check silences later failures, so failed is
        // called at most once.
        close()
        failed(message)
    }

    fun close() {
        if (closed) return
        closed = true
        // Drops the pending timeout and every runnable still waiting on the handler, so queued
        // callbacks do not run after closing.
        handler.removeCallbacksAndMessages(null)
        runCatching { gatt?.disconnect() }
        gatt?.close()
        gatt = null
        writes.clear()
    }
}
