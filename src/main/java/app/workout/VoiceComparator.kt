/*
 * Orders text-to-speech voices by a supplied comparator, breaking its ties with a name- or
 * quality-based rule chosen by mode.
 */
package app.workout

import android.speech.tts.Voice
import java.util.Comparator
import java.util.Locale

// Mode 0 ranks male/"ccc" voices first, mode 1 orders by name, any other mode by descending quality;
// each mode only decides ties left by the delegate.
class VoiceComparator(
  private val delegate: Comparator<Voice>,
  private val mode: Int,
) : Comparator<Voice> {
  override fun compare(left: Voice, right: Voice): Int {
    return when (mode) {
      0 -> {
        val primary = delegate.compare(left, right)
        if (primary == 0) {
          // Lowercasing with Locale.US makes the match case-insensitive the same way on any device
          // locale. The female check is needed because "female" contains "male": a name holding
          // "female" ranks 1 unless it has "-ccc-" or starts with "ccc-local".
          val leftZh = left.name.lowercase(Locale.US).let {
            val nanRank = if ((it.contains("male") && !it.contains("female")) || it.contains("-ccc-") || it.startsWith("ccc-local")) {
              0
            } else {
              1
            }
            nanRank
          }
          val rightZh = right.name.lowercase(Locale.US).let {
            val nanRank = if ((it.contains("male") && !it.contains("female")) || it.contains("-ccc-") || it.startsWith("ccc-local")) {
              0
            } else {
              1
            }
            nanRank
          }
          // Rank 0 sorts before rank 1.
          compareValues(leftZh, rightZh)
        } else {
          primary
        }
      }
      1 -> {
        val primary = delegate.compare(left, right)
        if (primary == 0) {
          // Plain String comparison, so it is case-sensitive.
          compareValues(left.name, right.name)
        } else {
          primary
        }
      }
      else -> {
        val primary = delegate.compare(left, right)
        if (primary == 0) {
          // Arguments are swapped so higher quality sorts first; e.g. quality 400 comes before
          // 300.
          compareValues(right.quality, left.quality)
        } else {
          primary
        }
      }
    }
  }
}
