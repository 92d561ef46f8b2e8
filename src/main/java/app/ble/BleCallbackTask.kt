/*
 * Routes deferred Bluetooth work through one Action whose kind picks the branch: kinds 0, 2 and 4
 * run a queued GATT callback, kinds 1, 3 and 5 handle a scan result, kind 6 merges a scan result
 * into BleScanManager's candidates, and any other kind checks a run. Each branch first compares
 * the captured sessionId with the owner's current token and does nothing on a mismatch, so work
 * from an earlier session is dropped.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanResult
import app.listener.Action
import com.example.relay_apk.run.RunRecordingService
import java.util.UUID

class BleCallbackTask(
    val owner: Any,
    val sessionId: Long,
    val target: Any?,
    val payload: Any?,
    val kind: Int,
) : Action {
    /**
     * Builds a kind 7 task, which takes the else branch, with id as target and activity as
     * payload.
     */
    constructor(sessionId: Long, service: RunRecordingService, id: String?, activity: String?) : this(service, sessionId, id, activity, 7)

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val callback = payload as () -> Any?
                val service = owner as HeartRateBleManager
                // The callback is skipped once selection has ended, the session is stale, a
                // different gatt is open, or the bond state machine has a deadline pending.
                if (!service.isSelectionActive() || !service.sessionClock.isCurrent(sessionId) || service.gatt != target as BluetoothGatt || service.bondStateMachine.hasDeadline()) return Unit
                // A SecurityException from the callback is reported through failAndRetry with both
                // flags false instead of escaping invoke.
                try {
                    callback.invoke()
                } catch (exception: SecurityException) {
                    service.failAndRetry("蓝牙权限已撤回，请重新授权", false, false)
                }
                return Unit
            }

            1 -> {
                val device = target as BluetoothDevice
                val service = owner as HeartRateBleManager
                if (!service.isSelectionActive() || !service.sessionClock.isCurrent(sessionId)) return Unit
                // Reading the address can throw SecurityException; that reports the failure and
                // drops this result.
                val address = try { device.address } catch (exception: SecurityException) { service.failAndRetry("蓝牙权限已撤回，请重新授权", false, false); return Unit }
                val result = payload as ScanResult
                val record = result.scanRecord
                val adUuids = record?.serviceUuids?.map { it.uuid }
                val serviceData = record?.serviceData?.keys?.map { it.uuid }
                // Service UUIDs and service-data keys merge into one set, so a UUID seen in both
                // counts once and a missing scan record gives an empty set.
                val advertised = (adUuids.orEmpty() + serviceData.orEmpty()).toSet()
                val advertisedIds = advertised.map { it.toString() }
                // In broadcastMode with a pendingAddress, only that address passes; without one, a
                // result passes only if manualPick is on or the heart-rate service is advertised.
                // Example: manualPick false and no heart-rate UUID returns early.
                if (service.broadcastMode && (service.pendingAddress?.let { address != it } ?: (!service.manualPick && DeviceProfile.HEART_RATE_SERVICE !in advertised))) return Unit
                // In longScanMode with no pendingAddress, some advertised id must start with the
                // fixed UUID string, ignoring case.
                if (service.longScanMode && service.pendingAddress == null && advertisedIds.none { it.startsWith("0000f618-0000-1000-8000-00805f9b34fb", ignoreCase = true) }) return Unit
                if (service.longScanMode && address !in service.scanResults) {
                    service.scanResults.size
                    advertisedIds.any { it.startsWith("0000f618-0000-1000-8000-00805f9b34fb", ignoreCase = true) }
                    result.rssi
                }
                val unnamed = if (service.broadcastMode && service.manualPick) "未命名蓝牙设备" else "未命名心率设备"
                // Falls back from the scan record name to device.name to the placeholder, which
                // also covers a SecurityException from device.name.
                val name = try { result.scanRecord?.deviceName ?: device.name ?: unnamed } catch (exception: SecurityException) { unnamed }
                // Keyed by address, so repeated advertisements replace the device's entry with the
                // latest name.
                service.scanResults[address] = Pair(device, Candidate(address, name))
                if (service.pendingAddress == address) {
                    service.deviceName = name
                    service.connectDevice(device)
                }
                return Unit
            }

            2 -> {
                val callback = payload as () -> Any?
                val service = owner as CyclingPowerConnector
                // Same guard as kind 0 but using connectionToken, without the selection or bond
                // checks.
                if (!service.connectionToken.isCurrent(sessionId) || service.gatt != target as BluetoothGatt) return Unit
                try {
                    callback.invoke()
                } catch (exception: SecurityException) {
                    service.reportError("蓝牙权限已撤回", false)
                }
                return Unit
            }

            3 -> {
                val service = owner as CyclingPowerConnector
                if (!service.connectionToken.isCurrent(sessionId)) return Unit
                val device = target as BluetoothDevice
                val address = try { device.address } catch (exception: SecurityException) { service.reportError("蓝牙权限已撤回", false); return Unit }
                val name = try { (payload as ScanResult).scanRecord?.deviceName ?: device.name ?: "未命名 BLE 设备" } catch (exception: SecurityException) { "未命名 BLE 设备" }
                // Every device is recorded by address, but only the configured address triggers
                // connect, after deviceName is set.
                service.discoveredDevices[address] = Pair(device, Candidate(address, name))
                if (service.address == address) {
                    service.deviceName = name
                    service.connect(device)
                }
                return Unit
            }

            4 -> {
                val callback = payload as () -> Any?
                val service = owner as CscSensorManager
                // Kinds 4 and 5 mirror kinds 2 and 3, using staleGuard and handleError.
                if (!service.staleGuard.isCurrent(sessionId) || service.gatt != target as BluetoothGatt) return Unit
                try {
                    callback.invoke()
                } catch (exception: SecurityException) {
                    service.handleError("蓝牙权限已撤回", false)
                }
                return Unit
            }

            5 -> {
                val service = owner as CscSensorManager
                if (!service.staleGuard.isCurrent(sessionId)) return Unit
                val device = target as BluetoothDevice
                val address = try { device.address } catch (exception: SecurityException) { service.handleError("蓝牙权限已撤回", false); return Unit }
                val name = try { (payload as ScanResult).scanRecord?.deviceName ?: device.name ?: "未命名 BLE 设备" } catch (exception: SecurityException) { "未命名 BLE 设备" }
                service.scanResults[address] = Pair(device, Candidate(address, name))
                if (service.address == address) {
                    service.deviceName = name
                    service.connect(device)
                }
                return Unit
            }

            6 -> {
                val device = target as BluetoothDevice
                val manager = owner as BleScanManager
                // Results from an earlier scan generation are dropped, and a SecurityException
                // while reading the address drops the result silently.
                if (manager.scanGeneration != sessionId) return Unit
                val address: String? = try { device.address } catch (exception: SecurityException) { return Unit }
                val record = (payload as ScanResult).scanRecord
                val rawName = try { record?.deviceName ?: device.name } catch (exception: SecurityException) { null }
                val uuids = record?.serviceUuids?.map { it.uuid }.orEmpty() + record?.serviceData?.keys?.map { it.uuid }.orEmpty()
                // Counted before the map changes, so the status line appears only when a new
                // address is added.
                val previousCount = manager.discovery?.featuresByUuid?.size ?: 0
                val discovery = manager.discovery
                if (discovery != null && !address.isNullOrBlank()) {
                    // Advertised services add their SensorType; an address already tied to the
                    // discovery's address or aliases adds HEART_RATE or CSC too.
                    val newFeatures = buildSet {
                        if (DeviceProfile.HEART_RATE_SERVICE in uuids || UUID.fromString("0000f618-0000-1000-8000-00805f9b34fb") in uuids || address == discovery.address) add(SensorType.HEART_RATE)
                        if (DeviceProfile.CSC_SERVICE in uuids || address in discovery.aliases) add(SensorType.CSC)
                        if (DeviceProfile.CYCLING_POWER_SERVICE in uuids || address == discovery.name) add(SensorType.CPS)
                    }
                    val existing = discovery.featuresByUuid[address]
                    // Stored only if already known or showing a feature, so unrelated advertisers
                    // never enter the map.
                    if (existing != null || newFeatures.isNotEmpty()) {
                        // Profiles are unioned, so a later advertisement never removes one seen
                        // earlier.
                        val features = (existing?.profiles.orEmpty() + newFeatures).toSet()
                        // A usable scan name wins; otherwise keep the name already known for this sensor
                        val name = rawName?.takeIf { it.isNotBlank() && !it.contains("未命名") } ?: existing?.name ?: "未命名 BLE 设备"

                        discovery.featuresByUuid[address] = ScanCandidate(address, features, name)
                        manager.discoveredByKey[address] = device
                        val currentCount = manager.discovery?.featuresByUuid?.size ?: 0
                        // Example: 2 candidates before and a new address gives 3 and a status
                        // line; a known address keeps 2 and shows nothing.
                        if (currentCount != previousCount) {
                            manager.listener.showStatus("发现 $currentCount 台运动传感器候选 · 正在继续搜索")
                        }
                    }
                }
                return Unit
            }

            else -> {
                val service = owner as RunRecordingService
                val id = target as String?
                val activity = payload as String?
                if (sessionId > 0L) {
                    // Notifies only while the service still matches the captured elapsedMs, runId
                    // and activityKey(), is running and is not stopping.
                    if (sessionId == service.elapsedMs && id == service.runId && activity == service.activityKey() && !service.stopping && service.runState == "running") service.notifyGlasses("Qualerix AI Glasses")
                }
                return Unit
            }
        }
    }

}
