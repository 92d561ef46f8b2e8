package common

import android.content.Context
import app.i18n.LanguageText
import java.util.Locale

/** Display formats shared by the run screens. */
object Formats {
    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    @JvmStatic fun duration(seconds: Long): String {
        val total = maxOf(0L, seconds)
        val hours = total / 3600L
        val minutes = total % 3600L / 60L
        val secs = total % 60L
        return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs)
        else String.format(Locale.ROOT, "%d:%02d", minutes, secs)
    }

    /** Seconds per kilometre as "m'ss\"". */
    @JvmStatic fun pace(secondsPerKm: Number): String {
        val total = Math.round(secondsPerKm.toDouble())
        return String.format(Locale.ROOT, "%d'%02d\"", total / 60L, total % 60L)
    }

    /** The app language in use, such as "zh" or "en". */
    @JvmStatic fun languageTag(context: Context): String = LanguageText.resolveLanguage(context)
}
