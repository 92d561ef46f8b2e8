package workout

import java.util.Locale

/** Text forms of a track's durations as the share screens show them. */
object TrackPoints {
    /** Whole seconds as "m:ss", or "h:mm:ss" from one hour: 125 → "2:05", 3725 → "1:02:05". */
    @JvmStatic
    fun formatDuration(seconds: Long): String =
        if (seconds >= 3_600L) String.format(Locale.US, "%d:%02d:%02d", seconds / 3_600L, seconds / 60L % 60L, seconds % 60L)
        else String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L)

    /** A pace in seconds (per km) as "m:ss": 330 → "5:30". */
    @JvmStatic
    fun formatElapsed(seconds: Int): String = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
}
