/*
 * Immutable route map snapshot: session, navigation and route ids, expanded and available flags.
 */
package app.device

data class RouteMapState(
    val activitySessionId: String?,
    val navigationId: String,
    val routeId: String,
    val expanded: Boolean,
    val available: Boolean,
)
