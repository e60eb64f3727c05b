/*
 * Shows a dialog that lists BLE devices found by a scan filtered on the remote service UUID, and
 * passes the tapped device to selected with true. Scan results are posted to the main thread and
 * deduplicated by address before they are listed. Dismissing the dialog in any way stops the scan
 * and discards pending work. A scan failure or the Classic button hands off to
 * BluetoothDevices.classic.
 */
package com.zalroria.kplayer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog

internal class BleDevicePicker(
    private val activity: Activity,
    private val selected: (BluetoothDevice, Boolean) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    private val devices = mutableListOf<BluetoothDevice>()
    private val labels = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)
    private val scanner: BluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
    private var closed = false
    private lateinit var dialog: AlertDialog

    private val callback = object : ScanCallback() {
        override fun onScanResult(type: Int, result: ScanResult) {
            main.post {
                // devices and labels are appended in the same order, so the adapter index picked
                // in the dialog maps to the matching device.
                if (closed || devices.any { it.address == result.device.address }) return@post
                devices.add(result.device)
                val name = result.device.name ?: result.scanRecord?.deviceName ?: "kPlayer"
                labels.add("$name\n${result.device.address}")
            }
        }

        override fun onScanFailed(code: Int) {
            main.post {
                if (!closed) {
                    dialog.dismiss()
                    // Falls back after dismissing, which also stops the scan through the dismiss
                    // listener.
                    BluetoothDevices.classic(activity, selected)
                }
            }
        }
    }

    fun show() {
        dialog = AlertDialog.Builder(activity)
            .setTitle("Chọn máy chủ BLE")
            .setAdapter(labels) { _, index -> selected(devices[index], true) }
            .setNeutralButton("Classic") { _, _ -> BluetoothDevices.classic(activity, selected) }
            .setNegativeButton("Hủy", null)
            .create()
        dialog.setOnDismissListener {
            closed = true
            runCatching { scanner.stopScan(callback) }
            main.removeCallbacksAndMessages(null)
        }
        dialog.show()
        try {
            val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(RemoteProtocol.SERVICE)).build()
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            scanner.startScan(listOf(filter), settings, callback)
            // The scan stops after eight seconds while the dialog stays open, and the title shows
            // whether anything was found.
            main.postDelayed({
                if (!closed) {
                    scanner.stopScan(callback)
                    dialog.setTitle(if (devices.isEmpty()) "Không tìm thấy BLE • thử Classic" else "Chọn máy chủ BLE")
                }
            }, 8_000)
        } catch (e: Exception) {
            // Dismissing runs the dismiss-listener cleanup before the exception propagates.
            dialog.dismiss()
            throw e
        }
    }
}
