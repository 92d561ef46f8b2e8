/*
 * Carries one cycling reading; every field is nullable, so each may be missing.
 */
package app.ble

data class CyclingTelemetry(
    val wheelSpeedKmh: Double?,
    val cadenceRpm: Int?,
    val powerWatts: Int?,
    val powerScope: PowerScope?,
    val powerAgeMs: Long?,
)
