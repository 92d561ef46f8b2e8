package app.workout

import app.route.RouteRecord

/**
 * Pairs a guidance route with the sport, run id and start time.
 */
data class RouteControlTarget(
    val guidance: RouteRecord,
    val sport: String,
    val runId: Long,
    val startedAtMs: Long
)
