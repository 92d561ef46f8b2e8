/*
 * Holds one run's recoverable state as an immutable value. RunStateStore copies it with changed
 * fields instead of mutating it, writes every property in saveRun and reads each back in
 * parseRecord by position. saveRun verifies a write by comparing the parsed result with ==, so all
 * constructor properties take part in that check. A new property must be added to both paths and
 * kept in the order parseRecord passes arguments. Ranges, size caps and allowed dispositions are
 * enforced in RunStateStore.isValid, not here.
 */
package app.workout

/**
 * In-flight run record, stored as JSON under one key per owner namespace.
 * Only the trailing fields have defaults, so an entry can be built without them. Elevation then
 * reads as "unavailable" and the disposition as "saved". hrSum and hrCount are stored separately
 * rather than as an average. With hrCount 0, any integer average taken from them would throw
 * ArithmeticException.
 */
data class WorkoutRecoveryEntry(
    @JvmField val ownerNamespace: String,
    @JvmField val runId: Long,
    @JvmField val startedAtMs: Long,
    @JvmField val updatedAtMs: Long,
    @JvmField val activeSeconds: Long,
    @JvmField val recoverableMetrics: Boolean,
    @JvmField val mode: String,
    @JvmField val workoutTypeKey: String,
    @JvmField val workoutId: Long,
    @JvmField val planSessionId: String?,
    @JvmField val planRevision: Long,
    @JvmField val planTargetDurationS: Long,
    @JvmField val planTargetDistanceM: Int,
    @JvmField val planSingleStageId: String?,
    @JvmField val planSingleStageDurationS: Long,
    @JvmField val planSingleStageDistanceM: Int,
    @JvmField val localTargetDurationS: Long,
    @JvmField val localTargetDistanceM: Int,
    @JvmField val indoorMode: Boolean,
    @JvmField val treadmillSpeedKmh: Double,
    @JvmField val treadmillInclinePct: Double,
    @JvmField val distanceM: Double,
    @JvmField val hrSum: Long,
    @JvmField val hrCount: Int,
    @JvmField val observedMaxHr: Int,
    @JvmField val movingSeconds: Long? = null,
    @JvmField val ascentMeters: Double? = null,
    @JvmField val descentMeters: Double? = null,
    @JvmField val elevationSource: String = "unavailable",
    @JvmField val segmentIndex: Int = 0,
    @JvmField val planExecutionJson: String? = null,
    @JvmField val stageExecutionSnapshot: String? = null,
    @JvmField val completionEndedAtMs: Long = 0L,
    @JvmField val completionInZonePct: Int = 0,
    @JvmField val completionLongestStreakS: Int = 0,
    @JvmField val completionTotalInZoneS: Int = 0,
    @JvmField val recordName: String? = null,
    @JvmField val pauseCause: String? = null,
    @JvmField val autoPauseEnabledAtStart: Boolean? = null,
    @JvmField val shareDeviceNamesJson: String? = null,
    @JvmField val completionDisposition: String = "saved",
    @JvmField val routeExecutionJson: String? = null,
    @JvmField val outdoorPlanJson: String? = null,
    @JvmField val outdoorReminderBucket: Long = 0L,
    @JvmField val agentStartJson: String? = null,
    @JvmField val garminMetricsJson: String? = null,
    @JvmField val trainerMetricsJson: String? = null,
) {
    // Compares all three values exactly, so a runId of 0 matches only a stored runId of 0.
    // assignRunId relies on this to find a record that has no id yet. mergeRun compares owner and
    // start time on its own instead, so that it can fill in a missing id.
    fun matchesRunKey(
        owner: String,
        runId: Long,
        startedAtMs: Long
    ): Boolean = ownerNamespace == owner && this.runId == runId && this.startedAtMs == startedAtMs

    // Printed under the short name "Entry".
    override fun toString(): String =
        "Entry(ownerNamespace=$ownerNamespace, runId=$runId, startedAtMs=$startedAtMs, " +
            "updatedAtMs=$updatedAtMs, activeSeconds=$activeSeconds, recoverableMetrics=$recoverableMetrics, " +
            "mode=$mode, workoutTypeKey=$workoutTypeKey, workoutId=$workoutId, planSessionId=$planSessionId, " +
            "planRevision=$planRevision, planTargetDurationS=$planTargetDurationS, " +
            "planTargetDistanceM=$planTargetDistanceM, planSingleStageId=$planSingleStageId, " +
            "planSingleStageDurationS=$planSingleStageDurationS, " +
            "planSingleStageDistanceM=$planSingleStageDistanceM, localTargetDurationS=$localTargetDurationS, " +
            "localTargetDistanceM=$localTargetDistanceM, indoorMode=$indoorMode, " +
            "treadmillSpeedKmh=$treadmillSpeedKmh, treadmillInclinePct=$treadmillInclinePct, " +
            "distanceM=$distanceM, hrSum=$hrSum, hrCount=$hrCount, observedMaxHr=$observedMaxHr, " +
            "movingSeconds=$movingSeconds, ascentMeters=$ascentMeters, descentMeters=$descentMeters, " +
            "elevationSource=$elevationSource, segmentIndex=$segmentIndex, " +
            "planExecutionJson=$planExecutionJson, stageExecutionSnapshot=$stageExecutionSnapshot, " +
            "completionEndedAtMs=$completionEndedAtMs, completionInZonePct=$completionInZonePct, " +
            "completionLongestStreakS=$completionLongestStreakS, " +
            "completionTotalInZoneS=$completionTotalInZoneS, recordName=$recordName, pauseCause=$pauseCause, " +
            "autoPauseEnabledAtStart=$autoPauseEnabledAtStart, shareDeviceNamesJson=$shareDeviceNamesJson, " +
            "completionDisposition=$completionDisposition, routeExecutionJson=$routeExecutionJson, " +
            "outdoorPlanJson=$outdoorPlanJson, outdoorReminderBucket=$outdoorReminderBucket, " +
            "agentStartJson=$agentStartJson, garminMetricsJson=$garminMetricsJson, " +
            "trainerMetricsJson=$trainerMetricsJson)"
}

