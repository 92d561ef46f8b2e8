package common

/** Workout figures derived from recorded totals. */
object WorkoutMath {
    /** Indoor workouts whose type sets an incline report average incline instead of pace. */
    @JvmStatic fun hasIncline(workoutType: String?): Boolean = workoutType != null && workoutType.contains("incline")

    @JvmStatic fun speedKmh(meters: Double, seconds: Long): Double = if (seconds <= 0L) 0.0 else meters / seconds * 3.6
}
