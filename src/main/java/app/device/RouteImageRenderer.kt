/*
 * Draws a route onto a fixed 448x222 bitmap and returns it as a base64 PNG with a SHA-256 hex key.
 * renderRoute gathers the segment points plus at most one marker point. In portrait it projects
 * them straight into the top strip; in landscape it scales them to fit around a point in the lower
 * right. It then draws the polyline, then either a start circle with a heading arrow or an end
 * cross, then a north label. encodePng compresses the bitmap, rejects output over 32 KiB, and
 * hashes the bytes, so the key changes whenever the image bytes do.
 */
package app.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.Base64
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

internal object RouteImageRenderer {
    private const val width = 448
    private const val height = 222
    private const val mapLeft = 280
    private const val mapTop = 96
    private const val mapSize = 126
    /**
     * Upper limit on the PNG byte size; encodePng throws IllegalArgumentException past it.
     */
    private const val maxBytes = 32 * 1024
    val routeColor: Int = Color.rgb(0x40, 0xFF, 0x5E)

    fun renderRoute(route: HudRoute, nowMs: Long, portrait: Boolean): EncodedImage {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            // The start marker is used only while the route is fresh, otherwise the end point is
            // marked, so at most one of start and end is non-null.
            val start = route.startPoint?.takeIf { route.isFresh(nowMs) }
            val end = if (start == null) route.endPoint else null
            val points = route.segments.flatMap { it } + listOfNotNull(start, end)
            // Bounds are in pixels, x scaled by the full width and y by mapSize; with no points
            // they fall back to the whole drawing area.
            val minX = points.minOfOrNull { it.x * width } ?: 0.0
            val maxX = points.maxOfOrNull { it.x * width } ?: width.toDouble()
            val minY = points.minOfOrNull { it.y * mapSize } ?: 0.0
            val maxY = points.maxOfOrNull { it.y * mapSize } ?: mapSize.toDouble()
            // Landscape fits the bounding box into 144x72 px and keeps its aspect: a span of 288
            // by 36 px gives min(0.5, 2.0) = 0.5. maxOf(1.0, ...) stops a zero span from dividing
            // by zero.
            val scale = if (portrait) 1.0 else min(144 / maxOf(1.0, maxX - minX), 72.0 / maxOf(1.0, maxY - minY))
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = routeColor
                alpha = 140
                strokeWidth = 2f
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
            }

            fun projectX(point: PlanarPoint): Float = if (portrait) {
                point.x * width
            } else {
                // Landscape centres the route at x = 448 * 0.8125 = 364, so a 144 px wide fit
                // spans 292 to 436.
                width * 0.8125 + (point.x * width - (minX + maxX) / 2) * scale
            }.toFloat()

            fun projectY(point: PlanarPoint): Float = if (portrait) {
                point.y * mapSize
            } else {
                // The centre y of 154 with a 72 px tall fit spans 118 to 190, inside the box from
                // mapTop 96 to the bitmap bottom.
                154.0 + (point.y * mapSize - (minY + maxY) / 2) * scale
            }.toFloat()

            for (segment in route.segments) {
                // A single point cannot form a line, so such segments are skipped.
                if (segment.size < 2) continue
                val path = Path()
                segment.forEachIndexed { index, point ->
                    val x = projectX(point)
                    val y = projectY(point)
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                canvas.drawPath(path, paint)
            }
            // A failed route draws no markers, and the returned containsPosition flag follows the
            // same condition.
            if (start != null && !route.failed) {
                val x = projectX(start)
                val y = projectY(start)
                paint.alpha = 255
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.5f
                canvas.drawCircle(x, y, 7.0f, paint)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(x, y, 3.5f, paint)
                if (route.heading.isFinite()) {
                    // Heading is taken as degrees clockwise from north. Subtracting 90 maps 0 to
                    // screen up (dy = -1), since canvas y grows downward.
                    val radians = Math.toRadians(route.heading - 90.0)
                    val dx = cos(radians).toFloat()
                    val dy = sin(radians).toFloat()
                    val left = if (portrait) 0f else mapLeft.toFloat()
                    val top = if (portrait) 0f else mapTop.toFloat()
                    val right = width.toFloat()
                    val bottom = if (portrait) mapSize.toFloat() else height.toFloat()
                    var length = 15.0f
                    // Each check shortens the arrow so its tip stays 3 px inside the edge it
                    // points toward: at x = 440 heading east, (448 - 3 - 440) / 1 = 5 instead of
                    // 15.
                    if (dx > 0.001f) length = minOf(length, (right - 3.0f - x) / dx)
                    if (dx < -0.001f) length = minOf(length, (x - left - 3.0f) / -dx)
                    if (dy > 0.001f) length = minOf(length, (bottom - 3.0f - y) / dy)
                    if (dy < -0.001f) length = minOf(length, (y - top - 3.0f) / -dy)
                    // A marker already within 3 px of an edge would give a negative length, so it
                    // is clamped to zero.
                    length = max(0.0f, length)
                    val ex = x + dx * length
                    val ey = y + dy * length
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 2.0f
                    canvas.drawLine(x, y, ex, ey, paint)
                    // The two barbs run back from the tip at ±0.65 rad from the shaft direction.
                    for (angle in doubleArrayOf(-0.65, 0.65)) {
                        val headingRadians = radians + angle
                        val length = 6f
                        canvas.drawLine(ex, ey, ex - cos(headingRadians).toFloat() * length, ey - sin(headingRadians).toFloat() * length, paint)
                    }
                }
            }
            if (end != null && !route.failed) {
                paint.alpha = 184
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.5f
                val x = projectX(end)
                val y = projectY(end)
                canvas.drawCircle(x, y, 7.0f, paint)
                val offset = 3.0f
                canvas.drawLine(x - offset, y - offset, x + offset, y + offset, paint)
                canvas.drawLine(x - offset, y + offset, x + offset, y - offset, paint)
            }
            paint.style = Paint.Style.FILL
            paint.alpha = 160
            paint.textSize = 12.0f
            canvas.drawText(LanguageStrings.localize(LanguageText.HUD, "北 ↑"), (if (portrait) 0 else mapLeft) + 6.0f, (if (portrait) 0 else mapTop) + 13.0f, paint)
            val image = encodePng(bitmap)
            return EncodedImage(image.first, image.second, start != null && !route.failed)
        } finally {
            // Recycled in finally so the bitmap's pixel memory is released even when encoding
            // throws.
            bitmap.recycle()
        }
    }

    fun encodePng(bitmap: Bitmap): Pair<String, String> {
        val data = ByteArrayOutputStream().use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
            output.toByteArray()
        }
        require(data.size <= maxBytes) { "路线图超过传输预算" }
        // Lowercase hex of the digest, 64 characters; identical image bytes always yield the same
        // key.
        val key = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return Pair(Base64.encodeToString(data, Base64.NO_WRAP), key)
    }
}
