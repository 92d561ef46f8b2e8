/*
 * Pacer settings built by WorkoutAppointments.loadPacerConfig: mode, level, manual pace seconds.
 */
package app.workout

data class PacingConfig(
    @JvmField val mode: String,
    @JvmField val level: String,
    @JvmField val manualPaceSec: Int
)
