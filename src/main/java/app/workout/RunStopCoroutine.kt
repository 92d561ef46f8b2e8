/*
 * Loads a stored run and, for an unfinished run, its points, then resumes it on the main thread
 * through ResumeRunCoroutine. If loading or resuming throws, UnavailableNoticeCoroutine runs on
 * the main thread instead. In both cases the heart-rate scan and motion tracking are stopped at
 * the end.
 */
package app.workout

import android.content.Intent
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RunStopCoroutine(
    private val service: RunRecordingService,
    private val runId: Long,
    private val runKey: String,
    private val settings: WorkoutRecoveryEntry,
    private val timestampMs: Long,
    private val intent: Intent,
    private val mode: Int
) {
    suspend operator fun invoke() {
        try {
            val runDao = AppDatabase.getInstance(service).getRunDao()
            val run = runDao.getRun(runId, runKey)
            // Points are only loaded for a run that has not ended yet
            val points = if (run?.endedAtEpochMs == null) {
                runDao.getPoints(runId, runKey)
            } else {
                emptyList()
            }
            // Database reads stay on the caller's dispatcher; only the resume step is switched to
            // Main.
            withContext(Dispatchers.Main) {
                ResumeRunCoroutine(service, runKey, settings, run, timestampMs, intent, mode, points).resume()
            }
        } catch (e: Exception) {
            // Loading or resuming failed: hand over to the fallback on the main thread
            withContext(Dispatchers.Main) {
                @Suppress("UNCHECKED_CAST")
                (UnavailableNoticeCoroutine(service, intent, mode, null) as suspend CoroutineScope.() -> Unit)(this)
            }
        } finally {
            // This runs in finally, so the sensors stop even when the fallback path is taken.
            service.stopHeartRateScan()
            service.stopMotionTracking()
        }
    }
}
