package app.workout

/**
 * resName names a raw resource looked up by MetronomePlayer.
 */
data class SoundSpec(
    val key: String,
    val label: String,
    val resName: String
)
