package app.workout

data class PaceTarget(val paceSecPerKm: Int, val source: String, val historyCount: Int) {
  /**
   * Prints as "Target(...)" rather than the default "PaceTarget(...)" label.
   */
  override fun toString(): String = "Target(paceSecPerKm=$paceSecPerKm, source=$source, historyCount=$historyCount)"
}
