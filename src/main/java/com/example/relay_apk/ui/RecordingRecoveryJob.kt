/*
 * Finishes an interrupted recording from a journal snapshot and reports the outcome through the
 * dispatcher. run holds the RunStateStore lease for its whole body. It refuses to act while
 * RunRecordingService is live or the owner namespace can no longer claim the run, then checks the
 * journal's timestamps and metrics against the clock. Next it looks up the Room row, finalizes it
 * from the snapshot when no end time is stored, optionally rebuilds plan-stage progress and
 * uploads the activity, and only then clears the journal. Every exit after the lease is taken
 * passes through finally, which releases the lease and sends one notifyRunChanged with the final
 * Triple.
 */
package com.example.relay_apk.ui

import app.achievements.AppSupport
import android.content.Context
import app.coach2.CoachUtils
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.run.RunRecordingService
import app.relay.Utils
import app.dispatch.ActionDispatcher
import app.location.CourseProjection
import app.plan.PlanContext
import app.upload.RunUploads
import app.workout.ActivityCatalog
import app.workout.CoachHelpers
import app.workout.RunStateStore
import app.workout.StageTracker
import app.workout.WorkoutRecoveryEntry
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Holds a single journal snapshot to recover; the only state kept is the constructor values, with
 * no mutable fields.
 */
