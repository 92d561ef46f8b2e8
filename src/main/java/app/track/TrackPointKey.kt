package app.track

import java.math.BigDecimal

/**
 * The identity of one track point as both the device and the server keep it; equal points give
 * equal keys.
 */
data class TrackPointKey(
    val tsEpochMs: Long,
    val lat: Double,
    val lng: Double,
    val segmentIndex: Int,
    val altitude: BigDecimal?,
    val hr: BigDecimal?,
    val accuracy: BigDecimal?,
    val altitudeSource: String,
)
