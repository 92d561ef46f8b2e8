/*
 * Compares distance with a constant-pace reference and counts ahead, even and behind statuses.
 * onSample rejects samples that go backwards and remembers the last accepted values for the next
 * check.
 */
package app.workout

import kotlin.math.roundToInt

class PaceTracker(val target: PaceTarget) {

  var lastSample: PaceSample? = null
  var aheadCount = 0
  var evenCount = 0
  var behindCount = 0
  var lastDistance = 0.0
  var lastElapsedSeconds = 0L
  var lastStatus: String? = null
  var lastTimestamp = -1L

  fun adjustStatusCount(delta: Int, status: String) {
    when (status) {
      "ahead" -> aheadCount += delta
      "behind" -> behindCount += delta
      else -> evenCount += delta
    }
  }

  fun onSample(active: Boolean, moving: Boolean, distance: Double, timestamp: Long, elapsedSeconds: Long): PaceSample? {
    if (!active || !moving || !distance.isFinite() || distance <= 0.0 || timestamp <= 0L || timestamp < lastTimestamp || distance < lastDistance || elapsedSeconds <= lastElapsedSeconds) return null
    // Reference meters are 1000 / paceSecPerKm times timestamp. Pace 300 and timestamp 600 give
    // 2000, and distance 2040.4 rounds to 2040, a gap of 40. A zero pace gives an infinite
    // reference and null.
    val reference = 1000.0 / target.paceSecPerKm * timestamp
    if (!reference.isFinite()) return null
    val dist = distance.roundToInt()
    val ref = reference.roundToInt()
    val gap = dist - ref
    val status = CoachHelpers.paceStatus(gap, target.paceSecPerKm)
    val sample = PaceSample(gap, ref, status, dist, timestamp)
    if (timestamp > lastTimestamp) {
      adjustStatusCount(1, status)
      lastTimestamp = timestamp
      lastStatus = status
    } else if (status != lastStatus) {
      lastStatus?.let { adjustStatusCount(-1, it) }
      adjustStatusCount(1, status)
      lastStatus = status
    }
    lastDistance = distance
    lastElapsedSeconds = elapsedSeconds
    lastSample = sample
    return sample
  }
}
