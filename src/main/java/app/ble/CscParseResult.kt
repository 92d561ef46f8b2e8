package app.ble

/** The measurement, or null with the reason it could not be read. */
data class CscParseResult(
    val measurement: CscMeasurement?,
    val flags: Int?,
    val rawLength: Int,
    val errorReason: ParseStatus?,
)
