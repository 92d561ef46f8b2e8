/*
 * Builds the data for a short video that shares one finished run, either from the local Room
 * database or from the cloud API, and re-checks at several points that the record and the
 * signed-in account have not changed. exportShareSnapshot picks the local or cloud branch, reads
 * the run and its points, and lets parseCloudRun normalise cloud JSON, optionally merged with
 * local points. buildPosterPhotos then adds up to four re-encoded photos, and verifySnapshot
 * re-reads the record before the snapshot is returned. The object keeps no mutable state of its
 * own. Its public entry points must run off the main thread, because they block on database work
 * and network waits.
 */
package app.video

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.room.withTransaction
import app.achievements.AppSupport
import app.backup.AppUtils
import app.cloud.CloudRouteMerge
import app.cloud.CloudRunMeta
import app.codec.PhotoInfo
import app.codec.PhotoStore
import app.relay.support.ExperienceRenderer
import app.route.RawPointFields
import app.session.Account
import app.session.CoachApiClient
import app.session.SessionManager
import app.di.StorageLocationUtils as ShareImages
import app.upload.RunUploads
import app.workout.ActivityTypes
import app.video.Entry as SourceEntry
import app.video.VideoRecord as VideoSnapshot
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.ui.GuardedBooleanSupplier
import com.example.relay_apk.ui.RunShareHelper
import com.example.relay_apk.ui.ShareRouteButton
import com.example.relay_apk.ui.StringResultCallback
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.function.BooleanSupplier
import kotlin.math.abs
import kotlin.math.floor

/** 读取、校验并压缩短视频分享语义快照。 */
object RunShareExporter {
    /**
     * Accepts keys such as "local:12:345" or "cloud:7:345": the source, then the local or server
     * id, then the start time in epoch milliseconds, with both numbers positive and without
     * leading zeros. exportShareSnapshot builds these keys and verifySnapshot parses them back.
     */
    @JvmField
    val RECORD_KEY_PATTERN = Regex("""^(local|cloud):([1-9][0-9]*):([1-9][0-9]*)$""")

