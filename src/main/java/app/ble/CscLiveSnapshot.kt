package app.ble

/**
 * Latest speed/cadence samples, each with the elapsed time it was taken at.
 */
data class CscLiveSnapshot(
    val speedKmh: Double?,
    val cadenceRpm: Double?,
    val speedAtElapsedMs: Long?,
    val cadenceAtElapsedMs: Long?,
    val lastPacketAtElapsedMs: Long?,
)
