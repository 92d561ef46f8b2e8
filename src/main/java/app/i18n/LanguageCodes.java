package app.i18n;

/** Language codes as the texts are chosen by: "zh", "ja", "fr" or "en". */
public final class LanguageCodes {
    private LanguageCodes() {
    }

    /** The supported language of a language or locale tag; anything else, null too, is "en". */
    public static String normalize(String languageTag) {
        return LanguageText.toLanguageCode(languageTag);
    }
}
