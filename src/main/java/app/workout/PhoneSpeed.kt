/*
 * Phone speed snapshot: optional km/h and source, sample age, status text.
 */
package app.workout

internal data class PhoneSpeed(
    val kmh: Double?,
    val source: String?,
    val ageMs: Long,
    val status: String
)
