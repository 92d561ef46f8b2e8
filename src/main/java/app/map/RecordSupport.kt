/*
 * Collects the stateless helpers for tracked runs, public routes, meal records, shared videos and
 * map consent, all static in the companion object. Server JSON is checked strictly before use: any
 * failed check throws with a user-facing message, or the method returns null or false, so callers
 * never get partly checked data. Outgoing payloads are built from checked input. The parse helpers
 * (parseRouteId, parseBounds, requireCount, requireText) feed parsePublicRouteHeatmap, which must
 * read routes, then hotspots, then cells, because each later part refers to ids collected from the
 * earlier ones. The only shared state is the companion's cached reflection handles for Location
 * masks and Trace.
 */
package app.map

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.SQLException
import android.location.Location
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.Trace
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.gms.common.api.Api.Client as ApiClient
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks as ConnectedListener
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener as FailedListener
import app.intercom.ConditionSupplier as GuardCallback
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import com.google.android.gms.common.api.internal.ConnectionCallbacks as ConnectionListener
import app.session.SessionManager as AccountStore
import app.achievements.AppSupport
import app.session.BoundingBox2 as CoverageCell
import app.session.RouteLeg as Hotspot
import app.session.TrainingLap as PublicRoute
import app.session.RouteDetail as RouteHeatmap
import app.session.PublicRoutePoint as RoutePoint
import app.ui.dialog.DialogBuilder
import app.jalvenor.DrawingPoint as DrawPoint
import app.cache.RouteCacheKey as HeatmapQuery
import androidx.datastore.core.DataMigration
import com.google.android.gms.common.internal.ClientSettings as ClientConfig
import app.video.VideoRecord as VideoExport
import app.video.RunShareExporter
import app.plan.LongKeyExtractor as PointSortKey
import app.workout.ActivityTypes
import androidx.sqlite.SQLiteConnection as SqlConnection
import app.upload.RunUploads
import app.route.ControlCharPredicate as DisallowedCodePoint
import app.backup.AppUtils as TimeFormats
import app.track.TrackPointKey
import app.util.EventStoreAdapter as OwnerGuard
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.ui.DismissListener as DialogDismissCallback
import app.map.LocationConsentController as ConsentPromptState
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.math.BigDecimal
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.coroutineContext

/**
 * Base type whose subclasses supply writeBytes and may override buildClient. Every other member
 * lives in the companion, so callers use it without an instance.
 */
abstract class RecordSupport {

    @Throws(IOException::class)
    abstract fun writeBytes(position: Int, bytes: ByteArray, length: Int)

    /**
     * Converts the GoogleApiClient listener types to the ConnectionListener type by casting and
     * hands everything to buildClient. Any cast that fails throws ClassCastException before
     * buildClient runs.
     */
    open fun createClient(
        context: Context?,
        looper: Looper?,
        config: ClientConfig?,
        options: Any?,
        connectedListener: ConnectedListener?,
        failedListener: FailedListener?,
    ): ApiClient =
        buildClient(
            context,
            looper,
            config,
            options,
            connectedListener as ConnectionListener?,
            failedListener as ConnectionListener?,
        )

