/*
 * Translates Chinese source literals into the app's current or a requested language. The first
 * lookup lazily loads a JSON catalog that maps each literal to a string resource name. Each name
 * is turned into a resource id once and cached. The text is then read through a configuration
 * context set to the target locale. translate and translateWithFallback take their context from
 * LanguageText.app, while localize uses the caller's context. Every path returns the source
 * literal, or a given fallback, when no translation is found, and missCount tallies those misses.
 */
package app.i18n;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.example.relay_apk.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Translates Chinese source literals through the string resource names listed
 * in assets/i18n145/lookup.json.
 */
public abstract class LanguageStrings {

    /**
     * Stays null until the first lookupLiteral call. After that it holds an unmodifiable map from
     * literal to resource name, or an empty map if loading failed, so a failed load is never
     * retried.
     */
    public static volatile Map catalog;

    /** The application under the names other classes read it by; set by LanguageText.attach. */
    public static volatile App app, DEFAULT;

    // The forms other classes call these methods by.
    public static String zh(Context context, String value) { return localize(context, value); }
    public static String text(Context context, String value) { return localize(context, value); }
    public static String lookup(Context context, String value) { return localize(context, value); }
    public static String pick(String zh, String fallback) { return translate(zh, fallback); }
    public static String translate(Context context, String value) { return localize(context, value); }
    /**
     * Guards the one-time catalog load so only one thread reads and parses the asset.
     */
    public static final Object lock = new Object();
    /**
     * Maps resource name to Integer id. A zero id for a name not found is cached too, so
     * getIdentifier runs once per name.
     */
    public static final ConcurrentHashMap identifierCache =
        new ConcurrentHashMap();
    /**
     * Counts a failed catalog load, an untranslated non-English lookup in translateWithFallback,
     * and CJK text that localize could not translate.
     */
    public static final AtomicLong missCount = new AtomicLong();

    /**
     * Without an attached app this returns zh unchanged and ignores the fallback.
     */
    public static String translate(String zh, String fallback) {
        if (LanguageText.app == null) {
            return zh;
        }
        return translateWithFallback(LanguageText.resolveLanguage(
            LanguageText.app), zh, fallback);
    }

    /**
     * For example, code "en" with fallback "Save" returns "Save" without reading the catalog. Code
     * "ja" tries the catalog first, and on a miss counts it and returns the fallback, or zh if the
     * fallback is null.
     */
    public static String translateWithFallback(String language, String zh,
                                               String fallback) {
        String code = LanguageText.toLanguageCode(language);
        if ("zh".equals(code)) {
            return zh;
        }
        App context = LanguageText.app;
        // For English a non-null fallback wins over the catalog, and an English miss is never
        // counted.
        boolean islegacy = "en".equals(code);
        if (islegacy) {
            if (fallback != null) {
                return fallback;
            }
            String built = context == null ? null
                : lookupLiteral(context, code, zh);
            return built != null ? built : zh;
        }
        String translated = context == null ? null
            : lookupLiteral(context, code, zh);
        if (translated != null) {
            return translated;
        }
        missCount.incrementAndGet();
        return fallback != null ? fallback : zh;
    }

    /**
     * Returns null when zh is null, the literal is not in the catalog, the resource name has no
     * id, or the resource is missing, so callers can choose their own fallback.
     */
    public static String lookupLiteral(Context context,
                                       String language,
                                       String zh) {
        if (zh == null) {
            return null;
        }
        // A volatile read first, then a second check under the lock, so that threads arriving
        // together parse the asset only once.
        Map current = catalog;
        if (current == null) {
            synchronized (lock) {
                if (catalog != null) {
                    current = catalog;
                } else {
                    try {
                        InputStream input = context.getAssets()
                            .open("i18n145/lookup.json");
                        try {
                            ByteArrayOutputStream output =
                                new ByteArrayOutputStream();
                            byte[] bytes = new byte[4096];
                            int count = 0;
                            while ((count = input.read(bytes)) != -1) {
                                // The size is checked before writing, so a stream over 2,097,152
                                // bytes (2 MiB) is rejected without being buffered in full.
                                if (output.size() + count > 2097152) {
                                    throw new IllegalArgumentException(
                                        "language_catalog_too_large");
                                }
                                output.write(bytes, 0, count);
                            }
                            JSONObject root = new JSONObject(new String(
                                output.toByteArray(),
                                StandardCharsets.UTF_8));
                            // The schema must be the integer 1; a value parsed as a Double, such
                            // as 1.5, or a missing value fails the check.
                            Object version = root.opt("schema");
                            if (!(version instanceof Integer)
                                && !(version instanceof Long)
                                || ((Number) version).longValue() != 1L) {
                                throw new IllegalArgumentException(
                                    "language_catalog_schema");
                            }
                            JSONObject literals = root.getJSONObject(
                                "literals");
                            HashMap built = new HashMap();
                            Iterator keys = literals.keys();
                            while (keys.hasNext()) {
                                String id = (String) keys.next();
                                Object value = literals.opt(id);
                                // Each value must look like a resource name, for example
                                // "report_title". One bad entry rejects the whole catalog.
                                if (!(value instanceof String)
                                    || !((String) value).matches(
                                        "[a-z][a-z0-9_]*")) {
                                    throw new IllegalArgumentException(
                                        "language_catalog_key");
                                }
                                built.put(id, (String) value);
                            }
                            catalog = Collections.unmodifiableMap(built);
                        } finally {
                            input.close();
                        }
                    } catch (Exception failed) {
                        missCount.incrementAndGet();
                        catalog = Collections.emptyMap();
                    }
                    current = catalog;
                }
            }
        }
        String name = (String) current.get(zh);
        if (name == null) {
            return null;
        }
        Integer id = (Integer) identifierCache.get(name);
        if (id == null) {
            int found = context.getResources().getIdentifier(
                name, "string", context.getPackageName());
            // putIfAbsent makes threads that race on the same name all use the first stored id.
            Integer previous = (Integer) identifierCache
                .putIfAbsent(name, found);
            id = previous == null ? found : previous;
        }
        if (id == 0) {
            return null;
        }
        try {
            // A copy of the configuration with the target locale and its layout direction lets the
            // string resolve in that language, whatever the context's own locale is.
            Configuration configuration = new Configuration(context
                .getResources().getConfiguration());
            Locale locale = Locale.forLanguageTag(
                LanguageText.toLocaleTag(language));
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
            return context.createConfigurationContext(configuration)
                .getString(id);
        } catch (Resources.NotFoundException missing) {
            return null;
        }
    }

    /**
     * Returns value unchanged for a null context, a null value, or when the resolved language is
     * "zh".
     */
    public static String localize(Context activity, String value) {
        if (activity == null || value == null || "zh".equals(
                LanguageText.resolveLanguage(activity))) {
            return value;
        }
        String translated = lookupLiteral(activity, LanguageText
            .resolveLanguage(activity), value);
        if (translated != null) {
            return translated;
        }
        // Count untranslated text that still contains CJK characters.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The range U+3400 to U+9FFF covers CJK Extension A and the Unified Ideographs. The
            // break limits each call to one counted miss.
            if (c >= '\u3400' && c <= '\u9fff') {
                missCount.incrementAndGet();
                break;
            }
        }
        return value;
    }

}
