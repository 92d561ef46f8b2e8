package app.workout

/**
 * loadPacerConfig limits mode to off, manual, history and level to easy, steady, hard.
 */
data class PacingConfig(
    val mode: String,
    val level: String,
    val manualPaceSec: Int
)
