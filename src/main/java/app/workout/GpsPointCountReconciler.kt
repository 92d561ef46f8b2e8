/*
 * Runs after a GPS point write. When the shared flag marks the write as counted, it decrements the
 * service's pending-write count; it then refreshes the recovery journal when required. An
 * underflow or a failed refresh sets autoPaused2 and throws.
 */
package app.workout

import com.example.relay_apk.run.RunRecordingService
import kotlin.jvm.internal.Ref

class GpsPointCountReconciler(
    private val flag: Ref.BooleanRef,
    private val service: RunRecordingService,
) {
    suspend fun reconcile() {
        if (flag.element) {
            service.fixCount--
            if (service.fixCount < 0) {
                service.autoPaused2 = true
                // The count is clamped back to 0 before throwing. For example, a counted write at
                // count 0 gives -1, which is reset to 0.
                service.fixCount = 0
                error("GPS point write count underflow")
            }
        }
        // Uncounted writes always refresh the journal; counted ones only once the last pending write is done.
        if ((!flag.element || service.fixCount == 0 && service.recordingActive) &&
            !service.refreshRecordingState(true, 2)
        ) {
            service.autoPaused2 = true
            error("GPS point recovery journal update failed")
        }
    }
}