internal class RecordingRecoveryJob(
    private val callback: ActionDispatcher,
    private val snapshot: WorkoutRecoveryEntry,
    private val appContext: Context
) {
    /** Runs the recovery off the main thread. */
    fun start() {
        // Each call builds a fresh scope on Dispatchers.IO and keeps no reference to it, so the
        // caller gets no handle to wait on or cancel the work; the outcome arrives only through
        // the callback.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch { run() }
    }

    suspend fun run() {
        // Without the lease another recording is live; report it and leave the journal alone.
        if (!RunStateStore.acquireLease()) {
            // This return comes before the try, so finally does not run and the lease that was
            // never taken is not released.
            callback.notifyRunChanged(0L, "recording_active", false)
            return
        }
        // The Triple holds the success flag, the local run id and the reason code, in that order;
        // the reason is null only on success. Every branch below reassigns it, and the catch
        // replaces it on any throw.
        var result: Triple<Boolean, Long, String?> = Triple(false, 0L, "recovery_failed")
        try {
            val ownerNamespace = snapshot.ownerNamespace
            val startedAt = snapshot.startedAtMs
            val updatedAt = snapshot.updatedAtMs
            val activeSeconds = snapshot.activeSeconds
            val distance = snapshot.distanceM
            val hrSum = snapshot.hrSum
            val hrCount = snapshot.hrCount
            val runId = snapshot.runId
            // A paused, running or stopping recording for this namespace blocks recovery before
            // the store or the database is read.
            result = when {
                RunRecordingService.isPaused() -> Triple(false, 0L, "recording_active")
                RunRecordingService.isRunning() -> Triple(false, 0L, "recording_active")
                RunRecordingService.isStoppingFor(ownerNamespace) -> Triple(false, 0L, "recording_active")
                // owner_changed reports run id 0 and writes nothing.
                !RunSyncDispatcher.isClaimableBy(appContext, ownerNamespace) -> Triple(false, 0L, "owner_changed")
                else -> {
                    // The store is read again because the snapshot may be stale. A discard marked
                    // there counts only when its startedAtMs matches, so a journal for a different
                    // start under the same namespace cannot cancel this one.
                    val fresh = RunStateStore.loadRun(appContext, ownerNamespace)
                    when {
                        snapshot.completionDisposition == "discarded" ||
                            (fresh != null && fresh.startedAtMs == startedAt && fresh.completionDisposition == "discarded") -> {
                            // discard_only reports the journal's runId, but it writes no row and
                            // does not clear the journal.
                            Triple(false, runId, "discard_only")
                        }
                        else -> {
                            // Five minutes in milliseconds.
                            val clockMismatchMs = 300_000L
                            val now = System.currentTimeMillis()
                            when {
                                // Only an updatedAt in the future is limited. With now at
                                // 1_000_000, an updatedAt of 1_400_000 is 400_000 ahead and is
                                // rejected, while 1_200_000 passes. A past updatedAt is not
                                // bounded here.
                                updatedAt > now && updatedAt - now > clockMismatchMs -> {
                                    Triple(false, 0L, "recording_clock_mismatch")
                                }
                                // Recovery needs metrics flagged as recoverable, a positive active
                                // time, and a passing CoachHelpers.isTimeWithinTolerance check on
                                // the current time, start, last update and active seconds.
                                !snapshot.recoverableMetrics || activeSeconds <= 0L ||
                                    !CoachHelpers.isTimeWithinTolerance(
                                        System.currentTimeMillis(),
                                        startedAt,
                                        updatedAt,
                                        activeSeconds
                                    ) -> {
                                    Triple(false, 0L, "legacy_metrics_unavailable")
                                }
                                else -> {
                                    val dao = AppDatabase.getInstance(appContext).getRunDao()
                                    // A positive runId selects the row by local id. Zero or less
                                    // falls back to the start time, so a journal with no id can
                                    // still find its row.
                                    val existing = if (runId > 0L) {
                                        dao.findByLocalId(runId, ownerNamespace)
                                    } else {
                                        dao.findByStartedAt(startedAt, ownerNamespace)
                                    }
                                    when {
                                        // A row found by id must still carry the journal's start
                                        // time; otherwise the journal is not applied to it.
                                        existing == null || existing.startedAtEpochMs != startedAt ->
                                            Triple(false, 0L, "run_row_missing_or_changed")
                                        // Ownership and recording state are checked again after
                                        // the database read, so a change made while the row loaded
                                        // stops recovery before anything is written. These results
                                        // carry the row's localId.
                                        !RunSyncDispatcher.isClaimableBy(appContext, ownerNamespace) ->
                                            Triple(false, existing.localId, "owner_changed")
                                        RunRecordingService.isPaused() ||
                                            RunRecordingService.isRunning() ||
                                            RunRecordingService.isStoppingFor(ownerNamespace) ->
                                            Triple(false, existing.localId, "recording_active")
                                        else -> {
                                            // A row that already has an end time is reused
                                            // unchanged, so repeating recovery after a later step
                                            // failed does not finalize the row twice.
                                            val finalized = if (existing.endedAtEpochMs != null) {
                                                existing
                                            } else {
                                                val stationary = snapshot.mode == "stationary"
                                                // Stationary sessions and activities that
                                                // ActivityCatalog does not count get no ETA.
                                                // Otherwise the computed seconds are rounded to Int,
                                                // and a null from computeEtaSeconds stays null.
                                                val effectiveEta = if (
                                                    stationary || !ActivityCatalog.isCountedActivity(snapshot.workoutTypeKey)
                                                ) null else {
                                                    CoachHelpers.computeEtaSeconds(distance, activeSeconds)?.let { Math.round(it).toInt() }
                                                }
                                                // Average heart rate rounds half up: a sum of 14_250
                                                // over 100 samples gives 142.5 and stores 143. With
                                                // no samples the value is null.
                                                val averageHr = if (hrCount > 0) {
                                                    Math.round(hrSum.toDouble() / hrCount).toInt()
                                                } else null
                                                // A recorded maximum outside 30..240 is stored as
                                                // null.
                                                val maxHr = snapshot.observedMaxHr.takeIf { it in 30..240 }
                                                // Incline is kept only for indoor sessions.
                                                val recordedIncline = if (snapshot.indoorMode) {
                                                    snapshot.treadmillInclinePct
                                                } else {
                                                    null
                                                }
                                                // The end time is completionEndedAtMs when it is
                                                // positive, otherwise CoachUtils.maxLong of
                                                // updatedAt and startedAt. finalizeRun's result
                                                // becomes the row checked below.
                                                dao.finalizeRun(
                                                    existing.localId,
                                                    ownerNamespace,
                                                    snapshot.completionEndedAtMs.takeIf { it > 0L }
                                                        ?: CoachUtils.maxLong(updatedAt, startedAt),
                                                    activeSeconds,
                                                    distance,
                                                    effectiveEta,
                                                    averageHr,
                                                    maxHr,
                                                    snapshot.indoorMode,
                                                    recordedIncline,
                                                    snapshot.movingSeconds,
                                                    snapshot.ascentMeters,
                                                    snapshot.descentMeters,
                                                    snapshot.elevationSource,
                                                    null,
                                                    null,
                                                    snapshot.recordName,
                                                    null,
                                                    snapshot.shareDeviceNamesJson,
                                                    null,
                                                    null,
                                                    null
                                                )
                                            }
                                            // Finalizing must yield a row with an end time;
                                            // otherwise no upload happens and the journal is kept.
                                            if (finalized == null || finalized.endedAtEpochMs == null) {
                                                Triple(false, 0L, "room_finalize_failed")
                                            } else {
                                                val entity = finalized
                                                val planSessionId = snapshot.planSessionId
                                                // Plan or workout runs go through stage
                                                // reconstruction and upload. A free run skips both
                                                // and counts as projected, so its journal can be
                                                // cleared at once.
                                                val shouldProcessCourse = planSessionId != null ||
                                                    snapshot.workoutId > 0L
                                                val courseProjected = if (!shouldProcessCourse) {
                                                    true
                                                } else {
                                                    val committedExecution = snapshot.planExecutionJson
                                                    // A committed plan execution JSON takes priority
                                                    // over rebuilding the context from the snapshot's
                                                    // plan fields. With neither, the run has no plan
                                                    // context.
                                                    val runPlanContext = when {
                                                        committedExecution != null -> PlanContext.fromJson(committedExecution)
                                                        planSessionId != null -> PlanContext.create(
                                                            planSessionId,
                                                            snapshot.planTargetDistanceM,
                                                            snapshot.planSingleStageDistanceM,
                                                            snapshot.planRevision,
                                                            snapshot.planSingleStageId,
                                                            snapshot.planTargetDurationS,
                                                            snapshot.planSingleStageDurationS
                                                        )
                                                        else -> null
                                                    }
                                                    val stageSnapshot = snapshot.stageExecutionSnapshot
                                                    // A plan with stages cannot be rebuilt from totals
                                                    // alone. error throws IllegalStateException, which
                                                    // the catch turns into a result whose reason is this
                                                    // message.
                                                    if (runPlanContext?.stages?.isNotEmpty() == true && stageSnapshot == null) {
                                                        error("Missing stage evidence; cannot reconstruct course from aggregate")
                                                    }
                                                    val tracker = stageSnapshot?.let {
                                                        StageTracker.restore(runPlanContext, it)
                                                    }
                                                    // A restored tracker must end on exactly the
                                                    // journal's seconds, heart-rate sum and heart-rate
                                                    // count, with distance within 1e-6 m. This keeps the
                                                    // uploaded stage projection consistent with the
                                                    // totals written to the row.
                                                    if (
                                                        tracker != null &&
                                                        (
                                                            tracker.lastSeconds != activeSeconds ||
                                                                abs(tracker.lastMeters - distance) > 1e-6 ||
                                                                tracker.lastHrSum != hrSum ||
                                                                tracker.lastHrCount != hrCount
                                                        )
                                                    ) {
                                                        error("Course snapshot does not match recovery evidence")
                                                    }
                                                    // Only a row that was already finalized before recovery has to agree with the journal.
                                                    if (
                                                        existing.endedAtEpochMs != null &&
                                                        (
                                                            existing.durationSeconds != activeSeconds ||
                                                                abs(existing.distanceMeters - distance) > 1e-6 ||
                                                                existing.endedAtEpochMs != snapshot.completionEndedAtMs.takeIf { it > 0L } ?: updatedAt
                                                        )
                                                    ) {
                                                        error("Finalized recording differs from course recovery journal")
                                                    }
                                                    // finishWith receives distance, heart-rate count,
                                                    // active seconds and heart-rate sum, in that order.
                                                    // When a tracker exists, its projection supplies the
                                                    // status.
                                                    val projection = tracker?.finishWith(distance, hrCount, activeSeconds, hrSum)
                                                    // Without a projection, a run with no plan but a
                                                    // recorded completion is graded against its local
                                                    // targets, where zero targets become null. Every
                                                    // other case is reported as partial.
                                                    val status = projection?.status ?: when {
                                                        runPlanContext == null && snapshot.completionEndedAtMs > 0L ->
                                                            Utils.completionName(
                                                                PlanContext(
                                                                    null, 0L,
                                                                    snapshot.localTargetDurationS.takeIf { it > 0L },
                                                                    snapshot.localTargetDistanceM.takeIf { it > 0 },
                                                                    null, null, null, null
                                                                ).evaluate(distance, activeSeconds)
                                                            )
                                                        else -> "partial"
                                                    }
                                                    // uploadActivity's result becomes courseProjected.
                                                    // The end time sent here is completionEndedAtMs when
                                                    // it is positive, otherwise updatedAt.
                                                    RunUploads.uploadActivity(
                                                        appContext,
                                                        AppSupport.parseUserId(ownerNamespace),
                                                        entity.localId,
                                                        snapshot.workoutId,
                                                        runPlanContext,
                                                        status,
                                                        snapshot.mode,
                                                        startedAt,
                                                        snapshot.completionEndedAtMs.takeIf { it > 0L }
                                                            ?: updatedAt,
                                                        activeSeconds,
                                                        distance,
                                                        snapshot.completionInZonePct,
                                                        snapshot.completionLongestStreakS,
                                                        snapshot.completionTotalInZoneS,
                                                        projection
                                                    )
                                                }
                                                when {
                                                    // A non-durable upload leaves the row finalized but
                                                    // keeps the journal, so the journal remains for
                                                    // another attempt.
                                                    !courseProjected -> Triple(
                                                        false,
                                                        entity.localId,
                                                        "course_receipt_not_durable"
                                                    )
                                                    // clearRun removes the journal only for this runId
                                                    // and startedAt. A false return means the entry no
                                                    // longer matches, and it is reported as
                                                    // journal_generation_changed.
                                                    !RunStateStore.clearRun(
                                                        runId,
                                                        startedAt,
                                                        appContext,
                                                        ownerNamespace
                                                    ) -> Triple(
                                                        false,
                                                        entity.localId,
                                                        "journal_generation_changed"
                                                    )
                                                    else -> Triple(true, entity.localId, null)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable, including the error calls above and coroutine cancellation, becomes a
            // failed result with run id 0 and the throwable's message, or recovery_failed when it
            // has none.
            result = Triple(false, 0L, e.message ?: "recovery_failed")
        } finally {
            // The lease is released before notifying, so it is already free when the callback
            // runs. The callback fires once for each run that took the lease.
            RunStateStore.releaseLease()
            callback.notifyRunChanged(result.second, result.third, result.first)
        }
    }
}
