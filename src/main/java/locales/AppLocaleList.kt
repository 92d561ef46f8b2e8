package locales

import androidx.core.os.LocaleListCompat

/** Locale lists for the app's language choice: SYSTEM (empty) follows the device. */
object AppLocaleList {
    @JvmField
    val SYSTEM: LocaleListCompat = LocaleListCompat.getEmptyLocaleList()

    @JvmField
    val EMPTY: LocaleListCompat = SYSTEM

    @JvmStatic
    fun forTags(tags: String?): LocaleListCompat = LocaleListCompat.forLanguageTags(tags)

    @JvmStatic
    fun forLanguageTags(tags: String?): LocaleListCompat = forTags(tags)
}
