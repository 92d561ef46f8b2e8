package app.workout

/**
 * In-flight run record, stored as JSON under one key per owner namespace.
 * Only the trailing fields have defaults, so an entry can be built without them. Elevation then
 * reads as "unavailable" and the disposition as "saved". hrSum and hrCount are stored separately
 * rather than as an average. With hrCount 0, any integer average taken from them would throw
 * ArithmeticException.
 */
data class WorkoutRecoveryEntry(
    val ownerNamespace: String,
    val runId: Long,
    val startedAtMs: Long,
    val updatedAtMs: Long,
    val activeSeconds: Long,
    val recoverableMetrics: Boolean,
    val mode: String,
    val workoutTypeKey: String,
    val workoutId: Long,
    val planSessionId: String?,
    val planRevision: Long,
    val planTargetDurationS: Long,
    val planTargetDistanceM: Int,
    val planSingleStageId: String?,
    val planSingleStageDurationS: Long,
    val planSingleStageDistanceM: Int,
    val localTargetDurationS: Long,
    val localTargetDistanceM: Int,
    val indoorMode: Boolean,
    val treadmillSpeedKmh: Double,
    val treadmillInclinePct: Double,
    val distanceM: Double,
    val hrSum: Long,
    val hrCount: Int,
    val observedMaxHr: Int,
    val movingSeconds: Long? = null,
    val ascentMeters: Double? = null,
    val descentMeters: Double? = null,
    val elevationSource: String = "unavailable",
    val segmentIndex: Int = 0,
    val planExecutionJson: String? = null,
    val stageExecutionSnapshot: String? = null,
    val completionEndedAtMs: Long = 0L,
    val completionInZonePct: Int = 0,
    val completionLongestStreakS: Int = 0,
    val completionTotalInZoneS: Int = 0,
    val recordName: String? = null,
    val pauseCause: String? = null,
    val autoPauseEnabledAtStart: Boolean? = null,
    val shareDeviceNamesJson: String? = null,
    val completionDisposition: String = "saved",
    val routeExecutionJson: String? = null,
    val outdoorPlanJson: String? = null,
    val outdoorReminderBucket: Long = 0L,
    val agentStartJson: String? = null,
    val garminMetricsJson: String? = null,
    val trainerMetricsJson: String? = null,
) {
    // Identifies a run by owner, run id and start time only, so two snapshots of the same run
    // match even when progress fields such as updatedAtMs or distanceM differ. The data-class
    // equals() would compare every field and treat them as different. All three keys must match
    // exactly. The owner is compared by string content, and a run id reused under a new start time
    // does not match.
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

