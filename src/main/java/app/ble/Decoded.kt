package app.ble

/**
 * A default Decoded() carries no readings. The nullable fields tell "not reported" apart from
 * false or zero.
 */
data class Decoded(
    val heartRates: List<Short> = emptyList(),
    val batteryPercent: Int? = null,
    val charging: Boolean? = null,
    val heartRateEnded: Boolean = false,
    val deviceInfoValidated: Boolean = false,
    val firmwareVersion: String? = null,
    val heartControlOpen: Boolean? = null,
    val error: ParseError? = null,
    val workoutHeartRates: List<Short> = emptyList(),
)
