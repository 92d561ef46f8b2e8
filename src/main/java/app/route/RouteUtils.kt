/*
 * Keeps each owner's selected route per sport in the sport_master_selected_routes_v1 preferences
 * under owner:sport keys, checking choices against the RouteStore in noBackupFilesDir/local_routes
 * and filling in a missing sport on stored routes from those selections. It also matches geocoder
 * addresses and city queries to a RegionCatalog loaded from assets, validates route-candidate JSON
 * against a set of ids, imports and exports GPX, and offers vector and nearest-segment geometry.
 * setSelectedRoute takes LocalRouteManager.lock and then lock, backfillLocalRoutes takes only the
 * first and clearSelection only the second, so code needing both must keep that order.
 */
package app.route

import android.content.Context
import android.location.Address
import app.achievements.AppSupport.currentUserKey
import app.achievements.AppSupport.isCurrentUser
import app.achievements.AppSupport.isGuestOrLocalUser
import app.journey.TextJoiner
import app.journey.ValueMapper
import app.region.RegionCatalog
import app.session.BoundingBox2
import app.session.SessionManager
import app.workout.ActivityTypes
import com.example.relay_apk.navigation.RouteNavigationService
import com.example.relay_apk.ui.NamePair
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.InputSource
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.regex.Pattern
import javax.xml.parsers.SAXParserFactory

/**
 * Guards the selection preferences; setSelectedRoute takes it inside LocalRouteManager.lock.
 */
val lock = Any()

/**
 * Suffixes that adminAreaMatches strips from a region name, so an address whose admin area omits
 * one of them still matches the region.
 */
private val ADMIN_SUFFIXES = arrayOf("\u58ee\u65cf\u81ea\u6cbb\u533a", "\u56de\u65cf\u81ea\u6cbb\u533a", "\u7ef4\u543e\u5c14\u81ea\u6cbb\u533a", "\u81ea\u6cbb\u533a", "\u7279\u522b\u884c\u653f\u533a", "\u7701", "\u5e02")

/**
 * Removes the key from every sport whose stored selection equals it, for guest or local owners and
 * UUID keys only. Returns true when no sport held the key, otherwise the commit result; a
 * RuntimeException gives false.
 */
fun clearSelection(context: Context, owner: String?, selectionKey: String?): Boolean {
    if (!isGuestOrLocalUser(owner) || !isUuid(selectionKey)) return false
    return synchronized(lock) {
        try {
            val preferences = context.applicationContext.getSharedPreferences("sport_master_selected_routes_v1", Context.MODE_PRIVATE)
            var commit = false
            val edit = preferences.edit()
            for (sport in ActivityTypes.supportedTypes) {
                if (selectionKey == preferences.getString(routePreferenceKey(owner, sport), null)) {
                    edit.remove(routePreferenceKey(owner, sport))
                    commit = true
                }
            }
            // This return leaves the whole function because synchronized is inline, and nothing is
            // committed.
            if (!commit) return true
            edit.commit()
        } catch (ignored: RuntimeException) {
            false
        }
    }
}

/**
 * Cross product of two 3-vectors; (1,0,0) and (0,1,0) give (0,0,1). Both arrays need at least
 * three elements.
 */
fun cross(lhs: DoubleArray, rhs: DoubleArray): DoubleArray {
    val a = lhs[1]
    val b = rhs[2]
    val c = lhs[2]
    val d = rhs[1]
    return doubleArrayOf(a * b - c * d, c * rhs[0] - lhs[0] * b, lhs[0] * d - a * rhs[0])
}

/**
 * Reads the signed-in user's selection for a supported sport, treating non-UUID values and read
 * failures as no selection. When the sport normalizes, an id readable in the owner's store must
 * also be readable in that sport's store, or null is returned.
 */
