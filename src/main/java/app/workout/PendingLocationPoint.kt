/*
 * Holds one timestamped location fix with optional altitude, speed, accuracy and heart rate.
 */
package app.workout

data class PendingLocationPoint(
  val ownerNamespace: String,
  val tsEpochMs: Long,
  val lat: Double,
  val lng: Double,
  val altitude: Double?,
  val speed: Double?,
  val accuracy: Float?,
  val hr: Int?,
  val segmentIndex: Int,
  val locationSource: String,
  val altitudeSource: String,
)
