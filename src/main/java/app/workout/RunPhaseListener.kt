/*
 * Feeds live sensor samples into the service's shared tracker while this listener still belongs to
 * the active recording, then optionally saves which sensor features were seen.
 */
package app.workout

import app.ble.CpsTracker
import app.ble.CscDeviceRole
import app.ble.CscLiveSnapshot
import app.ble.CscSensorManager
import app.ble.CscSource
import app.ble.SampleListener
import com.example.relay_apk.run.RunRecordingService

class RunPhaseListener(
  val session: CpsTracker,
  val service: RunRecordingService,
  val key: CscSensorManager,
  val cue: CscSource,
) : SampleListener {
  override fun onSample(sample: CscLiveSnapshot) {
    // Stale callbacks are dropped: the tracker must still be the service's ftmsSampler, the
    // service must not be stopping, and key must still be in cueHistory.
    if (this.session !== this.service.ftmsSampler ||
      this.service.stopping ||
      this.key !in this.service.cueHistory
    ) {
      return
    }
    // HEART_RATE stores and records the sample under the tracker lock, SPEED_CADENCE only stores
    // it, and CADENCE records it without the lock; running is true only when runState is exactly
    // "running".
    when (this.cue.role) {
      CscDeviceRole.HEART_RATE -> {
        val running = this.service.runState == "running"
        synchronized(this.session) {
          this.session.powerSample = sample
          this.session.recordSample(sample, running)
        }
      }
      CscDeviceRole.SPEED_CADENCE -> synchronized(this.session) {
        this.session.powerSample = sample
      }
      CscDeviceRole.CADENCE -> {
        this.session.recordSample(
          sample,
          this.service.runState == "running",
        )
      }
    }
    // Each capability is saved as true only once a first packet time is set, so before any packet
    // both flags are false.
    if (this.cue.legacy) {
      val firstPacketTime = this.key.firstPacketTime
      this.key.saveLastDevices(
        hasSpeed = firstPacketTime != 0L && this.key.hasWheel,
        hasCadence = firstPacketTime != 0L && this.key.hasCadence,
      )
    }
  }
}