fun getSelectedRoute(context: Context, sport: String?): String? {
    val owner = currentUserKey(SessionManager(context))
    val preferences = context.applicationContext.getSharedPreferences("sport_master_selected_routes_v1", Context.MODE_PRIVATE)
    var id = if (!isGuestOrLocalUser(owner) || !ActivityTypes.supportedTypes.contains(sport)) null else try {
        preferences.getString(routePreferenceKey(owner, sport), null)
    } catch (ignored: RuntimeException) {
        return null
    }.takeIf { isUuid(it) }
    val canonicalSport = SportType.normalizeSport(sport)
    if (id == null || canonicalSport == null) return id
    return try {
        val store = RouteStore(File(context.noBackupFilesDir, "local_routes"), owner, null, null)
        // An id the unscoped store cannot read is returned as stored, not cleared.
        if (!store.isReadable(id)) return id
        // A route with no activity gets one from the saved selections first, so it is not rejected
        // only for lacking it.
        if (store.readRouteMeta(id).activity == null) backfillLocalRoutes(context, owner)
        if (RouteStore.create(context, owner, canonicalSport).isReadable(id)) id else null
    } catch (ignored: IOException) {
        id
    }
}

/**
 * Dot product of three components; for unit vectors from latLonToVector it is the cosine of the
 * angle between the points.
 */
fun dot(lhs: DoubleArray, rhs: DoubleArray): Double {
    return lhs[0] * rhs[0] + lhs[1] * rhs[1] + lhs[2] * rhs[2]
}

/**
 * Ampersands go first so entities added by later replacements are not escaped again: "a<b&c"
 * becomes "a&lt;b&amp;c".
 */
fun escapeXml(value: String): String {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
}

// Returns the indices of routes whose nearest segment lies within the given distance, nearest first.
fun filterNearRoutes(routes: ArrayList<List<DoubleArray>>, rawLatitude: Double, rawLongitude: Double, rawMaxDistanceKm: Double): ArrayList<Int> {
    val indices = ArrayList<Int>()
    // A negative, NaN or infinite limit selects nothing.
    if (!rawMaxDistanceKm.isFinite() || rawMaxDistanceKm < 0.0) return indices
    val distances = ArrayList<Double>(routes.size)
    for (routeIndex in routes.indices) {
        val route = routes[routeIndex]
        var min = Double.POSITIVE_INFINITY
        // A non-finite query leaves every distance at infinity, so no route passes; routes with
        // fewer than two points stay at infinity too.
        if (rawLatitude.isFinite() && rawLongitude.isFinite()) {
            for (i in 1 until route.size) {
                val start = route[i - 1]
                val end = route[i]
                // Only consecutive points with equal third components form a segment, so a jump
                // between differing values is never measured.
                if (isValidVector(start) && isValidVector(end) && start[2] == end[2]) {
                    val dx = end[0] - start[0]
                    val dy = end[1] - start[1]
                    val lengthSquared = dx * dx + dy * dy
                    // Projects the query onto the segment and clamps the fraction to 0..1; a
                    // zero-length segment uses its start. For segment (0,0)-(2,0) and query (1,1)
                    // the fraction is 2/4 = 0.5 and the distance 1; for query (3,0) the fraction
                    // 1.5 clamps to 1, again distance 1.
                    val max = if (lengthSquared == 0.0) 0.0 else Math.max(0.0, Math.min(1.0, ((rawLatitude - start[0]) * dx + (rawLongitude - start[1]) * dy) / lengthSquared))
                    // A planar hypot of coordinate differences, in whatever units the points use.
                    min = Math.min(min, Math.hypot(rawLatitude - start[0] - max * dx, rawLongitude - start[1] - max * dy))
                }
            }
        }
        // distances stays aligned with route index, including routes that fail the limit, so the
        // comparator can look up any index.
        distances.add(min)
        if (min <= rawMaxDistanceKm) indices.add(routeIndex)
    }
    indices.sortWith(ValueIndexComparator(distances))
    return indices
}

fun isRunningSport(sport: String?): Boolean {
    return "running" == sport || "trail_running" == sport
}

/**
 * True only for a UUID key, an owner who is the signed-in user, and an equal stored trail_running
 * selection; read failures give false.
 */
fun isSelectedTrailRoute(context: Context, owner: String?, selectionKey: String?): Boolean {
    if (!isUuid(selectionKey) || !isCurrentUser(SessionManager(context), owner)) return false
    return try {
        selectionKey == context.applicationContext.getSharedPreferences("sport_master_selected_routes_v1", Context.MODE_PRIVATE).getString(routePreferenceKey(owner, "trail_running"), null)
    } catch (ignored: RuntimeException) {
        false
    }
}

/**
 * Every selection read and write builds its key here, so callers address the same entry for an
 * owner and sport.
 */
