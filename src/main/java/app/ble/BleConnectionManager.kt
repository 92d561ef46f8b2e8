/*
 * Scans for Bluetooth LE devices advertising SERVICE_UUID, stops each scan after 8 seconds on a
 * main-thread timer, and tears down the GATT link. GattScanCallback and GattCallback both receive
 * this instance and share its public state: gatt, the scanning flag and the two listeners.
 */
package app.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import com.example.relay_apk.run.RunRecordingService
import java.util.UUID

class BleConnectionManager(@JvmField val service: RunRecordingService) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("00002acd-0000-1000-8000-00805f9b34fb")
        val DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * GattCallback passes the parsed speed and the bit-3 value, each 0.0 when absent.
     */
    var onPowerUpdate: ((Double, Double) -> Unit)? = null
    var onConnectionState: ((Boolean) -> Unit)? = null

    @JvmField var gatt: BluetoothGatt? = null
    /**
     * A null adapter makes startScan return without scanning.
     */
    val adapterProvider = lazy { BluetoothAdapter.getDefaultAdapter() }
    @JvmField var scanning = false
    private val scanTimeoutHandler = Handler(Looper.getMainLooper())
    private val scanTimeoutRunnable = Runnable { stopScan() }

    val scanCallback = GattScanCallback(this)
    @JvmField val gattCallback = GattCallback(this)

    fun startScan() {
        // From API 31 both scan and connect permissions are required, else the call returns
        // silently.
        if (Build.VERSION.SDK_INT >= 31 &&
            (ContextCompat.checkSelfPermission(service, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
             ContextCompat.checkSelfPermission(service, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) return

        val adapter = adapterProvider.value ?: return
        val scanner = adapter.bluetoothLeScanner ?: return
        if (scanning) return
        scanning = true
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        // stopScan leaves the timer posted, so a stale timeout is removed before the new 8000 ms
        // one is posted.
        scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable)
        scanTimeoutHandler.postDelayed(scanTimeoutRunnable, 8000L)
    }

    fun stopScan() {
        if (!scanning) return
        // scanning is cleared even when stopping the scanner throws.
        try {
            adapterProvider.value?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: Exception) {}
        scanning = false
    }

    fun disconnect() {
        stopScan()
        // Guarded separately so close still runs if disconnect throws.
        try { gatt?.disconnect() } catch (_: Exception) {}
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null
    }
}
