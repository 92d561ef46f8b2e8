package app.video

/**
 * A track point of a shared run: position, altitude (null when unknown), time (0 when unknown),
 * segment number and its index in the source track.
 */
data class RoutePoint(
    @JvmField val latitude: Double,
    @JvmField val longitude: Double,
    val altitude: Double?,
    val timeMillis: Long,
    val segment: Int,
    val kind: Int,
) {
    /** The names the video renderer reads: altitude and segment number. */
    @JvmField val elevation: Double? = altitude
    @JvmField val segmentId: Int = segment
}