fun routePreferenceKey(owner: String?, sport: String?): String = TextJoiner.join(owner, ":", sport)

@Throws(IOException::class, JSONException::class)
fun loadRegionCatalog(context: Context): RegionCatalog {
    context.assets.open("route_regions.json").use { input ->
        val output = ByteArrayOutputStream()
        val data = ByteArray(8192)
        while (true) {
            val n = input.read(data)
            if (n == -1) break
            output.write(data, 0, n)
        }
        return RegionCatalog(output.toString("UTF-8"))
    }
}

/**
 * Matches each address on its own, skipping those that match nothing; addresses resolving to
 * different secondary values make the result null, as does a null or empty list.
 */
fun matchRegionFromAddresses(catalog: RegionCatalog, addresses: List<Address?>?): NamePair? {
    if (addresses == null || addresses.isEmpty()) return null
    var match: NamePair? = null
    for (address in addresses) {
        val current = matchAddress(catalog, address) ?: continue
        if (match != null && match.secondary != current.secondary) return null
        match = current
    }
    return match
}

/**
 * Accepts addresses with no country code or CN, HK, MO or TW. A city matches by name or query
 * against locality or sub-admin area, or directly when its scope is municipality or province and
 * the province matched; more than one distinct candidate gives null.
 */
private fun matchAddress(catalog: RegionCatalog, address: Address?): NamePair? {
    if (address == null) return null
    val countryCode = address.countryCode?.trim() ?: ""
    if (countryCode.isNotEmpty() && !countryCode.equals("CN", ignoreCase = true) && !countryCode.equals("HK", ignoreCase = true) && !countryCode.equals("MO", ignoreCase = true) && !countryCode.equals("TW", ignoreCase = true)) return null
    val adminArea = address.adminArea?.trim() ?: ""
    val locality = address.locality?.trim() ?: ""
    val subAdminArea = address.subAdminArea?.trim() ?: ""
    var match: NamePair? = null
    for (region in catalog.regions) {
        val sameProvince = adminAreaMatches(region, adminArea)
        // With an empty admin area sameProvince is false, so every region is scanned and only
        // locality or sub-admin-area matches count.
        if (adminArea.isNotEmpty() && !sameProvince) continue
        for (city in region.cities) {
            val sameCity = locality.isNotEmpty() && (city.name == locality || city.query == locality) || subAdminArea.isNotEmpty() && (city.name == subAdminArea || city.query == subAdminArea)
            val directAdmin = (city.scope == "municipality" || city.scope == "province") && sameProvince
            if (!sameCity && !directAdmin) continue
            val candidate = NamePair(region, city)
            if (match != null && match.secondary != candidate.secondary) return null
            match = candidate
        }
    }
    return match
}

/**
 * Accepts an exact name, a one-city region whose city query equals the area, or a region name
 * equal to the area plus one of ADMIN_SUFFIXES; an empty area never matches.
 */
private fun adminAreaMatches(region: Region, adminArea: String): Boolean {
    if (adminArea.isEmpty()) return false
    if (region.name == adminArea) return true
    if (region.cities.size == 1 && region.cities[0].query == adminArea) return true
    return ADMIN_SUFFIXES.any { suffix ->
        region.name.endsWith(suffix) && region.name.substring(0, region.name.length - suffix.length) == adminArea
    }
}

/**
 * For the signed-in owner only, gives stored routes lacking an activity the sport they are
 * selected for. A route selected for several sports is assigned only when commonRouteId reduces
 * them all to one sport.
 */
fun backfillLocalRoutes(context: Context, owner: String?) {
    if (!isCurrentUser(SessionManager(context), owner)) return
    synchronized(LocalRouteManager.lock) {
        val ownersById = HashMap<String, MutableList<String>>()
        val preferences = context.applicationContext.getSharedPreferences("sport_master_selected_routes_v1", Context.MODE_PRIVATE)
        for (sport in ActivityTypes.supportedTypes) {
            val id = preferences.getString(routePreferenceKey(owner, sport), null)
            if (isUuid(id)) {
                ownersById.computeIfAbsent(id!!, ValueMapper(8) as java.util.function.Function<String, MutableList<String>>).add(sport)
            }
        }
        val store = RouteStore(File(context.noBackupFilesDir, "local_routes"), owner, null, null)
        for ((id, sports) in ownersById) {
            // Rechecks the session per route so a sign-out partway through stops further
            // assignments.
            if (!isCurrentUser(SessionManager(context), owner)) return
            val sport = commonRouteId(sports)
            if (sport == null) continue
            // Routes that already have an activity are not overwritten.
            if (store.isReadable(id) && store.readRouteMeta(id).activity == null) store.assignSport(id, sport)
        }
    }
}

