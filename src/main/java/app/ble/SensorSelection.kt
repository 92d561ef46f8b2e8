package app.ble

/**
 * The saved wheel-speed and cadence sensor addresses of a search ([preferredPrimary],
 * [preferredSecondary]) and the addresses currently assigned to those roles.
 */
data class SensorSelection(val preferredPrimary: String?, val preferredSecondary: String?) {
    var primary: String? = null
    var secondary: String? = null
}
