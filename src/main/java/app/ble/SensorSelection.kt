package app.ble

/** The saved wheel-speed and cadence sensor addresses of a search. */
data class SensorSelection(val wheelAddress: String?, val cadenceAddress: String?)
