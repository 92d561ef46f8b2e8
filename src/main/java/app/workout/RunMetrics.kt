/*
 * Derives display values for the current run from the service's state: the run name, the time
 * since the companion feeling was set, and an ETA estimate.
 */
package app.workout

import app.relay.support.ExperienceRenderer
import android.os.SystemClock
import com.example.relay_apk.run.RunRecordingService

class RunMetrics(val service: RunRecordingService) {
    fun getRunName(): String = ActivityTypes.fromFreeKey(service.activityCode)
    val elapsedMs: Long
        get() {
            // Returns -1 when no feeling is recorded; otherwise the value is clamped at zero, so a
            // timestamp ahead of the clock yields 0.
            if (service.companionFeeling == null) {
                return -1L
            }
            return (SystemClock.elapsedRealtime() - service.companionFeelingTimeMs).coerceAtLeast(0L)
        }
    val snapshot: Long?
        get() {
            // Returns null if there is no run id, no activity meta, or no progress to estimate
            // from.
            val runId = service.runId ?: return null
            val meta = service.activityMeta ?: return null
            val buildProgress = meta.buildProgress(
                runId,
                service.activityKey(),
                SystemClock.elapsedRealtime(),
                service.runState == "running"
            ) ?: return null
            return ExperienceRenderer.estimateEtaSeconds(buildProgress.valid, buildProgress.returning,
                buildProgress.remainingMeters, service.distanceMeters, service.buildSnapshot())
        }
}
