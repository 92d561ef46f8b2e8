/*
 * Holds an abstract base for edge and offset geometry and typeface loading, plus a companion of
 * static helpers used from elsewhere. The largest paths render indoor-training game cards into
 * small PNGs, returned as Base64 with a SHA-256 hex digest, and clean GPS routes into numbered
 * segments. renderIndoorCard either delegates to renderAcceptedGameImage or draws its own card,
 * and both share one Paint through text helpers that switch it to FILL and back to STROKE.
 * cleanRoute depends on endpoints, isNearAny, isValidPoint and flushSegment. The Parcel writers
 * only work when beginObjectHeader and finishObjectHeader are paired around each payload.
 */
package app.relay.support

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.M0_2
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.device.EncodedImage
import app.i18n.LocalizedText
import time.duration.TimeUnitInfo
import androidx.core.content.ContextCompat as ColorLookup
import com.google.android.gms.common.api.Status
import com.google.android.material.datepicker.G_2
import androidx.core.os.BundleCompat as BundleApi34
import dates.DateRangeText
import androidx.sqlite.db.SupportSQLiteProgram as SqlStatement
import decor.ImageDecoration
import decor.TextDecoration
import emoji.EmojiConfig
import emoji.EmojiFontLoader
import fontcompat.FontEntry
import fontres.FontFamilyEntry
import emoji.FontRequestSpec
import fontstyle.StyleExtractor
import geo.GeoDistance
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONException
import org.json.JSONObject
import outcome.Failure
import com.google.android.gms.common.api.ResolvableApiException as ResolvableStatusException
import com.google.android.gms.common.api.ApiException as StatusException
import java.io.InputStream as SourceStream
import styling.ViewStyles
import com.google.android.gms.tasks.TaskCompletionSource as TaskSource
import app.video.RoutePoint

/**
 * Subclasses implement the abstract geometry, margin and typeface methods. The base class supplies
 * a typeface loader that goes through a temporary file, and a font matcher that scores weight and
 * italic.
 */
abstract class ExperienceRenderer {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(variant: Int)

    abstract fun hiddenOffset(): Int

    abstract fun expandedOffset(): Int

    abstract fun minPosition(): Int

    abstract fun outerEdge(view: View): Int

    abstract fun parentInnerEdge(parent: CoordinatorLayout): Int

    abstract fun maxPosition(): Int

    abstract fun isExpandingOutwards(velocity: Float): Boolean

    abstract fun isReleasedCloseToEdge(view: View): Boolean

    abstract fun isSwipeSignificant(velocityX: Float, velocityY: Float): Boolean

    abstract fun innerMargin(params: ViewGroup.MarginLayoutParams): Int

    abstract fun slideOffset(position: Int): Float

    abstract fun shouldHide(view: View, velocity: Float): Boolean

    abstract fun createFromFamilyEntry(
        context: Context,
        entry: FontFamilyEntry,
        resources: Resources,
        style: Int,
    ): Typeface?

    abstract fun createFromFonts(context: Context, fonts: Array<FontEntry>, style: Int): Typeface?

    abstract fun setAdjacentMargin(params: ViewGroup.MarginLayoutParams, margin: Int)

    /**
     * Copies the raw resource into a temporary file and builds the Typeface from that file's path.
     * It returns null when no temporary file is available, when the copy reports failure, or when
     * Typeface creation throws a RuntimeException.
     */
    open fun createFromResourceFile(
        context: Context,
        resources: Resources,
        id: Int,
        path: String,
        style: Int,
    ): Typeface? {
        // With no temporary file there is nothing to clean up, so returning before the try is
        // correct.
        val file = SupportUtils.getTempFile(context) ?: return null
        try {
            if (!SupportUtils.copyToFile(file, resources, id)) {
                return null
            }
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            // Runs on every exit from the try, including the early null return and the caught
            // exception, so the temporary file never outlives the call.
            file.delete()
        }
    }

    abstract fun updateSiblingLayout(params: ViewGroup.MarginLayoutParams, start: Int, end: Int)

