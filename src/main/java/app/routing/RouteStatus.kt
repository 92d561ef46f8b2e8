package app.routing

import app.storage.RouteFileAccess

/** Whether a navigated route can still be followed. */
object RouteStatus {
    /** A route stays active while it has an id and its file is still stored. */
    @JvmStatic
    fun isActive(access: RouteFileAccess, routeId: String?): Boolean =
        !routeId.isNullOrEmpty() && access.exists(routeId)
}
