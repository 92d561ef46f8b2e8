package com.example.relay_apk.ui

/** The fastest stretch of a ride: its point range, distance, time and average speed. */
class RideFastSegment(
    @JvmField val startIndex: Int,
    @JvmField val endIndex: Int,
    @JvmField val distanceMeters: Double,
    @JvmField val durationSeconds: Double,
    @JvmField val speedKmh: Double,
)
