/*
 * Discards the current recording's run on an IO coroutine and reports the outcome once through
 * RecordingStopCallback. run() takes a RunStateStore lease, lets discard() record a (success,
 * local id, reason) triple, then releases the lease and reports. discard() checks recording state,
 * ownership and journal generation both before and between database and journal steps. Each
 * conflict ends the call with a reason code, and none of these checks throws. Depending on the
 * Room row, it writes a durable discard choice to the journal, refuses a finished unsynced record,
 * or only clears the journal entry.
 */
package com.example.relay_apk.ui

import app.coach2.CoachUtils
import app.workout.CoachHelpers
import app.workout.RunDiscarder
import app.workout.RunStateStore
import app.workout.WorkoutRecoveryEntry
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import kotlinx.coroutines.launch

internal class StopRecordingCoroutine(
    private val callback: RecordingStopCallback,
    private val snapshot: WorkoutRecoveryEntry,
    private val activity: RunActivity
) {
    /** Runs the discard off the main thread. */
    fun start() {
        // start() returns at once, and the result reaches the caller only through the callback.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch { run() }
    }

    suspend fun run() {
        val ownerNamespace = snapshot.ownerNamespace
        // This is the outcome reported if discard() throws before it records one.
        var result: Triple<Boolean, Long, String?> = Triple(false, 0L, "discard_failed")
        // When the lease can't be acquired, this reports recording_active with id 0 and returns
        // without releasing a lease it never took.
        if (!RunStateStore.acquireLease()) {
            callback.onRunUpdate(0L, "recording_active", false)
            return
        }
        try {
            discard(
                result = { outcome -> result = outcome },
                ownerNamespace = ownerNamespace
            )
        } catch (e: Throwable) {
            // The exception message becomes the reason. For example, a missing journal entry after
            // the durable discard choice is reported as journal_generation_changed.
            result = Triple(false, 0L, e.message ?: "discard_failed")
        }
        // The lease is always released and the outcome always reported, even after a failure.
        RunStateStore.releaseLease()
        // The triple is ordered (success, id, reason), but the callback takes (id, reason,
        // success).
        callback.onRunUpdate(result.second, result.third, result.first)
    }

    private suspend fun discard(
        result: (Triple<Boolean, Long, String?>) -> Unit,
        ownerNamespace: String
    ) {
        val snapshotLocal = snapshot.runId
        val snapshotStarted = snapshot.startedAtMs
        // These exits happen before any row is read, so they report id 0.
        if (CoachHelpers.isRecordingPaused()) {
            result(
                Triple(
                    false,
                    0L,
                    "recording_active"
                )
            )
            return
        }
        if (CoachHelpers.isServiceRunning()) {
            result(
                Triple(
                    false,
                    0L,
                    "recording_active"
                )
            )
            return
        }
        if (CoachHelpers.isStoppingFor(ownerNamespace)) {
            result(
                Triple(
                    false,
                    0L,
                    "owner_changed"
                )
            )
            return
        }
        if (!RunSyncDispatcher.isClaimableBy(activity, ownerNamespace)) {
            result(
                Triple(
                    false,
                    0L,
                    "owner_changed"
                )
            )
            return
        }
        val dao = AppDatabase.getInstance(activity).getRunDao()

        var localRun: RunEntity?
        localRun = if (snapshotLocal > 0L) {
            dao.findByLocalId(snapshotLocal, ownerNamespace)
        } else {
            dao.findByStartedAt(snapshotStarted, ownerNamespace)
        }
        // A row found whose start time differs from the snapshot's belongs to another run
        // generation.
        if (localRun != null && localRun.startedAtEpochMs != snapshotStarted) {
            result(
                Triple(
                    false,
                    0L,
                    "run_generation_changed"
                )
            )
            return
        }
        // Ownership is checked again because the suspending database read gave it time to change.
        if (!RunSyncDispatcher.isClaimableBy(activity, ownerNamespace)) {
            result(
                Triple(
                    false,
                    localRun?.localId ?: 0L,
                    "owner_changed"
                )
            )
            return
        }
        // Recording state is checked again right before the journal is read. Any active, paused or
        // stopping recording aborts here.
        val latestSnapshot = if (
            CoachHelpers.isRecordingPaused() ||
            CoachHelpers.isServiceRunning() ||
            CoachHelpers.isStoppingFor(ownerNamespace)
        ) {
            result(
                Triple(
                    false,
                    localRun?.localId ?: 0L,
                    "recording_active"
                )
            )
            return
        } else {
            RunStateStore.loadRun(activity, ownerNamespace)
        }
        // A journal entry for a different owner, id or start time makes the snapshot stale. If
        // there is no journal entry at all, this check passes.
        if (latestSnapshot != null && !latestSnapshot.matchesRunKey(ownerNamespace, snapshotLocal, snapshotStarted)) {
            result(
                Triple(
                    false,
                    snapshotLocal,
                    "journal_generation_changed"
                )
            )
            return
        }
        // The journal already holds a discard choice, which is carried out only when the snapshot
        // has a positive id.
        if (latestSnapshot != null && latestSnapshot.completionDisposition == "discarded") {
            if (snapshotLocal <= 0L) {
                result(
                    Triple(
                        false,
                        snapshotLocal,
                        "run_generation_changed"
                    )
                )
                return
            }
            RunDiscarder.discardRun(activity, latestSnapshot, snapshotLocal)
            result(Triple(true, snapshotLocal, null))
            return
        }
        val synced = localRun != null &&
            localRun.endedAtEpochMs != null &&
            localRun.syncState == "synced"
        // A finished row that is not synced is refused. For example, endedAt set with syncState
        // "pending" gives completed_record_requires_recovery.
        if (localRun != null && localRun.endedAtEpochMs != null && !synced) {
            result(
                Triple(
                    false,
                    localRun.localId,
                    "completed_record_requires_recovery"
                )
            )
            return
        }
        if (localRun != null) {
            // The row is still open, so the discard must first be recorded durably in the journal.
            if (localRun.endedAtEpochMs == null) {
                // When the snapshot had no id, the row's id is bound to the journal entry first. A
                // failure here means the journal entry no longer matches.
                if (snapshotLocal == 0L &&
                    !RunStateStore.assignRunId(
                        startedAtMs = snapshotStarted,
                        runId = localRun.localId,
                        context = activity,
                        ownerNamespace = ownerNamespace
                    )
                ) {
                    result(
                        Triple(
                            false,
                            localRun.localId,
                            "journal_generation_changed"
                        )
                    )
                    return
                }
                // The end time is the later of now and the snapshot's updatedAtMs. For example,
                // now=5000 and updatedAtMs=7000 gives 7000.
                val choiceUpdatedAt = CoachUtils.maxLong(
                    System.currentTimeMillis(),
                    snapshot.updatedAtMs
                )
                // The discard choice must be persisted before anything is removed. If it isn't,
                // the row stays untouched.
                if (!RunStateStore.discardRun(
                        context = activity,
                        ownerNamespace = ownerNamespace,
                        runId = localRun.localId,
                        startedAtMs = snapshotStarted,
                        endedAtMs = choiceUpdatedAt
                    )
                ) {
                    result(
                        Triple(
                            false,
                            localRun.localId,
                            "discard_choice_not_durable"
                        )
                    )
                    return
                }
                // The entry is reloaded so that RunDiscarder acts on what was actually stored.
                val durableChoice = RunStateStore.loadRun(activity, ownerNamespace)
                    ?: error("journal_generation_changed")
                RunDiscarder.discardRun(activity, durableChoice, localRun.localId)
                result(Triple(true, localRun.localId, null))
                return
            }
            if (!synced) {
                val discarded = dao.discardInRoom(localRun.localId, ownerNamespace)
                if (!discarded) {
                    result(
                        Triple(
                            false,
                            localRun.localId,
                            "room_discard_failed"
                        )
                    )
                    return
                }
            }
        }
        // Reached when no row exists or the row is finished and synced. The journal entry is then
        // cleared, keyed by the snapshot's id and start time.
        if (!RunStateStore.clearRun(snapshotLocal, snapshotStarted, activity, ownerNamespace)) {
            result(
                Triple(
                    false,
                    localRun?.localId ?: 0L,
                    "journal_generation_changed"
                )
            )
            return
        }
        // On success this reports the row's id, or 0 when there was no row.
        result(Triple(true, localRun?.localId ?: 0L, null))
    }
}
