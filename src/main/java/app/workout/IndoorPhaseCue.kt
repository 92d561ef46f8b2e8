/*
 * Carries one indoor-machine cue with its text, timing, owner and session identity fields, and the
 * locale it was made for.
 */
package app.workout

data class IndoorPhaseCue(
  val text: String,
  val key: String,
  val createdAtElapsedMs: Long,
  val epoch: Long,
  val owner: String,
  val token: String?,
  val clientEpoch: String?,
  val activity: String,
  val machine: Int,
  val phase: Int,
  val cancellation: Long,
  val locale: String,
) {
  // machine and phase are 1-based codes; they are printed by their names.
  override fun toString(): String {
    // Codes outside 1..2 and 1..6 print the literal text null; e.g. machine=2, phase=4 prints
    // ROWER and RECOVERY.
    val machineName = when (machine) {
      1 -> "BIKE"
      2 -> "ROWER"
      else -> "null"
    }
    val phaseName = when (phase) {
      1 -> "MANUAL"
      2 -> "WARMUP"
      3 -> "WORK"
      4 -> "RECOVERY"
      5 -> "COOLDOWN"
      6 -> "FINISHED"
      else -> "null"
    }
    return "IndoorPhaseCue(text=$text, key=$key, createdAtElapsedMs=$createdAtElapsedMs, epoch=$epoch, " +
      "owner=$owner, token=$token, clientEpoch=$clientEpoch, activity=$activity, machine=$machineName, " +
      "phase=$phaseName, cancellation=$cancellation, locale145=$locale)"
  }
}