    /**
     * Fetches one cloud run as JSON. It rejects a non-positive id or an account that is no longer
     * current, then waits on the callback's latch until a result arrives, the work is cancelled,
     * the account changes or 45 seconds pass.
     */
    private fun fetchCloudRun(session: SessionManager, account: Account, serverId: Long,
        cancellation: BooleanSupplier): JSONObject {
        if (serverId <= 0L || !account.isCurrent(session)) throw IOException("云端运动归属无效")
        // The body, the error and the latch are handed to the callback together, so they are only
        // read after the latch wait has ended.
        val body = AtomicReference<Any?>()
        val error = AtomicReference<Any?>()
        val latch = CountDownLatch(1)
        // Cancellation is checked before the request is issued, so a job that is already cancelled
        // starts no network call.
        if (cancellation.asBoolean) throw CancellationException()
        val client = CoachApiClient.forSession(session)
        val path = "/runs/$serverId"
        val callback = StringResultCallback(body, latch, error, 1)
        val call = client.getJson(path, account.accessToken, account.userId, callback)
        try {
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45L)
            // Waiting in 100 ms slices, instead of one long await, lets cancellation, account
            // switches and the deadline be noticed while the request is still running.
            while (!latch.await(100L, TimeUnit.MILLISECONDS)) {
                if (cancellation.asBoolean) throw CancellationException()
                if (!account.isCurrent(session)) throw IOException("账号已变化")
                if (System.nanoTime() >= deadline) throw IOException("读取云端运动超时，请重试")
            }
            if (cancellation.asBoolean) throw CancellationException()
        } catch (e: InterruptedException) {
            // Restores the interrupt flag before converting the interruption into an IOException,
            // so callers further up can still see it.
            Thread.currentThread().interrupt()
            throw IOException("已取消视频生成", e)
        } finally {
            // The call is cancelled on every exit, success included; the safe call covers a client
            // that returned no call object.
            call?.cancel()
        }
        // The account is checked again after the wait, because it may have changed between the
        // last loop check and the response.
        if (!account.isCurrent(session)) throw IOException("账号已变化")
        if (error.get() != null) throw IOException("云端运动不可用，请重新打开记录")
        try {
            // A missing body counts as an empty response. Malformed text is rethrown as an
            // IOException, so callers only handle one exception type.
            val text = body.get() as String? ?: throw IOException("云端运动为空")
            return JSONObject(text)
        } catch (e: JSONException) {
            throw IOException("云端运动格式无效", e)
        }
    }

    /**
     * Returns the photos for the video. Photos chosen in the poster editor draft come first. Only
     * when that draft gives none are the photos stored for the local run used, each with a
     * relative route position between 0 and 1, or NaN when it cannot be placed.
     */
    private fun buildPosterPhotos(context: Context, ownerNamespace: String, run: RunEntity?,
        serverId: Long, sourcePoints: List<RoutePoint?>, displayPoints: List<RoutePoint?>,
        routePoints: List<RoutePoint>, routeComplete: Boolean): List<VideoPhoto> {
        val localId = run?.localId ?: 0L
        // A server id takes priority, so a run that has been uploaded reads the draft saved under
        // its cloud key, even when a local row exists.
        val recordId = when { serverId > 0 -> "cloud:$serverId"; localId > 0 -> "local:$localId"
            else -> null }
        val posterPhotos: List<VideoPhoto> = if (recordId == null) emptyList() else {
            // Any character outside letters, digits and ._:- becomes an underscore, so the
            // namespace cannot add extra segments to the preference key prefix.
            val ownerSlug = ownerNamespace.replace(Regex("""[^\p{L}\p{N}._:-]"""), "_")
            val prefix = "$ownerSlug/$recordId/"
            val prefs = context.getSharedPreferences("fpsr_share_poster_editor", Context.MODE_PRIVATE)
            val uris = mutableListOf<String>()
            val urisJson = prefs.getString("${prefix}photo_uris_json", null)
            if (urisJson != null) {
                try {
                    val array = JSONArray(urisJson)
                    // Only the first four array entries are read; blank or repeated URIs are
                    // skipped, and an unreadable array fails the whole export.
                    for (i in 0 until minOf(array.length(), 4)) {
                        array.optString(i, "").takeIf { uri -> uri.isNotBlank() && uri !in uris }?.let(uris::add)
                    }
                } catch (e: JSONException) {
                    throw IOException("所选照片草稿不可读取", e)
                }
            }
            // 兼容旧版单照片草稿。
            if (uris.isEmpty()) prefs.getString("${prefix}photo_uri", null)
                ?.takeIf(String::isNotBlank)?.let(uris::add)
            if (uris.isEmpty()) emptyList() else {
                // 只接受本记录预期文件所对应的 provider URI。
                val posterDir = File(File(context.filesDir, "share-poster-photos"),
                    sha256Hex(ownerNamespace))
                if (Files.isSymbolicLink(posterDir.toPath())) throw IOException("照片目录不可读取")
                // Maps the provider URI of each expected file name to its file. Index -1 is the
                // name without a photo suffix, and 0 to 5 are the numbered photo slots, so seven
                // URIs are accepted in all.
                val selectedByUri = (-1..5).associate { index ->
                    val name = sha256Hex("$ownerNamespace:$recordId${if (index >= 0) ":photo:$index" else ""}") + ".png"
                    val file = File(posterDir, name)
                    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file).toString() to file
                }
                // The draft order is kept. Owner checks run before each photo because every file
                // read and re-encode can be slow.
                uris.mapIndexed { index, uriText ->
                    requireOwnerUnchanged(context, ownerNamespace); val file = selectedByUri[uriText]
                        ?: throw IOException("所选照片归属不匹配，请重新选择")
                    if (!file.isFile || Files.isSymbolicLink(file.toPath())
                        || file.length() <= 0L || file.length() > 64L * 1024L * 1024L)
                        throw IOException("所选照片已移除或不可读取")
                    val id = "poster-$index"
                    val photoBytes = compressPhoto(file.readBytes())
                    // Editor photos carry NaN as their route position, because no location is
                    // known for them.
                    VideoPhoto(id, "运动照片", photoBytes, Double.NaN)
                }
            }
        }
        // Stored photos are used only when the editor gave none, and only for a run with a local
        // row.
        if (posterPhotos.isNotEmpty()) return posterPhotos
        if (run == null) return emptyList()

        val store = PhotoStore(context)
        @Suppress("UNCHECKED_CAST") val stored = store.listPhotos(ownerNamespace, run.localId, run.startedAtEpochMs) as List<PhotoInfo>
        // Only the first four photos from the listing are kept, and those four are then ordered by
        // timestamp.
        return stored.take(4).sortedBy { it.timestamp }.map { info ->
            requireOwnerUnchanged(context, ownerNamespace)
            val photo = store.getPhoto(ownerNamespace, info.photoId)
            // A run without an end time gets 0 here, so every photo with a positive timestamp
            // fails the range check and the export stops.
            val endedAtMs = run.endedAtEpochMs ?: 0L
            if (photo.runKey != run.localId || photo.runId != run.startedAtEpochMs
                || photo.timestamp < run.startedAtEpochMs || photo.timestamp > endedAtMs)
                throw IOException("照片与运动记录不匹配")
            // 照片位置换算为路线上最近点（100 米内）的相对进度。
            var routePosition = Double.NaN
            val latitude = photo.latitude
            val longitude = photo.longitude
            val accuracy = photo.accuracy
            // Only fixes with an accuracy from 0 to 50 metres are placed; all others keep NaN.
            if (latitude != null && longitude != null && accuracy != null && accuracy >= 0f && accuracy <= 50f) {
                // When the route is confirmed complete, the off-route test is skipped; otherwise
                // the photo must be valid and not off the reference route.
                val onRoute = if (routeComplete) true else {
                    val photoPoint = RoutePoint(latitude, longitude, null, 0L, 0, 0)
                    ExperienceRenderer.isValidPoint(photoPoint)
                        && ExperienceRenderer.routeReferencePoints(displayPoints.orRejected(), sourcePoints.orRejected()).let { reference ->
                            reference.isNotEmpty() && !ExperienceRenderer.isOffRoute(photoPoint, reference)
                        }
                }
                if (onRoute && routePoints.size >= 2 && latitude.isFinite() && longitude.isFinite()
                    && abs(latitude) <= 90.0 && abs(longitude) <= 180.0
                    && (latitude != 0.0 || longitude != 0.0)) {
                    val photoLocation = doubleArrayOf(latitude, longitude)
                    // Starting at 100 limits the search to route points within 100 metres. Because
                    // the test uses <=, a later point at an equal distance replaces an earlier
                    // one.
                    var nearestDistance = 100.0
                    var nearestIndex = -1
                    for (i in routePoints.indices) {
                        val point = routePoints[i]
                        val distance = AppSupport.distanceMeters(photoLocation, doubleArrayOf(point.latitude, point.longitude))
                        if (distance <= nearestDistance) {
                            nearestDistance = distance
                            nearestIndex = i
                        }
                    }
                    // Example: with 7 route points and the nearest at index 3, the position is 3 /
                    // 6 = 0.5.
                    if (nearestIndex >= 0) routePosition = nearestIndex.toDouble() / (routePoints.size - 1)
                }
            }
            val bytes = photo.image ?: throw IOException("运动照片不可读取")
            VideoPhoto(photo.photoId, "运动照片", compressPhoto(bytes), routePosition)
        }
    }

    /**
     * Re-encodes an image as JPEG at quality 85. The image is first checked for its size and then
     * downsampled by a power of two until both sides are at most 1,200 pixels.
     */
    private fun compressPhoto(bytes: ByteArray): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The multiplication is done in Long, so large dimensions cannot overflow before they are
        // compared with the 80-million-pixel limit.
        val normalizedPixels = bounds.outWidth.toLong() * bounds.outHeight.toLong()
        // 限制解码像素面积，避免大位图分配。
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 16_000
            || bounds.outHeight > 16_000 || normalizedPixels > 80_000_000L) {
            throw IOException("照片尺寸无效")
        }
        var sample = 1
        // Example: a 5,000 × 3,000 image tries sample sizes 2 (2,500 wide), 4 (1,250) and 8 (625),
        // so it is decoded at sample 8.
        while (bounds.outWidth / sample > 1_200 || bounds.outHeight / sample > 1_200) sample *= 2
        return BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888; inSampleSize = sample
            }
        )?.run { try {
            ByteArrayOutputStream().also { out ->
                if (!compress(Bitmap.CompressFormat.JPEG, 85, out) || out.size() <= 0
                    || out.size() > 4 * 1024 * 1024)
                    throw IOException("照片编码失败")
            }.toByteArray()
        } finally { recycle() } } ?: throw IOException("照片解码失败")
    }

    /**
     * Reads the run named by the intent and builds the video snapshot. Every failure is reported
     * as an IOException with a user-facing message, and cancellation as a CancellationException.
     */
    @JvmStatic
    fun exportShareSnapshot(application: Application, intent: Intent, session: SessionManager): VideoSnapshot {
        requireBackgroundThread(); val context = application.applicationContext
        val namespace = intent.getStringExtra("share_owner_namespace")
            ?: throw IOException("缺少运动记录归属"); requireOwnerUnchanged(context, namespace)
        // The token is captured now so that the check after all the slow work can detect any login
        // change in between.
        val tokenSnapshot = session.token; if (!AppSupport.isCurrentUser(session, namespace)) throw IOException("账号已变化")
        val localId = intent.getLongExtra("share_local_run_id", 0L)
        val serverId = intent.getLongExtra("server_run_id", 0L)
        val sourceStartedAtMs = intent.getLongExtra("record_started_at_ms", 0L)
        val sourceCloud = intent.getBooleanExtra("record_cloud_source", false)
        val sourceComplete = ShareRouteButton.hasConfirmedCompleteRoute(intent)
        // Negative ids, or both ids zero, are refused.
        if (localId < 0 || serverId < 0 || (localId == 0L && serverId == 0L)) throw IOException("请选择一条已保存运动")
        // The local branch is used only when there is a local id and the source is not the cloud.
        // A cloud-sourced intent with only a local id reaches fetchCloudRun with server id 0,
        // which refuses it.
        val snapshot = if (localId > 0 && !sourceCloud) {
            val dao = AppDatabase.getDatabase(context).runDao()
            val local = runBlocking { dao.getRunByLocalIdForOwner(localId, namespace) } ?: throw IOException("运动记录已删除或归属不符")
            requireFinishedRun(local)
            if (sourceStartedAtMs > 0L && local.startedAtEpochMs != sourceStartedAtMs) throw IOException("运动记录已变化，请重新打开")
            if (serverId > 0L && local.serverId != serverId) throw IOException("本机与云端运动记录不匹配")
            // Indoor or stationary runs have no route. Rejected points become null instead of
            // being removed, so the list index stays equal to the stored position.
            val points: List<RoutePoint?> = if (local.indoorMode || local.source == "stationary") emptyList()
            else runBlocking { dao.getPointsForRun(localId, namespace) }.mapIndexed { index, point ->
                if (point.validity?.trim().equals("rejected", ignoreCase = true)) null
                else RoutePoint(point.lat, point.lng,
                    if (point.altitudeSource == "unavailable") null else ExperienceRenderer.sanitizeAltitude(point.altitude),
                    point.tsEpochMs, point.segmentIndex, index)
            }
            val routePoints = ExperienceRenderer.buildRouteSegments(local.sportType, sourceComplete, points.orRejected(), points.orRejected())
            // The local branch passes the same point list as both the source and the display
            // points.
            val photos = buildPosterPhotos(context, namespace, local, serverId, points, points,
                routePoints, sourceComplete)
            val recordKey = "local:${local.localId}:${local.startedAtEpochMs}"
            val dateText = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(local.startedAtEpochMs))
            val avgPace = local.avgPaceSecPerKm
            val paceSeconds = if (ActivityTypes.isRunningType(local.sportType) && avgPace != null)
                avgPace.toDouble() else Double.NaN
            val imageBytes = ShareImages.renderSportIcon(context)
            // A null end time is passed on as 0.
            val endedAtMs = local.endedAtEpochMs ?: 0L
            val timeRange = RunShareHelper.formatTimeRange(local.startedAtEpochMs,
                local.endedAtEpochMs ?: 0L, ZoneId.systemDefault())
            VideoSnapshot(namespace, recordKey, local.recordName, ActivityTypes.localizedNameZh(local.sportType),
                dateText, local.distanceMeters / 1000.0, local.durationSeconds, paceSeconds, routePoints, photos,
                sourceComplete, local.shareDeviceNamesJson, imageBytes, endedAtMs, timeRange)
        } else {
            val account = Account.forSession(session) ?: throw IOException("云端运动需要登录")
            if (!account.matchesNamespace(namespace)) throw IOException("账号与运动归属不符")
            // The cloud run is parsed once without merging, so its start time can be compared with
            // the intent before any local row is trusted.
            val json = fetchCloudRun(session, account, serverId, GuardedBooleanSupplier(1))
            var cloud = parseCloudRun(serverId, json, false)
            if (sourceStartedAtMs > 0L && cloud.startedAtMs != sourceStartedAtMs)
                throw IOException("运动记录已变化，请重新打开")
            val db = AppDatabase.getDatabase(context)
            val dao = db.runDao()
            // The local id from the intent is tried first; if it finds nothing, the lookup falls
            // back to the row linked to this server id.
            val matchingLocal = runBlocking {
                (if (localId > 0L) dao.getRunByLocalIdForOwner(localId, namespace) else null)
                    ?: dao.getRunByServerId(serverId, namespace)
            }
            // Re-reading the row and its points inside one transaction ensures the points belong
            // to the row that was just checked against the cloud JSON.
            val pinned = if (matchingLocal != null) runBlocking { db.withTransaction {
                val latest = dao.getRunByLocalIdForOwner(matchingLocal.localId, namespace)
                    ?: throw IOException("本机运动记录已删除")
                verifyLocalRunUnchanged(matchingLocal, latest)
                verifyCloudLocalMatch(json, serverId, cloud.startedAtMs, namespace, latest)
                latest to dao.getPointsForRun(latest.localId, namespace)
            } } else null
            val pinnedLocal = pinned?.first
            if (pinned != null) {
                val row = pinned.first
                val localPoints = pinned.second
                // 本机点可补全云端轨迹时，用合并后的点重新解析。
                val mergedJson: JSONObject? = if (CloudRouteMerge.canMerge(row, json, serverId)) {
                    val payload = json.optJSONObject("raw_payload") ?: json
                    val cloudPoints = payload.optJSONArray("points") ?: payload.optJSONArray("raw_points")
                    cloudPoints?.let { CloudRouteMerge.mergePoints(row, localPoints, it) }?.let { merged ->
                        JSONObject(json.toString()).also { copy ->
                            val copyPayload = copy.optJSONObject("raw_payload")
                                ?: JSONObject().also { copy.put("raw_payload", it) }
                            copyPayload.put("points", merged)
                        }
                    }
                } else null
                // Passing true for compactLongRoute when points were merged turns off segment
                // reordering in parseCloudRun.
                cloud = parseCloudRun(serverId, mergedJson ?: json, mergedJson != null)
            }
            val routePoints = ExperienceRenderer.buildRouteSegments(cloud.sport, sourceComplete,
                cloud.points.orRejected(), cloud.sourcePoints.orRejected())
            val recordKey = "cloud:$serverId:${cloud.startedAtMs}"
            val dateText = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(cloud.startedAtMs))
            val photos = buildPosterPhotos(context, namespace, pinnedLocal, serverId,
                cloud.sourcePoints, cloud.points, routePoints!!, sourceComplete)
            val meta = CloudRunMeta.fromJson(json)
            val imageBytes = ShareImages.renderSportIcon(context)
            val timeRange = RunShareHelper.formatTimeRange(cloud.startedAtMs, cloud.endedAtMs, ZoneId.systemDefault())
            val cloudSnapshot = VideoSnapshot(namespace, recordKey, cloud.recordName, cloud.sportLabel, dateText,
                cloud.distanceKm, cloud.durationSeconds, cloud.paceSeconds, routePoints, photos, sourceComplete,
                meta.shareDeviceNamesJson, imageBytes, cloud.endedAtMs, timeRange)
            // The pinned row is read and checked again after photo work, so a row that was edited
            // or deleted meanwhile stops the export.
            if (pinnedLocal != null) {
                val latest = runBlocking { dao.getRunByLocalIdForOwner(pinnedLocal.localId, namespace) }
                    ?: throw IOException("本机运动记录已删除")
                verifyLocalRunUnchanged(pinnedLocal, latest)
                verifyCloudLocalMatch(json, serverId, cloud.startedAtMs, namespace, latest)
            }
            cloudSnapshot
        }
        // After the token and owner check, verifySnapshot re-reads the record once more before the
        // snapshot is returned.
        if (session.token != tokenSnapshot || !AppSupport.isCurrentUser(session, namespace))
            throw IOException("账号已变化，视频数据已丢弃")
        verifySnapshot(context, snapshot, session, GuardedBooleanSupplier(1))
        return snapshot
    }

    /**
     * Turns cloud JSON into CloudFacts. The id must match, and the run must have ended. Points are
     * read from raw_payload, or from the run itself, and kept in index order. Only for fully
     * segmented, time-ordered, interleaved routes are they regrouped by segment.
     */
    private fun parseCloudRun(serverId: Long, run: JSONObject, compactLongRoute: Boolean): CloudFacts {
        if (serverId <= 0L || run.optLong("id", 0L) != serverId)
            throw IOException("云端运动记录不匹配")
        // A missing or unparsable time becomes 0, which the next check rejects.
        val startedAtMs = AppUtils.parseInstant(run.optString("started_at", ""))?.toEpochMilli() ?: 0L
        val endedAtMs = AppUtils.parseInstant(run.optString("ended_at", ""))?.toEpochMilli() ?: 0L
        if (startedAtMs <= 0L || endedAtMs < startedAtMs) throw IOException("云端运动尚未结束或时间无效")
        val sport = ActivityTypes.resolveType(
            run.optString("sport_type", ""), run.optString("workout_type", ""))
        // Distance is converted from metres to kilometres. Missing or negative values become NaN.
        val distance = optFiniteDouble("distance_m", run)
            ?.takeIf { it >= 0.0 }
            ?.let { it / 1_000.0 } ?: Double.NaN
        // The duration must be a non-negative whole number no larger than the bound, or it becomes
        // -1.
        val durationSeconds = optFiniteDouble("duration_s", run)
            ?.takeIf { it >= 0.0 && it <= 9.223372036854776E18 && it == floor(it) }
            ?.toLong() ?: -1L
        val paceSeconds = if (ActivityTypes.isRunningType(sport))
            optFiniteDouble("avg_pace_s", run)?.takeIf { it > 0.0 } ?: Double.NaN
        else Double.NaN
        val rawPayload = run.optJSONObject("raw_payload") ?: run
        val rawPoints = rawPayload.optJSONArray("points") ?: rawPayload.optJSONArray("raw_points") ?: JSONArray()
        // Routes over 100,000 raw points are refused before any entries are allocated.
        if (rawPoints.length() > 100_000) throw IOException("轨迹点过多，无法生成视频")
        val entries = ArrayList<SourceEntry>(rawPoints.length())
        var lastTimestamp = 0L
        var allSegmented = true
        var timestampsOrdered = true
        for (index in 0 until rawPoints.length()) {
            val rawPoint = rawPoints.optJSONObject(index)
            val segment = RawPointFields.segmentId(rawPoint)
            // One point without a usable segment_id clears allSegmented, which is enough to stop
            // reordering.
            if (segment == null || rawPoint == null || !rawPoint.has("segment_id")) allSegmented = false
            val timestamp = RawPointFields.timestampMs(rawPoint)
            // Any non-positive timestamp, or any step backwards, marks the sequence as unordered.
            if (timestamp <= 0L || timestamp < lastTimestamp) timestampsOrdered = false
            val routePoint = when {
                rawPoint == null -> null
                rawPoint.optString("validity", "").trim().equals("rejected", ignoreCase = true) -> null
                // Points without a segment_id key are kept. A segment_id that is present but
                // cannot be read drops the point, which then becomes null.
                !rawPoint.has("segment_id") || segment != null -> {
                    val altitude = if (rawPoint.optString("altitude_source", "") == "unavailable") null
                        else optFiniteDouble("alt", rawPoint)
                    RoutePoint(optFiniteDouble("lat", rawPoint) ?: Double.NaN,
                        optFiniteDouble("lng", rawPoint) ?: Double.NaN,
                        ExperienceRenderer.sanitizeAltitude(altitude), timestamp, segment ?: 0, index)
                }
                else -> null
            }
            // An entry is added for every raw index, null points included, so sourcePoints stays
            // aligned with the raw array.
            entries.add(SourceEntry(routePoint, segment ?: 0, timestamp, index))
            lastTimestamp = timestamp
        }
        // 同一分段在序列中不连续出现即视为交错。
        val seenSegments = LinkedHashSet<Int>()
        var interleaved = false
        var currentSegment: Int? = null
        for (entry in entries) {
            if (currentSegment == null || entry.segment != currentSegment) {
                if (!seenSegments.add(entry.segment)) interleaved = true
                currentSegment = entry.segment
            }
        }
        // 分段齐全、时间有序但分段交错且全部点有效时，按分段重排。
        val ordered = if (!compactLongRoute && allSegmented && timestampsOrdered && interleaved
            && entries.all { ExperienceRenderer.isValidPoint(it.point) })
            entries.sortedWith(compareBy<SourceEntry>({ it.segment }, { it.index }))
        else entries
        // Indoor or stationary runs give no display points, but sourcePoints still carries every
        // entry.
        val points = if (!run.optBoolean("indoor", false) && run.optString("source") != "stationary")
            ordered.map(SourceEntry::point) else emptyList()
        val recordName = optTrimmedString("record_name", run)
        val sportLabel = ActivityTypes.localizedNameZh(sport)
        val sourcePoints = entries.map(SourceEntry::point)
        return CloudFacts(startedAtMs, endedAtMs, recordName, sportLabel, sport!!, distance,
            durationSeconds, paceSeconds, points, sourcePoints)
    }

    /** Rejected points stand as a point no check accepts, so indices keep their stored places. */
    private fun List<RoutePoint?>.orRejected(): List<RoutePoint> =
        map { it ?: RoutePoint(Double.NaN, Double.NaN, null, 0L, -1, -1) }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 text: 64 characters, two per digest byte.
     */
    private fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * Only JSON numbers are accepted; numeric strings, NaN and infinities give null.
     */
    private fun optFiniteDouble(key: String, json: JSONObject): Double? {
        val value = (json.opt(key) as? Number)?.toDouble() ?: return null
        return if (!value.isInfinite() && !value.isNaN()) value else null
    }

    internal fun optTrimmedString(key: String, json: JSONObject): String? =
        (json.opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A run counts as finished when it has a positive start, an end time no earlier than that
     * start, and a sync state that is not a pending or server deletion.
     */
    private fun requireFinishedRun(run: RunEntity) {
        val endedAt = run.endedAtEpochMs
        if (run.startedAtEpochMs <= 0L || endedAt == null || endedAt < run.startedAtEpochMs
            || run.syncState in listOf("delete_pending", "server_deleted"))
            throw IOException("运动尚未结束或已删除")
    }

    @JvmStatic
    fun requireOwnerUnchanged(context: Context, ownerNamespace: String) {
        if (!AppSupport.isGuestOrLocalUser(ownerNamespace)
            || !AppSupport.isCurrentUser(SessionManager(context.applicationContext), ownerNamespace))
            throw IOException("账号已变化，无法生成或导出视频")
    }

    /**
     * Checks that a local row can stand for the cloud run: same owner and start time, a matching
     * server id when one is set, and a matching client run id. The client run id is required when
     * the row has no server id, and checked whenever the JSON carries a non-null one.
     */
    internal fun verifyCloudLocalMatch(json: JSONObject, serverId: Long, startedAtMs: Long,
        namespace: String, local: RunEntity) {
        requireFinishedRun(local)
        val clientRunId = json.opt("client_run_id")
        if (local.ownerNamespace != namespace || local.startedAtEpochMs != startedAtMs
            || (local.serverId != null && local.serverId != serverId)
            || (local.serverId == null && clientRunId != RunUploads.clientRunId(local.localId, local.startedAtEpochMs))
            || (clientRunId != null && clientRunId != JSONObject.NULL && clientRunId != RunUploads.clientRunId(local.localId, local.startedAtEpochMs)))
            throw IOException("云端运动与本机照片归属不匹配")
    }

    /**
     * Compares the fields that decide identity and route shape between two reads of one row, after
     * first requiring that the newer row is finished.
     */
    internal fun verifyLocalRunUnchanged(before: RunEntity, after: RunEntity) {
        requireFinishedRun(after)
        if (before.localId != after.localId || before.ownerNamespace != after.ownerNamespace
            || before.startedAtEpochMs != after.startedAtEpochMs
            || before.endedAtEpochMs != after.endedAtEpochMs
            || before.serverId != after.serverId || before.source != after.source
            || before.sportType != after.sportType || before.workoutType != after.workoutType
            || before.indoorMode != after.indoorMode)
            throw IOException("本机运动记录已变化，请重新打开")
    }

    @JvmStatic
    fun verifySnapshot(context: Context, snapshot: VideoSnapshot, session: SessionManager, cancellation: BooleanSupplier) {
        if (cancellation.asBoolean) throw CancellationException()
        // The owner namespace is read from snapshot.recordId, and the key below is read from
        // snapshot.userId.
        requireBackgroundThread(); val ownerNamespace = snapshot.recordId
        requireOwnerUnchanged(context, ownerNamespace)
        if (!AppSupport.isCurrentUser(session, ownerNamespace)) throw IOException("账号已变化")
        val recordKey = snapshot.userId
        val match = RECORD_KEY_PATTERN.matchEntire(recordKey)
            ?: throw IOException("运动记录标识无效")
        // Group 2 holds the local id for "local" keys and the server id for "cloud" keys.
        val localId = match.groupValues[2].toLongOrNull(10)
            ?: throw IOException("运动记录标识无效")
        val startedAtMs = match.groupValues[3].toLongOrNull(10)
            ?: throw IOException("运动记录时间无效")
        // An expected end time of 0 or less skips the end-time comparison, leaving only the start
        // time to check.
        val expectedEndedAtMs = snapshot.pausedMillis
        if (match.groupValues[1] == "local") {
            val run = runBlocking {
                AppDatabase.getDatabase(context).runDao()
                    .getRunByLocalIdForOwner(localId, ownerNamespace)
            } ?: throw IOException("运动记录已删除")
            requireFinishedRun(run)
            // 开始时间与结束时间不得变化。
            if (run.startedAtEpochMs != startedAtMs || (expectedEndedAtMs > 0L
                    && run.endedAtEpochMs != expectedEndedAtMs))
                throw IOException("运动记录已变化")
        } else {
            val account = Account.forSession(session) ?: throw IOException("登录已失效")
            if (!account.matchesNamespace(ownerNamespace)) throw IOException("账号已变化")
            // The second fetch uses the caller's cancellation supplier, so this wait can be
            // stopped from outside.
            val cloud = parseCloudRun(localId, fetchCloudRun(
                session, account, localId, cancellation), false)
            if (cloud.startedAtMs != startedAtMs || (expectedEndedAtMs > 0L
                    && cloud.endedAtMs != expectedEndedAtMs)) throw IOException("云端运动记录已变化")
            if (!account.isCurrent(session)) throw IOException("账号已变化")
        }
        // A cancellation or owner change during the last read still fails the check, even though
        // the record itself matched.
        if (cancellation.asBoolean) throw CancellationException()
        requireOwnerUnchanged(context, ownerNamespace)
    }

    private fun requireBackgroundThread() {
        // Refuses to block the main looper, and stops early when the thread has already been
        // interrupted.
        if (Looper.myLooper() == Looper.getMainLooper()) throw IOException("视频数据必须在后台读取")
        if (Thread.currentThread().isInterrupted) throw IOException("已取消视频生成")
    }

}
