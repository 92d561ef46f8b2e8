/*
 * Bundles a pace target, the latest sample and per-status counts, and serializes them as a flat
 * version-1 JSON object.
 */
package app.workout

import org.json.JSONObject

data class SplitSummary(val target: PaceTarget, val last: PaceSample, val ahead: Int, val even: Int, val behind: Int) {
  /**
   * With the nested overrides, this prints as Summary(target=Target(...), last=Sample(...), ...).
   */
  override fun toString(): String = "Summary(target=$target, last=$last, ahead=$ahead, even=$even, behind=$behind)"

  /** The run's virtual pacer evidence (virtualPacerSummaryJson), as WorkoutAppointments.sanitizePacerSummary reads it. */
  fun toJson(): String = JSONObject().put("version", 1).put("source", target.source).put("target_pace_sec", target.paceSecPerKm)
    .put("history_count", target.historyCount).put("sample_active_sec", last.activeSeconds).put("you_m", last.distanceMeters)
    .put("reference_m", last.referenceMeters).put("gap_m", last.gapMeters).put("ahead", ahead).put("even", even).put("behind", behind)
    .toString()
}
