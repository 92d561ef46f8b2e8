/*
 * Accumulates power readings into the shared tracker for the active recording, ignoring callbacks
 * from superseded connectors or sessions.
 */
package app.workout

import app.ble.CpsListener
import app.ble.CpsLiveSnapshot
import app.ble.CpsTracker
import app.ble.CyclingPowerConnector
import app.ble.CyclingReconnectPlan
import app.ble.PowerScope
import com.example.relay_apk.run.RunRecordingService

internal class RunSampleListener(
  val session: CpsTracker,
  val service: RunRecordingService,
  val generation: CyclingPowerConnector,
  val context: CyclingReconnectPlan,
) : CpsListener {
  override fun onMeasurement(d: CpsLiveSnapshot) {
    // All four must hold: same tracker, not stopping, this connector still the service's
    // cpsListener, and activityLabel equal to the plan's cpsId.
    if (this.session !== this.service.ftmsSampler ||
      this.service.stopping ||
      this.service.cpsListener !== this.generation ||
      this.service.activityLabel != this.context.cpsId
    ) {
      return
    }
    val running = this.service.runState == "running"
    synchronized(this.session) {
      this.session.lastMeasurement = d
      val watts = d.watts
      val at = d.atElapsedMs
      // A measurement whose timestamp equals the last one is not summed again; e.g. two callbacks
      // at 5000 ms with 200 W add 200 once. The timestamp is stored even when the reading is not
      // summed.
      if (at != null && at != this.session.lastStaleTime) {
        // Only TOTAL-scope watts within 0..3000 while running are summed.
        if (running && d.scope == PowerScope.TOTAL && watts != null && watts in 0..3000) {
          this.session.cadenceSum += watts.toLong()
          this.session.cadenceCount += 1L
        }
        this.session.lastStaleTime = at
      }
    }
  }
}
