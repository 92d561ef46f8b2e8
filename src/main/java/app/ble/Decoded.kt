/*
 * Collects fields decoded from a device message; each defaults to empty, null or false, so a
 * parser sets only what it found.
 */
package app.ble

data class Decoded(
    val samples: List<HeartSample> = emptyList(),
    val batteryLevel: Int? = null,
    val isCharging: Boolean? = null,
    val returnAllZero: Boolean = false,
    val deviceInfoReceived: Boolean = false,
    val deviceVersion: String? = null,
    val powerSwitch: Boolean? = null,
    val parseError: ParseError? = null,
    val workoutSamples: List<WorkoutHeartSample> = emptyList(),
)
