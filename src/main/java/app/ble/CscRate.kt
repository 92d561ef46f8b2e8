package app.ble

/** A speed (km/h) or cadence (rpm) value, null unless [status] is VALID. */
data class CscRate(val value: Double?, val status: CscRateStatus)