    /**
     * The base version always throws, so createClient only works on a subclass that overrides this
     * method.
     */
    open fun buildClient(
        context: Context?,
        looper: Looper?,
        config: ClientConfig?,
        options: Any?,
        connectedListener: ConnectionListener?,
        failedListener: ConnectionListener?,
    ): ApiClient {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    companion object {
        /**
         * Filled lazily by fieldsMaskField and never cleared, so the reflective lookup runs at
         * most once per process unless threads race on the first call.
         */
        @JvmField
        var cachedFieldsMaskField: Field? = null

        /**
         * The mask caches below start as null, which means "not looked up yet". Each getter fills
         * its field on first use and returns it from then on.
         */
        @JvmField
        var cachedSpeedAccuracyMask: Int? = null

        @JvmField
        var cachedBearingAccuracyMask: Int? = null

        @JvmField
        var cachedVerticalAccuracyMask: Int? = null

        /**
         * Set together with isTagEnabledMethod on the reflective path of isTraceEnabled. It is
         * only meaningful once that method handle is non-null.
         */
        @JvmField
        var traceTagApp: Long = 0L

        @JvmField
        var isTagEnabledMethod: Method? = null

        /**
         * Trims characters up to space, then requires 1 to 8 ASCII digits, so signs, decimals and
         * blanks are rejected before parsing. Eight digits keep Integer.parseInt from overflowing.
         * Example: " 250 " with min 0 and max 20000 returns 250, while "20001" fails the range
         * check. The error messages start with the given label.
         */
        @JvmStatic
        fun parseBoundedInt(min: Int, max: Int, text: String?, label: String): Int {
            val value = text?.trim { it <= ' ' } ?: ""
            if (!Regex("[0-9]{1,8}").matches(value)) {
                throw IllegalArgumentException(label + "\u8bf7\u586b\u5199\u6574\u6570")
            }
            val parsed = Integer.parseInt(value)
            if (parsed < min || parsed > max) {
                throw IllegalArgumentException(label + "\u8303\u56f4\u4e3a" + min + "\u2013" + max)
            }
            return parsed
        }

        @JvmStatic
        @Throws(IOException::class)
        fun requireCount(min: Int, value: Any?, max: Int): Int {
            // Accepts any finite Number that is a whole value within [min, max]. For example 3.0
            // gives 3, while 2.5 and 101 with max 100 throw. Math.rint is how the method tells
            // whole values from fractional ones.
            val number = requireFiniteNumber(value)
            if (number != Math.rint(number) || number < min || number > max) {
                throw IOException("\u8def\u7ebf\u6837\u672c\u8ba1\u6570\u65e0\u6548")
            }
            return number.toInt()
        }

        /**
         * The whole drawn line of a track ({lat, lng, segment, ...} entries), for a share the
         * owner confirmed as complete. Entries without finite coordinates are left out.
         */
        @JvmStatic
        fun buildCompleteRoute(points: List<DoubleArray>?): ArrayList<DoubleArray> {
            val route = ArrayList<DoubleArray>()
            // A null list gives an empty result. The kept entries are the same array objects, not
            // copies, so later changes to an entry show in both lists.
            if (points == null) return route
            for (point in points) {
                if (point.size >= 2 && point[0].isFinite() && point[1].isFinite()) route.add(point)
            }
            return route
        }

        /**
         * The shared line of a track with the parts within 500 m of its start and its end left
         * out. endpoints ({start, end} as {lat, lng}) default to the line's own first and last
         * points.
         */
        @JvmStatic
        fun buildRoute(points: List<DoubleArray>?, endpoints: Array<DoubleArray>?): ArrayList<DoubleArray> {
            // Filtering runs on the complete route, so malformed entries are gone before any
            // distance is measured.
            val complete = buildCompleteRoute(points)
            if (complete.isEmpty()) return complete
            // A caller's endpoints array with two or more entries supplies the anchors from its
            // first and last entries. Otherwise the route's own first and last points are used. An
            // anchor shorter than two values never counts as near.
            val anchors = if (endpoints != null && endpoints.size >= 2) listOf(endpoints[0], endpoints[endpoints.size - 1])
                else listOf(complete[0], complete[complete.size - 1])
            val route = ArrayList<DoubleArray>()
            for (point in complete) {
                // A point is dropped if it lies near either anchor, wherever it sits in the line.
                // A loop that passes its start again midway also loses that middle stretch. With a
                // single point, both anchors are that point, so the result is empty.
                val near = anchors.any { anchor ->
                    anchor.size >= 2 && geo.GeoDistance.meters(doubleArrayOf(point[0], point[1]), doubleArrayOf(anchor[0], anchor[1])) <= 500.0
                }
                if (!near) route.add(point)
            }
            return route
        }

        /**
         * True only when both stored values are non-null and equal the current account key and
         * device key. This lets a value captured earlier (for example by a consent dialog) be
         * checked against whoever is signed in now.
         */
        @JvmStatic
        fun matchesSessionIdentity(context: Context, namespace: String?, sessionId: String?): Boolean =
            namespace != null && sessionId != null &&
                namespace == getAccountKey(context) && sessionId == getDeviceKey(context)

        @JvmStatic
        fun isTraceEnabled(): Boolean {
            try {
                if (isTagEnabledMethod == null) {
                    return Trace.isEnabled()
                }
            } catch (e: NoSuchMethodError) {
                // Older platforms lack Trace.isEnabled; fall back to reflection below.
            } catch (e: NoClassDefFoundError) {
                // Older platforms lack Trace.isEnabled; fall back to reflection below.
            }
            return try {
                // Looks up the TRACE_TAG_APP constant and the isTagEnabled method once, then keeps
                // them in the companion fields for later calls.
                if (isTagEnabledMethod == null) {
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
                }
                isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                // Failures inside isTagEnabled are rethrown: a runtime cause is thrown as is,
                // anything else is wrapped. Reflection failures such as a missing field only make
                // the method report false.
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                }
                false
            }
        }

        @JvmStatic
        fun toPointKey(entity: LocationPointEntity): TrackPointKey? =
            try {
                TrackPointKey(
                    entity.tsEpochMs, entity.lat, entity.lng, entity.segmentIndex,
                    parseMetadataDecimal(entity.altitude, -1500, 15000, false),
                    parseMetadataDecimal(entity.hr, 0, 300, true),
                    parseMetadataDecimal(entity.accuracy, 0, 100000, false),
                    entity.altitudeSource,
                )
            } catch (e: IllegalArgumentException) {
                null
            }

        /** Checks that a server run payload describes the same finished local run. */
        @JvmStatic
        fun matchesServerRun(run: RunEntity?, json: JSONObject, serverId: Long): Boolean {
            // Every check must pass. Any mismatch or missing field falls through to the final
            // false, so the method never throws for malformed JSON fields.
            if (run != null && isSyncableRun(run) && serverId > 0L) {
                val id = toNonNegativeLong(json.opt("id"))
                if (id != null && id == serverId) {
                    val knownServerId = run.serverId
                    // A run that already has a server id may only match that same id.
                    if (knownServerId != null && knownServerId != serverId) {
                        return false
                    }
                    val startedAt = json.opt("started_at")
                    val endedAt = json.opt("ended_at")
                    if (startedAt is String && endedAt is String) {
                        val started = TimeFormats.parseInstant(startedAt)
                        val ended = TimeFormats.parseInstant(endedAt)
                        // Both timestamps must parse and equal the run's epoch milliseconds
                        // exactly. The !! on endedAtEpochMs cannot fail here because isSyncableRun
                        // already required it to be non-null.
                        if (started != null && ended != null &&
                            started == Instant.ofEpochMilli(run.startedAtEpochMs) &&
                            ended == Instant.ofEpochMilli(run.endedAtEpochMs!!)
                        ) {
                            val clientRunId = json.opt("client_run_id")
                            val hasClientRunId = clientRunId != null && clientRunId !== JSONObject.NULL
                            // A present client_run_id must be a String equal to the id RunUploads
                            // derives from the run's local id and start time. JSONObject.NULL
                            // counts as absent.
                            if (hasClientRunId && (clientRunId !is String ||
                                    RunUploads.clientRunId(run.localId, run.startedAtEpochMs) != clientRunId)
                            ) {
                                return false
                            }
                            // A run without a server id needs the client_run_id proof. Matching on
                            // times alone is refused.
                            if (run.serverId == null && !hasClientRunId) {
                                return false
                            }
                            val source = json.opt("source")
                            val indoor = json.opt("indoor")
                            if (source is String && run.source == source && indoor is Boolean &&
                                run.indoorMode == indoor
                            ) {
                                val sportType = json.opt("sport_type")
                                val workoutType = json.opt("workout_type")
                                // sport_type and workout_type may each be missing, JSON null or a
                                // String. Any other type rejects the match before the types are
                                // resolved.
                                if (sportType != null && sportType !== JSONObject.NULL && sportType !is String) {
                                    return false
                                }
                                if (workoutType != null && workoutType !== JSONObject.NULL && workoutType !is String) {
                                    return false
                                }
                                // Missing or null values reach ActivityTypes.resolveType as null
                                // through the safe casts.
                                return run.sportType ==
                                    ActivityTypes.resolveType(sportType as? String, workoutType as? String)
                            }
                        }
                    }
                }
            }
            return false
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun buildMealRecord(
            eventId: String?,
            eatenAt: Instant?,
            source: String?,
            description: String?,
            mealType: String?,
            kcal: String?,
            protein: String?,
            carbs: String?,
            fat: String?,
        ): JSONObject {
            // Trimming is applied before the length check, so a description of only spaces counts
            // as empty. The 1000 limit counts UTF-16 chars, not code points.
            val text = description?.trim { it <= ' ' } ?: ""
            if (text.isEmpty() || text.length > 1000) {
                throw IllegalArgumentException("\u8bf7\u586b\u5199\u9910\u98df\u548c\u5206\u91cf\uff08\u6700\u591a1000\u5b57\uff09")
            }
            // Both source and meal type must be one of the listed literal values. Null fails every
            // comparison and is rejected.
            if ("manual" != source && "text" != source && "photo" != source) {
                throw IllegalArgumentException("\u8bb0\u5f55\u6765\u6e90\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762")
            }
            if ("\u65e9\u9910" != mealType && "\u5348\u9910" != mealType && "\u665a\u9910" != mealType &&
                "\u52a0\u9910" != mealType
            ) {
                throw IllegalArgumentException("\u8bf7\u9009\u62e9\u9910\u522b")
            }
            // buildEventPayload checks the event id and time first and writes the time under
            // "eaten_at". kcal and the three gram values are each checked only as the chain
            // reaches them, so the first invalid field decides which message the caller sees.
            return buildEventPayload(eventId, eatenAt, "eaten_at").put("confirmed", true).put("source", source)
                .put("description", text)
                .put("meal_type", mealType).put("kcal", parseBoundedInt(0, 20000, kcal, "\u70ed\u91cf"))
                .put("protein_g", parseGrams(protein, "\u86cb\u767d\u8d28"))
                .put("carb_g", parseGrams(carbs, "\u78b3\u6c34"))
                .put("fat_g", parseGrams(fat, "\u8102\u80aa"))
        }

        @JvmStatic
        @Throws(IOException::class)
        fun requireFiniteNumber(value: Any?): Double {
            // Both NaN and infinities are rejected. Non-Number values such as numeric strings are
            // rejected too, so "12" in JSON text fails where 12 passes.
            if (value is Number) {
                if (value.toDouble().isFinite()) {
                    return value.toDouble()
                }
            }
            throw IOException("\u8def\u7ebf\u5750\u6807\u6216\u8ba1\u6570\u65e0\u6548")
        }

        /**
         * Returns null for a missing value or JSONObject.NULL. A present value must be a Number
         * within [min, max], and whole when integerOnly is set; otherwise IllegalArgumentException
         * is thrown.
         */
        @JvmStatic
        fun parseMetadataDecimal(value: Any?, min: Int, max: Int, integerOnly: Boolean): BigDecimal? {
            if (value != null && value !== JSONObject.NULL) {
                if (value !is Number) {
                    throw IllegalArgumentException("non-numeric metadata")
                }
                val decimal: BigDecimal
                try {
                    // Parsing the Number's string form keeps the decimal digits the JSON carried.
                    // A NaN or infinite Double has a string BigDecimal cannot parse, which gives
                    // the NumberFormatException.
                    val parsed = BigDecimal(value.toString())
                    // Any zero is turned into plain 0 with scale 0, and other values have trailing
                    // zeros stripped. So 72.50 and 72.5 become equal BigDecimal objects, which
                    // matters because BigDecimal.equals compares scale and these values are packed
                    // into TrackPointKey.
                    decimal = if (parsed.signum() == 0) {
                        BigDecimal(BigInteger.ZERO, 0)
                    } else {
                        parsed.stripTrailingZeros()
                    }
                } catch (e: NumberFormatException) {
                    throw IllegalArgumentException("non-finite metadata", e)
                }
                // The scale test is made after stripping. For example 120.0 becomes 1.2E+2 with
                // scale -1 and passes as a whole value, while 72.5 has scale 1 and fails when
                // integerOnly is set.
                if (decimal.compareTo(BigDecimal.valueOf(min.toLong())) < 0 ||
                    decimal.compareTo(BigDecimal.valueOf(max.toLong())) > 0 ||
                    integerOnly && decimal.scale() > 0
                ) {
                    throw IllegalArgumentException("invalid metadata range")
                }
                return decimal
            }
            return null
        }

        /** Validates the public route heatmap payload against the requested city, sport and grid. */
        @JvmStatic
        @Throws(IOException::class)
        fun parsePublicRouteHeatmap(json: JSONObject, query: HeatmapQuery): RouteHeatmap {
            // query.city and query.sport must be Strings, because the casts run before any JSON is
            // read. They are then compared with the payload's strings and with each route's.
            val city = query.city as String
            try {
                // The metric, scope and coordinate system must be exactly the expected literals.
                // Reading them with json.get makes a missing key a JSONException, which the outer
                // catch turns into the refresh IOException.
                if ("distinct_route_samples" != json.get("metric") || "public_catalog" != json.get("scope") ||
                    "WGS84" != json.get("coordinate_system")
                ) {
                    throw IOException("\u516c\u5f00\u8def\u7ebf\u70ed\u533a\u4e0e\u5f53\u524d\u57ce\u5e02\u6216\u8fd0\u52a8\u4e0d\u4e00\u81f4\uff0c\u8bf7\u5237\u65b0")
                }
                val sport = query.sport as String
                // The grid size must be 250..1000 and equal the requested gridMeters. A truncated
                // payload is refused outright, and a non-Boolean "truncated" is refused as well.
                if (city != json.get("city") || sport != json.get("sport") ||
                    requireCount(250, json.get("grid_m"), 1000) != query.gridMeters ||
                    json.get("truncated") !is Boolean || json.getBoolean("truncated")
                ) {
                    throw IOException("\u516c\u5f00\u8def\u7ebf\u70ed\u533a\u4e0e\u5f53\u524d\u57ce\u5e02\u6216\u8fd0\u52a8\u4e0d\u4e00\u81f4\uff0c\u8bf7\u5237\u65b0")
                }
                // Each count is a whole number from 0 to 100. Any cell reported as outside the
                // bbox makes the whole payload invalid, not merely trimmed.
                val catalogRouteCount = requireCount(0, json.get("catalog_route_count"), 100)
                val sampleCount = requireCount(0, json.get("sample_count"), 100)
                val duplicateCount = requireCount(0, json.get("duplicate_geometry_count"), 100)
                val legacyCount = requireCount(0, json.get("excluded_legacy_count"), 100)
                val invalidCount = requireCount(0, json.get("excluded_invalid_count"), 100)
                if (requireCount(0, json.get("excluded_outside_bbox_count"), 100) != 0) {
                    throw IOException("\u8def\u7ebf\u70ed\u533a\u4e0d\u5e94\u622a\u65ad\u57ce\u5e02\u8303\u56f4")
                }
                val sourceVersion = json.get("source_version")
                // source_version must be exactly 64 lowercase hex characters.
                if (sourceVersion !is String || !Regex("[a-f0-9]{64}").matches(sourceVersion)) {
                    throw IOException("\u8def\u7ebf\u70ed\u533a\u6765\u6e90\u7248\u672c\u65e0\u6548")
                }
                val bbox: DoubleArray? = if (json.isNull("bbox")) {
                    null
                } else {
                    parseBounds(json.getJSONArray("bbox"))
                }
                val routeArray = json.getJSONArray("routes")
                val cellArray = json.getJSONArray("cells")
                val hotspotArray = json.getJSONArray("hotspots")
                // Counts must add up: routes = duplicates + samples, and catalog = routes + legacy
                // + invalid. Example: 8 samples and 2 duplicates need 10 routes, and with 1 legacy
                // and 1 invalid the catalog count must be 12. Cells and hotspots are capped at
                // 4096 each.
                if (routeArray.length() > 100 || routeArray.length() != duplicateCount + sampleCount ||
                    catalogRouteCount != routeArray.length() + legacyCount + invalidCount ||
                    cellArray.length() > 4096 || hotspotArray.length() > 4096
                ) {
                    throw IOException("\u8def\u7ebf\u70ed\u533a\u6765\u6e90\u6570\u91cf\u4e0d\u4e00\u81f4\u6216\u8d85\u8fc7\u4e0a\u9650")
                }
                // An empty payload must have no bbox, cells or hotspots. A non-empty one needs a
                // positive sample count, a bbox and at least one cell and hotspot, so later steps
                // may rely on bbox being present whenever routes exist.
                if (routeArray.length() == 0 &&
                    (bbox != null || cellArray.length() != 0 || hotspotArray.length() != 0) ||
                    routeArray.length() > 0 &&
                    (sampleCount == 0 || bbox == null || cellArray.length() == 0 || hotspotArray.length() == 0)
                ) {
                    throw IOException("\u8def\u7ebf\u70ed\u533a\u8303\u56f4\u548c\u6837\u672c\u4e0d\u4e00\u81f4")
                }

                val routes = ArrayList<PublicRoute>()
                val routesById = HashMap<Long, PublicRoute>()
                var totalWaypoints = 0
                for (i in 0 until routeArray.length()) {
                    val route = routeArray.getJSONObject(i)
                    val id = parseRouteId(route.get("id"))
                    // Route ids must be unique across the payload. Each route must carry the
                    // requested city and sport, full_segmented geometry and a literal true
                    // is_public.
                    if (routesById.containsKey(id) || city != route.get("city") || sport != route.get("sport") ||
                        "full_segmented" != route.get("geometry_semantics") ||
                        route.get("is_public") !is Boolean || !route.getBoolean("is_public")
                    ) {
                        throw IOException("\u8def\u7ebf\u70ed\u533a\u542b\u91cd\u590d\u3001\u975e\u516c\u5f00\u6216\u5176\u4ed6\u8fd0\u52a8\u8def\u7ebf")
                    }
                    val name = requireText(120, route.get("name"), "\u8def\u7ebf\u540d\u79f0")
                    val distanceKm = requireFiniteNumber(route.get("distance_km"))
                    if (distanceKm < 0.0 || distanceKm > 100000.0) {
                        throw IOException("\u516c\u5f00\u8def\u7ebf\u8ddd\u79bb\u65e0\u6548")
                    }
                    // point_count is 2..250000 and segment_count is 1..point_count. Waypoints must
                    // number at least max(2, segments) and at most point_count, and all routes
                    // together may hold at most 100000 waypoints.
                    val pointCount = requireCount(2, route.get("point_count"), 250000)
                    val segmentCount = requireCount(1, route.get("segment_count"), pointCount)
                    val waypoints = route.getJSONArray("display_waypoints")
                    totalWaypoints += waypoints.length()
                    if (waypoints.length() < Math.max(2, segmentCount) || waypoints.length() > pointCount ||
                        totalWaypoints > 100000
                    ) {
                        throw IOException("\u516c\u5f00\u8def\u7ebf\u5c55\u793a\u8f68\u8ff9\u7f3a\u5c11\u5206\u6bb5\u6216\u8d85\u8fc7\u4e0a\u9650")
                    }
                    val points = ArrayList<RoutePoint>()
                    val segments = HashSet<Int>()
                    var currentSegment = -1
                    var pointsInSegment = 0
                    for (j in 0 until waypoints.length()) {
                        val waypoint = waypoints.getJSONObject(j)
                        val lat = requireFiniteNumber(waypoint.get("lat"))
                        val lng = requireFiniteNumber(waypoint.get("lng"))
                        val segment = requireCount(0, waypoint.get("segment_id"), 250000)
                        // Each waypoint must be a valid WGS84 coordinate inside the payload bbox,
                        // with 1e-08 slack on every edge. Its segment id may never go down. bbox
                        // == null is rejected here as well, even though the earlier check already
                        // makes it non-null whenever routes exist.
                        if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0 || segment < currentSegment ||
                            bbox == null || lng < bbox[0] - 1e-08 || lng > bbox[2] + 1e-08 ||
                            lat < bbox[1] - 1e-08 || lat > bbox[3] + 1e-08
                        ) {
                            throw IOException("\u516c\u5f00\u8def\u7ebf\u5c55\u793a\u5750\u6807\u6216\u5206\u6bb5\u987a\u5e8f\u65e0\u6548")
                        }
                        // A new segment id starts a new run of points. Ids need not be
                        // consecutive: 0,0,3,3 gives two segments.
                        if (segment != currentSegment) {
                            if (currentSegment >= 0 && pointsInSegment < 1) {
                                throw IOException("\u516c\u5f00\u8def\u7ebf\u5c55\u793a\u5206\u6bb5\u4e0d\u5b8c\u6574")
                            }
                            segments.add(segment)
                            currentSegment = segment
                            pointsInSegment = 0
                        }
                        pointsInSegment++
                        points.add(RoutePoint(lat, lng, segment))
                    }
                    // The number of distinct segment ids must equal segment_count. For example ids
                    // 0,0,3,3 pass only when segment_count is 2.
                    if (pointsInSegment < 1 || segments.size != segmentCount) {
                        throw IOException("\u516c\u5f00\u8def\u7ebf\u5c55\u793a\u5206\u6bb5\u6570\u91cf\u4e0d\u4e00\u81f4")
                    }
                    // At most 32 tags, each non-empty text of up to 120 code points with no
                    // disallowed code points.
                    val tagArray = route.getJSONArray("tags")
                    if (tagArray.length() > 32) {
                        throw IOException("\u516c\u5f00\u8def\u7ebf\u6807\u7b7e\u8d85\u8fc7\u4e0a\u9650")
                    }
                    val tags = ArrayList<String>()
                    for (j in 0 until tagArray.length()) {
                        tags.add(requireText(120, tagArray.get(j), "\u8def\u7ebf\u6807\u7b7e"))
                    }
                    val thumbnailUrl: String? = if (route.isNull("thumbnail_url")) {
                        null
                    } else {
                        requireText(1024, route.get("thumbnail_url"), "\u8def\u7ebf\u7f29\u7565\u56fe")
                    }
                    // Only https URLs or server-relative paths are accepted.
                    if (thumbnailUrl != null && !thumbnailUrl.startsWith("https://") &&
                        (!thumbnailUrl.startsWith("/") || thumbnailUrl.startsWith("//"))
                    ) {
                        throw IOException("\u516c\u5f00\u8def\u7ebf\u7f29\u7565\u56fe\u5730\u5740\u65e0\u6548")
                    }
                    // city and sport come from the query, which the check above has already shown
                    // to equal the route's own values.
                    val publicRoute = PublicRoute(
                        id, name, query.city as String, query.sport as String, distanceKm, segmentCount, tags, points,
                    )
                    // routesById is kept so hotspots and cells can check every route id they refer
                    // to against the routes parsed so far.
                    routes.add(publicRoute)
                    routesById[id] = publicRoute
                }

                val hotspots = ArrayList<Hotspot>()
                val hotspotsById = HashMap<String, Hotspot>()
                for (i in 0 until hotspotArray.length()) {
                    val hotspotJson = hotspotArray.getJSONObject(i)
                    val hotspotId = hotspotJson.get("id")
                    // Hotspot ids must be "hotspot-" followed by 16 lowercase hex digits and must
                    // be unique. Later cells use these ids to find their hotspot.
                    if (hotspotId !is String || !Regex("hotspot-[a-f0-9]{16}").matches(hotspotId)) {
                        throw IOException("\u70ed\u533a\u6807\u8bc6\u65e0\u6548")
                    }
                    if (hotspotsById.containsKey(hotspotId)) {
                        throw IOException("\u516c\u5f00\u8def\u7ebf\u70ed\u533a\u91cd\u590d")
                    }
                    // parseRouteIds requires 1..100 unique ids that all name parsed routes.
                    // route_count must equal that list's size, and sample_count must lie between 1
                    // and the smaller of the payload sample count and the route count.
                    val routeIds = parseRouteIds(hotspotJson.getJSONArray("route_ids"), routesById)
                    if (requireCount(1, hotspotJson.get("route_count"), 100) != routeIds.size) {
                        throw IOException("\u70ed\u533a\u8def\u7ebf\u6570\u91cf\u4e0d\u4e00\u81f4")
                    }
                    val hotspotSamples =
                        requireCount(1, hotspotJson.get("sample_count"), Math.min(sampleCount, routeIds.size))
                    val hotspotBbox = parseBounds(hotspotJson.getJSONArray("bbox"))
                    // containsBounds returns false for a null outer box, so a hotspot can only
                    // pass when the payload has a bbox that holds its bounds.
                    if (!containsBounds(bbox, hotspotBbox)) {
                        throw IOException("\u70ed\u533a\u8d85\u51fa\u57ce\u5e02\u8303\u56f4")
                    }
                    val hotspot = Hotspot(
                        hotspotId, requireText(120, hotspotJson.get("name"), "\u70ed\u533a\u540d\u79f0"), hotspotBbox,
                        routeIds, hotspotSamples,
                    )
                    hotspots.add(hotspot)
                    hotspotsById[hotspotId] = hotspot
                }

                // The maps below gather, per hotspot, the union of its cells' bounds and route
                // ids. After the loop these are compared with what each hotspot declared.
                val cells = ArrayList<CoverageCell>()
                val seenCells = HashSet<String>()
                val hotspotBounds = HashMap<String, DoubleArray>()
                val hotspotRoutes = HashMap<String, MutableSet<Long>>()
                val coveredRoutes = HashSet<Long>()
                var cellsBounds: DoubleArray? = null
                for (i in 0 until cellArray.length()) {
                    val cell = cellArray.getJSONObject(i)
                    val cellBounds = doubleArrayOf(
                        requireFiniteNumber(cell.get("min_lng")), requireFiniteNumber(cell.get("min_lat")),
                        requireFiniteNumber(cell.get("max_lng")), requireFiniteNumber(cell.get("max_lat")),
                    )
                    validateBounds(cellBounds)
                    // Duplicate cells are found by comparing the text form of their four bounds,
                    // so two cells count as the same only when every bound is identical.
                    if (!seenCells.add(Arrays.toString(cellBounds)) || !containsBounds(bbox, cellBounds)) {
                        throw IOException("\u8986\u76d6\u683c\u7f51\u91cd\u590d\u6216\u8d85\u51fa\u57ce\u5e02\u8303\u56f4")
                    }
                    val routeIds = parseRouteIds(cell.getJSONArray("route_ids"), routesById)
                    // route_count is at least 1 and at most the smaller of the payload sample
                    // count and the cell's own route id count.
                    val routeCount = requireCount(1, cell.get("route_count"), Math.min(sampleCount, routeIds.size))
                    val hotspotId = cell.get("hotspot_id")
                    if (hotspotId !is String || !Regex("hotspot-[a-f0-9]{16}").matches(hotspotId)) {
                        throw IOException("\u70ed\u533a\u6807\u8bc6\u65e0\u6548")
                    }
                    val hotspot = hotspotsById[hotspotId]
                    // A cell must name a known hotspot, list only routes that hotspot lists, lie
                    // inside the hotspot's values bounds, and have a route count no larger than
                    // the hotspot's sortOrder. values is cloned so containsBounds works on a copy.
                    if (hotspot == null || !hotspot.entries.containsAll(routeIds) ||
                        !containsBounds(hotspot.values.clone(), cellBounds) || routeCount > hotspot.sortOrder
                    ) {
                        throw IOException("\u8986\u76d6\u683c\u7f51\u4e0e\u70ed\u533a\u8def\u7ebf\u4e0d\u4e00\u81f4")
                    }
                    coveredRoutes.addAll(routeIds)
                    hotspotBounds[hotspotId] = unionBounds(hotspotBounds[hotspotId], cellBounds)
                    hotspotRoutes.computeIfAbsent(hotspotId) { HashSet() }.addAll(routeIds)
                    cellsBounds = unionBounds(cellsBounds, cellBounds)
                    cells.add(CoverageCell(cellBounds, routeCount, routeIds, hotspotId))
                }
                // Every route must appear in at least one cell, and the union of all cells must
                // lie inside the city bbox.
                if (coveredRoutes != routesById.keys || cellsBounds != null && !containsBounds(bbox, cellsBounds)) {
                    throw IOException("\u57ce\u5e02\u8303\u56f4\u6216\u8def\u7ebf\u4e0e\u8986\u76d6\u683c\u7f51\u4e0d\u4e00\u81f4")
                }

                // Each hotspot must match exactly the union of its cells.
                for (hotspot in hotspots) {
                    // Bounds must agree to within 1e-08 on each of the four values. A hotspot with
                    // no cells has no union, so actual is null, the branch below marks it
                    // inconsistent, and the payload is rejected.
                    val expected = hotspot.values.clone()
                    val actual = hotspotBounds[hotspot.key]
                    var consistent = true
                    if (actual != null) {
                        for (k in 0 until 4) {
                            if (Math.abs(expected[k] - actual[k]) > 1e-08) {
                                consistent = false
                                break
                            }
                        }
                    } else if (expected !== actual) {
                        consistent = false
                    }
                    // The hotspot's route ids, taken as a set, must equal the union of its cells'
                    // route ids.
                    if (!consistent || HashSet(hotspot.entries) != hotspotRoutes[hotspot.key]) {
                        throw IOException("\u70ed\u533a\u8303\u56f4\u6216\u8def\u7ebf\u4e0e\u8986\u76d6\u683c\u7f51\u4e0d\u4e00\u81f4")
                    }
                }
                return RouteHeatmap(query, sampleCount, bbox, routes, cells, hotspots)
            } catch (e: JSONException) {
                // Any missing key or wrong JSON type anywhere above becomes one IOException asking
                // the user to refresh, with the JSONException kept as the cause.
                throw IOException(
                    "\u670d\u52a1\u5668\u5c1a\u672a\u63d0\u4f9b\u6709\u6548\u7684\u516c\u5f00\u8def\u7ebf\u70ed\u533a\uff0c\u8bf7\u5237\u65b0",
                    e,
                )
            }
        }

        /**
         * Returns copies of the server points ordered like the local points, or null when
         * the two sets do not correspond one to one.
         */
        @JvmStatic
        fun reconcileLocationPoints(
            run: RunEntity?,
            points: List<LocationPointEntity?>?,
            serverPoints: JSONArray,
        ): JSONArray? {
            // Only a syncable run with 1..100000 local points, and exactly as many server points,
            // is considered. Anything else gives null.
            if (run != null && points != null && points.isNotEmpty() && points.size == serverPoints.length() &&
                points.size <= 100000 && isSyncableRun(run)
            ) {
                val localPoints = ArrayList<LocationPointEntity?>(points)
                val seenIds = HashSet<Long>()
                for (point in localPoints) {
                    // Every local point must be non-null, have a unique positive id, belong to
                    // this run and owner namespace, and have non-negative time and segment values.
                    // It must also have a valid non-(0,0) coordinate, not be marked rejected in
                    // any letter case, and yield a key. A single failure gives null.
                    if (point != null && point.id > 0L && seenIds.add(point.id) &&
                        point.runLocalId == run.localId && run.ownerNamespace == point.ownerNamespace &&
                        point.tsEpochMs >= 0L && point.segmentIndex >= 0 &&
                        isValidCoordinate(point.lat, point.lng)
                    ) {
                        val validity = point.validity
                        if ((validity == null || !"rejected".equals(validity.trim { it <= ' ' }, ignoreCase = true)) &&
                            toPointKey(point) != null
                        ) {
                            continue
                        }
                    }
                    return null
                }
                // Sorts a copy, so the caller's list keeps its order. The order of the result
                // follows this sort.
                localPoints.sortWith(Comparator.comparingLong(PointSortKey(5)))
                // Server points are grouped by key into FIFO queues, so identical keys pair up in
                // server order. Example: two server points with the same key are handed to the
                // first and second matching local points in turn.
                val serverByKey = HashMap<TrackPointKey?, ArrayDeque<JSONObject?>>()
                for (i in 0 until serverPoints.length()) {
                    val json = serverPoints.optJSONObject(i)
                    var key: TrackPointKey? = null
                    if (json != null && json.has("t") && json.has("segment_id")) {
                        val ts = toNonNegativeLong(json.opt("t"))
                        val segment = toNonNegativeLong(json.opt("segment_id"))
                        val lat = json.opt("lat")
                        val lng = json.opt("lng")
                        // The segment id must fit in an Int, because TrackPointKey takes it as
                        // Int. The time comes from toNonNegativeLong, so fractional or negative
                        // values leave the key null.
                        if (ts != null && segment != null && segment <= 2147483647L && lat is Number && lng is Number) {
                            val latValue = lat.toDouble()
                            val lngValue = lng.toDouble()
                            if (isValidCoordinate(latValue, lngValue)) {
                                var rejected = false
                                // A validity field that is not a String, or is "rejected" after
                                // trimming, marks the point rejected. A rejected server point
                                // leaves the key null, so the whole reconciliation fails.
                                if (json.has("validity")) {
                                    val validity = json.opt("validity")
                                    if (validity !is String ||
                                        "rejected".equals(validity.trim { it <= ' ' }, ignoreCase = true)
                                    ) {
                                        rejected = true
                                    }
                                }
                                if (!rejected) {
                                    val altitudeSource = json.opt("altitude_source")
                                    // A missing or non-String altitude_source also leaves the key
                                    // null, because local keys always carry an altitude source.
                                    if (altitudeSource is String) {
                                        key = try {
                                            TrackPointKey(
                                                ts, latValue, lngValue, segment.toInt(),
                                                parseMetadataDecimal(json.opt("alt"), -1500, 15000, false),
                                                parseMetadataDecimal(json.opt("hr"), 0, 300, true),
                                                parseMetadataDecimal(json.opt("accuracy_m"), 0, 100000, false),
                                                altitudeSource,
                                            )
                                        } catch (e: IllegalArgumentException) {
                                            null
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (key == null) {
                        return null
                    }
                    serverByKey.computeIfAbsent(key) { ArrayDeque() }.addLast(json)
                }
                val aligned = JSONArray()
                try {
                    for (point in localPoints) {
                        // point!! holds because the check loop above returned null for any null
                        // point. Each server object is copied through its text so callers cannot
                        // change the input array through the result.
                        val deque = serverByKey[toPointKey(point!!)]
                        if (deque != null && !deque.isEmpty()) {
                            aligned.put(JSONObject(deque.removeFirst().toString()))
                            continue
                        }
                        return null
                    }
                } catch (e: JSONException) {
                    return null
                } catch (e: RuntimeException) {
                    return null
                }
                // Any server point left unused means the two sets were not one to one, even when
                // the counts matched.
                for (deque in serverByKey.values) {
                    if (!deque.isEmpty()) {
                        return null
                    }
                }
                return aligned
            }
            return null
        }

        /** Keeps the previous client_request_id when the request body is unchanged, else issues a new one. */
        @JvmStatic
        @Throws(JSONException::class)
        fun withClientRequestId(previous: JSONObject?, body: JSONObject): JSONObject {
            // Copying through text leaves the caller's body untouched. Removing its
            // client_request_id makes the comparison ignore any id the body already had.
            val request = JSONObject(body.toString())
            request.remove("client_request_id")
            if (previous != null) {
                val previousCopy = JSONObject(previous.toString())
                val requestId = previousCopy.optString("client_request_id")
                previousCopy.remove("client_request_id")
                // The check compares serialized text, so the same fields in a different key order
                // count as a change. A previous request with an empty or missing id is never
                // reused.
                if (requestId.isNotEmpty() && previousCopy.toString() == request.toString()) {
                    // Returns a copy of previous with its original id. A retry of the same body
                    // therefore keeps the id it was first sent with.
                    return JSONObject(previous.toString())
                }
            }
            return request.put("client_request_id", UUID.randomUUID().toString())
        }

        @JvmStatic
        fun rotateStrokes(strokes: List<List<DrawPoint?>?>?): List<List<DrawPoint>> {
            // freezeStrokes checks the limits and copies the strokes before rotating. The rotated
            // result is frozen again, so both input and output obey the same limits.
            val copied = freezeStrokes(strokes)
            val rotated = ArrayList<List<DrawPoint>>(copied.size)
            for (stroke in copied) {
                val points = ArrayList<DrawPoint>(stroke.size)
                for (point in stroke) {
                    // Maps (x, y) to (1 - y, x), a quarter turn for coordinates in 0..1. For
                    // example (0.2, 0.1) becomes (0.9, 0.2).
                    points.add(DrawPoint(1.0f - point.y, point.x))
                }
                rotated.add(points)
            }
            return freezeStrokes(rotated)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun parseRouteId(value: Any?): Long {
            // Only whole boxed number types are accepted, so a Double 5.0 is rejected even though
            // its value is whole. Zero and negative ids are rejected too.
            if (value !is Byte && value !is Short && value !is Int && value !is Long) {
                throw IOException("\u8def\u7ebf\u6807\u8bc6\u65e0\u6548")
            }
            val id = (value as Number).toLong()
            if (id <= 0L) {
                throw IOException("\u8def\u7ebf\u6807\u8bc6\u65e0\u6548")
            }
            return id
        }

        @JvmStatic
        @Throws(IOException::class)
        fun parseRouteIds(array: JSONArray, routes: HashMap<Long, *>): ArrayList<Long> {
            // Allows 1 to 100 ids. Each must be unique within the array and present in routes.
            // Order is kept as given.
            if (array.length() == 0 || array.length() > 100) {
                throw IOException("\u70ed\u533a\u8def\u7ebf\u6807\u8bc6\u6570\u91cf\u65e0\u6548")
            }
            val ids = ArrayList<Long>()
            val seen = HashSet<Long>()
            try {
                for (i in 0 until array.length()) {
                    val id = parseRouteId(array.get(i))
                    if (!seen.add(id) || !routes.containsKey(id)) {
                        throw IOException("\u70ed\u533a\u5f15\u7528\u91cd\u590d\u6216\u672a\u77e5\u8def\u7ebf")
                    }
                    ids.add(id)
                }
                return ids
            } catch (e: JSONException) {
                throw IOException("\u70ed\u533a\u8def\u7ebf\u6807\u8bc6\u65e0\u6548", e)
            }
        }

        /**
         * Copies the video to the chosen document, or to a new pending MediaStore entry,
         * verifies the copy by hash and removes the target again on failure.
         */
        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun saveVideoToGallery(application: Application, export: VideoExport?, file: File?, target: Uri?, guard: OwnerGuard) {
            // With no target, a new MediaStore entry is created and stays pending until fully
            // checked. With a target, the chosen document is written over. The guard is checked
            // before, during and after the copy.
            val createEntry = target == null
            if (createEntry && (file == null || !file.isFile || !guard.isAvailable())) {
                throw IOException("stale_video")
            }
            val destination: Uri?
            if (createEntry) {
                // Creating an entry needs API 29 or later. Older devices must pass a document
                // target instead.
                if (Build.VERSION.SDK_INT < 29) {
                    throw IOException("document_required")
                }
                val values = ContentValues()
                values.put("_display_name", "SportMaster-" + UUID.randomUUID() + ".mp4")
                values.put("mime_type", "video/mp4")
                values.put("relative_path", Environment.DIRECTORY_MOVIES + "/SportMaster")
                values.put("is_pending", 1)
                destination = application.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            } else {
                destination = target
            }
            if (destination == null) {
                throw IOException("save_uri_missing")
            }
            try {
                // Checked again inside the try, so a target passed in by the caller is also
                // removed when the file has gone stale.
                if (file == null || !file.isFile || !guard.isAvailable()) {
                    throw IOException("stale_video")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                // Mode "wt" truncates the target, so a longer older document leaves no trailing
                // bytes. The SHA-256 digest is updated with exactly the bytes written, and the
                // guard is checked before each 64 KiB chunk.
                FileInputStream(file).use { input ->
                    application.contentResolver.openOutputStream(destination, "wt").use { output ->
                        if (output == null) {
                            throw IOException("save_open_failed")
                        }
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) {
                                break
                            }
                            if (!guard.isAvailable()) {
                                throw IOException("owner_changed")
                            }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                        }
                        output.flush()
                    }
                }
                val savedDigest = MessageDigest.getInstance("SHA-256")
                // Reading the destination back and hashing it confirms the provider stored exactly
                // what was written.
                application.contentResolver.openInputStream(destination).use { saved ->
                    if (saved == null) {
                        throw IOException("save_read_failed")
                    }
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = saved.read(buffer)
                        if (read == -1) {
                            break
                        }
                        savedDigest.update(buffer, 0, read)
                    }
                }
                if (!Arrays.equals(digest.digest(), savedDigest.digest())) {
                    throw IOException("save_mismatch")
                }
                // export must be non-null here. A failure in verifySnapshot, or the guard turning
                // unavailable afterwards, still removes the written target.
                RunShareExporter.verifySnapshot(application, export!!, AccountStore(application), GuardCallback(2, guard))
                if (!guard.isAvailable()) {
                    throw IOException("stale_save")
                }
                if (createEntry) {
                    val values = ContentValues()
                    values.put("is_pending", 0)
                    // Clearing is_pending makes the entry visible. The update must touch exactly
                    // one row, or the entry is deleted as unpublished.
                    if (application.contentResolver.update(destination, values, null, null) != 1) {
                        throw IOException("publish_failed")
                    }
                }
                return
            } catch (e: Exception) {
                // Cleanup removes the MediaStore entry or the chosen document, depending on the
                // mode. Errors during removal are ignored so the original exception reaches the
                // caller.
                try {
                    if (createEntry) {
                        application.contentResolver.delete(destination, null, null)
                    } else {
                        DocumentsContract.deleteDocument(application.contentResolver, destination)
                    }
                } catch (ignored: Exception) {
                    // Best-effort removal of the partial target; the original failure is rethrown.
                }
                throw e
            }
        }

        @JvmStatic
        fun sha256Hex(text: String): String {
            try {
                // Returns 64 lowercase hex characters, two per digest byte. The mask with 0xff
                // turns negative bytes into 00..ff; for example byte -1 becomes "ff".
                val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(StandardCharsets.UTF_8))
                val builder = StringBuilder()
                for (b in bytes) {
                    builder.append(String.format(Locale.ROOT, "%02x", b.toInt() and 0xff))
                }
                return builder.toString()
            } catch (e: Exception) {
                throw IllegalStateException("SHA-256 unavailable")
            }
        }

        @JvmStatic
        fun <T> singletonSet(element: T): Set<T> = Collections.singleton(element)

        @JvmStatic
        fun buildShareIntent(context: Context, file: File): Intent {
            // The authority is the package name plus ".fileprovider". FileProvider.getUriForFile
            // throws if no provider with that authority covers the file.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            val intent = Intent("android.intent.action.SEND").setType("video/mp4")
                .putExtra("android.intent.extra.STREAM", uri)
            // Setting ClipData as well as the stream extra means the read-grant flag added below
            // applies to the URI for receivers.
            intent.clipData = ClipData.newUri(
                context.contentResolver,
                "\u8fd0\u52a8\u5927\u5e08\u5206\u4eab\u89c6\u9891", uri,
            )
            intent.addFlags(1)
            return intent
        }

        @JvmStatic
        fun showConsentDialog(activity: Activity) {
            // Does nothing for a finishing or destroyed activity, because showing a dialog there
            // would fail.
            if (!activity.isFinishing && !activity.isDestroyed) {
                val dialog = buildConsentDialog(activity, false)
                val state = ConsentPromptState.instance
                // The dialog is recorded in the shared prompt state only when that state belongs
                // to this same activity, so a dialog is never stored against another activity.
                if (state != null && state.activityRef.get() === activity) {
                    state.dialog = dialog
                }
                dialog.setOnDismissListener(DialogDismissCallback(activity, 7, dialog))
                dialog.show()
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun requireText(maxCodePoints: Int, value: Any?, label: String): String {
            if (value !is String) {
                throw IOException(label + "\u65e0\u6548")
            }
            // Trims characters up to space before checking. The limit counts code points, so a
            // surrogate pair counts once. Any code point that DisallowedCodePoint matches rejects
            // the text. The error message starts with the given label.
            val text = value.trim { it <= ' ' }
            if (text.isEmpty() || text.codePointCount(0, text.length) > maxCodePoints ||
                text.codePoints().anyMatch(DisallowedCodePoint())
            ) {
                throw IOException(label + "\u65e0\u6548")
            }
            return text
        }

        @JvmStatic
        fun throwSqlError(code: Int, message: String?) {
            // Always throws. For example code 5 with message "busy" gives "Error code: 5, message:
            // busy", and a null message leaves out the message part.
            val builder = StringBuilder()
            builder.append("Error code: $code")
            if (message != null) {
                builder.append(", message: $message")
            }
            throw SQLException(builder.toString())
        }

        @JvmStatic
        fun unionBounds(current: DoubleArray?, added: DoubleArray): DoubleArray {
            if (current == null) {
                return added.clone()
            }
            return doubleArrayOf(
                Math.min(current[0], added[0]), Math.min(current[1], added[1]),
                Math.max(current[2], added[2]), Math.max(current[3], added[3]),
            )
        }

        @JvmStatic
        fun isValidCoordinate(lat: Double, lng: Double): Boolean =
            lat.isFinite() && lng.isFinite() && Math.abs(lat) <= 90.0 && Math.abs(lng) <= 180.0 &&
                (lat != 0.0 || lng != 0.0)

        /** Bounds are [minLng, minLat, maxLng, maxLat]. */
        @JvmStatic
        @Throws(IOException::class)
        fun validateBounds(bounds: DoubleArray) {
            // Each comparison is written as a negation, so a NaN passes it. The finiteness loop
            // then rejects NaN. Min must be strictly below max, so a box of zero width or height
            // is invalid.
            if (bounds.size == 4) {
                val minLng = bounds[0]
                if (!(minLng < -180.0)) {
                    val maxLng = bounds[2]
                    if (!(maxLng > 180.0)) {
                        val minLat = bounds[1]
                        if (!(minLat < -90.0)) {
                            val maxLat = bounds[3]
                            if (!(maxLat > 90.0) && !(minLng >= maxLng) && !(minLat >= maxLat)) {
                                for (value in bounds) {
                                    if (!value.isFinite()) {
                                        throw IOException("\u8def\u7ebf\u70ed\u533a\u8303\u56f4\u65e0\u6548")
                                    }
                                }
                                return
                            }
                        }
                    }
                }
            }
            throw IOException("\u8def\u7ebf\u70ed\u533a\u8303\u56f4\u65e0\u6548")
        }

        @JvmStatic
        @Throws(IOException::class)
        fun verifyVideoFile(file: File, width: Int, height: Int, durationSeconds: Int) {
            // Files under 1024 bytes are rejected before any metadata is read.
            if (!file.isFile || file.length() < 1024L) {
                throw IOException("empty_video")
            }
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.absolutePath)
                // Width and height must match exactly, and the duration read in milliseconds must
                // be within 100 ms of the target. For example 15 seconds allows 14900..15100 ms.
                // Missing metadata makes parseInt throw, which the catch turns into invalid_video.
                val actualWidth = Integer.parseInt(retriever.extractMetadata(18))
                val actualHeight = Integer.parseInt(retriever.extractMetadata(19))
                val durationMs = java.lang.Long.parseLong(retriever.extractMetadata(9))
                if (actualWidth != width || actualHeight != height ||
                    Math.abs(durationMs - durationSeconds * 1000L) > 100L
                ) {
                    throw IOException("invalid_video_metadata")
                }
                val mimeType = retriever.extractMetadata(12)
                if (mimeType == null || !mimeType.contains("mp4")) {
                    throw IOException("invalid_video_mime")
                }
            } catch (e: RuntimeException) {
                throw IOException("invalid_video", e)
            } finally {
                retriever.release()
            }
        }

        /** Runs the initializer, then every collected cleanup, rethrowing the first failure with the rest suppressed. */
        @JvmStatic
        suspend fun runMigrations(migrations: List<DataMigration<Any?>>, initializer: suspend (suspend (Any?) -> Any?) -> Any?) {
            // Cleanups are collected while the initializer runs and are run only after it returns.
            // If the initializer throws, no cleanup runs.
            val cleanups = ArrayList<suspend () -> Any?>()
            initializer { start ->
                var data = start
                for (migration in migrations) {
                    // Migrations apply in list order, each to the previous one's output. A cleanup
                    // is queued only for migrations that reported shouldMigrate.
                    if (migration.shouldMigrate(data)) {
                        cleanups.add { migration.cleanUp() }
                        data = migration.migrate(data)
                    }
                }
                data
            }
            var failure: Throwable? = null
            // Every cleanup runs even after one fails. The first failure is kept and later ones
            // are attached to it as suppressed.
            for (cleanup in cleanups) {
                try {
                    cleanup()
                } catch (e: Throwable) {
                    val first = failure
                    if (first == null) {
                        failure = e
                    } else {
                        addSuppressedCompat(first, e)
                    }
                }
            }
            val first = failure
            if (first != null) {
                throw first
            }
        }

        @JvmStatic
        fun toNonNegativeLong(value: Any?): Long? {
            // Returns null for non-numbers, negatives, fractions and values beyond Long range.
            // Example: 5.0 gives 5 because longValueExact accepts a zero fraction, 5.5 gives null,
            // and a NaN Double gives null through NumberFormatException.
            if (value !is Number) {
                return null
            }
            var result: Long? = null
            try {
                val exact = BigDecimal(value.toString()).longValueExact()
                if (exact >= 0L) {
                    result = exact
                }
            } catch (e: ArithmeticException) {
                // Not an integral value in long range.
            } catch (e: NumberFormatException) {
                // Not a finite number.
            }
            return result
        }

        @JvmStatic
        fun addSuppressedCompat(target: Throwable, exception: Throwable) {
            // Adding an exception to itself is skipped, since Throwable.addSuppressed refuses
            // self-suppression.
            if (target !== exception) {
                val version: Int? = Build.VERSION.SDK_INT
                if (version != null && version < 19) {
                    val method = Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
                    method?.invoke(target, exception)
                } else {
                    target.addSuppressed(exception)
                }
            }
        }

        @JvmStatic
        fun hasConsent(context: Context): Boolean {
            // No consent is reported while AppSupport's license check fails or no account key is
            // known. Otherwise the flag is kept per account under "v1:" plus the key and counts
            // only when it equals 1.
            if (!AppSupport.isLicenseFormatValid()) {
                return false
            }
            val namespace = getAccountKey(context)
            return namespace != null && context.applicationContext.getSharedPreferences("fpsr_tianditu_consent", 0)
                .getInt("v1:$namespace", 0) == 1
        }

        @JvmStatic
        fun lenientFormat(template: String, vararg args: Any?): String {
            val builder = StringBuilder(template.length + args.size * 16)
            var argIndex = 0
            var start = 0
            // Fills each "%s" in order with the next argument. Placeholders left after the
            // arguments run out stay as literal text. Example: ("%s-%s", 1) gives "1-%s".
            while (argIndex < args.size) {
                val placeholder = template.indexOf("%s", start)
                if (placeholder == -1) {
                    break
                }
                builder.append(template, start, placeholder)
                builder.append(lenientToString(args[argIndex]))
                start = placeholder + 2
                argIndex++
            }
            builder.append(template, start, template.length)
            // Arguments without a placeholder are appended in brackets.
            if (argIndex < args.size) {
                // Example: ("a %s", 1, 2, 3) gives "a 1 [2, 3]".
                var separator = " ["
                while (argIndex < args.size) {
                    builder.append(separator)
                    builder.append(lenientToString(args[argIndex]))
                    argIndex++
                    separator = ", "
                }
                builder.append(']')
            }
            return builder.toString()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun appendElement(builder: StringBuilder, element: Any?, transform: ((Any?) -> CharSequence)?) {
            // A transform, when given, decides the text for every element. Otherwise a null or
            // CharSequence is appended directly, so null appears as "null", and a Char is appended
            // as a single character.
            if (transform != null) {
                builder.append(transform(element))
            } else if (element == null || element is CharSequence) {
                builder.append(element as CharSequence?)
            } else if (element is Char) {
                builder.append(element)
            } else {
                builder.append(element.toString() as CharSequence)
            }
        }

        @JvmStatic
        fun lenientToString(value: Any?): String {
            if (value == null) {
                return "null"
            }
            // A toString that throws does not break formatting. The value is described as
            // "<class@hash threw ExceptionClass>", using the identity hash, and a warning with the
            // exception is logged.
            return try {
                value.toString()
            } catch (e: Exception) {
                val name = value.javaClass.name
                val hash = Integer.toHexString(System.identityHashCode(value))
                val described = StringBuilder(name.length + 1 + hash.length).append(name).append("@").append(hash).toString()
                Logger.getLogger("com.google.common.base.Strings")
                    .logp(
                        Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                        "Exception during lenientFormat for $described", e,
                    )
                val errorName = e.javaClass.name
                StringBuilder(described.length + 8 + errorName.length + 1).append("<").append(described)
                    .append(" threw ").append(errorName).append(">").toString()
            }
        }

        @JvmStatic
        suspend fun awaitClose(scope: ProducerScope<*>, onClose: () -> Unit) {
            // Must run in the producer's own coroutine, which the Job identity check enforces. Any
            // other caller gets IllegalStateException.
            if (coroutineContext[Job] !== scope) {
                throw IllegalStateException("awaitClose() can only be invoked from the producer context")
            }
            try {
                // Suspends until the channel closes. onClose runs in finally, so it also runs when
                // the waiting coroutine is cancelled.
                suspendCancellableCoroutine<Unit> { continuation ->
                    scope.channel.invokeOnClose { continuation.resume(Unit) }
                }
            } finally {
                onClose.invoke()
            }
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun buildEventPayload(eventId: String?, time: Instant?, timeField: String): JSONObject {
            // Event ids are 8 to 80 characters from letters, digits, underscore and hyphen. The
            // time may not be before the Unix epoch or more than 300 seconds after now, which
            // leaves room for clock skew.
            if (eventId == null || !Regex("[A-Za-z0-9_-]{8,80}").matches(eventId) || time == null ||
                time.isBefore(Instant.EPOCH) || time.isAfter(Instant.now().plusSeconds(300L))
            ) {
                throw IllegalArgumentException("\u8bb0\u5f55\u6807\u8bc6\u6216\u65f6\u95f4\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762")
            }
            // The time is written with Instant.toString, an ISO-8601 UTC string, under the field
            // the caller names.
            return JSONObject().put("client_event_id", eventId).put(timeField, time.toString())
        }

        @JvmStatic
        @Throws(IOException::class)
        fun parseBounds(array: JSONArray): DoubleArray {
            try {
                // Needs exactly four finite numbers that pass validateBounds. A non-numeric entry
                // is an IOException from requireFiniteNumber, and a JSON access error is wrapped
                // in the same bounds message.
                if (array.length() != 4) {
                    throw IOException("\u8def\u7ebf\u70ed\u533a\u8303\u56f4\u65e0\u6548")
                }
                val bounds = doubleArrayOf(
                    requireFiniteNumber(array.get(0)), requireFiniteNumber(array.get(1)),
                    requireFiniteNumber(array.get(2)), requireFiniteNumber(array.get(3)),
                )
                validateBounds(bounds)
                return bounds
            } catch (e: JSONException) {
                throw IOException("\u8def\u7ebf\u70ed\u533a\u8303\u56f4\u65e0\u6548", e)
            }
        }

        @JvmStatic
        fun finishSet(set: Set<*>): Set<*> {
            // The set is frozen even when the shared empty instance is returned instead of set.
            val frozen = Collections.unmodifiableSet(set)
            // An empty input gives the shared empty set. Any other input comes back as a read-only
            // view, so later changes to the original set still show through it.
            return if (frozen.size <= 0) emptySet<Any?>() else frozen
        }

        @JvmStatic
        fun clamp(value: Int, min: Int, max: Int): Int {
            // No check that min <= max. If min > max, every value below min returns min and any
            // other value returns max.
            if (value < min) {
                return min
            }
            if (value > max) {
                return max
            }
            return value
        }

        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                // Without an earlier failure, an exception from close propagates. With one, the
                // close failure is attached to it as suppressed, so the original failure stays
                // primary.
                if (cause == null) {
                    closeable.close()
                } else {
                    try {
                        closeable.close()
                    } catch (e: Throwable) {
                        addSuppressedCompat(cause, e)
                    }
                }
            }
        }

        @JvmStatic
        fun isSyncableRun(run: RunEntity?): Boolean {
            if (run == null) {
                return false
            }
            val endedAt = run.endedAtEpochMs
            // A syncable run has a positive local id, an owner that AppSupport reports as guest or
            // local, a positive start, an end at or after the start, and no pending or completed
            // server deletion.
            return run.localId > 0L && AppSupport.isGuestOrLocalUser(run.ownerNamespace) &&
                run.startedAtEpochMs > 0L && endedAt != null &&
                endedAt >= run.startedAtEpochMs &&
                "delete_pending" != run.syncState && "server_deleted" != run.syncState
        }

        @JvmStatic
        fun containsBounds(outer: DoubleArray?, inner: DoubleArray): Boolean =
            outer != null && inner[0] >= outer[0] - 1e-08 && inner[1] >= outer[1] - 1e-08 &&
                inner[2] <= outer[2] + 1e-08 && inner[3] <= outer[3] + 1e-08

        @JvmStatic
        fun freezeStrokes(strokes: List<List<DrawPoint?>?>?): List<List<DrawPoint>> {
            // Allows at most 128 strokes, each non-empty, with at most 10000 points in total.
            // Comparing stroke size against the points left avoids adding to a running sum.
            // Example: strokes of 4000, 4000 and 4000 fail on the third, since 4000 > 2000.
            if (strokes == null || strokes.size > 128) {
                throw IllegalArgumentException("invalid_stroke_count")
            }
            val copied = ArrayList<List<DrawPoint>>(strokes.size)
            var totalPoints = 0
            for (stroke in strokes) {
                if (stroke == null || stroke.isEmpty() || stroke.size > 10000 - totalPoints) {
                    throw IllegalArgumentException("invalid_point_count")
                }
                val points = ArrayList<DrawPoint>(stroke.size)
                for (point in stroke) {
                    if (point == null) {
                        throw IllegalArgumentException("invalid_drawing_point")
                    }
                    // Each point is copied, so the frozen result does not share point objects with
                    // the caller's lists.
                    points.add(DrawPoint(point.x, point.y))
                }
                totalPoints += points.size
                copied.add(Collections.unmodifiableList(points))
            }
            return Collections.unmodifiableList(copied)
        }

        @JvmStatic
        fun buildConsentDialog(activity: Activity, includeNotice: Boolean): androidx.appcompat.app.i {
            // The account and device keys are captured when the dialog is built and given to both
            // button listeners, so a click can be checked against whoever is signed in then.
            val namespace = getAccountKey(activity)
            val sessionId = getDeviceKey(activity)
            val builder = DialogBuilder(activity)
            builder.setTitle(2131824532)
            val message = StringBuilder().append(activity.getString(2131824529))
                .append(if (includeNotice) "\n\n" + activity.getString(2131824486) else "").toString()
            builder.setMessage(message)
            builder.setNegativeButton(2131824527, null)
            builder.setPositiveButton(2131824526, ConsentClickListener(activity, namespace, sessionId, 0))
            // The neutral button is offered only when consent is already recorded for the current
            // account.
            if (hasConsent(activity)) {
                builder.setNeutralButton(2131824531, ConsentClickListener(activity, namespace, sessionId, 1))
            }
            val dialog = builder.create()
            if (includeNotice) {
                dialog.setOnShowListener(DialogShowListener(dialog))
            }
            return dialog
        }

        @JvmStatic
        fun getDeviceKey(context: Context): String? =
            AccountStore(context.applicationContext).getInstanceId()

        @JvmStatic
        fun getAccountKey(context: Context): String? =
            AppSupport.currentUserKey(AccountStore(context.applicationContext))

        @JvmStatic
        fun parseGrams(text: String?, label: String): Double {
            // A comma is accepted as the decimal mark. Up to 6 whole digits and 3 decimals are
            // allowed, then the value may not exceed 2000. Example: "12,5" gives 12.5, while
            // "2000.001" and "1.2345" are rejected.
            val value = text?.trim { it <= ' ' }?.replace(',', '.') ?: ""
            if (!Regex("[0-9]{1,6}(\\.[0-9]{1,3})?").matches(value)) {
                throw IllegalArgumentException(label + "\u8bf7\u586b\u5199\u6709\u6548\u514b\u6570")
            }
            val decimal = BigDecimal(value)
            if (decimal.compareTo(BigDecimal.valueOf(2000L)) > 0) {
                throw IllegalArgumentException(label + "\u4e0d\u80fd\u8d85\u8fc72000\u514b")
            }
            return decimal.toDouble()
        }

        @JvmStatic
        fun execSql(connection: SqlConnection, sql: String) {
            // Prepares the statement, steps it once and closes it through use. Only the first
            // step's effect happens, so a query's rows beyond the first are not read.
            connection.prepare(sql).use { statement ->
                statement.step()
            }
        }

        @JvmStatic
        fun getConsentGeneration(context: Context): Long =
            context.applicationContext.getSharedPreferences("fpsr_tianditu_consent", 0)
                .getLong("generation", 0L)

        @JvmStatic
        fun fieldsMaskField(): Field {
            if (cachedFieldsMaskField == null) {
                // Looks up the private field that Location keeps its flag bits in. The handle is
                // cached for all later calls.
                val field = Location::class.java.getDeclaredField("mFieldsMask")
                cachedFieldsMaskField = field
                field.isAccessible = true
            }
            return cachedFieldsMaskField!!
        }

        @JvmStatic
        fun bearingAccuracyMask(): Int {
            if (cachedBearingAccuracyMask == null) {
                val declaredField = Location::class.java.getDeclaredField("HAS_BEARING_ACCURACY_MASK")
                declaredField.isAccessible = true
                cachedBearingAccuracyMask = declaredField.getInt(null)
            }
            return cachedBearingAccuracyMask!!
        }

        @JvmStatic
        fun speedAccuracyMask(): Int {
            if (cachedSpeedAccuracyMask == null) {
                val declaredField = Location::class.java.getDeclaredField("HAS_SPEED_ACCURACY_MASK")
                declaredField.isAccessible = true
                cachedSpeedAccuracyMask = declaredField.getInt(null)
            }
            return cachedSpeedAccuracyMask!!
        }

        @JvmStatic
        fun verticalAccuracyMask(): Int {
            if (cachedVerticalAccuracyMask == null) {
                val declaredField = Location::class.java.getDeclaredField("HAS_VERTICAL_ACCURACY_MASK")
                declaredField.isAccessible = true
                cachedVerticalAccuracyMask = declaredField.getInt(null)
            }
            return cachedVerticalAccuracyMask!!
        }

        /** Last value reached by a progression from start towards end with the given step. */
        @JvmStatic
        fun progressionLastElement(start: Int, end: Int, step: Int): Int {
            // Returns the last value reachable from start in steps of step without passing end.
            // Example: start 0, end 10, step 3: remainders 1 and 0 differ by 1, giving 9.
            var last = end
            if (step > 0) {
                if (start < end) {
                    val endMod = end % step
                    // Remainders are brought into 0..step-1 so negative numbers work. Example:
                    // start 1, end 10, step 3 gives difference 0, so 10 itself is returned.
                    val endRemainder = if (endMod < 0) endMod + step else endMod
                    val startMod = start % step
                    val difference = (endRemainder - (if (startMod < 0) startMod + step else startMod)) % step
                    last -= if (difference < 0) difference + step else difference
                }
            } else {
                // A step of zero is rejected, since the progression would never move.
                if (step >= 0) {
                    throw IllegalArgumentException("Step is zero.")
                }
                if (start > end) {
                    // For a negative step the roles swap. Example: start 10, end 0, step -3 gives
                    // remainders 1 and 0, so the last value is 1 (10, 7, 4, 1).
                    val negatedStep = -step
                    val startMod = start % negatedStep
                    val startRemainder = if (startMod < 0) startMod + negatedStep else startMod
                    val endMod = end % negatedStep
                    val difference =
                        (startRemainder - (if (endMod < 0) endMod + negatedStep else endMod)) % negatedStep
                    last += if (difference < 0) difference + negatedStep else difference
                }
            }
            return last
        }
    }
}
