/*
 * Runs one of three actions on BleScanManager, chosen by mode. Mode 0 starts an eight-second
 * low-latency BLE scan. Mode 1 only resets. Any other mode schedules a KeyTask for an address
 * typed as heart rate. Starting a scan resets state, advances scanGeneration, checks permissions
 * and the adapter, then reloads saved sensor addresses. It then starts scanning with a
 * ScanCallbackAdapter and posts a ViewUpdateTask timeout, both tagged with the new generation.
 */
package app.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import app.queue.KeyTask
import app.listener.Action
import app.compat.PermissionChecker

class ScanStartTask(
    val owner: BleScanManager,
    val mode: Int,
) : Action {
    override fun invoke() {
        when (mode) {
            0 -> {
                owner.reset()
                // Advancing the generation makes callbacks and timers that carry an older value
                // fail their scanGeneration comparison.
                val nextGeneration = owner.scanGeneration + 1L
                owner.scanGeneration = nextGeneration
                // From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are needed. Older releases
                // need only fine location. A result of 0 is PERMISSION_GRANTED.
                val required = if (Build.VERSION.SDK_INT >= 31) {
                    PermissionChecker.checkSelfPermission(owner.appContext, "android.permission.BLUETOOTH_SCAN") == 0 &&
                        PermissionChecker.checkSelfPermission(owner.appContext, "android.permission.BLUETOOTH_CONNECT") == 0
                } else PermissionChecker.checkSelfPermission(owner.appContext, "android.permission.ACCESS_FINE_LOCATION") == 0
                if (!required) {
                    owner.listener.showStatus("蓝牙扫描/连接权限未授权")
                    return
                }

                var scanner: BluetoothLeScanner? = null
                try {
                    scanner = (owner.appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                        ?.takeIf { it.isEnabled }?.bluetoothLeScanner
                } catch (e: SecurityException) {
                    // 取不到扫描器时按蓝牙未开启处理
                }
                // A missing service, a disabled adapter and a SecurityException all end here with
                // the same prompt.
                if (scanner == null) {
                    owner.listener.showStatus("请打开手机蓝牙后重试")
                    return
                }

                // Saved addresses are reread on every scan, so changes made between scans take
                // effect.
                owner.preferredHeartRateAddress = SensorUtil.getHrsAddress(owner.appContext)
                owner.preferredCscAddress = SensorUtil.getCscAddress(owner.appContext)
                owner.preferredPowerAddress = SensorUtil.getCpsAddress(owner.appContext)
                owner.selection = SensorSelection(
                    SensorUtil.getWheelAddress(owner.appContext),
                    SensorUtil.getCadenceAddress(owner.appContext),
                )
                owner.discovery = DeviceProfile(
                    owner.preferredHeartRateAddress,
                    owner.preferredCscAddress,
                    owner.preferredPowerAddress,
                    owner.selection.preferredPrimary,
                    owner.selection.preferredSecondary,
                )
                owner.scanner = scanner
                owner.listener.showStatus("正在搜索心率、Smart Ring、骑行速度/踏频和功率设备（8 秒）")
                val callback = ScanCallbackAdapter(owner, nextGeneration, 3)
                owner.scanCallback = callback
                try {
                    // An empty filter list reports every advertising device.
                    scanner.startScan(
                        emptyList(),
                        ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                        callback,
                    )
                } catch (e: Exception) {
                    // A failed start clears the half-set scan state before reporting.
                    owner.stopScan()
                    owner.listener.showStatus("无法启动设备搜索 · 检查蓝牙及系统权限")
                    return
                }
                // The timeout fires after 8000 ms, matching the eight seconds shown to the user,
                // and carries this generation so it can tell whether a newer scan has replaced
                // this one.
                owner.timeoutHandler.postDelayed(ViewUpdateTask(owner, nextGeneration, 0), 8000)
            }
            1 -> owner.reset()
            else -> {
                // Picks the first heart-rate entry in the map's iteration order. With no match,
                // nothing is scheduled.
                val address = owner.typeByKey.entries
                    .firstOrNull { (_, value) -> value == SensorType.HEART_RATE }
                    ?.key ?: return
                owner.runOnMain(KeyTask(owner, 3, address))
            }
        }
    }
}
