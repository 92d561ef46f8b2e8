/*
 * Holds a target pace in seconds per kilometer, its source and history count.
 */
package app.workout

data class PaceTarget(@JvmField val paceSecPerKm: Int, @JvmField val source: String, @JvmField val historyCount: Int) {
  override fun toString(): String = "Target(paceSecPerKm=$paceSecPerKm, source=$source, historyCount=$historyCount)"
}
