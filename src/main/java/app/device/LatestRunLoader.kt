/*
 * Fetches the run matching the request's local id and owner, then looks up its stored report; a
 * missing run gives null.
 */
package app.device

import app.workout.CoachHelpers
import app.workout.VirtualRunReport
import com.example.relay_apk.db.AppDatabase

internal suspend fun SessionTracker.loadLatestRun(runRequest: VirtualRunReport): VirtualRunReport? {
    val runEntity = AppDatabase.getDatabase(appContext).runDao()
        .getRun(runRequest.localRunId, runRequest.owner)
    return runEntity?.let { CoachHelpers.findStoredGameReport(appContext, it) }
}
