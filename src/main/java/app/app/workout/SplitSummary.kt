package app.workout

data class SplitSummary(val target: PaceTarget, val last: PaceSample, val ahead: Int, val even: Int, val behind: Int) {
  /**
   * Prints as "Summary(...)" rather than the default "SplitSummary(...)" label.
   */
  override fun toString(): String = "Summary(target=$target, last=$last, ahead=$ahead, even=$even, behind=$behind)"
}
