package app.device

/**
 * An immutable snapshot. Equality compares all five fields.
 */
internal data class RouteMapState(
    val activitySessionId: String?,
    val navigationId: String,
    val routeId: String,
    val expanded: Boolean,
    val available: Boolean,
)
