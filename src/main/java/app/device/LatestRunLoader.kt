package app.device

import app.workout.CoachHelpers
import app.workout.VirtualRunReport
import com.example.relay_apk.db.AppDatabase

/**
 * Returns null when no run matches both localRunId and owner.
 */
suspend fun SessionTracker.loadLatestRun(runRequest: VirtualRunReport): GameReportData? {
    val runEntity = AppDatabase.getDatabase(context).runDao()
        .findLatestRun(runRequest.localRunId, runRequest.owner)
    return runEntity?.let { CoachHelpers.findStoredGameReport(context, it) }
}