    /**
     * Style bit 1 selects weight 700 instead of 400, and bit 2 selects italic. Each font scores
     * twice its weight distance plus 1 for an italic mismatch, and the lowest score wins. Ties
     * keep the earlier font because the comparison is strict. For style 3 with fonts (400 italic,
     * 700 upright), the scores are 600 and 1, so the 700 upright font wins. An empty array returns
     * null.
     */
    open fun findBestFont(fonts: Array<FontEntry>, style: Int): FontEntry? {
        StyleExtractor(2)
        val weight = if ((style and 1) == 0) 400 else 700
        val italic = (style and 2) != 0
        var best: FontEntry? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            // The weight term is doubled, so any weight difference of at least 1 outweighs an
            // italic mismatch.
            val score = abs(font.weight - weight) * 2 + (if (font.italic == italic) 0 else 1)
            if (best == null || bestScore > score) {
                best = font
                bestScore = score
            }
        }
        return best
    }

    abstract fun adjacentMargin(params: ViewGroup.MarginLayoutParams): Int

    abstract fun edgeOffset(): Int

    companion object {
        @JvmField
        @Volatile
        var enabled = false

        // The forms other classes call these functions by.
        @JvmStatic
        fun applyCardStyle(view: ImageView?, decorated: Boolean) = decorateImage(view, decorated)

        @JvmStatic
        fun applyTextStyle(view: TextView?, decorated: Boolean) = decorateText(view, decorated)

        @JvmStatic
        fun buildRouteSegments(activityType: String?, keepNearEndpoints: Boolean, points: List<RoutePoint>, otherPoints: List<RoutePoint>): List<RoutePoint> =
            cleanRoute(activityType, keepNearEndpoints, points, otherPoints)

        @JvmStatic
        fun routeReferencePoints(first: List<RoutePoint>, second: List<RoutePoint>): List<RoutePoint> = endpoints(first, second)

        /**
         * Returns true when the point lies within 500 m of any anchor, as isNearAny decides.
         */
        @JvmStatic
        fun isOffRoute(point: RoutePoint, anchors: List<RoutePoint>): Boolean = isNearAny(point, anchors)

        @JvmStatic
        fun clearCache(context: Context) = clearApiCache(context)

        @JvmStatic
        fun loadVectorDrawable(context: Context, id: Int): Drawable? = getDrawable(context, id)

        @JvmStatic
        fun resolveThemeBoolean(context: Context, attr: Int, defaultValue: Boolean): Boolean = resolveBoolean(context, attr, defaultValue)

        @JvmStatic
        fun resolveThemeValue(context: Context, attr: Int): TypedValue? = resolveAttribute(context, attr)

        @JvmStatic
        fun throwIfFailure(value: Any?) = throwOnFailure(value)

        @JvmStatic
        fun wrapFailure(exception: Throwable): Failure = createFailure(exception)

        @JvmStatic
        fun estimateEtaSeconds(active: Boolean, hasGps: Boolean, remainingMeters: Double, totalMeters: Double, track: training.TrackingSample): Long? =
            RelayHelpers.estimateEtaSeconds(active, hasGps, remainingMeters, totalMeters, track)

        // Field header: the id in the low 16 bits, the size in the high 16 bits.
        @JvmStatic
        fun writeHeader(parcel: Parcel, id: Int, size: Int) {
            // The id must fit in 16 bits, or it spills into the size half. Example: id 3 and size
            // 8 give 3 or 0x80000 = 0x00080003.
            parcel.writeInt(id or (size shl 16))
        }

        /**
         * Writes the id with all sixteen high bits set, meaning the size follows in a separate
         * int. It then writes a zero placeholder for that size. The returned position is where the
         * payload starts, and it must be passed to finishObjectHeader after the payload is
         * written.
         */
        @JvmStatic
        fun beginObjectHeader(parcel: Parcel, id: Int): Int {
            parcel.writeInt(id or -0x10000)
            parcel.writeInt(0)
            return parcel.dataPosition()
        }

        @JvmStatic
        fun finishObjectHeader(parcel: Parcel, start: Int) {
            // Measures the payload length from the start position to the current position.
            val end = parcel.dataPosition()
            // Steps back over the four-byte placeholder written by beginObjectHeader and
            // overwrites it with the length. It then returns to the end so later writes append.
            // Example: start 16 and end 40 write 24 at position 12.
            parcel.setDataPosition(start - 4)
            parcel.writeInt(end - start)
            parcel.setDataPosition(end)
        }

        @JvmStatic
        fun formatMonthDay(millis: Long, locale: Locale): String =
            G_2.b("MMMd", locale).format(Date(millis))

        /**
         * From API 34 the typed BundleCompat lookup is used. On older releases the value is read
         * untyped and returned only if it is an ActivityResult. A missing key or a value of
         * another type gives null on both paths.
         */
        @JvmStatic
        fun getActivityResult(bundle: Bundle, key: String): Any? {
            if (Build.VERSION.SDK_INT >= 34) {
                return BundleApi34.getParcelable(bundle, key, ActivityResult::class.java)
            }
            val type = ActivityResult::class.java
            val parcelable = bundle.getParcelable<Parcelable>(key)
            return if (!type.isInstance(parcelable)) null else parcelable
        }

        @JvmStatic
        fun formatYearMonthDay(millis: Long, locale: Locale): String =
            G_2.b("yMMMd", locale).format(Date(millis))

        /**
         * Accepts only payloads that pass isIndoorExperience. A live exhibition is enough on its
         * own. Otherwise it applies the same adventure conditions that renderIndoorCard uses for
         * resumedAdventure.
         */
        @JvmStatic
        fun isStandaloneExperience(payload: JSONObject?): Boolean {
            if (!isIndoorExperience(payload)) return false
            // Safe to force: isIndoorExperience already returned false for a null payload or a
            // missing indoorExperience object.
            val indoor = payload!!.getJSONObject("indoorExperience")
            if (indoor.optBoolean("liveExhibition")) return true
            val arcade = indoor.optJSONObject("arcade") ?: return false
            val rivalry = indoor.optJSONObject("rivalry") ?: return false
            // Both arcade and rivalry must be flagged virtual-only and the rivalry simulated.
            // Their epochs must match and be neither blank nor "uninitialized", the rivalry
            // machine must equal the experience machine, and the arcade variant must be one of the
            // two listed.
            return indoor.optString("mode") == "adventure" &&
                arcade.optBoolean("virtualOnly") && rivalry.optBoolean("virtualOnly") &&
                rivalry.optBoolean("simulated") &&
                run {
                    val epoch = arcade.optString("epoch")
                    epoch.isNotBlank() && epoch != "uninitialized" &&
                        epoch == rivalry.optString("epoch") &&
                        rivalry.optString("machine") == indoor.optString("machine") &&
                        arcade.optString("variant") in setOf("classic", "rower_rpg")
                }
        }

        // A UTF-8 continuation byte lies in -128..-65.
        @JvmStatic
        fun isNotContinuationByte(value: Byte): Boolean = value > -65

        @JvmStatic
        fun isActive(): Boolean = SupportFlags.active

        @JvmStatic
        fun isNearAny(point: RoutePoint, anchors: List<RoutePoint>): Boolean {
            // Stops at the first anchor within 500 m inclusive. An empty anchor list always gives
            // false.
            for (anchor in anchors) {
                if (GeoDistance.meters(
                        doubleArrayOf(point.latitude, point.longitude),
                        doubleArrayOf(anchor.latitude, anchor.longitude),
                    ) <= 500.0
                ) {
                    return true
                }
            }
            return false
        }

        // First and last valid point of each route, or empty when either route has fewer than two.
        @JvmStatic
        fun endpoints(first: List<RoutePoint>, second: List<RoutePoint>): List<RoutePoint> {
            var secondStart: RoutePoint? = null
            var firstStart: RoutePoint? = null
            var firstEnd: RoutePoint? = null
            for (point in first) {
                if (isValidPoint(point)) {
                    if (firstStart == null) {
                        firstStart = point
                    }
                    firstEnd = point
                }
            }
            // The identity check means a route whose only valid point is a single object counts as
            // having fewer than two points. The second route is scanned only when the first route
            // qualifies.
            if (firstStart != null && firstStart !== firstEnd) {
                val result = ArrayList<RoutePoint>(4)
                result.add(firstStart)
                result.add(firstEnd!!)
                var secondEnd: RoutePoint? = null
                for (point in second) {
                    if (isValidPoint(point)) {
                        if (secondStart == null) {
                            secondStart = point
                        }
                        secondEnd = point
                    }
                }
                if (secondStart != null && secondStart !== secondEnd) {
                    result.add(secondStart)
                    result.add(secondEnd!!)
                    // The result order is first start, first end, second start, second end.
                    return result
                }
                return Collections.emptyList()
            }
            return Collections.emptyList()
        }

        @JvmStatic
        fun cacheApiResponse(context: Context, key: String, value: String?) {
            // Mode 0 is MODE_PRIVATE. The value and a wall-clock timestamp under key + "_ts" are
            // written in one asynchronous apply. A null value removes the entry, as
            // SharedPreferences documents for putString.
            context.applicationContext.getSharedPreferences("fpsr_api_cache", 0).edit().putString(key, value)
                .putLong(key + "_ts", System.currentTimeMillis()).apply()
        }

        /**
         * Draws the game HUD. When resumedAdventure is false, arcade and rivalry stay null, so
         * every statistic they feed prints "--" and the status line falls back to the ready
         * prompt. Throws if PNG encoding fails or the encoded image exceeds 32 KiB.
         */
        @JvmStatic
        @Throws(NoSuchAlgorithmException::class, JSONException::class)
        internal fun renderAcceptedGameImage(
            payload: JSONObject,
            resumedAdventure: Boolean,
            advanced: Boolean,
        ): EncodedImage {
            val experience = payload.getJSONObject("indoorExperience")
            val arcade = if (resumedAdventure) experience.optJSONObject("arcade") else null
            val rivalry = if (resumedAdventure) experience.optJSONObject("rivalry") else null
            val rowing = experience.optString("machine") == "rowing"
            val space = experience.optString("theme") == "galaxy"
            val epic = rowing && arcade?.optString("variant") == "rower_rpg"
            // The bitmap is 448x222, or 480x352 in advanced mode. It is recycled in the finally
            // block whether drawing succeeds or throws.
            val bitmap = Bitmap.createBitmap(if (advanced) 480 else 448, if (advanced) 352 else 222, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(bitmap)
                // These factors map the 448x222 design space onto the larger bitmap: 448 x
                // 1.0714285 = 480, and 222 x 1.5855856 = 352. Because of this, every coordinate
                // below is written in design units.
                val scaleX = if (advanced) 1.0714285f else 1f
                val scaleY = if (advanced) 1.5855856f else 1f
                canvas.scale(scaleX, scaleY)
                // This one Paint is shared by all drawing in this method. The text helpers leave
                // it in STROKE style with their own alpha, so each section sets its alpha again
                // before drawing.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(64, 255, 94)
                    alpha = 185
                    strokeWidth = 1.6f
                    style = Paint.Style.STROKE
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                }
                val title = localizeText(
                    if (space) "银河" else if (rowing) "河道" else "森林",
                    if (space) "GALAXY" else if (rowing) "RIVER" else "FOREST", experience,
                )
                // The RPG layout applies only to rowing with the rower_rpg variant.
                val mode = if (epic) "$title · RPG" else "$title · ${localizeText("模拟追赶", "SIM RACE", experience)}"
                drawScaledText(paint, canvas, scaleX, scaleY, mode, 224f, 11f, 10f, true)
                // Only whole numbers from 1 to 4 are shown. For example, 2.5 or 5 displays "--/4".
                val position = optDoubleInRange(rivalry, "virtualPosition", 1.0, 4.0)?.takeIf { it % 1.0 == 0.0 }?.toInt()
                drawScaledText(paint, canvas, scaleX, scaleY, localizeText("模拟位次", "SIM POSITION", experience), 10f, 31f)
                drawScaledText(paint, canvas, scaleX, scaleY, position?.let { "$it/4" } ?: "--/4", 13f, 51f, 16f)
                drawScaledText(
                    paint, canvas, scaleX, scaleY,
                    localizeText("超越", "PASSES", experience) + " " + formatIntValue("overtakeSequence", rivalry),
                    10f, 70f,
                )
                drawScaledText(paint, canvas, scaleX, scaleY, localizeText("仅虚拟进度", "VIRTUAL ONLY", experience), 10f, 88f, 8f)
                if (experience.optBoolean("liveExhibition")) {
                    // Accepts 0 to 90 and truncates toward zero, so 12.7 shows as "12s".
                    val seconds = optDoubleInRange(experience, "remainingSeconds", 0.0, 90.0)?.toInt()
                    drawScaledText(paint, canvas, scaleX, scaleY, seconds?.let { "${it}s" } ?: "--s", 10f, 124f, 13f)
                }
                val playerProgress = optDoubleValue("playerProgress", rivalry) ?: 0.0
                // Advances the road markers one eighth for every 3 progress units, wrapping after
                // 8 steps. Example: playerProgress 31 gives floor(10.33) = 10, then 10 % 8 = 2,
                // then 2 / 8 = 0.25.
                val progress = (floor(playerProgress / 3.0).toLong() % 8L) / 8f
                paint.alpha = 155
                // The two converging road edges start near the horizon. In advanced mode they run
                // to the bitmap's bottom corners, because 222 design units scale to 352 pixels.
                canvas.drawLine(198f, 19f, if (advanced) 0f else 103f, if (advanced) 222f else 126f, paint)
                canvas.drawLine(250f, 19f, if (advanced) 448f else 345f, if (advanced) 222f else 126f, paint)
                repeat(5) { index ->
                    val ratio = (index + progress) / 5f
                    // Squaring the ratio bunches the markers toward the horizon. Example: index 2
                    // with progress 0.25 gives ratio 0.45, and y = 0.2025 x 102 + 21 ≈ 41.7 in
                    // normal mode.
                    val y = ratio * ratio * (if (advanced) 201f else 102f) + 21f
                    val spread = 94f * ratio + 27f
                    if (rowing) {
                        val left = 224f - spread
                        val top = y - 2f
                        canvas.drawLine(left + 8f, y, left + 24f, top, paint)
                        val right = spread + 224f
                        canvas.drawLine(right - 24f, top, right - 8f, y, paint)
                    } else if (!space) {
                        for (side in intArrayOf(-1, 1)) {
                            val x = (spread + 8f) * side + 224f
                            val height = 12f * ratio + 6f
                            val halfWidth = height * 0.4f
                            val tip = y - height
                            canvas.drawLine(x - halfWidth, y, x, tip, paint)
                            canvas.drawLine(x, tip, x + halfWidth, y, paint)
                        }
                    } else {
                        val end = y + 4f
                        val limit = if (advanced) 222f else 127f
                        // The space theme draws a short centre dash that is clipped at the road's
                        // bottom limit.
                        canvas.drawLine(224f, y, 224f, if (end > limit) limit else end, paint)
                    }
                }
                // Fixed positions for small plus-shaped stars, drawn only for the space theme.
                if (space) listOf(
                    119f to 24f, 163f to 34f, 288f to 24f, 328f to 44f, 301f to 63f,
                ).forEach { (x, y) ->
                    canvas.drawLine(x - 2f, y, x + 2f, y, paint)
                    canvas.drawLine(x, y - 2f, x, y + 2f, paint)
                }
                val riders = rivalry?.optJSONArray("riders")
                val drawnLanes = HashSet<Int>()
                // Draws at most three riders. A rider is skipped if it is missing, its lane is not
                // a whole number from 0 to 2, it is not simulated, its lane was already drawn (a
                // duplicate add returns false), or its gap is missing.
                repeat(minOf(3, riders?.length() ?: 0)) { index ->
                    val rider = riders?.optJSONObject(index) ?: return@repeat
                    val lane = optDoubleInRange(rider, "lane", 0.0, 2.0)
                        ?.takeIf { it % 1.0 == 0.0 }?.toInt() ?: return@repeat
                    if (!rider.optBoolean("simulated") || !drawnLanes.add(lane)) return@repeat
                    val gap = optDoubleInRange(rider, "gap", -1e12, 1e12) ?: return@repeat
                    // Maps the gap to a depth from 0.08 to 1: a gap of 70 or more sits near the
                    // horizon, and -8 or less sits at the front. Example: gap 31 gives depth 0.5.
                    // Lane 0 then lands at x = 224 - 39.5 = 184.5 and y = 0.25 x 91 + 27 = 49.75,
                    // drawn at scale 0.675.
                    val depth = (((70.0 - gap) / 78.0).coerceIn(.08, 1.0)).toFloat()
                    drawRiderMarker(
                        canvas, scaleX, scaleY, paint, rowing,
                        rivalry, (43f * depth + 18f) * (lane - 1) + 224f, depth * depth * 91f + 27f, depth * 0.45f + 0.45f,
                        listOf("E", "S", "Q")[lane],
                    )
                }
                // The player marker is always drawn last, at a fixed front-centre spot, so it sits
                // above the rivals.
                drawRiderMarker(
                    canvas, scaleX, scaleY, paint, rowing, rivalry, 224f, 127f, 0.8f,
                    localizeText("你", "YOU", experience),
                )
                if (epic) {
                    drawScaledText(
                        paint, canvas, scaleX, scaleY,
                        localizeText("击破", "CLEARS", experience) + " " + formatIntValue("kills", arcade), 351f, 31f,
                    )
                    drawScaledText(
                        paint, canvas, scaleX, scaleY,
                        localizeText("连击", "COMBO", experience) + " " + formatIntValue("combo", arcade), 351f, 49f,
                    )
                    // The level must be a whole number from 0 to 999, or it prints "--".
                    drawScaledText(paint, canvas, scaleX, scaleY, "LV " + formatIntOrDash(arcade, "level", 999), 351f, 67f)
                    drawScaledText(paint, canvas, scaleX, scaleY, "XP " + formatIntValue("xp", arcade), 351f, 84f, 8f)
                    val hp = optDoubleInRange(arcade, "targetHp", 0.0, 999.0)
                    val maxHp = optDoubleInRange(arcade, "targetMaxHp", 1.0, 999.0)
                    paint.alpha = 190
                    canvas.drawCircle(386f, 111f, 13f, paint)
                    canvas.drawLine(369f, 111f, 403f, 111f, paint)
                    canvas.drawLine(386f, 94f, 386f, 128f, paint)
                    // The HP text appears only when both values are in range and hp does not
                    // exceed maxHp. The CLEAR rectangle first makes the crosshair pixels behind
                    // the text transparent.
                    if (hp != null && maxHp != null && hp <= maxHp) {
                        val cutout = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
                        canvas.drawRect(374f, 104f, 398f, 117f, cutout)
                        drawScaledText(paint, canvas, scaleX, scaleY, "${hp.toInt()}/${maxHp.toInt()}", 386f, 114f, 8f, true)
                    }
                } else {
                    drawScaledText(paint, canvas, scaleX, scaleY, localizeText("连击", "COMBO", experience), 351f, 32f)
                    drawScaledText(paint, canvas, scaleX, scaleY, formatIntValue("combo", arcade), 355f, 53f, 16f)
                    drawScaledText(
                        paint, canvas, scaleX, scaleY,
                        localizeText("发射", "SHOTS", experience) + " " + formatIntValue("shotsTotal", arcade), 351f, 74f,
                    )
                }
                val state = arcade?.optString("state")
                // opt(...) == true matches only a JSON boolean, so a string "true" does not count.
                // Both deltas must be present and exactly zero.
                val notCountingAfterStart = epic && state == "waiting" && experience.opt("telemetryFresh") == true &&
                    experience.opt("movementConfirmed") == true && optDoubleValue("shotsDelta", arcade) == 0.0 &&
                    optDoubleValue("fireRate", arcade) == 0.0
                val paused = payload.optBoolean("paused") || state == "paused"
                // Priority order: paused first, then the arcade state when resumed with telemetry
                // not marked false, then the ready prompt for the machine. A missing
                // telemetryFresh key yields null, which passes the != false test.
                val status = if (paused) {
                    localizeText("已暂停", "PAUSED", experience)
                } else if (resumedAdventure && experience.opt("telemetryFresh") != false) {
                    when {
                        state == "suspended" -> localizeText("已暂停", "PAUSED", experience)
                        notCountingAfterStart -> localizeText("划桨中", "ROWING", experience)
                        state == "waiting" -> if (rowing) localizeText("开始划桨", "READY TO ROW", experience) else localizeText("等待骑行", "READY TO RIDE", experience)
                        // Resting, or active without confirmed movement, shows no status text.
                        state == "resting" || (state == "active" && experience.opt("movementConfirmed") == false) -> ""
                        state == "active" -> localizeText("手机实时同步 · 模拟对手", "PHONE LIVE · SIMULATED RIVALS", experience)
                        else -> if (rowing) localizeText("开始划桨", "READY TO ROW", experience) else localizeText("等待骑行", "READY TO RIDE", experience)
                    }
                } else if (rowing) localizeText("开始划桨", "READY TO ROW", experience) else localizeText("等待骑行", "READY TO RIDE", experience)
                drawScaledText(paint, canvas, scaleX, scaleY, status, 224f, 142f, 8f, true)
                // The quality argument has no effect for lossless PNG. check throws
                // IllegalStateException if compression reports failure.
                val png = ByteArrayOutputStream().use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                    output.toByteArray()
                }
                // Throws IllegalArgumentException when the PNG is larger than 32768 bytes.
                require(png.size <= 32 * 1024)
                // Java formats a negative Byte with %x as its unsigned value, so every byte gives
                // two lowercase digits and the digest is 64 characters.
                val sha = MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) }
                return EncodedImage(Base64.encodeToString(png, Base64.NO_WRAP), sha, false)
            } finally {
                bitmap.recycle()
            }
        }

        @JvmStatic
        fun drawRiderMarker(
            canvas: Canvas,
            scaleX: Float,
            scaleY: Float,
            paint: Paint,
            rowing: Boolean,
            rivalry: JSONObject?,
            x: Float,
            y: Float,
            scale: Float,
            label: String,
        ) {
            // Save and restore keep the marker's translate and scale from affecting later drawing.
            canvas.save()
            canvas.translate(x, y)
            // Multiplying the vertical scale by scaleX/scaleY cancels the canvas's uneven scale:
            // the net scale becomes scale x scaleX on both axes, so icons keep their proportions
            // in advanced mode.
            canvas.scale(scale, scale * scaleX / scaleY)
            paint.alpha = 220
            // The rivalry's activeMillis drives the animation phase. When it is missing or out of
            // range, 0 is used.
            if (rowing) drawRowerIcon(canvas, paint, optDoubleValue("activeMillis", rivalry)?.toLong() ?: 0L)
            else drawCyclistIcon(canvas, paint, optDoubleValue("activeMillis", rivalry)?.toLong() ?: 0L)
            canvas.restore()
            // The label sits above the icon. The offset (19 for rowers, 14 for cyclists) gets the
            // same aspect correction as the icon.
            drawScaledText(paint, canvas, scaleX, scaleY, label, x, y - (if (rowing) 19f else 14f) * scale * scaleX / scaleY, 8f, true)
        }

        @JvmStatic
        fun localizeText(zh: String, en: String, payload: JSONObject): String =
            LocalizedText.str(payload.optString("language", "zh"), zh, en)

        /**
         * Accepts only JSON numbers, so a numeric string such as "3" is rejected. NaN and
         * infinities are rejected. Both bounds are inclusive, and a null source gives null.
         */
        @JvmStatic
        fun optDoubleInRange(source: JSONObject?, key: String, minimum: Double, maximum: Double): Double? =
            (source?.opt(key) as? Number)?.toDouble()?.takeIf(Double::isFinite)?.takeIf { it in minimum..maximum }

        @JvmStatic
        fun optDoubleValue(key: String, source: JSONObject?): Double? =
            optDoubleInRange(source, key, 0.0, 1_000_000_000_000.0)

        // Draws in unscaled pixels on a canvas that was scaled by scaleX/scaleY.
        @JvmStatic
        fun drawScaledText(
            paint: Paint, canvas: Canvas, scaleX: Float, scaleY: Float,
            text: String, x: Float, y: Float, size: Float = 9f, center: Boolean = false,
        ) {
            // Switches to FILL for glyphs and back to STROKE afterwards. Alpha stays at 225 after
            // the call.
            paint.style = Paint.Style.FILL
            paint.textSize = size
            paint.alpha = 225
            canvas.save()
            // Undoes the canvas scale so text is drawn in true pixels and not stretched. The
            // anchor point is then scaled by hand: x 224 with scaleX 1.0714285 lands at 240.
            canvas.scale(1f / scaleX, 1f / scaleY)
            val targetX = x * scaleX
            canvas.drawText(text, if (center) targetX - paint.measureText(text) / 2f else targetX, y * scaleY, paint)
            canvas.restore()
            paint.style = Paint.Style.STROKE
        }

        @JvmStatic
        fun formatIntOrDash(source: JSONObject?, key: String, maximum: Int): String =
            optDoubleInRange(source, key, 0.0, maximum.toDouble())?.takeIf { it % 1.0 == 0.0 }?.toLong()?.toString() ?: "--"

        @JvmStatic
        fun isIndoorExperience(payload: JSONObject?): Boolean {
            if (payload == null) return false
            val activity = payload.optString("activityType")
            val indoor = payload.optJSONObject("indoorExperience") ?: return false
            // The activity must be cycling or rowing and equal the machine. The mode must be
            // dynamic or adventure, unless a live exhibition is flagged.
            return activity in setOf("cycling", "rowing") &&
                indoor.optString("machine") == activity &&
                (indoor.optString("mode") in setOf("dynamic", "adventure") || indoor.optBoolean("liveExhibition"))
        }

        @JvmStatic
        fun formatIntValue(key: String, source: JSONObject?): String =
            formatIntOrDash(source, key, 999999)

        @JvmStatic
        fun sanitizeAltitude(value: Double?): Double? =
            if (value == null || !value.isFinite() || !(value >= -500.0) || !(value <= 10000.0)) null else value

        @JvmStatic
        @Throws(NoSuchAlgorithmException::class, JSONException::class)
        internal fun renderIndoorCard(payload: JSONObject?, advanced: Boolean): EncodedImage {
            // Throws IllegalArgumentException for a payload that is not an indoor experience. This
            // also makes the later force-unwrap and getJSONObject safe.
            require(isIndoorExperience(payload))
            val experience = payload!!.getJSONObject("indoorExperience")
            val arcade = experience.optJSONObject("arcade")
            val rivalry = experience.optJSONObject("rivalry")
            // Uses the same conditions as isStandaloneExperience. When they hold, or a live
            // exhibition is flagged, the game image is rendered instead of this card.
            val resumedAdventure =
                experience.optString("mode") == "adventure" &&
                    arcade != null && rivalry != null &&
                    arcade.optBoolean("virtualOnly") && rivalry.optBoolean("virtualOnly") &&
                    rivalry.optBoolean("simulated") &&
                    run {
                        val epoch = arcade.optString("epoch")
                        epoch.isNotBlank() && epoch != "uninitialized" &&
                            epoch == rivalry.optString("epoch") &&
                            rivalry.optString("machine") == experience.optString("machine") &&
                            arcade.optString("variant") in setOf("classic", "rower_rpg")
                    }
            if (experience.optBoolean("liveExhibition") || resumedAdventure) return renderAcceptedGameImage(
                payload,
                resumedAdventure,
                advanced,
            )
            val rowing = experience.optString("machine") == "rowing"
            val progress = experience.optDouble("progressMeters", 0.0)
                .takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
            // Steps one eighth for every 2 metres and wraps after 8 steps. Example: 9 m gives
            // floor(4.5) = 4, then 4 % 8 = 4, then 0.5. This card is drawn unscaled at 448x222.
            val frame = (floor(progress / 2.0).toLong() % 8L).toInt() / 8f
            val bitmap = Bitmap.createBitmap(448, 222, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(bitmap)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(64, 255, 94)
                    alpha = 160
                    strokeWidth = 1.7f
                    style = Paint.Style.STROKE
                    strokeJoin = Paint.Join.ROUND
                    strokeCap = Paint.Cap.ROUND
                }
                val centerX = 224f
                canvas.drawLine(centerX - 18f, 16f, centerX - 118f, 121f, paint)
                canvas.drawLine(18f + centerX, 16f, 118f + centerX, 121f, paint)
                repeat(5) { index ->
                    val ratio = (index + frame) / 5f
                    val y = ratio * ratio * 101f + 19f
                    val spread = 100f * ratio + 20f
                    // Rowing draws bank strokes and buoys. Other machines draw a centre dash plus
                    // triangular trees on both sides, each growing with ratio.
                    if (rowing) {
                        paint.alpha = 100
                        val left = centerX - spread
                        val top = y - 3f
                        canvas.drawLine(left + 8f, y, left + 24f, top, paint)
                        val right = centerX + spread
                        canvas.drawLine(right - 24f, top, right - 8f, y, paint)
                        paint.alpha = 180
                        for (side in intArrayOf(-1, 1)) {
                            canvas.drawCircle((5f + spread) * side + centerX, y, ratio * 3f + 1.5f, paint)
                        }
                    } else {
                        val postBottom = 3f + y
                        val lineEnd = 7f * ratio + postBottom
                        canvas.drawLine(centerX, y, centerX, if (lineEnd > 123f) 123f else lineEnd, paint)
                        for (side in intArrayOf(-1, 1)) {
                            val hubX = (14f + spread) * side + centerX
                            val radius = 17f * ratio + 5f
                            val halfWidth = radius * 0.4f
                            val baseY = y - radius * 0.2f
                            val path = Path().apply {
                                moveTo(hubX, y - radius)
                                lineTo(hubX - halfWidth, baseY)
                                lineTo(halfWidth + hubX, baseY)
                                close()
                            }
                            canvas.drawPath(path, paint)
                            canvas.drawLine(hubX, baseY, hubX, postBottom, paint)
                        }
                    }
                }
                if (experience.optString("mode") == "adventure") {
                    val stageKeys = if (rowing) setOf("rower_buoys", "rower_overtake", "rower_wave") else setOf("bike_collect", "bike_overtake", "bike_chase")
                    // An unknown or missing challenge key falls back to the first stage for the
                    // machine.
                    val key = experience.optString("challenge").takeIf { it in stageKeys } ?: if (rowing) "rower_buoys" else "bike_collect"
                    val challengeProgress = experience.optDouble("challengeProgress", 0.0)
                        .takeIf { !it.isInfinite() && !it.isNaN() }?.coerceIn(0.0, 1.0)?.toFloat() ?: 0f
                    val collectedCount = optRangedDouble(experience, "collectedCount", 0.0, 3.0)?.takeIf { it % 1.0 == 0.0 }?.toInt()
                    // When no explicit count is given, it is derived from progress. Example: 0.7 x
                    // 3 = 2.1 gives 2 collected.
                    val collected = collectedCount
                        ?: floor((challengeProgress * 3).toDouble()).toFloat().toInt().coerceIn(0, 3)
                    val pickupProgress = optRangedDouble(experience, "pickupProgress", 0.0, 1.0)?.toFloat()
                    val pickup = pickupProgress ?: challengeProgress
                    val rivalGap = optRangedDouble(experience, "rivalGapMeters", 0.0, 36.0)
                    val pursuerGap = optRangedDouble(experience, "pursuerGapMeters", 0.0, 26.0)
                    val recovering = experience.optString("challengeStatus") == "recovering" && key in setOf("bike_chase", "rower_wave")
                    val completed = experience.optString("stageOutcome") == "succeeded"
                    val recoverySeconds = optRangedDouble(experience, "recoveryRemainingSeconds", 0.0, 10.0)?.takeIf { it % 1.0 == 0.0 }?.toInt()
                    // When stageIndex is absent, the position of the key in stageKeys is used. For
                    // set literals this follows declaration order.
                    val stageIndex = (optRangedDouble(experience, "stageIndex", 0.0, 2.0)?.takeIf { it % 1.0 == 0.0 }?.toInt()
                        ?: stageKeys.indexOf(key).coerceIn(0, 2))
                    val stageSeconds = optRangedDouble(experience, "challengeRemainingSeconds", 0.0, 180.0)?.takeIf { it % 1.0 == 0.0 }?.toInt()
                    // Draws three stage dots: the current one filled, earlier ones ticked, and
                    // later ones dimmed.
                    repeat(3) { index ->
                        paint.style = if (index == stageIndex) Paint.Style.FILL else Paint.Style.STROKE
                        paint.alpha = if (index > stageIndex) 110 else 220
                        val left = index * 27f
                        val x = left + 27f
                        canvas.drawCircle(x, 104f, 4f, paint)
                        if (index < stageIndex) {
                            canvas.drawLine(left + 24f, 104f, x, 107f, paint)
                            canvas.drawLine(x, 107f, left + 32f, 100f, paint)
                        }
                    }
                    val language = experience.optString("language", "zh")
                    drawCenteredText(paint, canvas, LocalizedText.format(language, "stage", stageIndex + 1), 54f, 125f, 9f)
                    drawCenteredText(paint, canvas, localizeLabel("本关剩余", "STAGE LEFT", experience), 392f, 92f, 9f)
                    // Example: 125 seconds shows "2:05". Locale.ROOT keeps ASCII digits.
                    val stageLabel = stageSeconds?.let { "%d:%02d".format(Locale.ROOT, it / 60, it % 60) } ?: "--:--"
                    drawCenteredText(paint, canvas, stageLabel, 392f, 116f, 18f)
                    paint.alpha = 220
                    // Each branch draws its own graphic and yields a value from 0 to 1 for the
                    // progress bar. Unknown keys use challengeProgress.
                    val barProgress = when (key) {
                        "bike_collect", "rower_buoys" -> {
                            drawTopLabel(localizeLabel(if (rowing) "浮标" else "道具", if (rowing) "BUOYS" else "PICKUPS", experience), paint, canvas)
                            repeat(3) { index ->
                                paint.alpha = if (index < collected) 240 else 130
                                paint.style = if (index < collected) Paint.Style.FILL else Paint.Style.STROKE
                                canvas.drawCircle(index * 27f + 27f, 46f, 5f, paint)
                            }
                            drawCenteredText(paint, canvas, "$collected/3", 54f, 72f, 16f)
                            drawCenteredText(
                                paint, canvas,
                                localizeLabel(if (completed) "本关完成" else "保持节奏", if (completed) "STAGE CLEARED" else "KEEP RHYTHM", experience),
                                392f, 45f, 9f,
                            )
                            // With neither an explicit count nor an explicit pickup value, the bar
                            // follows challengeProgress. Otherwise it is (collected + pickup) / 3:
                            // for example, 1 collected with pickup 0.5 gives 0.5.
                            val closeness = if (collectedCount == null && pickupProgress == null) challengeProgress
                            else ((collected + pickup) / 3f).coerceIn(0f, 1f)
                            // The target marker moves down and grows as pickup rises. Example:
                            // pickup 0.5 gives y 70.5 and radius 6.
                            val markerY = 91f * pickup + 25f
                            val markerRadius = pickup * 6f + 3f
                            paint.style = Paint.Style.STROKE
                            paint.alpha = 220
                            // No target is drawn once all three items are collected.
                            if (collected < 3 && rowing) {
                                val right = markerRadius + centerX
                                canvas.drawOval(centerX - markerRadius, markerY - markerRadius, right, markerY + markerRadius, paint)
                                val mastTop = markerY - 2.5f * markerRadius
                                canvas.drawLine(centerX, mastTop, centerX, markerY, paint)
                                canvas.drawLine(centerX, mastTop, right, markerY - markerRadius * 1.7f, paint)
                            } else if (collected < 3) {
                                val marker = Path().apply {
                                    moveTo(centerX, markerY - markerRadius)
                                    lineTo(markerRadius + centerX, markerY)
                                    lineTo(centerX, markerY + markerRadius)
                                    lineTo(centerX - markerRadius, markerY)
                                    close()
                                }
                                canvas.drawPath(marker, paint)
                            }
                            closeness
                        }
                        "bike_overtake", "rower_overtake" -> {
                            // A gap of 36 m places the rival at the far point and 0 m at the
                            // front. The bar counts only the last 18 m: gap 18 gives closeness 0,
                            // and gap 0 gives 1.
                            val relative = rivalGap?.let { (1.0 - it / 36.0).toFloat() } ?: challengeProgress
                            val closeness = rivalGap?.let { (1.0 - it / 18.0).toFloat().coerceIn(0f, 1f) } ?: challengeProgress
                            drawCenteredText(paint, canvas, localizeLabel("超越对手", "OVERTAKE", experience), 54f, 34f, 9f)
                            // Without a measured gap, the label estimates it as (1 -
                            // challengeProgress) x 18 m.
                            drawDistanceLabel(completed, experience, paint, canvas, localizeLabel("前方对手", "RIVAL AHEAD", experience), rivalGap, (1.0 - challengeProgress) * 18)
                            canvas.save()
                            // The rival icon slides right and down and grows (scale 0.45 to 1.2)
                            // as it gets closer.
                            canvas.translate(39f * relative + 224f, 99f * relative + 27f)
                            val iconScale = relative * 0.75f + 0.45f
                            canvas.scale(iconScale, iconScale)
                            if (rowing) drawRowerIcon(canvas, paint, experience.optLong("planActiveMillis", 0L)) else drawCyclistIcon(canvas, paint, experience.optLong("planActiveMillis", 0L))
                            canvas.restore()
                            closeness
                        }
                        "rower_wave" -> {
                            // A larger pursuer gap raises the wave toward the horizon. The bar
                            // fills from 8 m (empty) to 26 m (full).
                            val relative = pursuerGap?.let { (it / 26.0).toFloat() } ?: challengeProgress
                            val closeness = pursuerGap?.let { ((it - 8.0) / 18.0).toFloat().coerceIn(0f, 1f) } ?: challengeProgress
                            drawCenteredText(paint, canvas, localizeLabel("追浪挑战", "WAVE CHASE", experience), 54f, 34f, 9f)
                            drawDistanceLabel(completed, experience, paint, canvas, localizeLabel("安全距离", "SAFE MARGIN", experience), pursuerGap, challengeProgress * 18f + 8.0)
                            val baseY = 115f - 66f * relative
                            val amp = 10f - relative * 5f
                            repeat(2) { row ->
                                val offset = row * 8f
                                val lineY = baseY + offset
                                val path = Path().apply { moveTo(188f, lineY) }
                                repeat(4) { segment ->
                                    val startX = segment * 18f + 188f
                                    path.quadTo(startX + 5f, baseY - amp + offset, startX + 9f, lineY)
                                    path.quadTo(14f + startX, 0.3f * amp + baseY + offset, startX + 18f, lineY)
                                }
                                canvas.drawPath(path, paint)
                            }
                            closeness
                        }
                        "bike_chase" -> {
                            val relative = pursuerGap?.let { (it / 26.0).toFloat() } ?: challengeProgress
                            val closeness = pursuerGap?.let { ((it - 8.0) / 18.0).toFloat().coerceIn(0f, 1f) } ?: challengeProgress
                            drawCenteredText(paint, canvas, localizeLabel("萌怪追逐", "MONSTER CHASE", experience), 54f, 34f, 9f)
                            drawDistanceLabel(completed, experience, paint, canvas, localizeLabel("安全距离", "SAFE MARGIN", experience), pursuerGap, challengeProgress * 18f + 8.0)
                            // The chase creature uses the same gap mapping. It moves up and
                            // shrinks from radius 11 to 6 as the safe gap grows to 26 m.
                            val y = 113f - 65f * relative
                            val radius = 11f - relative * 5f
                            canvas.drawCircle(centerX, y, radius, paint)
                            canvas.drawLine(centerX - radius * .8f, y - radius * .5f, centerX - radius, y - radius * 1.4f, paint)
                            canvas.drawLine(radius * .8f + centerX, y - radius * .5f, radius + centerX, y - radius * 1.4f, paint)
                            canvas.drawCircle(centerX - radius * .35f, y - radius * .15f, 1.2f, paint)
                            canvas.drawCircle(radius * .35f + centerX, y - radius * .15f, 1.2f, paint)
                            canvas.drawLine(centerX - radius * .3f, radius * .4f + y, radius * .3f + centerX, radius * .4f + y, paint)
                            closeness
                        }
                        else -> challengeProgress
                    }
                    paint.alpha = 150
                    // A 100 px track from 174 to 274, with the filled part drawn over it at
                    // barProgress x 100.
                    canvas.drawLine(174f, 130f, 274f, 130f, paint)
                    paint.alpha = 240
                    canvas.drawLine(174f, 130f, barProgress * 100f + 174f, 130f, paint)
                    val completedChallenge = experience.optString("completedChallengeKey")
                    // The recovery overlay takes precedence over the success overlay. It only
                    // appears for the chase and wave stages.
                    if (recovering) {
                        val recoveryPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
                        canvas.drawRect(148f, 58f, 300f, 103f, recoveryPaint)
                        paint.style = Paint.Style.STROKE
                        paint.alpha = 220
                        canvas.drawRoundRect(148f, 58f, 300f, 103f, 5f, 5f, paint)
                        drawCenteredText(paint, canvas, localizeLabel("轻松恢复 · 稍后重试", "RECOVER · RETRY", experience), 224f, 76f, 10f)
                        drawCenteredText(paint, canvas, recoverySeconds?.let { "${it}s" } ?: "--", 224f, 95f, 16f)
                    } else if (experience.optBoolean("successVisible") && experience.optLong("completionSequence", 0L) > 0L && completedChallenge in stageKeys) {
                        val successPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
                        canvas.drawRect(156f, 65f, 294f, 95f, successPaint)
                        paint.style = Paint.Style.STROKE
                        paint.alpha = 240
                        canvas.drawRoundRect(156f, 65f, 294f, 95f, 5f, 5f, paint)
                        canvas.drawLine(164f, 80f, 169f, 85f, paint)
                        canvas.drawLine(169f, 85f, 179f, 73f, paint)
                        paint.style = Paint.Style.FILL
                        paint.textSize = 10f
                        canvas.drawText(when (completedChallenge) {
                            "bike_overtake", "rower_overtake" -> localizeLabel("超越成功 +100", "PASSED +100", experience)
                            "rower_buoys", "bike_collect" -> localizeLabel("收集成功 +100", "COLLECTED +100", experience)
                            else -> localizeLabel("逃脱成功 +100", "ESCAPED +100", experience)
                        }, 184f, 83f, paint)
                    }
                }
                paint.style = Paint.Style.FILL
                paint.textSize = 10f
                paint.alpha = 160
                // The chapter loop number is appended to the adventure title only when it is a
                // whole number of at least 1.
                val chapterLoop = optRangedDouble(experience, "chapterLoop", 1.0, 999999.0)?.takeIf { it % 1.0 == 0.0 }?.toInt()
                val header = if (experience.optString("mode") == "adventure") {
                    val title = localizeLabel(if (rowing) "河道探险" else "森林补给赛", if (rowing) "RIVER ADVENTURE" else "FOREST SUPPLY RACE", experience)
                    if (chapterLoop != null) "$title · $chapterLoop" else title
                } else localizeLabel(if (rowing) "虚拟水道" else "虚拟赛道", if (rowing) "VIRTUAL RIVER" else "VIRTUAL ROAD", experience)
                canvas.drawText(header, 224f - paint.measureText(header) / 2f, 11f, paint)
                // Priority order: paused, then disconnected, then stale telemetry or waiting for
                // data, then waiting for effort. Otherwise no status is drawn. telemetryFresh must
                // be the JSON boolean false to count as stale.
                val status = if (payload.optBoolean("paused") || experience.optString("controlStatus") == "paused") localizeLabel("已暂停", "PAUSED", experience) else when {
                    experience.optString("controlStatus") == "disconnected" -> localizeLabel("等待连接", "CONNECT DEVICE", experience)
                    experience.opt("telemetryFresh") == false || experience.optString("controlStatus") == "waiting_data" -> localizeLabel(if (rowing) "开始划桨" else "等待骑行", if (rowing) "READY TO ROW" else "READY TO RIDE", experience)
                    experience.optString("controlStatus") == "waiting_effort" -> localizeLabel(if (rowing) "开始划桨" else "等待骑行", if (rowing) "READY TO ROW" else "READY TO RIDE", experience)
                    else -> null
                }
                if (status != null) {
                    paint.textSize = 9f
                    canvas.drawText(status, 288f, 141f, paint)
                }
                val png = ByteArrayOutputStream().use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                    output.toByteArray()
                }
                // Same limit as the game image: more than 32 KiB of PNG throws
                // IllegalArgumentException.
                require(png.size <= 32 * 1024)
                val sha = MessageDigest.getInstance("SHA-256").digest(png)
                    .joinToString("") { "%02x".format(it) }
                return EncodedImage(Base64.encodeToString(png, Base64.NO_WRAP), sha, false)
            } finally {
                bitmap.recycle()
            }
        }

        // Copies a finished segment (at least two points) into the output under the given segment number.
        @JvmStatic
        fun flushSegment(output: ArrayList<RoutePoint>, pending: ArrayList<RoutePoint>, segment: Int): Boolean {
            // Zero or one pending point is dropped and false is returned, so the caller does not
            // use up a segment number. The caller also clears pending.
            if (pending.size < 2) {
                return false
            }
            for (point in pending) {
                val latitude = point.latitude
                // Altitudes outside -500 to 10000 m become null. Negative timestamps are clamped
                // to 0. Every copied point takes the new segment number.
                val altitude = sanitizeAltitude(point.altitude)
                val timeMillis = max(0L, point.timeMillis)
                val kind = point.kind
                val longitude = point.longitude
                output.add(RoutePoint(latitude, longitude, altitude, timeMillis, segment, kind))
            }
            return true
        }

        @JvmStatic
        fun drawCenteredText(paint: Paint, canvas: Canvas, text: String, x: Float, y: Float, size: Float) {
            paint.style = Paint.Style.FILL
            paint.textSize = size
            paint.alpha = 220
            canvas.drawText(text, x - paint.measureText(text) / 2f, y, paint)
            paint.style = Paint.Style.STROKE
        }

        @JvmStatic
        fun decorateImage(view: ImageView?, decorated: Boolean) {
            if (view == null) {
                return
            }
            // The view tag holds the ImageDecoration and makes the call idempotent: enabling when
            // a tag exists does nothing, and disabling detaches it and clears the tag.
            val tag = view.getTag(2131231313) as ImageDecoration?
            if (!decorated) {
                if (tag != null) {
                    tag.detach()
                    view.setTag(2131231313, null)
                }
                return
            }
            if (tag != null) {
                return
            }
            view.setTag(2131231313, ImageDecoration(view))
            view.setBackgroundResource(2131165334)
            view.backgroundTintList = null
            // Elevation is 3 dp and padding 12 dp on every side, each rounded to whole pixels by
            // dpToPx.
            view.elevation = dpToPx(view, 3).toFloat()
            view.clipToOutline = true
            view.setPadding(dpToPx(view, 12), dpToPx(view, 12), dpToPx(view, 12), dpToPx(view, 12))
            androidx.core.widget.ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(ColorLookup.getColor(view.context, 2131034668)))
        }

        @JvmStatic
        fun drawTopLabel(text: String, paint: Paint, canvas: Canvas) {
            drawCenteredText(paint, canvas, text, 54f, 27f, 10f)
        }

        @JvmStatic
        fun decorateText(view: TextView?, decorated: Boolean) {
            if (view == null) {
                return
            }
            // The TextDecoration is built from the view before applyStyle runs. On removal, its
            // stored text colors, four relative compound drawables, drawable padding and minimum
            // height are written back to its view.
            val tag = view.getTag(2131231314) as TextDecoration?
            if (!decorated) {
                if (tag != null) {
                    tag.effect.detach()
                    val textView = tag.view
                    textView.setTextColor(tag.textColors)
                    val drawables = tag.drawables
                    textView.setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3])
                    textView.compoundDrawablePadding = tag.drawablePadding
                    textView.minHeight = tag.minHeight
                    view.setTag(2131231314, null)
                }
                return
            }
            if (tag != null) {
                return
            }
            view.setTag(2131231314, TextDecoration(view))
            ViewStyles.applyStyle(view, true)
        }

        @JvmStatic
        fun localizeLabel(zh: String, en: String, payload: JSONObject): String =
            LocalizedText.str(payload.optString("language", "zh"), zh, en)

        // Binds positional arguments; SQLite indices start at 1.
        @JvmStatic
        fun bindArgs(statement: SqlStatement, args: Array<Any?>?) {
            if (args == null) {
                return
            }
            // The counter is advanced before binding, which turns 0-based array positions into
            // SQLite's 1-based indices. The error message also reports the 1-based index.
            var index = 0
            while (index < args.size) {
                val arg = args[index]
                index++
                when (arg) {
                    // Float is widened to double, Int, Short and Byte are bound as long, and
                    // Boolean is bound as 1 or 0. Any other type, such as Char, throws
                    // IllegalArgumentException. A null array binds nothing.
                    null -> statement.bindNull(index)
                    is ByteArray -> statement.bindBlob(index, arg)
                    is Float -> statement.bindDouble(index, arg.toDouble())
                    is Double -> statement.bindDouble(index, arg)
                    is Long -> statement.bindLong(index, arg)
                    is Int -> statement.bindLong(index, arg.toLong())
                    is Short -> statement.bindLong(index, arg.toLong())
                    is Byte -> statement.bindLong(index, arg.toLong())
                    is String -> statement.bindString(index, arg)
                    is Boolean -> statement.bindLong(index, if (arg) 1L else 0L)
                    else -> throw IllegalArgumentException(
                        "Cannot bind " + arg + " at index " + index +
                            " Supported types: Null, ByteArray, Float, Double, Long, Int, Short, Byte, String",
                    )
                }
            }
        }

        @JvmStatic
        fun drawDistanceLabel(
            completed: Boolean,
            experience: JSONObject,
            paint: Paint,
            canvas: Canvas,
            fallback: String,
            gap: Double?,
            fallbackValue: Double,
        ) {
            drawCenteredText(paint, canvas, if (completed) localizeLabel("本关完成", "STAGE CLEARED", experience) else fallback, 392f, 33f, 9f)
            // Uses the measured gap when present, otherwise the fallback estimate. One decimal
            // with Locale.ROOT always gives a dot separator: 12.34 becomes "12.3 m".
            drawCenteredText(paint, canvas, "%.1f m".format(Locale.ROOT, gap ?: fallbackValue), 392f, 54f, 14f)
            drawCenteredText(paint, canvas, localizeLabel("虚拟间距", "VIRTUAL GAP", experience), 392f, 70f, 8f)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun buildCrashReport(
            thread: String?,
            e: Throwable,
            model: String?,
            manufacturer: String?,
            sdk: Int,
            timestamp: Long,
        ): JSONObject {
            // The full stack trace, including causes, is rendered to text and then cut to 4000
            // characters. The message is cut to 500, and a null message becomes empty.
            val writer = StringWriter()
            e.printStackTrace(PrintWriter(writer))
            val message = e.message
            val data = JSONObject().put("thread", thread).put("ex", e.javaClass.name)
                .put("msg", (message ?: "").take(500))
                .put("stack", writer.toString().take(4000)).put("model", model).put("manufacturer", manufacturer)
                .put("sdk", sdk).put("app_version", "0.5.154").put("version_code", 184)
            // Wraps the details in an envelope with the timestamp and a "crash" kind.
            // JSONObject.put with a null value stores nothing, so a null thread, model or
            // manufacturer is simply absent.
            return JSONObject().put("ts", timestamp).put("kind", "crash").put("data", data)
        }

        @JvmStatic
        fun optRangedDouble(source: JSONObject, key: String, minimum: Double, maximum: Double): Double? =
            (source.opt(key) as? Number)?.toDouble()?.takeIf(Double::isFinite)?.takeIf { it in minimum..maximum }

        @JvmStatic
        fun resolveAttribute(context: Context, attr: Int): TypedValue? {
            val value = TypedValue()
            // Passing true for resolveRefs follows references to their final value. Null means the
            // theme does not define the attribute.
            if (context.theme.resolveAttribute(attr, value, true)) {
                return value
            }
            return null
        }

        @JvmStatic
        fun resolveBoolean(context: Context, attr: Int, defaultValue: Boolean): Boolean {
            val value = resolveAttribute(context, attr)
            // Only a value typed as a boolean is used. Any other type, or a missing attribute,
            // returns the default.
            if (value != null && value.type == TypedValue.TYPE_INT_BOOLEAN) {
                return value.data != 0
            }
            return defaultValue
        }

        @JvmStatic
        fun clearApiCache(context: Context) {
            // Removes every cached entry, including the "_ts" timestamps written by
            // cacheApiResponse.
            context.applicationContext.getSharedPreferences("fpsr_api_cache", 0).edit().clear().apply()
        }

        @JvmStatic
        fun resolveOrThrow(context: Context, attr: Int, component: String): TypedValue {
            // Returns the resolved value, or throws IllegalArgumentException naming the component
            // and the attribute's resource name.
            return resolveAttribute(context, attr) ?: throw IllegalArgumentException(
                String.format(
                    "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                    component, context.resources.getResourceName(attr),
                ),
            )
        }

        @JvmStatic
        fun combineBuffers(buffers: ArrayDeque<ByteArray>, totalLength: Int): ByteArray {
            // Consumes the deque. The buffers must be in read order, and totalLength must not
            // exceed their combined capacity.
            if (buffers.isEmpty()) {
                return ByteArray(0)
            }
            val first = buffers.remove()
            // When everything fits in a completely filled first buffer, that array is returned
            // without copying.
            if (first.size == totalLength) {
                return first
            }
            var remaining = totalLength - first.size
            // copyOf truncates or zero-pads the first buffer to totalLength. The following buffers
            // fill the rest in order. Example: lengths 128, 512 and a partly filled 2048 with
            // total 740 copy 512 bytes at 128 and then 100 bytes at 640. An empty stream gives
            // total 0 and an empty array.
            val result = Arrays.copyOf(first, totalLength)
            while (remaining > 0) {
                val buffer = buffers.remove()
                val count = min(remaining, buffer.size)
                System.arraycopy(buffer, 0, result, totalLength - remaining, count)
                remaining -= count
            }
            return result
        }

        // Splits a route into segments, dropping invalid points and, unless kept, points near the other route's endpoints.
        @JvmStatic
        fun cleanRoute(
            activityType: String?,
            keepNearEndpoints: Boolean,
            points: List<RoutePoint>,
            otherPoints: List<RoutePoint>,
        ): List<RoutePoint> {
            if (points.isEmpty()) {
                return Collections.emptyList()
            }
            // Either list above 100000 points throws IllegalArgumentException before any work.
            if (points.size > 100000 || otherPoints.size > 100000) {
                throw IllegalArgumentException("too_many_route_points")
            }
            // If either route lacks two distinct valid points, endpoints returns empty, so no
            // segments are produced at all.
            val anchors = endpoints(points, otherPoints)
            if (anchors.isEmpty()) {
                return Collections.emptyList()
            }
            val output = ArrayList<RoutePoint>()
            val pending = ArrayList<RoutePoint>()
            // Highest plausible speed in metres per second.
            val maxSpeed = if ("running" != activityType && "trail_running" != activityType) {
                if ("cycling" == activityType) 41.666666666666664 else Double.POSITIVE_INFINITY
            } else {
                15.0
            }
            var lastTime = 0L
            var lastTimed: RoutePoint? = null
            var segment = 0
            var previous: RoutePoint? = null
            for (point in points) {
                // A point is excluded when it is invalid, or when it lies within 500 m of an
                // endpoint and such points are not being kept.
                val excluded = !(isValidPoint(point) && (keepNearEndpoints || !isNearAny(point, anchors)))
                val last = previous
                val timed = lastTimed
                val broken = run {
                    // The first point after a reset never starts a new segment.
                    if (last == null || !isValidPoint(point)) return@run false
                    // A change of the input segment number always splits.
                    if (point.segment != last.segment) return@run true
                    val time = point.timeMillis
                    // Splits when both times are positive and the new time is earlier, or more
                    // than 15 s later. Example: 10000 followed by 26000 is 16000 ms later, so it
                    // splits. A zero or negative time skips this test.
                    if (!(lastTime <= 0L || time <= 0L || time >= lastTime && time - lastTime <= 15000L)) return@run true
                    val latitude = point.latitude
                    val longitude = point.longitude
                    if (timed != null) {
                        val timedAt = timed.timeMillis
                        // Compares against the last timed point. Example: running, 10 s apart,
                        // allows at most 10 x 15 + 5 = 155 m.
                        if (time > timedAt && maxSpeed.isFinite() && GeoDistance.meters(
                                doubleArrayOf(timed.latitude, timed.longitude),
                                doubleArrayOf(latitude, longitude),
                            ) > (time - timedAt) / 1000.0 * maxSpeed + 5.0
                        ) {
                            return@run true
                        }
                    }
                    val previousLongitude = last.longitude
                    val deltaLongitude = longitude - previousLongitude
                    // A longitude step above 180 degrees is treated as a wrap across the
                    // antimeridian and splits.
                    if (abs(deltaLongitude) > 180.0) return@run true
                    val previousLatitude = last.latitude
                    // Any single step longer than 25 km splits.
                    if (GeoDistance.meters(
                            doubleArrayOf(previousLatitude, previousLongitude),
                            doubleArrayOf(latitude, longitude),
                        ) > 25000.0
                    ) {
                        return@run true
                    }
                    // When near-endpoint points are dropped, a step whose straight line passes
                    // within 550 m of an anchor also splits, even if both ends are farther than
                    // 500 m away.
                    if (!keepNearEndpoints) {
                        for (anchor in anchors) {
                            if (abs(deltaLongitude) > 180.0) return@run true
                            if (GeoDistance.meters(
                                    doubleArrayOf(previousLatitude, previousLongitude),
                                    doubleArrayOf(latitude, longitude),
                                ) > 25000.0
                            ) {
                                return@run true
                            }
                            // Distance from the anchor to the step, in a local metric plane around the anchor.
                            val cosine = cos(Math.toRadians(anchor.latitude))
                            val anchorLongitude = anchor.longitude
                            // 111194.92664455874 is metres per degree of arc on a sphere of radius
                            // 6371 km. The longitude difference is wrapped into -180 to 180: for
                            // example, 179.9 relative to -179.9 gives -0.2, not 359.8.
                            val startX = (((previousLongitude - anchorLongitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0) *
                                111194.92664455874 * cosine
                            val anchorLatitude = anchor.latitude
                            val startY = (previousLatitude - anchorLatitude) * 111194.92664455874
                            val deltaX = (((longitude - anchorLongitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0) *
                                111194.92664455874 * cosine - startX
                            val deltaY = (latitude - anchorLatitude) * 111194.92664455874 - startY
                            val lengthSquared = deltaY * deltaY + deltaX * deltaX
                            var fraction = 0.0
                            if (lengthSquared != 0.0) {
                                // This is the closest point's position along the step, clamped to
                                // 0 to 1. A zero-length step uses its start point.
                                fraction = min(1.0, max(0.0, -(startY * deltaY + startX * deltaX) / lengthSquared))
                            }
                            if (hypot(deltaX * fraction + startX, fraction * deltaY + startY) <= 550.0) return@run true
                        }
                    }
                    false
                }
                // Flushes the pending run, moving to the next segment number only if it was kept.
                // Then it resets the time tracking so the next point starts fresh.
                if (excluded || broken) {
                    if (flushSegment(output, pending, segment)) {
                        segment++
                    }
                    pending.clear()
                    lastTimed = null
                    lastTime = 0L
                }
                var time: Long
                if (!excluded) {
                    pending.add(point)
                    time = point.timeMillis
                    // An untimed kept point carries the previous lastTime forward and does not
                    // become the speed reference.
                    if (time > 0L) {
                        lastTimed = point
                        previous = point
                    } else {
                        previous = point
                        time = lastTime
                    }
                } else {
                    // An excluded point clears previous, so the point after it cannot split
                    // against it.
                    time = 0L
                    lastTimed = null
                    previous = null
                }
                lastTime = time
            }
            // Flushes the last run. The caller receives a read-only view of the output.
            flushSegment(output, pending, segment)
            return Collections.unmodifiableList(output)
        }

        @JvmStatic
        fun convertDurationUnit(value: Long, sourceUnit: TimeUnitInfo, targetUnit: TimeUnitInfo): Long =
            targetUnit.timeUnit.convert(value, sourceUnit.timeUnit)

        @JvmStatic
        fun setResultOrException(status: Status, result: Any?, source: TaskSource<Any?>) {
            // Status codes of zero or below are treated as success and pass the result through.
            if (status.statusCode <= 0) {
                source.setResult(result)
                return
            }
            // A status that carries a resolution becomes the resolvable exception type, so callers
            // can start that resolution.
            val error = if (status.hasResolution()) ResolvableStatusException(status) else StatusException(status)
            source.setException(error)
        }

        // Looks for a system-installed provider of the downloadable emoji font.
        @JvmStatic
        fun createEmojiConfig(context: Context): EmojiConfig? {
            val packageManager = context.packageManager
            SupportUtils.checkNotNull(packageManager, "Package manager required to locate emoji font provider")
            val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            var provider: ProviderInfo? = null
            for (resolveInfo in packageManager.queryIntentContentProviders(intent, 0)) {
                val info = resolveInfo.providerInfo ?: continue
                val applicationInfo = info.applicationInfo
                // Flag bit 1 is ApplicationInfo.FLAG_SYSTEM, so only providers from system apps
                // are accepted, and the first one found wins.
                if (applicationInfo != null && (applicationInfo.flags and 1) == 1) {
                    provider = info
                    break
                }
            }
            val request = if (provider != null) {
                try {
                    val authority = provider.authority
                    val packageName = provider.packageName
                    // 64 is PackageManager.GET_SIGNATURES. Every signature's bytes go into one
                    // certificate set, and a package that disappears yields no config.
                    val signatures = packageManager.getPackageInfo(packageName, 64).signatures
                    val certificates = ArrayList<ByteArray>()
                    for (signature in signatures!!) {
                        certificates.add(signature.toByteArray())
                    }
                    FontRequestSpec(Collections.singletonList(certificates), authority, packageName, "emojicompat-emoji-font")
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
            } else {
                null
            }
            // Returns null when no system provider was found or its package lookup failed.
            return if (request != null) EmojiConfig(EmojiFontLoader(context, request)) else null
        }

        @JvmStatic
        fun createFailure(exception: Throwable): Failure = Failure(exception)

        @JvmStatic
        fun throwOnFailure(value: Any?) {
            // Rethrows the wrapped exception. Any other value, including null, passes silently.
            if (value is Failure) {
                throw value.exception
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readAllBytes(input: SourceStream): ByteArray {
            val buffers = ArrayDeque<ByteArray>(20)
            // highestOneBit(0) is 0, so the first buffer is max(128, 0) = 128 bytes.
            var bufferSize = min(8192, max(128, Integer.highestOneBit(0) * 2))
            var total = 0
            // The cap of 2147483639 is 8 below Int.MAX_VALUE. Reaching it ends the loop with every
            // buffer full.
            while (total < 2147483639) {
                val size = min(bufferSize, 2147483639 - total)
                val buffer = ByteArray(size)
                buffers.add(buffer)
                var offset = 0
                while (offset < size) {
                    val read = input.read(buffer, offset, size - offset)
                    // End of stream: the buffers are combined using the bytes actually read, so a
                    // partly filled last buffer is trimmed.
                    if (read == -1) {
                        return combineBuffers(buffers, total)
                    }
                    offset += read
                    total += read
                }
                // Sizes grow by four below 4096 and double after that: 128, 512, 2048, 8192, 16384
                // and so on. The arithmetic is done in Long so that doubling cannot wrap.
                val next = bufferSize.toLong() * (if (bufferSize < 4096) 4 else 2)
                bufferSize = if (next > 2147483647L) {
                    Int.MAX_VALUE
                } else if (next < -2147483648L) {
                    Int.MIN_VALUE
                } else {
                    next.toInt()
                }
            }
            // At the cap, one more byte of input means the data cannot fit in an array, so
            // OutOfMemoryError is thrown.
            if (input.read() != -1) {
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }
            return combineBuffers(buffers, 2147483639)
        }

        @JvmStatic
        fun dpToPx(view: View, dp: Int): Int = Math.round(dp * view.resources.displayMetrics.density)

        @JvmStatic
        fun isValidPoint(point: RoutePoint?): Boolean {
            if (point != null) {
                val latitude = point.latitude
                if (latitude.isFinite()) {
                    val longitude = point.longitude
                    // Rejects non-finite or out-of-range coordinates, the exact (0, 0) point, and
                    // negative segment or kind values. Null is also invalid.
                    if (longitude.isFinite() && abs(latitude) <= 90.0 && abs(longitude) <= 180.0 &&
                        (latitude != 0.0 || longitude != 0.0) && point.segment >= 0 && point.kind >= 0
                    ) {
                        return true
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun drawCyclistIcon(canvas: Canvas, paint: Paint, activeMillis: Long) {
            // Draws with a copy so the caller's paint keeps its stroke settings.
            val icon = Paint(paint).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1.35f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            // The pedals move on a one-second cycle with amplitude 1.2, and the two legs move in
            // opposite phase. Example: at 250 ms, sin(pi/2) = 1, giving an offset of 1.2.
            val pedal = (sin(activeMillis.coerceAtLeast(0L) % 1_000L * PI * 2.0 / 1_000.0) * 1.2).toFloat()
            canvas.drawOval(-1.6f, .5f, 1.6f, 9.5f, icon)
            canvas.drawLine(0f, 1.5f, 0f, 8.5f, icon)
            canvas.drawLine(-2.7f, -.3f, 2.7f, -.3f, icon)
            val torso = Path().apply {
                moveTo(-4.8f, -6f); lineTo(0f, -7f); lineTo(4.8f, -6f)
                lineTo(2.7f, -.4f); lineTo(-2.7f, -.4f); close()
            }
            canvas.drawPath(torso, icon)
            canvas.drawLine(0f, -5.4f, 0f, -1.4f, icon)
            canvas.drawCircle(0f, -10f, 2.5f, icon)
            canvas.drawLine(0f, -11.5f, 0f, -9f, icon)
            canvas.drawLine(-4.2f, -5.3f, -6f, -2.9f, icon); canvas.drawLine(-6f, -2.9f, -5f, -1.7f, icon)
            canvas.drawLine(4.2f, -5.3f, 6f, -2.9f, icon); canvas.drawLine(6f, -2.9f, 5f, -1.7f, icon)
            canvas.drawLine(-2.1f, -.1f, -3.8f, pedal + 2.7f, icon)
            canvas.drawLine(-3.8f, pedal + 2.7f, -1.6f, pedal + 5.7f, icon)
            canvas.drawLine(2.1f, -.1f, 3.8f, 2.7f - pedal, icon)
            canvas.drawLine(3.8f, 2.7f - pedal, 1.6f, 5.7f - pedal, icon)
        }

        @JvmStatic
        fun writeBundle(parcel: Parcel, id: Int, bundle: Bundle?) {
            // A null value writes nothing, so the field is absent rather than written as an empty
            // header. The other write helpers follow the same rule.
            if (bundle == null) {
                return
            }
            val start = beginObjectHeader(parcel, id)
            parcel.writeBundle(bundle)
            finishObjectHeader(parcel, start)
        }

        @JvmStatic
        fun drawRowerIcon(canvas: Canvas, paint: Paint, activeMillis: Long) {
            val icon = Paint(paint).apply {
                style = Paint.Style.STROKE; strokeWidth = 1.35f
                strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            }
            val torso = Path().apply {
                moveTo(0f, -15f); lineTo(3.5f, -7f); lineTo(5.5f, 8f)
                lineTo(4.5f, 10.5f); lineTo(-4.5f, 10.5f); lineTo(-5.5f, 8f)
                lineTo(-3.5f, -7f); close()
            }
            canvas.drawPath(torso, icon)
            canvas.drawOval(-3f, -3f, 3f, 6f, icon)
            val arm = Path().apply {
                moveTo(-4.8f, -6f); lineTo(0f, -7f); lineTo(4.8f, -6f)
                lineTo(2.6f, .3f); lineTo(-2.6f, .3f); close()
            }
            canvas.drawPath(arm, icon)
            canvas.drawLine(0f, -5f, 0f, -.5f, icon)
            canvas.drawCircle(0f, -10f, 2.5f, icon)
            canvas.drawLine(-2f, -11.5f, 2f, -11.5f, icon)
            // The oars sway with amplitude 2.4 and a period of 2pi/3 ≈ 2.09 s. Negative times are
            // treated as 0.
            val sway = (sin(activeMillis.coerceAtLeast(0L) / 1000.0 * 3.0) * 2.4).toFloat()
            canvas.drawLine(-4f, -2f, -13f, 2f + sway, icon)
            canvas.drawLine(4f, -2f, 13f, 2f + sway, icon)
            canvas.drawLine(-13f, 2f + sway, -17f, sway + 4f, icon)
            canvas.drawLine(13f, 2f + sway, 17f, sway + 4f, icon)
        }

        @JvmStatic
        fun writeIBinder(parcel: Parcel, id: Int, binder: IBinder?) {
            if (binder == null) {
                return
            }
            val start = beginObjectHeader(parcel, id)
            parcel.writeStrongBinder(binder)
            finishObjectHeader(parcel, start)
        }

        @JvmStatic
        fun writeIntArray(parcel: Parcel, id: Int, values: IntArray?) {
            if (values == null) {
                return
            }
            val start = beginObjectHeader(parcel, id)
            parcel.writeIntArray(values)
            finishObjectHeader(parcel, start)
        }

        @JvmStatic
        fun writeParcelable(parcel: Parcel, id: Int, parcelable: Parcelable?, flags: Int) {
            if (parcelable == null) {
                return
            }
            val start = beginObjectHeader(parcel, id)
            parcelable.writeToParcel(parcel, flags)
            finishObjectHeader(parcel, start)
        }

        @JvmStatic
        fun formatDateRange(start: Long?, end: Long?): DateRangeText {
            return when {
                start == null && end == null -> DateRangeText(null, null)
                start == null -> DateRangeText(null, formatDate(end!!))
                end == null -> DateRangeText(formatDate(start), null)
                else -> {
                    val today = G_2.f()
                    val startCalendar = G_2.g(null)
                    startCalendar.timeInMillis = start
                    val endCalendar = G_2.g(null)
                    endCalendar.timeInMillis = end
                    if (startCalendar.get(1) == endCalendar.get(1)) {
                        if (startCalendar.get(1) == today.get(1)) {
                            DateRangeText(formatMonthDay(start, Locale.getDefault()), formatMonthDay(end, Locale.getDefault()))
                        } else {
                            DateRangeText(formatMonthDay(start, Locale.getDefault()), formatYearMonthDay(end, Locale.getDefault()))
                        }
                    } else {
                        DateRangeText(formatYearMonthDay(start, Locale.getDefault()), formatYearMonthDay(end, Locale.getDefault()))
                    }
                }
            }
        }

        @JvmStatic
        fun writeString(parcel: Parcel, id: Int, value: String?) {
            if (value == null) {
                return
            }
            val start = beginObjectHeader(parcel, id)
            parcel.writeString(value)
            finishObjectHeader(parcel, start)
        }

        @JvmStatic
        fun formatDate(millis: Long): String {
            // Omits the year only when the date falls in the current year.
            val today = G_2.f()
            val calendar = G_2.g(null)
            calendar.timeInMillis = millis
            if (today.get(1) == calendar.get(1)) {
                return formatMonthDay(millis, Locale.getDefault())
            }
            return formatYearMonthDay(millis, Locale.getDefault())
        }

        @JvmStatic
        fun writeStringList(parcel: Parcel, values: List<String>?, id: Int) {
            if (values == null) {
                return
            }
            val start = beginObjectHeader(parcel, id)
            parcel.writeStringList(values)
            finishObjectHeader(parcel, start)
        }

        @JvmStatic
        fun getDrawable(context: Context, id: Int): Drawable? = M0_2.b().c(context, id)

        // Each element is prefixed by a presence flag and its byte length.
        @JvmStatic
        fun writeTypedArray(parcel: Parcel, id: Int, items: Array<out Parcelable?>?, flags: Int) {
            if (items == null) {
                return
            }
            val start = beginObjectHeader(parcel, id)
            val length = items.size
            // The element count comes first. A null element is written as a single 0 with no body.
            parcel.writeInt(length)
            for (index in 0 until length) {
                val item = items[index]
                if (item == null) {
                    parcel.writeInt(0)
                } else {
                    val sizePosition = parcel.dataPosition()
                    // The 1 written here is a placeholder. It is overwritten with the element's
                    // byte length once the element is written, and the position then returns to
                    // the element's end.
                    parcel.writeInt(1)
                    val itemStart = parcel.dataPosition()
                    item.writeToParcel(parcel, flags)
                    val itemEnd = parcel.dataPosition()
                    parcel.setDataPosition(sizePosition)
                    parcel.writeInt(itemEnd - itemStart)
                    parcel.setDataPosition(itemEnd)
                }
            }
            finishObjectHeader(parcel, start)
        }

        @JvmStatic
        fun writeTypedList(parcel: Parcel, items: List<Parcelable?>?, id: Int) {
            if (items == null) {
                return
            }
            val start = beginObjectHeader(parcel, id)
            val size = items.size
            parcel.writeInt(size)
            for (index in 0 until size) {
                val item = items[index]
                if (item == null) {
                    parcel.writeInt(0)
                } else {
                    val sizePosition = parcel.dataPosition()
                    parcel.writeInt(1)
                    val itemStart = parcel.dataPosition()
                    item.writeToParcel(parcel, 0)
                    val itemEnd = parcel.dataPosition()
                    parcel.setDataPosition(sizePosition)
                    parcel.writeInt(itemEnd - itemStart)
                    parcel.setDataPosition(itemEnd)
                }
            }
            finishObjectHeader(parcel, start)
        }
    }
}
