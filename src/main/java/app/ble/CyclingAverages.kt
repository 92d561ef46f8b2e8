/*
 * Optional averages: cadence in rpm and total power in watts.
 */
package app.ble

data class CyclingAverages(
    val cadenceRpm: Int?,
    val totalPowerWatts: Int?,
)
