package app.ble

/** One decoded CSC Measurement (0x2A5B): cumulative revolutions with their 1/1024 s event times. */
data class CscMeasurement(
    val flags: Int,
    val wheelRevolutions: Long?,
    val wheelEventTime: Int?,
    val crankRevolutions: Int?,
    val crankEventTime: Int?,
)
