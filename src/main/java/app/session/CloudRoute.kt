package app.session

/**
 * One route of the signed-in account's cloud library, as CloudRouteClient.parseRoute reads it.
 * publishable: the server reported the publication fields; pendingRequest: when publication was
 * requested, or null.
 */
class CloudRoute(
    @JvmField val id: Long,
    @JvmField val name: String,
    @JvmField val distanceKm: Double,
    @JvmField val pointCount: Int,
    @JvmField val segmentCount: Int,
    @JvmField val isPrecise: Boolean,
    @JvmField val publishState: String,
    @JvmField val publishable: Boolean,
    @JvmField val isPublic: Boolean,
    @JvmField val pendingRequest: String?,
) {
    /** isPublic under the name the publish dialog reads it by. */
    @JvmField val published: Boolean = isPublic
    /** parseRoute refuses routes of other accounts, so every route read is the user's own. */
    @JvmField val ownedByMe: Boolean = true
    /** isPrecise under the name the local-copy import reads it by. */
    val isHistorical: Boolean get() = isPrecise
}
