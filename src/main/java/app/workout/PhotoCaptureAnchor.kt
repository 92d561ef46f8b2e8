/*
 * Ties a photo capture time and optional position to a run and session.
 */
package app.workout

data class PhotoCaptureAnchor(
  val ownerNamespace: String,
  val localRunId: Long,
  val startedAtEpochMs: Long,
  val activitySessionId: String,
  val capturedAtEpochMs: Long,
  val latitude: Double?,
  val longitude: Double?,
  val accuracyMeters: Float?,
)