/**
 * Returns candidates in input order as an unmodifiable list, or throws IllegalArgumentException
 * with a reason code at the first violation.
 */
fun parseRouteCandidates(raw: JSONObject, activitySport: String?, city: String?, catalog: HashSet<Long>): List<TimedLabel> {
    // The response must match the request: schema version 1, same sport and city, engine
    // domain_rules, and automatic_selection explicitly false, since a missing flag defaults to
    // true. A null sport or city fails.
    if (raw.optInt("schema_version") != 1 || (activitySport?.equals(raw.optString("sport_type")) != true) || (city?.equals(raw.optString("city")) != true) || "domain_rules" != raw.optString("engine") || raw.optBoolean("automatic_selection", true)) throw IllegalArgumentException("route_scope_changed")
    val list = raw.optJSONArray("candidates")
    // At most three candidates; an empty array yields an empty list.
    if (list == null || list.length() > 3) throw IllegalArgumentException("invalid_route_candidates")
    val ids = ArrayList<TimedLabel>()
    val id = HashSet<Long>()
    for (j in 0 until list.length()) {
        val candidate = list.optJSONObject(j)
            ?: throw IllegalArgumentException("invalid_route_candidate")
        val routeId = candidate.opt("route_id")
        val distanceKm = candidate.opt("distance_km")
        if (routeId !is Number || distanceKm !is Number) throw IllegalArgumentException("invalid_route_metric")
        // Rejects fractional ids: 12.5 fails against 12.0, while 12.0 passes.
        if (routeId.toDouble() != routeId.toLong().toDouble()) throw IllegalArgumentException("invalid_route_metric")
        val distance = distanceKm.toDouble()
        if (!distance.isFinite() || distance <= 0.0) throw IllegalArgumentException("invalid_route_metric")
        val routeId2 = routeId.toLong()
        val name = candidate.optString("name", "")
        // Ids must be positive, in the catalog and unique, since add returns false on a repeat;
        // names need 1 to 120 characters.
        if (routeId2 <= 0L || !catalog.contains(routeId2) || !id.add(routeId2) || name.isEmpty() || name.length > 120) throw IllegalArgumentException("route_not_in_current_catalog")
        val reasons = ArrayList<String>()
        // Both arrays are required, each up to five strings of at most 240 characters; reasons
        // come before warnings, joined by newlines.
        for (key in arrayOf("reasons", "warnings")) {
            val items = candidate.optJSONArray(key)
            if (items == null || items.length() > 5) throw IllegalArgumentException("invalid_route_reason")
            for (i in 0 until items.length()) {
                val item = items.opt(i)
                if (item !is String || item.length > 240) throw IllegalArgumentException("invalid_route_reason")
                reasons.add(item)
            }
        }
        ids.add(TimedLabel(name, routeId2, reasons.joinToString("\n")))
    }
    return Collections.unmodifiableList(ids)
}

/**
 * Finds the city whose query equals the trimmed id; a blank id gives null, and a later match whose
 * code differs from the earlier match's secondary gives null.
 */
fun findRouteById(catalog: RegionCatalog, id: String?): NamePair? {
    val query = id?.trim() ?: ""
    if (query.isEmpty()) return null
    var match: NamePair? = null
    for (region in catalog.regions) {
        for (city in region.cities) {
            if (city.query == query) {
                if (match != null && match.secondary != city.code) return null
                match = NamePair(region, city)
            }
        }
    }
    return match
}

