/*
 * Holds one pace comparison: rounded meters covered, reference meters, their gap and a status.
 */
package app.workout

data class PaceSample(val gapMeters: Int, val referenceMeters: Int, val status: String, val distanceMeters: Int, val activeSeconds: Long) {
  override fun toString(): String = "Sample(gapMeters=$gapMeters, referenceMeters=$referenceMeters, status=$status, distanceMeters=$distanceMeters, activeSeconds=$activeSeconds)"
}
