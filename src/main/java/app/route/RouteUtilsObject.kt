package app.route

import android.content.Context
import android.location.Address
import app.region.RegionCatalog
import com.example.relay_apk.ui.NamePair
import java.io.InputStream

/**
 * The route helpers of RouteUtils.kt under the class name their callers use (RouteUtils.x(...)
 * from Java and Kotlin); each member hands over to the function of the same name there.
 */
object RouteUtils {
    @JvmStatic fun parseGpx(input: InputStream): Route = app.route.parseGpx(input)
    @JvmStatic fun readRoute(input: InputStream): Route = app.route.parseGpx(input)
    @JvmStatic fun toGpxBytes(route: Route): ByteArray = route.toGpxBytes()

    @JvmStatic fun getSelectedRoute(context: Context, sport: String?): String? =
        app.route.getSelectedRoute(context, sport)

    @JvmStatic fun setSelectedRoute(context: Context, owner: String?, sport: String?, selectionKey: String?): Boolean =
        app.route.setSelectedRoute(context, owner, sport, selectionKey)

    @JvmStatic fun clearSelection(context: Context, owner: String?, selectionKey: String?): Boolean =
        app.route.clearSelection(context, owner, selectionKey)

    /**
     * Drops the owner's followed route of this sport (or, given its key, that route wherever it is
     * selected), so the run starts without it.
     */
    @JvmStatic fun clearFollowRoute(context: Context, owner: String?, sport: String?, selectionKey: String?): Boolean =
        if (selectionKey == null) app.route.setSelectedRoute(context, owner, sport, null)
        else app.route.clearSelection(context, owner, selectionKey)

    @JvmStatic fun isSelectedTrailRoute(context: Context, owner: String?, selectionKey: String?): Boolean =
        app.route.isSelectedTrailRoute(context, owner, selectionKey)

    @JvmStatic fun getActiveRoute(owner: String?): NavigationSnapshot? = app.route.getActiveRoute(owner)

    @JvmStatic fun isRunningSport(sport: String?): Boolean = app.route.isRunningSport(sport)

    /** Following a route on foot needs a precise fix; other sports can follow a coarse one. */
    @JvmStatic fun needsPreciseLocation(sport: String?): Boolean = app.route.isRunningSport(sport)

    @JvmStatic fun loadRegionCatalog(context: Context): RegionCatalog = app.route.loadRegionCatalog(context)

    @JvmStatic fun matchRegionFromAddresses(catalog: RegionCatalog, addresses: List<Address?>?): NamePair? =
        app.route.matchRegionFromAddresses(catalog, addresses)

    @JvmStatic fun findRouteById(catalog: RegionCatalog, id: String?): NamePair? = app.route.findRouteById(catalog, id)

    @JvmStatic fun filterNearRoutes(routes: ArrayList<List<DoubleArray>>, x: Double, y: Double, maxDistance: Double): ArrayList<Int> =
        app.route.filterNearRoutes(routes, x, y, maxDistance)

    @JvmStatic fun parseRecommendations(raw: org.json.JSONObject, sport: String?, city: String?, knownIds: HashSet<Long>): List<TimedLabel> =
        app.route.parseRouteCandidates(raw, sport, city, knownIds)

    @JvmStatic fun backfillLocalRoutes(context: Context, owner: String?) = app.route.backfillLocalRoutes(context, owner)
}
