/*
 * Picks a Bluetooth server device and passes it to a callback along with a Boolean flag. choose()
 * throws IllegalStateException with a user-facing message when there is no adapter or Bluetooth is
 * off. It opens the BLE picker only when the API level is at least Lollipop, the classic
 * preference is off and an LE scanner exists; otherwise it falls back to classic(), which lists
 * bonded devices and always reports false as the flag.
 */
package com.zalroria.kplayer

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Build
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

object BluetoothDevices {
    @SuppressLint("MissingPermission", "SetTextI18n")
    fun choose(activity: Activity, selected: (BluetoothDevice, Boolean) -> Unit) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IllegalStateException("Máy không hỗ trợ Bluetooth.")
        if (!adapter.isEnabled) throw IllegalStateException("Hãy bật Bluetooth trong hệ thống.")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
            !AppPreferences.useBluetoothClassic(activity) &&
            adapter.bluetoothLeScanner != null
        ) {
            BleDevicePicker(activity, selected).show(); return
        }
        classic(activity, selected)
    }

    fun classic(activity: Activity, selected: (BluetoothDevice, Boolean) -> Unit) {
        // Devices are sorted by name, with a null name sorting as empty; labels come from this
        // same list, so the dialog index maps straight back to its device.
        val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices.orEmpty().sortedBy { it.name.orEmpty() }
        // With no bonded devices, the user is asked to pair in system settings and no callback is
        // made.
        if (devices.isEmpty()) {
            AlertDialog.Builder(activity).setMessage("Hãy ghép đôi máy chủ kPlayer trong cài đặt Bluetooth của hệ thống.")
                .setPositiveButton("OK", null).show()
            return
        }
        // A null or blank name is shown as "Bluetooth", so several devices can share that label.
        val labels = devices.map { it.name?.takeIf(String::isNotBlank) ?: "Bluetooth" }
        val adapter = ArrayAdapter(activity, R.layout.bluetooth_classic_item, android.R.id.text1, labels)
        MaterialAlertDialogBuilder(activity).setTitle("Máy chủ Bluetooth Classic").setAdapter(adapter) { _, index ->
            selected(devices[index], false)
        }.setNegativeButton("Hủy", null).show()
    }
}
