/*
 * Finishes a save started by SessionTracker.saveResult. It loads the latest local run on the IO
 * dispatcher, then schedules a route save only if the tracker, login and run all still match.
 */
package app.device

import app.achievements.AppSupport
import app.session.SessionManager
import app.workout.CoachHelpers
import app.workout.VirtualRunReport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveResultJob(
    tracker: SessionTracker,
    generation: Long,
    result: VirtualRunReport,
    owner: String,
    activity: String?,
    session: HudSessionManager,
    savedGeneration: Long,
) {
    val localBefore = try {
        withContext(Dispatchers.IO) { tracker.loadLatestRun(result) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it propagates; any other failure, or a null run, ends the
        // job silently.
        throw e
    } catch (e: Exception) {
        null
    } ?: return
    val latest = SessionManager(tracker.appContext)
    // Every check must hold: tracker open, generation unchanged, no coaching service, same user,
    // owner equal to the stored token and activity to the stored epoch, and identical start, end
    // and JSON of the loaded run.
    val shouldScheduleLocalRoute = !tracker.closed && generation == tracker.sequence && !CoachHelpers.isServiceRunning() &&
        AppSupport.isCurrentUser(latest, result.owner) && owner == latest.token && activity == latest.clientEpoch &&
        localBefore.startedAtMs == result.startedAtMs && localBefore.endedAtMs == result.endedAtMs &&
        localBefore.toJson().toString() == result.toJson().toString()
    if (shouldScheduleLocalRoute) {
        tracker.pendingDurationMs = try {
            session.scheduleRouteSave(localBefore, savedGeneration)
        } catch (e: RuntimeException) {
            0L
        }
    }
}
