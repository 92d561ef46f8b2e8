/*
 * Saves a manual lap mark once the owner job has finished. It then stores the returned lap JSON on
 * the service and redraws stats only if the same session is still recording. Failures are logged
 * and never rethrown.
 */
package app.workout

import app.account.AccountActions
import android.util.Log
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.Job

class ManualLapPersister(
    private val ownerJob: Job?,
    private val service: RunRecordingService,
    private val runId: Long,
    private val sessionKey: String,
    private val lapMarker: Long,
    private val snapshot: WorkoutRecoveryEntry
) {
    suspend fun persist() {
        // Joining first orders this insert after the owner job's work. A null job means no wait.
        ownerJob?.join()
        try {
            val dao = AppDatabase.getInstance(service).getRunDao()
            val expected = AccountActions.normalizedOrNull(
                dao.insertManualLap(
                    runId,
                    sessionKey,
                    lapMarker,
                    snapshot.activeSeconds,
                    snapshot.distanceM
                )
            )
            // A null normalized result is treated as a duplicate or rejected insert: it is only
            // logged, and manualLapsJson is kept.
            if (expected != null) {
                // The JSON is stored even when the session is no longer current; only the
                // broadcast below is gated.
                service.manualLapsJson = expected
                val stillCurrent = (service.runState == "running" ||
                        service.runState == "paused") &&
                        service.currentOwnerKey == sessionKey
                // Stats are broadcast only while running or paused, with the same owner key and
                // startTime still equal to lapMarker. This stops a late lap from redrawing another
                // run.
                if (stillCurrent && service.startTime == lapMarker) {
                    service.broadcastStats()
                }
            } else {
                Log.w("RunRecordingService", "manual lap not persisted; duplicate or Room write rejected")
            }
        } catch (oops: Exception) {
            Log.w("RunRecordingService", "manual lap persistence failed; mark not accepted", oops)
        }
    }
}
