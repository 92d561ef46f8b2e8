/*
 * Saves a new run and wires it into the live service. It inserts a RunEntity built from the
 * service's current settings and stores the new id on the service. It registers the id with
 * RunStateStore and reposts the recording notification when that succeeds. It saves early GPS
 * points, runs two main-thread tasks around the pause job, and in history mode installs a pace
 * estimate.
 */
package app.workout

import android.app.NotificationManager
import app.achievements.AppSupport
import app.i18n.LanguageText
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.run.RunRecordingService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SaveRunTask(
    private val service: RunRecordingService,
    private val startRef: Ref.LongRef,
    private val sport: String,
    private val trackId: Long?,
    private val source: String,
    private val notes: String,
    private val pause: kotlinx.coroutines.Job,
    private val request: PacingConfig,
    private val key: String,
) {
    suspend fun run(): Long {
        val database = AppDatabase.getInstance(service)
        val dao = database.getRunDao()
        val r = RunEntity(
            ownerNamespace = sport,
            startedAtEpochMs = startRef.element,
            workoutType = service.getActivityCode(),
            sportType = service.getSessionKey(),
            physiologicalMaxHrBpm = service.getAccuracyConfig().getMaxHrBpm(),
            heartRatePolicySource = service.getAccuracyConfig().getSource(),
            followRouteId = trackId,
            source = source,
            note = notes,
        )
        val runId = dao.insertRun(r)
        // The id is set under the point writer's lock, so code synchronizing on that writer never
        // sees it change mid-write.
        synchronized(service.getPointWriter()) { service.setLocalRunId(runId) }
        service.setHasPermission(
            RunStateStore.assignRunId(startRef.element, runId, service, sport)
        )
        // Progress takes this run id only if this sport still owns the last activity and the key
        // matches this start. For example, start 5000 must give "activity_5000".
        if (service.getHasPermission() &&
            service.getLastActivityOwner() == sport &&
            service.getActivityKey() == "activity_${startRef.element}"
        ) {
            service.setLastProgressMs(runId)
        }
        if (service.getHasPermission()) {
            val manager = service.getSystemService(NotificationManager::class.java)
            if (manager != null) {
                // Notifying with the same id replaces an earlier notification posted under it.
                manager.notify(
                    4221,
                    service.buildNotification(
                        LanguageText.pick(
                            LanguageText.resolveLanguage(service),
                            "\u8fd0\u52a8\u8bb0\u5f55\u4e2d \u00b7 \u70b9\u51fb\u8fd4\u56de",
                            "Recording workout \u00b7 Tap to return",
                            "\u904b\u52d5\u3092\u8a18\u9332\u4e2d \u00b7 \u30bf\u30c3\u30d7\u3057\u3066\u623b\u308b",
                            "Enregistrement en cours \u00b7 Touchez pour revenir"
                        )
                    )
                )
            }
        }
        RunRecordingService.saveEarlyGpsPoints(service, runId)
        withContext(Dispatchers.Main) { AfterRunInsertTask(service).run() }
        // AfterRetryWaitTask runs only after the pause job has finished.
        pause.join()
        withContext(Dispatchers.Main) { AfterRetryWaitTask(service).run() }
        if (request.mode == "history" && AppSupport.isUserKey(sport)) {
            try {
                val history = dao.loadRecentRuns(sport, key)
                val speeds = ArrayList<Double>()
                for (item in history) {
                    // m × 3.6 / s gives km/h. For example, 5000 m in 1500 s is 12.0 km/h.
                    speeds.add(item.distanceMeters * 3.6 / item.durationSeconds)
                }
                val estimate = CoachHelpers.buildHistoryEstimate(request.level, speeds)
                // The estimate is applied only if the service is still on this run and not
                // stopping, so a save that finishes late cannot overwrite a newer session.
                if (service.getLocalRunId() == runId && service.getRunId() == sport &&
                    service.getStartTime() == startRef.element && !service.getStopping()
                ) {
                    // A null estimate clears the tracker and reports "no_history".
                    service.setActiveSession(estimate?.let { PaceTracker(it) })
                    service.setGpsStatus(if (estimate == null) "no_history" else "ready")
                }
            } catch (error: Exception) {
                service.setGpsStatus("no_history")
            }
        }
        return runId
    }
}
