/*
 * Keeps one in-flight run record per owner namespace as a JSON string in a private
 * SharedPreferences file, and controls every change to it. Each method that changes the record
 * does so under lock. It parses the stored text and checks it against the caller's owner, start
 * time and run id. It then writes through saveRun, which commits and reads the text back, or, in
 * clearRun, removes the key. Owners whose write was not confirmed stay in pendingOwners, and
 * freezeStage, finalizeRun and clearRun rewrite their record before going on. parseRecord and
 * isValid decide which stored text counts as a record, and loadRun also migrates an older flat
 * layout the first time it reads.
 */
package app.workout

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import app.achievements.AppSupport
import app.jaldaren.session.SessionMetricsTracker
import app.plan.TrainingEventSync
import com.example.relay_apk.run.RunRecordingService
import com.example.relay_apk.ui.RunShareHelper
import org.json.JSONObject
import training.TrainingPlan

object RunStateStore {
    /**
     * Guards pendingOwners, leaseHeld and every read-modify-write of the prefs record. saveRun and
     * parseRecord take no lock of their own, and the callers in this object call them while
     * already holding it.
     */
    val lock = Any()

    /** Owners whose last write has not been read back and verified yet. */
    val pendingOwners = linkedSetOf<String>()

    /** Process-wide run resolution lease. */
    var leaseHeld = false

