package geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance on a sphere of the Earth's mean radius. */
object GeoDistance {
    private const val EARTH_RADIUS_M = 6371008.8

    /** Metres between two points given as [latitude, longitude] in degrees (haversine). */
    @JvmStatic
    fun meters(from: DoubleArray, to: DoubleArray): Double {
        val lat1 = Math.toRadians(from[0])
        val lat2 = Math.toRadians(to[0])
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(to[1] - from[1])
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(h)))
    }
}
