/*
 * Relays pairing-state changes from a heart-rate BLE manager to the recording service, acting only
 * while that manager is the service's activeSession2. Every kind branch does the same work: it
 * stores the state in autoPauseTask, cancels the active job on any non-ERROR state, and on ERROR
 * marks the BLE link disconnected and schedules a retry for activeDevice2. The secondary
 * constructor uses kind 4, which lands in the else branch.
 */
package app.workout

import app.ble.HeartRateBleManager
import app.ble.PairingState
import app.ble.StatusListener2
import com.example.relay_apk.run.RunRecordingService

class SensorStateRelay(
  private val slot: HeartRateBleManager,
  private val service: RunRecordingService,
  private val kind: Int,
) : StatusListener2 {
  constructor(service: RunRecordingService, slot: HeartRateBleManager) : this(
    slot = slot,
    service = service,
    kind = 4,
  )

  /**
   * The string argument is ignored; only the state decides the outcome.
   */
  override fun onStatusChanged(sensorState: PairingState, unused: String) {
    when (kind) {
      0 -> {
        // A relay for a replaced manager returns without touching the service.
        if (slot !== service.activeSession2) {
          return
        }
        // The state is stored before the cancel or retry below, whatever its value.
        service.autoPauseTask = sensorState
        if (sensorState != PairingState.ERROR) {
          service.cancelActiveJob()
        }

        // ERROR never cancels the job; it leads to a disconnect mark and a retry instead.
        if (sensorState == PairingState.ERROR) {
          service.markBleDisconnected(true)
          service.scheduleRetry(slot, service.activeDevice2)
        }
      }
      1 -> {
        if (slot !== service.activeSession2) {
          return
        }
        service.autoPauseTask = sensorState
        if (sensorState != PairingState.ERROR) {
          service.cancelActiveJob()
        }
        if (sensorState == PairingState.ERROR) {
          service.markBleDisconnected(true)
          service.scheduleRetry(slot, service.activeDevice2)
        }
      }
      2 -> {
        if (slot !== service.activeSession2) {
          return
        }
        service.autoPauseTask = sensorState
        if (sensorState != PairingState.ERROR) {
          service.cancelActiveJob()
        }
        if (sensorState == PairingState.ERROR) {
          service.markBleDisconnected(true)
          service.scheduleRetry(slot, service.activeDevice2)
        }
      }
      3 -> {
        if (slot !== service.activeSession2) {
          return
        }
        service.autoPauseTask = sensorState
        if (sensorState != PairingState.ERROR) {
          service.cancelActiveJob()
        }
        if (sensorState == PairingState.ERROR) {
          service.markBleDisconnected(true)
          service.scheduleRetry(slot, service.activeDevice2)
        }
      }
      else -> {
        // Same identity check with the operands swapped, which gives the same result.
        if (service.activeSession2 !== slot) {
          return
        }
        service.autoPauseTask = sensorState
        if (sensorState != PairingState.ERROR) {
          service.cancelActiveJob()
        }
        if (sensorState == PairingState.ERROR) {
          service.markBleDisconnected(true)
          service.scheduleRetry(slot, service.activeDevice2)
        }
      }
    }
  }
}
