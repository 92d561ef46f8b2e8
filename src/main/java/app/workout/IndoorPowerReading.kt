/*
 * Holds an optional watts reading with its source and age.
 */
package app.workout

data class IndoorPowerReading(val watts: Int?, val source: String?, val ageMs: Long?, val observedAtElapsedMs: Long?)
