package app.ble

/**
 * Each field may be null independently.
 */
data class CpsLiveSnapshot(
    val watts: Int?,
    val scope: PowerScope?,
    val atElapsedMs: Long?
)
