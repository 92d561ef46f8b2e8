package app.route

/**
 * What RouteNavigationService publishes about the running navigation: the target, the last fix,
 * the guidance and the answer to the last command.
 */
class NavigationSnapshot(
    @JvmField val owner: String,
    @JvmField val routeId: String,
    @JvmField val sportType: String,
    @JvmField val error: String,
    @JvmField val route: Route?,
    @JvmField val lat: Double,
    @JvmField val lng: Double,
    @JvmField val isNavigating: Boolean,
    @JvmField val returning: Boolean,
    @JvmField val remainingMeters: Double,
    @JvmField val sessionId: String,
    @JvmField val revision: Long,
    @JvmField val targetLaps: Int,
    @JvmField val completedLaps: Int,
    @JvmField val lapMode: Boolean,
    @JvmField val routeSessionId: String,
    @JvmField val lastCommandResult: CommandReceipt?,
)
