/*
 * Heart-rate snapshot: optional bpm and source, sample age, status text.
 */
package app.workout

internal data class HeartRate(
    val bpm: Int?,
    val source: String?,
    val ageMs: Long,
    val status: String
)
