/*
 * A Runnable posted to the service's handler that re-checks a heart-rate BLE session against the
 * service's current selection; kind 0 repeats every second and any other kind runs once.
 */
package app.workout

import app.ble.HeartRateBleManager
import app.ble.PairingState
import com.example.relay_apk.run.RunRecordingService

class RecordingCheckTask(
    private val service: RunRecordingService,
    private val session: HeartRateBleManager,
    private val target: HrsScope,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Only the instance still registered as pendingTask, for the same session and
                // target, keeps working; a replaced task stops here.
                if (service.pendingTask !== this) return
                if (service.activeSession !== session || service.activeDevice != target) return
                if (service.buildBleSelection() != target) {
                    service.activeSession = null
                    if (service.hrSession === session) {
                        service.hrSession = null
                    }
                    service.clearCallbacks()
                    session.requestScanStop()
                } else {
                    service.handler.postDelayed(this, 1000L)
                }
            }

            else -> {
                if (service.gpsTimeoutTask !== this) return
                service.gpsTimeoutTask = null
                if (service.activeSession !== session || service.activeDevice != target) {
                    return
                }
                if (service.buildBleSelection() != target) return
                // After clearing its own slot, this one-shot check counts an attempt and restarts
                // scanning only when autoPauseTask equals PairingState.ERROR.
                if (service.autoPauseTask == PairingState.ERROR) {
                    service.pendingCount++
                    session.requestScanStart()
                }
            }
        }
    }
}
