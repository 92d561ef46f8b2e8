/*
 * Bundles a route record with sport, run id and start time.
 */
package app.workout

import app.route.RouteRecord

data class RouteControlTarget(
    @JvmField val guidance: RouteRecord,
    @JvmField val sport: String,
    @JvmField val runId: Long,
    @JvmField val startedAtMs: Long
)
