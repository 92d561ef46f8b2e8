/*
 * Immutable record of one timed sensor reading; every metric except the timestamp is nullable.
 */
package app.workout

data class Sample(
    val atMs: Long,
    val speedKmh: Double?,
    val distanceM: Double?,
    val cadenceRpm: Double?,
    val powerWatts: Int?,
    val strokeRateSpm: Double?,
    val strokeCount: Int?,
    val paceSecondsPer500m: Double?
)
