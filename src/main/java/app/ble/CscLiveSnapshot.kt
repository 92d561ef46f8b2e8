package app.ble

/**
 * Latest speed/cadence samples, each with the elapsed time it was taken at.
 */
data class CscLiveSnapshot(
    @JvmField val speedKmh: Double?,
    @JvmField val cadenceRpm: Double?,
    @JvmField val speedAtElapsedMs: Long?,
    @JvmField val cadenceAtElapsedMs: Long?,
    val lastPacketAtElapsedMs: Long?,
)