    /**
     * Always opens the file through applicationContext, so a service, a ContextWrapper or any
     * other context reaches the same preferences. The per-owner records and the legacy flat keys
     * live in this one file.
     */
    fun getRunPrefs(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(
        "fpsr_run_state",
        Context.MODE_PRIVATE,
    )

    /**
     * Each owner namespace gets its own key, so runs of different owners never overwrite each
     * other's record.
     */
    fun ownerKey(ownerNamespace: String): String = "inflight_owner:$ownerNamespace"

    /**
     * A try-acquire that does not block: it returns false at once when the lease is held instead
     * of waiting. It is not reentrant, so a second acquire by the same holder also gets false.
     */
    fun acquireLease(): Boolean = synchronized(lock) {
        if (leaseHeld) false else {
            leaseHeld = true
            true
        }
    }

    fun releaseLease() = synchronized(lock) {
        // Releasing without a matching acquire throws IllegalStateException instead of quietly
        // clearing the flag.
        check(leaseHeld) { "unbalanced run resolution lease" }
        leaseHeld = false
    }

    /**
     * Returns null without touching prefs for an owner that AppSupport.isUnclaimedOrLocal rejects.
     * Otherwise the per-owner record wins. Only when it is absent or fails parseRecord does
     * recoverLegacyRun look at the flat keys, and that step may write a new record and delete
     * those keys, so this read can change the file.
     */
    fun loadRun(context: Context, ownerNamespace: String): WorkoutRecoveryEntry? = synchronized(lock) {
        if (!AppSupport.isUnclaimedOrLocal(ownerNamespace)) return null
        val prefs = getRunPrefs(context)
        parseRecord(prefs.getString(ownerKey(ownerNamespace), null))
            ?: recoverLegacyRun(prefs, ownerNamespace)
    }

    /**
     * A run exists when loadRun yields an entry, so this check can also trigger the legacy
     * migration.
     */
    fun hasRun(service: RunRecordingService, ownerNamespace: String): Boolean = loadRun(service, ownerNamespace) != null

    /**
     * Updates a record that already exists. Unlike claimRun, it returns false when nothing is
     * stored or the stored record has another start time. The incoming entry supplies every field
     * except runId and agentStartJson, which are reconciled below.
     */
    fun mergeRun(service: RunRecordingService, entry: WorkoutRecoveryEntry): Boolean = synchronized(lock) {
        if (!isValid(entry)) return@synchronized false
        val prefs = getRunPrefs(service)
        val existing = prefs.getString(ownerKey(entry.ownerNamespace), null)
            ?.let(::parseRecord)
            ?.takeIf { it.ownerNamespace == entry.ownerNamespace && it.startedAtMs == entry.startedAtMs }
            ?: return@synchronized false
        // A run id of 0 or less means not assigned yet. Stored 0 and incoming 42 gives 42, stored
        // 42 and incoming 0 keeps 42, and both 0 gives 0. Two different positive ids reject the
        // merge.
        val mergedRunId = when {
            existing.runId <= 0L || entry.runId <= 0L -> existing.runId.takeIf { it > 0L } ?: entry.runId.takeIf { it > 0L } ?: 0L
            existing.runId == entry.runId -> maxOf(existing.runId, entry.runId)
            else -> return@synchronized false
        }
        // A discarded tombstone stays discarded; only another discarded entry may replace it.
        if (existing.completionDisposition == "discarded" && entry.completionDisposition != "discarded") {
            return@synchronized false
        }
        // The outdoor plan text is fixed for the life of the run, and the reminder bucket may only
        // grow: stored 3 with incoming 2 is refused.
        if (existing.outdoorPlanJson != entry.outdoorPlanJson || entry.outdoorReminderBucket < existing.outdoorReminderBucket) {
            return@synchronized false
        }
        // The stage snapshot is write-once. A null on either side keeps the other, so a merge can
        // neither clear nor change a stored snapshot, and two different snapshots reject the
        // merge.
        val mergedStartJson = when {
            entry.agentStartJson == null || existing.agentStartJson == null -> existing.agentStartJson ?: entry.agentStartJson
            entry.agentStartJson == existing.agentStartJson -> existing.agentStartJson
            else -> return@synchronized false
        }
        // The result is saveRun's verified read-back, so a committed write that does not
        // round-trip still returns false.
        saveRun(prefs, entry.copy(runId = mergedRunId, agentStartJson = mergedStartJson))
    }

    /**
     * Starts or re-claims a run. With no parseable stored record, the entry is written as is. With
     * one, its owner, runId and startedAtMs must all equal the entry's, and the two stage
     * snapshots must not conflict.
     */
    fun claimRun(service: RunRecordingService, entry: WorkoutRecoveryEntry): Boolean = synchronized(lock) {
        if (!isValid(entry)) return@synchronized false
        val prefs = getRunPrefs(service)
        val existing = prefs.getString(ownerKey(entry.ownerNamespace), null)?.let(::parseRecord)
        if (existing != null &&
            (
                !existing.matchesRunKey(entry.ownerNamespace, entry.runId, entry.startedAtMs) ||
                    (
                        entry.agentStartJson != null &&
                            existing.agentStartJson != null &&
                            entry.agentStartJson != existing.agentStartJson
                    )
                )
        ) return@synchronized false
        // A stored snapshot takes precedence over the entry's, so a re-claim cannot replace one
        // frozen earlier.
        val startJson = existing?.agentStartJson ?: entry.agentStartJson
        saveRun(prefs, entry.copy(agentStartJson = startJson))
    }

    /**
     * Fills in the run id once it is known. Only a stored record for this owner and start time
     * whose runId is still 0 matches, so any later call returns false, even one with the same id.
     */
    fun assignRunId(
        startedAtMs: Long,
        runId: Long,
        context: Context,
        ownerNamespace: String,
    ): Boolean {
        // Non-positive ids are refused before the lock is taken, since they would leave the record
        // unassigned.
        if (runId <= 0L) return false
        return synchronized(lock) {
            val prefs = getRunPrefs(context)
            val current = parseRecord(prefs.getString(ownerKey(ownerNamespace), null))
                ?.takeIf { it.matchesRunKey(ownerNamespace, 0L, startedAtMs) }
                ?: return@synchronized false
            saveRun(prefs, current.copy(runId = runId))
        }
    }

    /**
     * Records the stage snapshot for a run once. The stored record must match the owner, runId and
     * startedAtMs exactly, and CoachHelpers.isParseable must accept the snapshot for that record.
     */
    fun freezeStage(
        runId: Long,
        startedAtMs: Long,
        service: RunRecordingService,
        ownerNamespace: String,
        stageSnapshot: String,
    ): Boolean = synchronized(lock) {
        val prefs = getRunPrefs(service)
        val current = prefs.getString(ownerKey(ownerNamespace), null)?.let(::parseRecord)
            ?.takeIf { it.matchesRunKey(ownerNamespace, runId, startedAtMs) }
            ?: return@synchronized false
        if (!CoachHelpers.isParseable(current, stageSnapshot)) {
            return@synchronized false
        }
        val existingStart = current.agentStartJson
        // The first call stores the snapshot. A repeat with the same text writes nothing and
        // returns true, unless the owner's last write is unconfirmed; then it rewrites the record
        // and returns the verified outcome. Any other snapshot is refused, so the first one frozen
        // wins.
        return@synchronized when {
            existingStart == null -> saveRun(prefs, current.copy(agentStartJson = stageSnapshot))
            existingStart == stageSnapshot -> !pendingOwners.contains(ownerNamespace) || saveRun(prefs, current)
            else -> false
        }
    }

    /**
     * Passes the stored run to CoachHelpers.deliverPrompt and returns its result, but only while
     * the record still matches the run key and carries exactly the snapshot that freezeStage
     * stored.
     */
    fun finalizeRun(
        runId: Long,
        startedAtMs: Long,
        service: RunRecordingService,
        ownerNamespace: String,
        expectedStageSnapshot: String,
    ): Boolean = synchronized(lock) {
        val prefs = getRunPrefs(service)
        val current = prefs.getString(ownerKey(ownerNamespace), null)?.let(::parseRecord)
            ?.takeIf { it.matchesRunKey(ownerNamespace, runId, startedAtMs) }
            ?: return@synchronized false
        // This reads as mismatch || (pending && !saveRun). The stored snapshot must equal the
        // expected one, and a record whose last write is unconfirmed must first be rewritten and
        // verified, so this method delivers only from a confirmed record.
        if (current.agentStartJson != expectedStageSnapshot ||
            pendingOwners.contains(ownerNamespace) && !saveRun(prefs, current)
        ) {
            return@synchronized false
        }
        CoachHelpers.deliverPrompt(service, current)
    }

    /**
     * Removes the owner's record once the matching run is done. An absent record, or text that
     * parseRecord rejects, counts as already cleared: it returns true and nothing is removed. A
     * record for another run returns false.
     */
    fun clearRun(runId: Long, expectedStartedAtMs: Long, context: Context, ownerNamespace: String): Boolean = synchronized(lock) {
        val prefs = getRunPrefs(context)
        val key = ownerKey(ownerNamespace)
        val current = prefs.getString(key, null)?.let(::parseRecord) ?: return@synchronized true
        if (!current.matchesRunKey(ownerNamespace, runId, expectedStartedAtMs)) return@synchronized false
        // deliverPrompt runs only when the owner's last write is confirmed or a rewrite now
        // verifies. Its result is ignored, and the removal below follows either way.
        if (!pendingOwners.contains(ownerNamespace) || saveRun(prefs, current)) {
            CoachHelpers.deliverPrompt(context, current)
        }
        // commit is synchronous and the key is read back as well, so removed is true only when the
        // value is actually gone.
        val removed = prefs.edit().remove(key).commit() && prefs.getString(key, null) == null
        if (removed) {
            // Once the key is gone there is nothing left to verify, so the owner leaves
            // pendingOwners.
            pendingOwners.remove(ownerNamespace)
            // If a stage snapshot was stored and the owner namespace parses to a positive user id,
            // the start proof is cleared too. Exceptions there are swallowed, so they cannot
            // change the true result.
            current.agentStartJson?.let { stage ->
                AppSupport.parseUserId(current.ownerNamespace).takeIf { it > 0 }?.let { userId ->
                    try {
                        TrainingEventSync.clearStartProof(stage, userId, context)
                    } catch (_: Exception) {
                    }
                }
            }
        }
        removed
    }

    /**
     * Turns the matching run into a discarded tombstone instead of deleting it, so a later
     * mergeRun cannot bring it back with a saved disposition.
     */
    fun discardRun(
        context: ContextWrapper,
        ownerNamespace: String,
        runId: Long,
        startedAtMs: Long,
        endedAtMs: Long,
    ): Boolean = synchronized(lock) {
        val prefs = getRunPrefs(context)
        val current = prefs.getString(ownerKey(ownerNamespace), null)?.let(::parseRecord)
            ?.takeIf { it.matchesRunKey(ownerNamespace, runId, startedAtMs) }
            ?: return@synchronized false
        // Because && binds tighter than ||, the last test is completionEndedAtMs != 0 &&
        // disposition != discarded. A run already completed as saved cannot be discarded, while a
        // tombstone may be discarded again with a new end time. An end before the start, such as
        // 900 against 1000, is refused.
        if (runId <= 0L || endedAtMs < startedAtMs || current.completionEndedAtMs != 0L && current.completionDisposition != "discarded") return@synchronized false
        // updatedAtMs and completionEndedAtMs get the same value because isValid requires them
        // equal once completion is non-zero. A discarded record also needs a positive end, which
        // endedAtMs >= startedAtMs > 0 provides.
        val tombstone = current.copy(
            updatedAtMs = endedAtMs,
            completionEndedAtMs = endedAtMs,
            completionDisposition = "discarded",
        )
        saveRun(prefs, tombstone)
    }

    /**
     * Serializes every entry field under recordVersion 1, writing nulls as JSONObject.NULL so that
     * each key is present. It returns true only when the committed text parses back to an equal
     * entry. It does not call isValid itself, but the read-back goes through parseRecord, which
     * does, so an entry failing isValid returns false and leaves its owner pending.
     */
    fun saveRun(prefs: SharedPreferences, entry: WorkoutRecoveryEntry): Boolean {
        val key = ownerKey(entry.ownerNamespace)
        val record = JSONObject()
            .put("recordVersion", 1)
            .put("ownerNamespace", entry.ownerNamespace)
            .put("runId", entry.runId)
            .put("startedAtMs", entry.startedAtMs)
            .put("updatedAtMs", entry.updatedAtMs)
            .put("activeSeconds", entry.activeSeconds)
            .put("recoverableMetrics", entry.recoverableMetrics)
            .put("mode", entry.mode)
            .put("workoutTypeKey", entry.workoutTypeKey)
            .put("workoutId", entry.workoutId)
            .put("planSessionId", entry.planSessionId ?: JSONObject.NULL)
            .put("planRevision", entry.planRevision)
            .put("planTargetDurationS", entry.planTargetDurationS)
            .put("planTargetDistanceM", entry.planTargetDistanceM)
            .put("planSingleStageId", entry.planSingleStageId ?: JSONObject.NULL)
            .put("planSingleStageDurationS", entry.planSingleStageDurationS)
            .put("planSingleStageDistanceM", entry.planSingleStageDistanceM)
            .put("localTargetDurationS", entry.localTargetDurationS)
            .put("localTargetDistanceM", entry.localTargetDistanceM)
            .put("indoorMode", entry.indoorMode)
            .put("treadmillSpeedKmh", entry.treadmillSpeedKmh)
            .put("treadmillInclinePct", entry.treadmillInclinePct)
            .put("distanceM", entry.distanceM)
            .put("hrSum", entry.hrSum)
            .put("hrCount", entry.hrCount)
            .put("observedMaxHr", entry.observedMaxHr)
            .put("movingSeconds", entry.movingSeconds ?: JSONObject.NULL)
            .put("ascentMeters", entry.ascentMeters ?: JSONObject.NULL)
            .put("descentMeters", entry.descentMeters ?: JSONObject.NULL)
            .put("elevationSource", entry.elevationSource)
            .put("segmentIndex", entry.segmentIndex)
            .put("planExecutionJson", entry.planExecutionJson ?: JSONObject.NULL)
            .put("stageExecutionSnapshot", entry.stageExecutionSnapshot ?: JSONObject.NULL)
            .put("completionEndedAtMs", entry.completionEndedAtMs)
            .put("completionInZonePct", entry.completionInZonePct)
            .put("completionLongestStreakS", entry.completionLongestStreakS)
            .put("completionTotalInZoneS", entry.completionTotalInZoneS)
            .put("recordName", entry.recordName ?: JSONObject.NULL)
            .put("pauseCause", entry.pauseCause ?: JSONObject.NULL)
            .put("autoPauseEnabledAtStart", entry.autoPauseEnabledAtStart ?: JSONObject.NULL)
            .put("shareDeviceNamesJson", entry.shareDeviceNamesJson ?: JSONObject.NULL)
            .put("completionDisposition", entry.completionDisposition)
            .put("routeExecutionJson", entry.routeExecutionJson ?: JSONObject.NULL)
            .put("outdoorPlanJson", entry.outdoorPlanJson ?: JSONObject.NULL)
            .put("outdoorReminderBucket", entry.outdoorReminderBucket)
            .put("agentStartJson", entry.agentStartJson ?: JSONObject.NULL)
            .put("garminMetricsJson", entry.garminMetricsJson ?: JSONObject.NULL)
            .put("trainerMetricsJson", entry.trainerMetricsJson ?: JSONObject.NULL)
        // The owner is marked pending before the commit. A failed commit or a read-back that
        // differs leaves it pending, and freezeStage, finalizeRun and clearRun then rewrite the
        // record before acting.
        pendingOwners.add(entry.ownerNamespace)
        if (!prefs.edit().putString(key, record.toString()).commit()) return false
        // Data class equality compares every constructor field. A field added to the entry must
        // therefore be written above and read in parseRecord, or verification fails whenever its
        // value differs from the default.
        val verified = parseRecord(prefs.getString(key, null)) == entry
        if (verified) pendingOwners.remove(entry.ownerNamespace)
        return verified
    }

    /**
     * Returns null for null or blank text, a recordVersion other than 1, or a missing required key
     * (ownerNamespace, runId, startedAtMs, updatedAtMs, activeSeconds, mode, workoutTypeKey). It
     * also returns null for any other thrown error or an entry that fails isValid. Missing
     * optional keys take defaults that match the constructor or the legacy layout, such as
     * treadmill speed 6.0 and incline 1.0.
     */
    fun parseRecord(text: String?): WorkoutRecoveryEntry? {
        if (text.isNullOrBlank()) return null
        return try {
            val object0 = JSONObject(text)
            if (object0.optInt("recordVersion", 0) != 1) return null
            val ownerNamespace = object0.getString("ownerNamespace")
            val runId = object0.getLong("runId")
            val startedAtMs = object0.getLong("startedAtMs")
            val updatedAtMs = object0.getLong("updatedAtMs")
            val activeSeconds = object0.getLong("activeSeconds")
            val recoverableMetrics = object0.optBoolean("recoverableMetrics", false)
            val mode = object0.getString("mode")
            val workoutTypeKey = object0.getString("workoutTypeKey")
            val workoutId = object0.optLong("workoutId", 0L)
            val planSessionId = object0.optNullableString("planSessionId")
            val planRevision = object0.optLong("planRevision", 0L)
            val planTargetDurationS = object0.optLong("planTargetDurationS", 0L)
            val planTargetDistanceM = object0.optInt("planTargetDistanceM", 0)
            val planSingleStageId = object0.optNullableString("planSingleStageId")
            val planSingleStageDurationS = object0.optLong("planSingleStageDurationS", 0L)
            val planSingleStageDistanceM = object0.optInt("planSingleStageDistanceM", 0)
            val localTargetDurationS = object0.optLong("localTargetDurationS", 0L)
            val localTargetDistanceM = object0.optInt("localTargetDistanceM", 0)
            val indoorMode = object0.optBoolean("indoorMode", false)
            val treadmillSpeedKmh = object0.optDouble("treadmillSpeedKmh", 6.0)
            val treadmillInclinePct = object0.optDouble("treadmillInclinePct", 1.0)
            val distanceM = object0.optDouble("distanceM", 0.0)
            val hrSum = object0.optLong("hrSum", 0L)
            val hrCount = object0.optInt("hrCount", 0)
            val observedMaxHr = object0.optInt("observedMaxHr", 0)
            // isNull is also true for a missing key, so records without these fields load them as
            // null instead of failing.
            val movingSeconds = if (object0.isNull("movingSeconds")) null else object0.getLong("movingSeconds")
            val ascentMeters = if (object0.isNull("ascentMeters")) null else object0.getDouble("ascentMeters")
            val descentMeters = if (object0.isNull("descentMeters")) null else object0.getDouble("descentMeters")
            val elevationSource = object0.optString("elevationSource", "unavailable")
            val segmentIndex = object0.optInt("segmentIndex", 0)
            val planExecutionJson = object0.optNullableString("planExecutionJson")
            val stageExecutionSnapshot = object0.optNullableString("stageExecutionSnapshot")
            val garminMetricsJson = object0.optNullableString("garminMetricsJson")
            // When present and not null, this value must be a JSON string; any other type rejects
            // the whole record instead of being coerced.
            val trainerMetricsJson = if (object0.has("trainerMetricsJson") && !object0.isNull("trainerMetricsJson")) {
                object0.get("trainerMetricsJson") as? String ?: return null
            } else {
                null
            }
            val completionEndedAtMs = object0.optLong("completionEndedAtMs", 0L)
            val completionInZonePct = object0.optInt("completionInZonePct", 0)
            val completionLongestStreakS = object0.optInt("completionLongestStreakS", 0)
            val completionTotalInZoneS = object0.optInt("completionTotalInZoneS", 0)
            val recordName = object0.optNullableString("recordName")
            val pauseCause = object0.optNullableString("pauseCause")
            // A present, non-null value must be a JSON boolean, or the whole record is rejected.
            val autoPauseEnabledAtStart = if (object0.has("autoPauseEnabledAtStart") && !object0.isNull("autoPauseEnabledAtStart")) {
                object0.get("autoPauseEnabledAtStart") as? Boolean ?: return null
            } else {
                null
            }
            // The stored value passes through RunShareHelper.firstNormalizedDevice, and isValid
            // then requires a second pass to leave it unchanged.
            val shareDeviceNamesJson = object0.optNullableString("shareDeviceNamesJson")
                ?.let { RunShareHelper.firstNormalizedDevice(it) }
            // A missing disposition reads as saved, the same as the constructor default.
            val completionDisposition = object0.optString("completionDisposition", "saved")
            val routeExecutionJson = object0.optNullableString("routeExecutionJson")
            val outdoorPlanJson = if (object0.has("outdoorPlanJson") && !object0.isNull("outdoorPlanJson")) {
                object0.get("outdoorPlanJson") as? String ?: return null
            } else {
                null
            }
            val agentStartJson = if (object0.has("agentStartJson") && !object0.isNull("agentStartJson")) {
                object0.opt("agentStartJson") as? String ?: ""
            } else {
                null
            }
            // The bucket must be a finite whole number. 3 or 3.0 gives 3, while 2.5 or a
            // non-number rejects the record, and a missing key gives 0.
            val outdoorReminderBucket = if (object0.has("outdoorReminderBucket")) {
                val value = object0.get("outdoorReminderBucket") as? Number ?: return null
                val double = value.toDouble()
                if (double.isInfinite() || double.isNaN() || value.toDouble() != value.toLong().toDouble()) return null
                value.toLong()
            } else {
                0L
            }
            // Arguments are positional and must follow the constructor's order; swapping two
            // fields of the same type would still compile.
            WorkoutRecoveryEntry(
                ownerNamespace,
                runId,
                startedAtMs,
                updatedAtMs,
                activeSeconds,
                recoverableMetrics,
                mode,
                workoutTypeKey,
                workoutId,
                planSessionId,
                planRevision,
                planTargetDurationS,
                planTargetDistanceM,
                planSingleStageId,
                planSingleStageDurationS,
                planSingleStageDistanceM,
                localTargetDurationS,
                localTargetDistanceM,
                indoorMode,
                treadmillSpeedKmh,
                treadmillInclinePct,
                distanceM,
                hrSum,
                hrCount,
                observedMaxHr,
                movingSeconds,
                ascentMeters,
                descentMeters,
                elevationSource,
                segmentIndex,
                planExecutionJson,
                stageExecutionSnapshot,
                completionEndedAtMs,
                completionInZonePct,
                completionLongestStreakS,
                completionTotalInZoneS,
                recordName,
                pauseCause,
                autoPauseEnabledAtStart,
                shareDeviceNamesJson,
                completionDisposition,
                routeExecutionJson,
                outdoorPlanJson,
                outdoorReminderBucket,
                agentStartJson,
                garminMetricsJson,
                trainerMetricsJson,
            ).takeIf(::isValid)
        } catch (_: Throwable) {
            // Catching Throwable turns every parse failure into null, which loadRun treats as no
            // record before falling back to the legacy keys.
            return null
        }
    }

    /**
     * Migrates the flat single-run layout. It needs a positive runId and startedAtMs, and a stored
     * owner (defaulting to legacy:unclaimed) equal to the requested one. Fields the old layout
     * lacked start at zero or defaults, updatedAtMs equals startedAtMs, and float values are
     * widened to Double.
     */
    fun recoverLegacyRun(prefs: SharedPreferences, ownerNamespace: String): WorkoutRecoveryEntry? {
        val runId = prefs.getLong("runId", 0L)
        val startedAtMs = prefs.getLong("startedAtMs", 0L)
        if (runId <= 0L || startedAtMs <= 0L) return null
        val prefsOwner = prefs.getString("runOwnerNamespace", "legacy:unclaimed") ?: "legacy:unclaimed"
        if (prefsOwner != ownerNamespace || !AppSupport.isUnclaimedOrLocal(prefsOwner)) return null
        val recovered = WorkoutRecoveryEntry(
            ownerNamespace = prefsOwner,
            runId = runId,
            startedAtMs = startedAtMs,
            updatedAtMs = startedAtMs,
            activeSeconds = 0L,
            recoverableMetrics = false,
            mode = prefs.getString("mode", "outdoor") ?: "outdoor",
            workoutTypeKey = prefs.getString("workoutTypeKey", "free") ?: "free",
            workoutId = prefs.getLong("workoutId", 0L),
            planSessionId = prefs.getString("planSessionId", null),
            planRevision = prefs.getLong("planRevision", 0L),
            planTargetDurationS = prefs.getLong("planTargetDurationS", 0L),
            planTargetDistanceM = prefs.getInt("planTargetDistanceM", 0),
            planSingleStageId = prefs.getString("planSingleStageId", null),
            planSingleStageDurationS = prefs.getLong("planSingleStageDurationS", 0L),
            planSingleStageDistanceM = prefs.getInt("planSingleStageDistanceM", 0),
            localTargetDurationS = prefs.getLong("localTargetDurationS", 0L),
            localTargetDistanceM = prefs.getInt("localTargetDistanceM", 0),
            indoorMode = prefs.getBoolean("indoorMode", false),
            treadmillSpeedKmh = prefs.getFloat("treadmillSpeedKmh", 6f).toDouble(),
            treadmillInclinePct = prefs.getFloat("treadmillInclinePct", 1f).toDouble(),
            distanceM = prefs.getFloat("distanceM", 0f).toDouble(),
            hrSum = prefs.getLong("hrSum", 0L),
            hrCount = prefs.getInt("hrCount", 0),
            observedMaxHr = prefs.getInt("observedMaxHr", 0),
        )
        // The new record is written and verified before any legacy key is removed, so a failure
        // here leaves the old layout in place for a later attempt.
        if (!isValid(recovered) || !saveRun(prefs, recovered)) return null
        prefs.edit().apply {
            legacyKeys.forEach(::remove)
            // If deleting the legacy keys fails, the new record is already stored and the built
            // entry is returned; the next load finds the new key first.
            if (!commit()) return recovered
        }
        // Returns what parseRecord reads back from the new key, which is what later loads will
        // see.
        return parseRecord(prefs.getString(ownerKey(ownerNamespace), null))
    }

    /**
     * Accepts a plan only inside the envelope that buildPlanEnvelope builds. The text is capped at
     * 4096 UTF-8 bytes and must carry schema_version 1 and the entry's own owner namespace. The
     * plan's sportType must equal the activity derived from workoutTypeKey, and any mismatch or
     * exception gives null.
     */
    fun parsePlanJson(entry: WorkoutRecoveryEntry): TrainingPlan? {
        val jsonText = entry.outdoorPlanJson ?: return null
        if (jsonText.toByteArray(Charsets.UTF_8).size > 4096) return null
        return try {
            val envelope = JSONObject(jsonText)
            if (envelope.opt("schema_version") != 1 ||
                envelope.opt("owner_namespace") != entry.ownerNamespace
            ) {
                return null
            }
            TrainingPlan.fromJson(envelope.getJSONObject("plan"))
                .takeIf { it.sportType == ActivityTypes.fromFreeKey(entry.workoutTypeKey) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Produces the envelope shape that parsePlanJson accepts. The owner namespace passed here must
     * be that of the entry that will store it, or parsing rejects it.
     */
    fun buildPlanEnvelope(ownerNamespace: String, plan: TrainingPlan): String = JSONObject()
        .put("schema_version", 1)
        .put("owner_namespace", ownerNamespace)
        .put("plan", plan.toJson())
        .toString()

    /**
     * The single gate for a record: parseRecord, mergeRun, claimRun and recoverLegacyRun all rely
     * on it. Each call may build a SessionMetricsTracker and a WorkoutMetrics and parse the plan.
     */
    fun isValid(entry: WorkoutRecoveryEntry): Boolean {
        if (!AppSupport.isUnclaimedOrLocal(entry.ownerNamespace)) return false
        entry.garminMetricsJson?.let { text ->
            if (text.toByteArray(Charsets.UTF_8).size > 2048 ||
                !SessionMetricsTracker().restoreFromJson(text)
            ) {
                return false
            }
        }
        entry.routeExecutionJson?.let { route ->
            if (route.toByteArray(Charsets.UTF_8).size > 512 * 1024) return false
        }
        if (entry.outdoorReminderBucket < 0L) return false
        // A plan that is present but cannot be parsed invalidates the whole entry, not just the
        // plan.
        val plan = entry.outdoorPlanJson?.let { text ->
            parsePlanJson(entry) ?: return false
        }
        if (plan == null && entry.outdoorReminderBucket != 0L) return false
        // With reminderMinutes 5 and 1850 active seconds, the bucket may be at most 1850 / 300 =
        // 6. A plan with reminderMinutes 0 allows only bucket 0.
        plan?.let { parsed ->
            val cadence = parsed.reminderMinutes
            if (
                cadence == 0 && entry.outdoorReminderBucket != 0L ||
                cadence != 0 && entry.outdoorReminderBucket > entry.activeSeconds / (cadence * 60L)
            ) {
                return false
            }
        }
        // Trainer metrics are allowed only for an indoor, stationary ride or indoor row, and must
        // restore against the entry's distanceM. observedMaxHr must lie in 0..240.
        if (
            entry.runId < 0L ||
            entry.startedAtMs <= 0L ||
            entry.updatedAtMs < entry.startedAtMs ||
            entry.activeSeconds < 0L ||
            entry.mode.isBlank() ||
            entry.workoutTypeKey.isBlank() ||
            entry.workoutId < 0L ||
            entry.planRevision < 0L ||
            entry.planTargetDurationS < 0L ||
            entry.planTargetDistanceM < 0 ||
            entry.planSingleStageDurationS < 0L ||
            entry.planSingleStageDistanceM < 0 ||
            entry.localTargetDurationS < 0L ||
            entry.localTargetDistanceM < 0 ||
            entry.treadmillSpeedKmh.isInfinite() ||
            entry.treadmillSpeedKmh.isNaN() ||
            entry.treadmillSpeedKmh < 0.0 ||
            entry.treadmillInclinePct.isInfinite() ||
            entry.treadmillInclinePct.isNaN() ||
            entry.treadmillInclinePct < 0.0 ||
            entry.distanceM.isInfinite() ||
            entry.distanceM.isNaN() ||
            entry.distanceM < 0.0 ||
            entry.trainerMetricsJson != null && (
                !entry.indoorMode ||
                    entry.mode != "stationary" ||
                    (!ActivityCatalog.isRideActivity(entry.workoutTypeKey) && !ActivityCatalog.isIndoorRow(entry.workoutTypeKey)) ||
                    !WorkoutMetrics(ActivityCatalog.isIndoorRow(entry.workoutTypeKey)).restoreFrom(
                        entry.trainerMetricsJson,
                        entry.distanceM,
                    )
                ) ||
            entry.hrSum < 0L ||
            entry.hrCount < 0 ||
            entry.observedMaxHr !in 0..240
        ) {
            return false
        }
        // movingSeconds, when known, may not exceed activeSeconds.
        if (entry.movingSeconds != null && (entry.movingSeconds < 0L || entry.movingSeconds > entry.activeSeconds)) return false
        if (entry.ascentMeters?.let { it.isInfinite() || it.isNaN() || it < 0.0 } == true) return false
        if (entry.descentMeters?.let { it.isInfinite() || it.isNaN() || it < 0.0 } == true) return false
        if (entry.elevationSource.length !in 1..40 || entry.segmentIndex < 0) return false
        // A completed record's end time equals updatedAtMs, the disposition is saved or discarded,
        // and a discarded record needs a positive end time.
        if (entry.completionEndedAtMs != 0L && entry.completionEndedAtMs != entry.updatedAtMs) return false
        if (entry.completionDisposition !in setOf("saved", "discarded")) return false
        if (entry.completionDisposition == "discarded" && entry.completionEndedAtMs <= 0L) return false
        if (entry.completionInZonePct !in 0..100 ||
            entry.completionLongestStreakS < 0 ||
            entry.completionTotalInZoneS < 0
        ) return false
        // recordName must be 1 to 80 characters with no leading or trailing whitespace.
        entry.recordName?.let { name ->
            if (name.isEmpty() || name.length > 80 || name != name.trim()) return false
        }
        if (entry.pauseCause != null && entry.pauseCause !in setOf("running", "automatic", "manual")) return false
        // An automatic pause is valid only when auto-pause was on at start; a null
        // autoPauseEnabledAtStart fails too.
        if (entry.pauseCause == "automatic" && entry.autoPauseEnabledAtStart != true) return false
        entry.shareDeviceNamesJson?.let { names -> if (RunShareHelper.firstNormalizedDevice(names) != names) return false }
        val execution = entry.planExecutionJson
        if (execution != null && execution.toByteArray(Charsets.UTF_8).size > 65536) return false
        val snapshot = entry.stageExecutionSnapshot
        // A stage snapshot is valid only alongside a plan execution, and each is capped at 65536
        // UTF-8 bytes.
        if (snapshot != null && (execution == null || snapshot.toByteArray(Charsets.UTF_8).size > 65536)) return false
        return true
    }

    /**
     * A missing key and an explicit JSON null both give null.
     */
    fun JSONObject.optNullableString(key: String): String? = if (!has(key) || isNull(key)) null else getString(key)

    fun WorkoutRecoveryEntry.matchesRunKey(ownerNamespace: String, runId: Long, startedAtMs: Long): Boolean = this.ownerNamespace == ownerNamespace &&
        startedAtMs > 0L &&
        this.startedAtMs == startedAtMs &&
        (runId <= 0L || this.runId <= 0L || this.runId == runId)

    /** Flat keys of the older single-run layout, removed once migrated. */
    val legacyKeys = arrayOf(
        "runId",
        "startedAtMs",
        "mode",
        "workoutTypeKey",
        "workoutId",
        "planSessionId",
        "planRevision",
        "planTargetDurationS",
        "planTargetDistanceM",
        "planSingleStageId",
        "planSingleStageDurationS",
        "planSingleStageDistanceM",
        "localTargetDurationS",
        "localTargetDistanceM",
        "runOwnerUserId",
        "runOwnerNamespace",
        "indoorMode",
        "treadmillSpeedKmh",
        "treadmillInclinePct",
        "distanceM",
        "hrSum",
        "hrCount",
        "observedMaxHr",
    )
}