fun parseGpx(input: InputStream): Route {
    val bytes = ByteArrayOutputStream()
    val chunk = ByteArray(8192)
    while (true) {
        val n = input.read(chunk)
        if (n == -1) break
        // Checked before each write, so input beyond 10485760 bytes fails without buffering the
        // excess chunk.
        if (bytes.size() + n > 10 * 1024 * 1024) throw IOException("GPX \u6587\u4ef6\u8d85\u8fc7 10 MB")
        bytes.write(chunk, 0, n)
    }
    val gpxBytes = bytes.toByteArray()
    val text = String(gpxBytes, StandardCharsets.UTF_8)
    val upper = text.uppercase(Locale.ROOT)
    // Declarations are detected case-insensitively over the whole text before parsing; text
    // containing U+0000 is refused as well.
    if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY") || text.indexOf('\u0000') >= 0) throw IOException("\u4e0d\u652f\u6301\u542b\u5916\u90e8\u5b9e\u4f53\u6216\u975e UTF-8 \u7f16\u7801\u7684 GPX")
    return try {
        val factory = SAXParserFactory.newInstance()
        factory.isNamespaceAware = true
        // External general and parameter entities are turned off and entity resolution goes to
        // ExternalEntityResolver.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        val handler = GpxHandler()
        val reader = factory.newSAXParser().xmlReader
        reader.entityResolver = ExternalEntityResolver()
        reader.contentHandler = handler
        reader.errorHandler = handler
        // Parses the buffered bytes, not the decoded string, so the parser does its own decoding.
        reader.parse(InputSource(ByteArrayInputStream(gpxBytes)))
        if (!handler.rootIsGpx) throw IOException("\u6587\u4ef6\u4e0d\u662f GPX \u8def\u7ebf")
        Route(handler.trackName, handler.points)
    } catch (exception: IOException) {
        throw exception
    } catch (exception: Exception) {
        throw IOException("GPX \u5185\u5bb9\u65e0\u6548\u6216\u6ca1\u6709\u8fde\u7eed\u8def\u7ebf", exception)
    }
}

/**
 * Pairs the status with NaN; callers must test it with isNaN, since NaN never equals itself.
 */
fun emptyScore(status: Int): FixResult {
    return FixResult(status, Double.NaN)
}

/**
 * Normalizes each entry with SportType.normalizeSport and returns the shared result; an entry that
 * does not normalize, two differing results, or an empty collection gives null.
 */
fun commonRouteId(routeIds: Collection<String?>): String? {
    var sport: String? = null
    for (elem in routeIds) {
        val routeId = SportType.normalizeSport(elem)
        if (routeId == null || sport != null && sport != routeId) return null
        sport = routeId
    }
    return sport
}

/**
 * Stores or clears the owner's selection for a sport. A non-null key must be a UUID readable in
 * the owner's store whose activity matches the sport; a null key clears the entry with no route
 * check. Returns the commit result, or false on any rejection or failure.
 */
fun setSelectedRoute(context: Context, owner: String?, sport: String?, selectionKey: String?): Boolean {
    synchronized(LocalRouteManager.lock) {
        synchronized(lock) {
            val currentOwner = currentUserKey(SessionManager(context))
            if (selectionKey != null) {
                if (!isGuestOrLocalUser(owner) || owner != currentOwner || !ActivityTypes.supportedTypes.contains(sport) || !isUuid(selectionKey)) return false
                try {
                    val store = RouteStore(File(context.noBackupFilesDir, "local_routes"), owner, null, null)
                    if (!store.isReadable(selectionKey)) return false
                    val canonicalSport = SportType.normalizeSport(sport)
                    if (canonicalSport != null) {
                        if (store.readRouteMeta(selectionKey).activity == null) {
                            // Collects the requested sport plus each sport already selecting this
                            // key; an unassigned route gets a sport only if all of them normalize
                            // to the canonical one.
                            val sportsToAssign = arrayListOf(sport)
                            val preferences = context.applicationContext.getSharedPreferences("sport_master_selected_routes_v1", Context.MODE_PRIVATE)
                            var other: String
                            for (candidateSport in ActivityTypes.supportedTypes) {
                                other = candidateSport
                                if (selectionKey == preferences.getString(routePreferenceKey(owner, other), null)) sportsToAssign.add(other)
                            }
                            if (canonicalSport != commonRouteId(sportsToAssign)) return false
                            store.assignSport(selectionKey, canonicalSport)
                        }
                        // A running route may only serve trail running if it is already the selected trail route.
                        if (canonicalSport != store.readRouteMeta(selectionKey).activity && ("trail_running" != canonicalSport || "running" != store.readRouteMeta(selectionKey).activity || !isSelectedTrailRoute(context, owner, selectionKey))) return false
                    }
                } catch (ignored: IOException) {
                    return false
                }
            }
            val preferences2 = context.applicationContext.getSharedPreferences("sport_master_selected_routes_v1", Context.MODE_PRIVATE)
            // Repeats the owner, sport and UUID checks because a null key skips the block above.
            return if (!isGuestOrLocalUser(owner) || owner != currentOwner || !ActivityTypes.supportedTypes.contains(sport) || selectionKey != null && !isUuid(selectionKey)) false else try {
                val key = routePreferenceKey(owner, sport)
                val success: Boolean = (if (selectionKey == null) preferences2.edit().remove(key) else preferences2.edit().putString(key, selectionKey)).commit()
                success
            } catch (ignored: RuntimeException) {
                false
            }
        }
    }
}

