/*
 * Resumes a paused run from a recovery snapshot. It first checks that the service is still
 * starting, that the stored entry and user key are unchanged, and that the database run row
 * matches the snapshot. It then restores state, refreshes the journal, saves a snapshot, restarts
 * sampling and reports success. Any mismatch, failed refresh or exception stops recording with
 * requestCode and a message.
 */
package app.workout

import android.content.Intent
import app.achievements.AppSupport
import app.session.SessionManager
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.run.RunRecordingService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class ResumeRunCoroutine(
    private val service: RunRecordingService,
    private val expectedRunKey: String,
    private val snapshot: WorkoutRecoveryEntry,
    private val run: RunEntity?,
    private val startedAtMs: Long,
    private val intent: Intent,
    private val requestCode: Int,
    private val points: List<LocationPointEntity>
) {
    suspend fun resume() {
        val current = RunStateStore.loadRun(service, expectedRunKey)
        val starting = service.runState == "starting"
        // The entry is reloaded and compared with the snapshot, so a change made since the resume
        // was requested aborts it.
        if (!starting || current != snapshot || AppSupport.currentUserKey(SessionManager(service)) != expectedRunKey) {
            service.stopRecording(requestCode, "本机运动记录已变化，请恢复总结", intent)
            return
        }
        // The row must exist, have the same start time and no end time, and match the expected
        // source. A stationary non-row workout gives "stationary"; a stationary indoor row or any
        // other mode gives "phone".
        if (run == null || run.startedAtEpochMs != startedAtMs || run.endedAtEpochMs != null ||
            run.source != if (!ActivityCatalog.isIndoorRow(snapshot.workoutTypeKey) && snapshot.mode == "stationary") {
                "stationary"
            } else {
                "phone"
            } ||
            run.workoutType != snapshot.workoutTypeKey ||
            run.sportType != ActivityTypes.fromFreeKey(snapshot.workoutTypeKey) ||
            run.indoorMode != snapshot.indoorMode
        ) {
            service.stopRecording(requestCode, "本机运动记录已变化，请恢复总结", intent)
            return
        }
        try {
            service.restorePausedRun(snapshot, run, points)
            // The journal must refresh after the restore and before anything is saved or launched;
            // on failure nothing further starts.
            if (!service.refreshRecordingState(true, 2)) {
                service.stopRecording(requestCode, "本机无法安全保存续跑状态", intent)
                return
            }
            service.saveRunSnapshot()
            // The previous sampling job is cancelled before the new one is launched, so the old
            // loop does not keep running beside it.
            service.heartRateJob?.cancel()
            val aborted = Ref.IntRef()
            service.heartRateJob = service.scope.launch { SampleLoopTask(service, aborted).run() }
            service.broadcastStats()
            service.finished = false
            service.activeSessionId = null
            service.stopHeartRateScan()
            service.stopMotionTracking()
            service.broadcastRecoveryResult(intent, true, null)
        } catch (oops: Exception) {
            service.stopRecording(requestCode, "续跑准备失败，原记录仍已保留", intent)
        }
    }
}
