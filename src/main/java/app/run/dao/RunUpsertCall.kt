/*
 * A suspending forwarder that hands this RunDaoImpl and 22 run fields, unchanged and in
 * declaration order, to RunDao.upsertRun.
 */
package app.run.dao

import com.example.relay_apk.db.RunDao

/**
 * Nullable parameters such as avgHr, movingSeconds or rowingDistanceKnown pass through as null.
 * The three JSON strings and elevationSource are non-null, so callers must pass a String for each
 * of them.
 */
internal suspend fun RunDaoImpl.runUpsertCall(
    localId: Long,
    ownerNamespace: String,
    endedAtEpochMs: Long,
    durationSeconds: Long,
    distanceMeters: Double,
    avgPaceSecPerKm: Int?,
    avgHr: Int?,
    maxHr: Int?,
    indoorMode: Boolean,
    avgInclinePct: Double?,
    movingSeconds: Long?,
    ascentMeters: Double?,
    descentMeters: Double?,
    elevationSource: String,
    avgCyclingCadenceRpm: Int?,
    avgPowerWatts: Int?,
    manualLapsJson: String,
    virtualPacerSummaryJson: String,
    shareDeviceNamesJson: String,
    avgRowingStrokeRateSpm: Int?,
    totalRowingStrokeCount: Int?,
    rowingDistanceKnown: Boolean?,
) = RunDao.upsertRun(this@runUpsertCall, localId, ownerNamespace, endedAtEpochMs, durationSeconds, distanceMeters, avgPaceSecPerKm, avgHr, maxHr, indoorMode, avgInclinePct, movingSeconds, ascentMeters, descentMeters, elevationSource, avgCyclingCadenceRpm, avgPowerWatts, manualLapsJson, virtualPacerSummaryJson, shareDeviceNamesJson, avgRowingStrokeRateSpm, totalRowingStrokeCount, rowingDistanceKnown)