/**
 * Reads the state once so the owner check and the returned snapshot are the same object; a null
 * owner matches a state whose owner is null.
 */
fun getActiveRoute(owner: String?): NavigationSnapshot? {
    val state = RouteNavigationService.currentState
    return if (state == null || state.owner != owner) null else state
}

/**
 * Maps degrees to a unit vector: (0,0) gives (1,0,0), latitude 90 gives z = 1, and (0,90) gives
 * roughly (0,1,0).
 */
fun latLonToVector(latitude: Double, longitude: Double): DoubleArray {
    val latRad = Math.toRadians(latitude)
    val lonRad = Math.toRadians(longitude)
    val cosLat = Math.cos(latRad)
    return doubleArrayOf(cosLat * Math.cos(lonRad), cosLat * Math.sin(lonRad), Math.sin(latRad))
}

fun isValidVector(vector: DoubleArray?): Boolean {
    return vector != null && vector.size >= 3 && vector[0].isFinite() && vector[1].isFinite() && vector[2].isFinite()
}

/**
 * Accepts only lowercase hex in the 8-4-4-4-12 layout, so uppercase UUIDs and null fail.
 */
fun isUuid(value: String?): Boolean {
    return value != null && Pattern.compile("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matcher(value).matches()
}

/**
 * Returns 0 when a city code is given and differs from label; otherwise counts points present in
 * downloadedIds, capped at zoom. Points [1,2,3], downloaded [2,3,4] and zoom 1 give two matches,
 * capped to 1.
 */
fun BoundingBox2.countAllowedRoutes(downloadedIds: List<Long>, cityCode: String?): Int {
    if (cityCode != null && cityCode != this.label) return 0
    return points.count { downloadedIds.contains(it) }.coerceAtMost(zoom)
}

/**
 * Writes GPX 1.1 with one named track, opening a new trkseg whenever segmentIndex differs from the
 * previous point's, so non-adjacent points sharing an index land in separate segments.
 */
fun Route.toGpxBytes(): ByteArray {
    val builder = StringBuilder()
    builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
    builder.append("<gpx version=\"1.1\" creator=\"AISportAgent\" xmlns=\"http://www.topografix.com/GPX/1/1\">")
    builder.append("<trk><name>").append(escapeXml(name)).append("</name>")
    var currentSegment = -1
    for (point in points) {
        if (point.segmentIndex != currentSegment) {
            if (currentSegment != -1) builder.append("</trkseg>")
            builder.append("<trkseg>")
            currentSegment = point.segmentIndex
        }
        builder.append("<trkpt lat=\"").append(point.latitude).append("\" lon=\"").append(point.longitude).append("\">")
        // Non-finite elevation and empty time or name are omitted; text fields are escaped.
        if (point.elevation.isFinite()) builder.append("<ele>").append(point.elevation).append("</ele>")
        if (point.time.isNotEmpty()) builder.append("<time>").append(escapeXml(point.time)).append("</time>")
        if (point.name.isNotEmpty()) builder.append("<name>").append(escapeXml(point.name)).append("</name>")
        builder.append("</trkpt>")
    }
    // A route with no points yields a track holding only its name.
    if (currentSegment != -1) builder.append("</trkseg>")
    builder.append("</trk></gpx>")
    return builder.toString().toByteArray(StandardCharsets.UTF_8)
}
