/*
 * Reconnect targets: a list of CSC sources and an optional CPS id.
 */
package app.ble

internal data class CyclingReconnectPlan(
    val csc: List<CscSource>,
    val cpsId: String?,
)
