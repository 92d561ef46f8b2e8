/*
 * Pairs one ScanCandidate with one SensorType, and equality compares both.
 */
package app.ble

data class ConnectAttempt(
    val candidate:app.ble.ScanCandidate,
    val profile:app.ble.SensorType
)
