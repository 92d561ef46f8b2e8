package app.power

import app.ble.CpsFeature
import app.ble.CpsLiveSnapshot
import app.ble.CpsMeasurement

/**
 * State of one CPS subscription: the verified Feature value and the latest parsed measurement with
 * the elapsed time it was staged at. A measurement older than [windowMs] reads as absent.
 */
class CpsSessionDraft(val windowMs: Long = 5000L) {
    var draftFeature: CpsFeature? = null
    var stagedMeasurement: CpsMeasurement? = null
    var stagedAt: Long? = null

    fun snapshot(now: Long): CpsLiveSnapshot {
        val measurement = stagedMeasurement
        val at = stagedAt
        if (measurement == null || at == null || now < at || now - at >= windowMs) return CpsLiveSnapshot(null, null, null)
        return CpsLiveSnapshot(measurement.instantaneousWatts, measurement.powerScope, at)
    }
}
