/*
 * Holds one run's start and end times, sport, distance, duration, pace and two lists of nullable
 * route points.
 */
package app.video

data class CloudFacts(
    val startedAtMs: Long,
    val endedAtMs: Long,
    val recordName: String?,
    val sportLabel: String,
    val sport: String,
    val distanceKm: Double,
    val durationSeconds: Long,
    val paceSeconds: Double,
    val points: List<RoutePoint?>,
    val sourcePoints: List<RoutePoint?>,
)
