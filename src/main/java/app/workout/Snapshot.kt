/*
 * Immutable summary of current run metrics: distance, its source and a known flag are always
 * present, while the other readings are nullable.
 */
package app.workout

data class Snapshot(
    val distanceM: Double,
    val known: Boolean,
    val distanceSource: String,
    val speedKmh: Double?,
    val cadenceRpm: Int?,
    val powerWatts: Int?,
    val ageMs: Long?,
    val averageCadence: Int?,
    val averagePower: Int?,
    val strokeRateSpm: Double?,
    val totalStrokeCount: Int?,
    val paceSecondsPer500m: Double?,
    val averageStrokeRateSpm: Int?
)
