package app.run.dao

/** Number of finished activities of one sport and their total distance in meters. */
data class SportActivityTotals(val activityCount: Long, val totalDistanceMeters: Double?)
