/*
 * Works out which of four display languages (Chinese, English, Japanese, French) to use and
 * returns text in that language. resolveLanguage first takes the app-level choice, asking the
 * platform locale manager, then AppCompat, then a saved preference, and falls back to the system
 * locale when that choice is "system". The pick and select helpers map a locale tag to one of four
 * strings given by the caller or to a column of PRESENTATION_TABLE. They differ on an unrecognised
 * tag: the prefix- and level-based helpers fall back to Chinese, the tag-based ones to English.
 * Until attach has run, a null context resolves to Chinese.
 */
package app.i18n;

import android.app.LocaleManager;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import app.journey.TextJoiner;
import app.workout.ActivityTypes;

import com.example.relay_apk.App;

import java.util.Locale;

public abstract class LanguageText {
    /**
     * The two-letter codes that resolveLanguage, matchLanguage and the pick helpers return.
     * Anything else is folded into one of them, and "system" is also accepted as a stored choice.
     */
    private static final String SUPPORTED_LANGUAGE_ZH = "zh";
    private static final String SUPPORTED_LANGUAGE_EN = "en";
    private static final String SUPPORTED_LANGUAGE_JA = "ja";
    private static final String SUPPORTED_LANGUAGE_FR = "fr";

    /**
     * Each row is a key followed by its Chinese, English, Japanese and French text.
     * getPresentation reads column getLanguageIndex(tag) + 1, so every row must keep exactly five
     * entries in this order. The gap and position rows hold a single %d that getPresentation fills
     * through String.format.
     */
    public static final String[][] PRESENTATION_TABLE = {
            {
                    "audio_unavailable",
                    "语音暂时无法播放，回答文字已保留。",
                    "Audio playback is unavailable. Your text answer is still available.",
                    "音声を再生できません。回答のテキストは引き続き確認できます。",
                    "La lecture audio est indisponible. La réponse écrite reste disponible."
            },
            {"road_hint", "本版本尚未启用自动路网规划。请改用绘制路线或导入路线文件。",
                    "Automatic road planning is not enabled for this edition. Draw a route or import a route file instead.",
                    "この版では道路に沿った自動ルート作成は利用できません。ルートを描くか、ルートファイルを読み込んでください。",
                    "Le calcul automatique d’itinéraires routiers n’est pas activé dans cette édition. Dessinez un itinéraire ou importez un fichier d’itinéraire."},
            {"road_status", "请使用绘制路线或导入路线文件。尚未启用自动路网规划。",
                    "Use Draw a route or import a route file. Automatic road planning is not enabled.",
                    "ルートを描くか、ルートファイルを読み込んでください。道路に沿った自動ルート作成は利用できません。",
                    "Dessinez un itinéraire ou importez un fichier d’itinéraire. Le calcul automatique d’itinéraires routiers n’est pas activé."},
            {"indoor_voice_hint", "🎙 AI 教练 · 问当前关卡 / 下一步\n语音指导由 AI 合成",
                    "AI coach · Ask about this stage / what is next\nVoice guidance is AI generated",
                    "AIコーチ · 今のステージや次の内容を質問\n音声ガイドはAIが生成しています",
                    "Coach IA · Posez une question sur l’étape ou la suite\nLe guidage vocal est généré par l’IA"},
            {"arcade_rhythm", "节奏连击达成，保持舒适就好，不用额外加力。",
                    "A steady rhythm chain. Stay comfortable; extra force earns no extra rhythm energy.",
                    "リズムコンボ達成です。無理のない強度で十分です。余分に力を加えてもリズムエネルギーは増えません。",
                    "Combo de rythme réussi. Restez à l’aise ; forcer davantage ne rapporte pas plus d’énergie de rythme."},
            {"arcade_energy_burst", "能量护盾已展开，享受光效，继续保持舒适节奏。",
                    "Energy shield ready. Enjoy the effect and keep your comfortable rhythm.",
                    "エネルギーシールドを展開しました。光の演出を楽しみながら、無理のないリズムを保ちましょう。",
                    "Bouclier d’énergie déployé. Profitez de l’effet et gardez votre rythme confortable."},
            {"arcade_level_up", "星河战机升级了，这是本局奖励，不需要提高运动强度。",
                    "Your arena level increased. This is a virtual reward; no extra effort is required.",
                    "銀河の機体がレベルアップしました。これは今回の仮想報酬です。運動強度を上げる必要はありません。",
                    "Votre appareil galactique a gagné un niveau. C’est une récompense virtuelle ; aucun effort supplémentaire n’est requis."},
            {"arcade_target_clear", "这一波目标已击破，顺畅划桨就好，需要时随时暂停。",
                    "Target wave cleared. Keep rowing smoothly; pause whenever you need.",
                    "このウェーブの目標を撃破しました。滑らかに漕ぎ、必要ならいつでも一時停止してください。",
                    "Cette vague de cibles est éliminée. Ramez en douceur et faites une pause au besoin."},
            {"exhibition", "展会演示", "EXHIBITION DEMO", "展示デモ", "DÉMONSTRATION"},
            {"sample", "示例场景", "SAMPLE", "サンプルシーン", "EXEMPLE"},
            {"ready", "90秒连续精华体验，准备就绪", "Ready for a 90-second showcase",
                    "90秒のハイライト体験を開始できます", "Prêt pour une démonstration de 90 secondes"},
            {"example_footer", "示例场景 · 不计入运动记录", "Sample scene · No workout recorded",
                    "サンプルシーン · 運動記録には保存しません", "Scène d’exemple · Aucune activité enregistrée"},
            {"rival_easy", "慢节奏", "Easy", "ゆっくり", "Facile"
            },
            {"rival_steady", "稳定节奏", "Steady", "安定", "Régulier"
            },
            {"rival_quick", "快节奏", "Quick", "速め", "Rapide"
            },
            {"compact_easy", "慢", "Easy", "ゆっくり", "Facile"
            },
            {"compact_steady", "稳", "Steady", "安定", "Régulier"
            },
            {"compact_quick", "快", "Quick", "速め", "Rapide"
            },
            {"alongside", "并排", "Alongside", "並走", "À côté"
            },
            {"gap_compact", "%d格", "%d u", "%dマス", "%d u"
            },
            {"pursuit", "模拟追逐 · 非射击目标", "SIMULATED PURSUIT",
                    "仮想追走 · 射撃目標ではありません", "Poursuite simulée · Pas des cibles"
            },
            {"player", "你", "YOU", "あなた", "VOUS"
            },
            {"rowers_position", "模拟划手 · 虚拟位次 %d/4",
                    "SIMULATED ROWERS  ·  Virtual position %d/4", "仮想の漕ぎ手 · 仮想順位 %d/4",
                    "RAMEURS SIMULÉS · Position virtuelle %d/4"},
            {"riders_position", "模拟骑手 · 虚拟位次 %d/4",
                    "SIMULATED RIDERS  ·  Virtual position %d/4", "仮想のライダー · 仮想順位 %d/4",
                    "CYCLISTES SIMULÉS · Position virtuelle %d/4"},
            {"gap_ahead", "前方 %d 格", "Ahead %d u", "前方 %d マス", "Devant : %d u"
            },
            {"gap_behind", "后方 %d 格", "Behind %d u", "後方 %d マス", "Derrière : %d u"
            },
            {"overtake", "已超越模拟对手", "SIMULATED OVERTAKE", "仮想の相手を追い越しました",
                    "DÉPASSEMENT SIMULÉ"
            },
            {"rival_footer", "游戏进度格 · 模拟对手 · 非真实距离或真人排名",
                    "Virtual units · simulated field · no real distance/rank", "ゲーム内のマス · 仮想の相手 · 実距離や実在者の順位ではありません",
                    "Unités virtuelles · Adversaires simulés · Sans distance ni classement réels"
            }
    };

    /**
     * The fallback Context for resolveLanguage and withAppLocale when they are given null;
     * getCurrentLanguage also reads it. It is volatile so a value published by attach on one
     * thread is seen by readers on others.
     */
    public static volatile App app;

    /** The same application under the names that other classes read it by; set by attach. */
    public static volatile App APP, CURRENT, DEFAULT, HUD, current;

    /** Publishes the application under every name it is read by (app and its aliases here and in LanguageStrings). */
    public static void attach(App application) {
        // One chained assignment sets all six fields here, then the same instance is copied into
        // the fields of the other holder classes, so every reader sees the one application.
        app = APP = CURRENT = DEFAULT = HUD = current = application;
        LanguageStrings.app = LanguageStrings.DEFAULT = application;
        AppHolder.instance = application;
        locale.AppHolder.app = application;
    }

    // The forms other classes call these methods by.
    public static String resolve(Context context) { return resolveLanguage(context); }
    /**
     * Like resolve, this delegates to resolveLanguage, so it returns a concrete code and never
     * "system".
     */
    public static String currentLanguage(Context context) { return resolveLanguage(context); }
    /**
     * Delegates to toLanguageCode, so a null or unknown tag gives "en", whereas match below gives
     * "zh" for the same input.
     */
    public static String normalize(String languageTag) { return toLanguageCode(languageTag); }
    public static String match(String localeTag) { return matchLanguage(localeTag); }
    public static String localize(Context context, String value) { return LanguageStrings.localize(context, value); }
    public static String translate(Context context, String value) { return LanguageStrings.localize(context, value); }
    /**
     * Tag-based choice, defaulting to the English string; chooseByLocale and forLanguage below are
     * prefix-based and default to the Chinese string.
     */
    public static String chooseByLocaleTag(String localeTag, String zh, String en, String ja, String fr) { return pickByLocaleTag(localeTag, zh, en, ja, fr); }
    public static String chooseByLocale(String localeTag, String zh, String en, String ja, String fr) { return pickByLanguagePrefix(localeTag, zh, en, ja, fr); }
    /**
     * Level-based choice: "en", "ja" and "fr" prefixes pick their string, and any other tag, null
     * included, picks zh.
     */
    public static String pick(String localeTag, String zh, String en, String ja, String fr) { return pickByLanguageLevel(localeTag, zh, en, ja, fr); }
    public static String forLanguage(String localeTag, String zh, String en, String ja, String fr) { return selectByLanguagePrefix(localeTag, zh, en, ja, fr); }
    public static String text(String localeTag, String key) { return getPresentation(localeTag, key); }
    public static String formatText(String localeTag, String key, Object... args) { return getPresentation(localeTag, key, args); }
    public static String rivalName(String localeTag, int index, boolean compact) { return getRivalLabel(localeTag, index, compact); }
    public static String laneName(String localeTag, int index, boolean treadmill) { return getRivalLabelWithSuffix(localeTag, index, treadmill); }
    /**
     * formatDistance and formatValue are the same call; both treat a gap within 4 units as
     * alongside.
     */
    public static String formatDistance(double gap, boolean compact, String localeTag) { return formatGap(gap, compact, localeTag); }
    public static String formatValue(double gap, boolean compact, String localeTag) { return formatGap(gap, compact, localeTag); }
    public static String unitLabel(String field, String localeTag) { return getBodyMetricLabel(field, localeTag); }

    /**
     * With no Context given, resolveLanguage runs on the attached application; before attach this
     * yields "zh".
     */
    public static String getCurrentLanguage() {
        return resolveLanguage(app);
    }

    /**
     * Returns the app-level language choice: "zh", "en", "ja", "fr" or "system" when no
     * app-specific locale is set. Any platform locale other than zh, ja or fr reads as "en".
     */
    public static String getAppLanguage(Context context) {
        // On API 33 and later the platform LocaleManager is authoritative whenever it answers. An
        // empty list there means "system" and ends the lookup without reaching AppCompat or the
        // preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleList applicationLocales = null;
            LocaleManager localeManager = null;
            // Failures while getting the service or reading its locales are swallowed, so the
            // method falls through to the AppCompat and preference lookups.
            try {
                localeManager = context.getSystemService(LocaleManager.class);
            } catch (RuntimeException ignored) {
            }
            if (localeManager != null) {
                try {
                    applicationLocales = localeManager.getApplicationLocales();
                } catch (RuntimeException ignored) {
                }
            }
            if (applicationLocales != null) {
                return applicationLocales.isEmpty()
                        ? "system"
                        : toSupportedLanguage(applicationLocales.get(0));
            }
        }

        // 回退到 AppCompat 记录的应用语言，没有结果再读取本地保存的选择。
        androidx.core.os.LocaleListCompat systemLocales =
                androidx.appcompat.app.AppCompatDelegate.getApplicationLocales();
        // Only the first locale in the AppCompat list counts; later ones are ignored.
        if (!systemLocales.isEmpty()) {
            return toSupportedLanguage(systemLocales.get(0));
        }

        android.content.SharedPreferences preferences = context
                .getApplicationContext()
                .getSharedPreferences("sportmaster_language145", Context.MODE_PRIVATE);
        // An absent key reads as "system", and any stored value outside the accepted set is also
        // turned into "system".
        String storedLanguage = preferences.getString("selection", "system");
        return isSupportedLanguage(storedLanguage) ? storedLanguage : "system";
    }

    /**
     * String constants compared with equals, so a null argument returns false rather than
     * throwing.
     */
    public static boolean isSupportedLanguage(String language) {
        return "system".equals(language)
                || SUPPORTED_LANGUAGE_ZH.equals(language)
                || SUPPORTED_LANGUAGE_JA.equals(language)
                || SUPPORTED_LANGUAGE_EN.equals(language)
                || SUPPORTED_LANGUAGE_FR.equals(language);
    }

    /**
     * Always returns "zh", "en", "ja" or "fr", never "system". A null context falls back to app,
     * and if that is also null the answer is "zh" without consulting any locale.
     */
    public static String resolveLanguage(Context context) {
        if (context == null) {
            context = app;
        }
        if (context == null) {
            return SUPPORTED_LANGUAGE_ZH;
        }
        String storedLanguage = getAppLanguage(context);
        // An explicit app choice wins over the device locale.
        if (!"system".equals(storedLanguage)) {
            return storedLanguage;
        }
        Locale systemLocale;
        LocaleList systemLocales = null;
        // When no explicit choice is set, the device locale comes from
        // LocaleManager.getSystemLocales on API 33 and later. Otherwise, or if that yields
        // nothing, it comes from the system Resources configuration, with English standing in when
        // that list is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                android.app.LocaleManager localeManager = context.getSystemService(android.app.LocaleManager.class);
                if (localeManager != null) {
                    systemLocales = localeManager.getSystemLocales();
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (systemLocales != null && !systemLocales.isEmpty()) {
            systemLocale = systemLocales.get(0);
        } else {
            android.content.res.Configuration systemConfiguration = android.content.res.Resources.getSystem().getConfiguration();
            systemLocale = systemConfiguration.getLocales().isEmpty()
                    ? Locale.ENGLISH
                    : systemConfiguration.getLocales().get(0);
        }
        return toSupportedLanguage(systemLocale);
    }

    /**
     * A null tag reaches toSupportedLanguage as a null Locale and becomes "en". Only the language
     * subtag matters, so "fr-CA" gives "fr".
     */
    public static String toLanguageCode(String languageTag) {
        return toSupportedLanguage(languageTag == null ? null : Locale.forLanguageTag(languageTag));
    }

    /**
     * Expands a code to a full tag with a fixed region. "en", "system" and any other value all
     * fall to "en-US".
     */
    public static String toLocaleTag(String language) {
        switch (language) {
            case SUPPORTED_LANGUAGE_ZH:
                return "zh-CN";
            case SUPPORTED_LANGUAGE_JA:
                return "ja-JP";
            case SUPPORTED_LANGUAGE_FR:
                return "fr-FR";
            default:
                return "en-US";
        }
    }

    /**
     * resolveLanguage never returns "system", so this always yields one of the four region tags.
     */
    public static String getLocaleTag(Context context) {
        return toLocaleTag(resolveLanguage(context));
    }

    /**
     * Compares only Locale.getLanguage(), so regions and scripts are ignored; anything but zh, ja
     * or fr, null included, becomes "en".
     */
    public static String toSupportedLanguage(Locale locale) {
        String language = locale == null ? "" : locale.getLanguage();
        if (SUPPORTED_LANGUAGE_ZH.equals(language)
                || SUPPORTED_LANGUAGE_JA.equals(language)
                || SUPPORTED_LANGUAGE_FR.equals(language)) {
            return language;
        }
        return SUPPORTED_LANGUAGE_EN;
    }

    /** 按标签前缀归类语言：en、ja、fr，其余（含 null）为 zh。 */
    public static String matchLanguage(String localeTag) {
        if (localeTag == null) {
            return SUPPORTED_LANGUAGE_ZH;
        }
        // Underscores become hyphens and case is folded with Locale.ROOT, so "EN_us" matches
        // "en-". A bare "end" does not match, because the code looks for an exact "en" or an "en-"
        // prefix.
        String normalized = localeTag.replace('_', '-').toLowerCase(Locale.ROOT);
        if (normalized.equals("en") || normalized.startsWith("en-")) {
            return SUPPORTED_LANGUAGE_EN;
        }
        if (normalized.equals("ja") || normalized.startsWith("ja-")) {
            return SUPPORTED_LANGUAGE_JA;
        }
        if (normalized.equals("fr") || normalized.startsWith("fr-")) {
            return SUPPORTED_LANGUAGE_FR;
        }
        return SUPPORTED_LANGUAGE_ZH;
    }

    /** 按标签前缀返回语言级别：0 中文（默认）、1 英文、2 日文、3 法文。 */
    public static int getLanguageLevel(String localeTag) {
        if (localeTag == null) {
            return 0;
        }
        String normalized = localeTag.replace('_', '-').toLowerCase(Locale.ROOT);
        if (normalized.equals("en") || normalized.startsWith("en-")) {
            return 1;
        }
        if (normalized.equals("ja") || normalized.startsWith("ja-")) {
            return 2;
        }
        if (normalized.equals("fr") || normalized.startsWith("fr-")) {
            return 3;
        }
        return 0;
    }

    /** 展示文案表的语言下标：0 中文、1 英文（默认）、2 日文、3 法文；null 视为中文。 */
    public static int getLanguageIndex(String localeTag) {
        if (localeTag == null) {
            return 0;
        }
        // Parses the tag with Locale.forLanguageTag instead of prefix tests. Unlike
        // getLanguageLevel, an unknown but non-null tag such as "de-DE" gives 1 (English); only
        // null or a zh tag gives 0.
        String language = Locale.forLanguageTag(localeTag).getLanguage();
        if (SUPPORTED_LANGUAGE_ZH.equals(language)) {
            return 0;
        }
        if (SUPPORTED_LANGUAGE_JA.equals(language)) {
            return 2;
        }
        if (SUPPORTED_LANGUAGE_FR.equals(language)) {
            return 3;
        }
        return 1;
    }

    /**
     * Unknown tags, including null, land in the default branch and return zh, because
     * matchLanguage reports them as "zh".
     */
    public static String pickByLanguagePrefix(
            String localeTag,
            String zh,
            String en,
            String ja,
            String fr) {
        switch (matchLanguage(localeTag)) {
            case SUPPORTED_LANGUAGE_EN:
                return en;
            case SUPPORTED_LANGUAGE_FR:
                return fr;
            case SUPPORTED_LANGUAGE_JA:
                return ja;
            default:
                return zh;
        }
    }

    /**
     * Follows the same branches as pickByLanguagePrefix; the forLanguage alias routes here.
     */
    public static String selectByLanguagePrefix(
            String localeTag,
            String zh,
            String en,
            String ja,
            String fr) {
        switch (matchLanguage(localeTag)) {
            case SUPPORTED_LANGUAGE_EN:
                return en;
            case SUPPORTED_LANGUAGE_FR:
                return fr;
            case SUPPORTED_LANGUAGE_JA:
                return ja;
            default:
                return zh;
        }
    }

    /**
     * The default branch is for levels outside 0–3, which getLanguageLevel does not return, so in
     * practice it picks from the four cases.
     */
    public static String pickByLanguageLevel(
            String localeTag,
            String zh,
            String en,
            String ja,
            String fr) {
        switch (getLanguageLevel(localeTag)) {
            case 0:
                return zh;
            case 1:
                return en;
            case 2:
                return ja;
            case 3:
                return fr;
            default:
                return zh;
        }
    }

    /**
     * Goes through toLanguageCode, so for "de-DE" or null this returns en, whereas
     * pickByLanguagePrefix would return zh.
     */
    public static String pickByLocaleTag(
            String localeTag,
            String zh,
            String en,
            String ja,
            String fr) {
        switch (toLanguageCode(localeTag)) {
            case SUPPORTED_LANGUAGE_ZH:
                return zh;
            case SUPPORTED_LANGUAGE_JA:
                return ja;
            case SUPPORTED_LANGUAGE_FR:
                return fr;
            default:
                return en;
        }
    }

    /**
     * A null base is retried with the attached application, or yields null if none is attached.
     * The current configuration is copied before the locale is changed, so base's own Resources
     * are left untouched. The returned context is a new one and must be used in place of base.
     * Setting layout direction from the same locale keeps text direction consistent with the
     * language.
     */
    public static Context withAppLocale(Context base) {
        if (base == null) return app == null ? null : withAppLocale(app);
        String language = resolveLanguage(base);
        android.content.res.Configuration configuration =
                new android.content.res.Configuration(base.getResources().getConfiguration());
        Locale locale = Locale.forLanguageTag(toLocaleTag(language));
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return base.createConfigurationContext(configuration);
    }

    /**
     * Maps a workout phase to a label. "rest" and "recovery" share one label, and any other value,
     * null included, is treated as a work phase.
     */
    public static String getPhaseLabel(String phase, String languageTag) {
        if ("warmup".equals(phase)) return pickByLanguageLevel(languageTag,"热身","Warm-up","ウォームアップ","Échauffement");
        if ("rest".equals(phase) || "recovery".equals(phase)) return pickByLanguageLevel(languageTag,
                "恢复", "Recovery", "回復", "Récupération");
        if ("cooldown".equals(phase)) return pickByLanguageLevel(languageTag,
                "放松", "Cool-down", "クールダウン", "Retour au calme");
        return pickByLanguageLevel(languageTag,"训练","Work","トレーニング","Effort");
    }

    public static String buildSubtitle(
            String deviceType,
            String quality,
            Integer heartRate,
            int zone,
            boolean exerciseHeartRate,
            boolean withinTarget,
            int consecutiveSeconds,
            int targetSeconds,
            String languageTag) {
        // heartRate at or below zero counts as no reading and shows the searching text. A zone
        // suffix is only attached when exerciseHeartRate is set.
        String heart = heartRate > 0
                ? heartRate + " bpm" + (exerciseHeartRate ? TextJoiner.joinNumber(zone," Z") : "")
                : pickByLanguageLevel(languageTag,"搜索心率…","Searching for heart rate…",
                "心拍数を検索中…","Recherche de fréquence cardiaque…");
        String base = TextJoiner.appendAndBuild(new StringBuilder().append(getDeviceName(deviceType,languageTag))
                        .append(" · ").append(quality),
                " · ",heart);
        // In-rhythm takes precedence over in-zone. Each value is printed as given and followed by
        // the seconds symbol "s".
        if (withinTarget) {
            return new StringBuilder(base)
                    .append(pickByLanguageLevel(languageTag," · 在节奏 "," · In rhythm ",
                            " · リズム内 "," · Dans le rythme "))
                    .append(consecutiveSeconds)
                    .append("s")
                    .toString();
        }
        // This branch is reached only when the in-rhythm one was not taken. It appends
        // targetSeconds even if no heart rate has been read yet.
        if (exerciseHeartRate) {
            return new StringBuilder(base)
                    .append(pickByLanguageLevel(languageTag," · 区间内 "," · In zone ",
                            " · ゾーン内 "," · Dans la zone "))
                    .append(targetSeconds)
                    .append("s")
                    .toString();
        }
        // A live reading with neither flag set gets only the recording note, with no seconds
        // counter.
        if (heartRate > 0) {
            return new StringBuilder(base)
                    .append(pickByLanguageLevel(languageTag," · 心率记录中"," · Recording heart rate",
                            " · 心拍数を記録中"," · Fréquence cardiaque enregistrée en continu"))
                    .toString();
        }
        return base;
    }

    /**
     * Only the exact field "cm" gives the height label; every other value, null included, gives
     * the weight label. An unknown tag gets English.
     */
    public static String getBodyMetricLabel(String field, String localeTag) {
        if ("cm".equals(field)) return pickByLocaleTag(localeTag,"身高","height","身長","taille");
        return pickByLocaleTag(localeTag,"体重","weight","体重","poids");
    }

    /**
     * Scans the table in order and uses the first row whose key matches, so a duplicated key would
     * shadow later rows. An unknown key throws IllegalArgumentException instead of returning a
     * default. Without args the text is returned as stored, so a row with %d is only filled when
     * an argument is passed.
     */
    public static String getPresentation(
            String localeTag,
            String key,
            Object... args) {
        for (String[] entry : PRESENTATION_TABLE) {
            if (entry[0].equals(key)) {
                // Example: localeTag "ja-JP" gives index 2, so column 3, the Japanese text; null
                // gives column 1, the Chinese text.
                String text = entry[getLanguageIndex(localeTag) + 1];
                return args.length == 0 ? text : String.format(Locale.ROOT, text, args);
            }
        }
        throw new IllegalArgumentException("presentation_key_unknown");
    }

    public static String getArcadeText(String bookKey, String localeTag) {
        // Builds the table key by prefixing "arcade_", e.g. bookKey "level_up" reads row
        // "arcade_level_up". A suffix with no matching row throws from getPresentation.
        return getPresentation(localeTag, "arcade_".concat(bookKey));
    }

    /**
     * The type is normalised first, so aliases that ActivityTypes folds together share a label.
     * Any unlisted type yields "sports".
     */
    public static String getSportNameEn(String type) {
        String normalized = ActivityTypes.normalizeType(type);
        switch (normalized) {
            case "trail_running":
                return "trail running";
            case "citywalk":
                return "city walking";
            case "hiking":
                return "hiking";
            case "rowing":
                return "rowing";
            case "mountaineering":
                return "mountaineering";
            case "cycling":
                return "cycling";
            case "running":
                return "running";
            default:
                return "sports";
        }
    }

    /**
     * Each French result already carries its preposition ("de" or "d’"), except the fallback
     * "sportif", which is an adjective.
     */
    public static String getSportNameFr(String type) {
        String normalized = ActivityTypes.normalizeType(type);
        switch (normalized) {
            case "trail_running":
                return "de trail";
            case "citywalk":
                return "de promenade urbaine";
            case "hiking":
                return "de randonnée";
            case "rowing":
                return "d’aviron";
            case "mountaineering":
                return "d’alpinisme";
            case "cycling":
                return "de cyclisme";
            case "running":
                return "de course à pied";
            default:
                return "sportif";
        }
    }

    public static String formatLocationStatus(
            String source,
            Double accuracy,
            String localeTag) {
        // Chinese, or any tag getLanguageLevel maps to 0, gets the source string back unchanged;
        // the translations below only apply to en, ja and fr.
        if (source == null || getLanguageLevel(localeTag) == 0) return source;
        switch (source) {
            case "请开启手机定位": return pickByLanguageLevel(localeTag,source,"Turn on phone location",
                    "スマートフォンの位置情報をオンにしてください","Activez la localisation du téléphone");
            case "正在等待可靠定位": return pickByLanguageLevel(localeTag,source,"Waiting for a reliable position",
                    "信頼できる位置情報を待機中","En attente d’une position fiable");
            case "定位中断，正在等待恢复": return pickByLanguageLevel(localeTag,source,
                    "Location interrupted. Waiting to resume.","位置情報が途切れました。復帰を待っています。",
                    "Localisation interrompue. En attente de reprise.");
            case "已暂停定位记录": return pickByLanguageLevel(localeTag,source,
                    "Location recording paused","位置情報の記録を一時停止中","Enregistrement de position en pause");
            case "佳明手表 · 运动数据同步中": return pickByLanguageLevel(localeTag,source,
                    "Garmin watch · Workout data syncing","Garminの時計 · 運動データを同期中",
                    "Montre Garmin · Synchronisation des données sportives");
            case "佳明手表 · 等待数据恢复": return pickByLanguageLevel(localeTag,source,
                    "Garmin watch · Waiting for data to resume","Garminの時計 · データの再開待ち",
                    "Montre Garmin · En attente du retour des données");
        }
        // Only the prefix of a phone status is kept. The accuracy part is rebuilt from the
        // accuracy argument rather than taken from the source text.
        boolean gps = source.startsWith("手机 GPS ·");
        boolean phone = source.startsWith("手机定位 ·");
        if (!gps && !phone) return source;
        String label = gps
                ? pickByLanguageLevel(localeTag,"手机 GPS","Phone GPS",
                "スマートフォンGPS","GPS du téléphone")
                : pickByLanguageLevel(localeTag,"手机定位","Phone location",
                "スマートフォン測位","Localisation du téléphone");
        // Null, NaN, infinite or negative accuracy shows the unknown text. Otherwise it is rounded
        // with no decimals, e.g. 12.6 becomes "±13 m".
        String accuracyText = accuracy == null || !Double.isFinite(accuracy) || accuracy < 0
                ? pickByLanguageLevel(localeTag,"精度未知","Accuracy unknown","精度不明","Précision inconnue")
                : "±" + String.format(Locale.ROOT, "%.0f", accuracy) + " m";
        return TextJoiner.join(label, " · ", accuracyText);
    }

    /**
     * An unlisted type is returned as given, so the caller's raw code shows in the subtitle.
     */
    public static String getDeviceName(String type, String localeTag) {
        switch (type) {
            case "trainer": return pickByLanguageLevel(localeTag,"室内骑行台","Indoor cycling trainer",
                    "室内サイクルトレーナー","Home trainer");
            case "rower": return pickByLanguageLevel(localeTag,"室内划船机","Indoor rowing",
                    "室内ローイング","Rameur en intérieur");
            case "treadmill": return pickByLanguageLevel(localeTag,"跑步机跑","Treadmill run",
                    "トレッドミルラン","Course sur tapis");
            case "stationary": return pickByLanguageLevel(localeTag,"原地超慢跑","Stationary slow jog",
                    "その場でゆっくりジョギング","Jogging lent sur place");
            default: return type;
        }
    }

    public static String formatValueOrUnknown(
            Long value,
            String zhUnit,
            String englishUnit,
            String localeTag) {
        // Any negative value is shown as unknown instead of a number.
        if (value < 0) return pickByLanguageLevel(localeTag,"未知","Unknown","不明","Inconnu");
        // Chinese appends zhUnit directly with no space. Every other language uses englishUnit
        // after a space, so 72 with "kg" under "fr" gives "72 kg".
        String unit = getLanguageLevel(localeTag) == 0 ? zhUnit : " ".concat(englishUnit);
        return value + unit;
    }

    public static String formatGap(double gap, boolean compact, String localeTag) {
        // Gaps of up to 4 units in either direction, 4.0 included, read as alongside. Example:
        // -7.6 under "fr-FR" picks gap_behind, rounds 7.6 to 8 and gives "Derrière : 8 u".
        if (Math.abs(gap) <= 4.0) {
            return getPresentation(localeTag, "alongside");
        }
        // The compact form has no direction, so the sign of the gap is dropped there; the full
        // form picks ahead for positive gaps and behind for negative ones.
        String key = compact
                ? "gap_compact"
                : gap > 0.0 ? "gap_ahead" : "gap_behind";
        return getPresentation(localeTag, key, Math.round(Math.abs(gap)));
    }

    public static String getRivalLabel(String localeTag, int index, boolean compact) {
        // Only indexes 0, 1 and 2 are valid (easy, steady, quick); any other value throws before
        // the table is read.
        if (index < 0 || index > 2) throw new IllegalArgumentException("rival_label_index");
        String[] names = new String[] { "easy", "steady", "quick" };
        return getPresentation(localeTag, (compact ? "compact_" : "rival_") + names[index]);
    }

    public static String getRivalLabelWithSuffix(
            String localeTag,
            int index,
            boolean treadmill) {
        // Always uses the full rival name, never the compact one, whatever the caller's layout.
        String name = getRivalLabel(localeTag, index, false);
        String suffix;
        // Uses getLanguageIndex, so an unknown non-null tag takes the English suffix. For English,
        // treadmill chooses between " · simulated" and " SIM", e.g. index 1 under "en-US" with
        // treadmill false gives "Steady SIM".
        switch (getLanguageIndex(localeTag)) {
            case 0:
                suffix = " · 模拟";
                break;
            case 1:
                suffix = treadmill ? " · simulated" : " SIM";
                break;
            case 2:
                suffix = " · 仮想";
                break;
            default:
                suffix = " · simulé";
                break;
        }
        return new StringBuilder(name).append(suffix).toString();
    }

    /**
     * English and French format the month name through DateTimeFormatter with fixed locales, in
     * month-day and day-month order. Japanese and Chinese use plain numbers with 月 and 日, and
     * Chinese also puts spaces around them. Unknown tags get the Chinese form.
     */
    public static String formatMonthDay(String localeTag, java.time.LocalDate date) {
        switch (matchLanguage(localeTag)) {
            case SUPPORTED_LANGUAGE_EN:
                return date.format(java.time.format.DateTimeFormatter.ofPattern("MMMM d", Locale.ENGLISH));
            case SUPPORTED_LANGUAGE_JA:
                return date.getMonthValue() + "月" + date.getDayOfMonth() + "日";
            case SUPPORTED_LANGUAGE_FR:
                return date.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH));
            case SUPPORTED_LANGUAGE_ZH:
            default:
                return date.getMonthValue() + " 月 " + date.getDayOfMonth() + " 日";
        }
    }

    /**
     * Maps a status key to text. An unknown key is returned as is, so a missing case shows the raw
     * key rather than failing.
     */
    public static String getStatusMessage(String key, String localeTag) {
        switch (key) {
            case "watch_title": return pickByLanguageLevel(localeTag,"运动大师 · 手表联动",
                    "Sport Master · Watch link","Sport Master · 時計との連携","Sport Master · Liaison avec la montre");
            case "rower_ready": return pickByLanguageLevel(localeTag,"划船机已就绪 · 等待开始",
                    "Rower ready · Waiting to start","ローイングマシン準備完了 · 開始待ち","Rameur prêt · En attente du départ");
            case "trainer_ready": return pickByLanguageLevel(localeTag,"骑行台已就绪 · 等待开始",
                    "Trainer ready · Waiting to start","サイクルトレーナー準備完了 · 開始待ち","Home trainer prêt · En attente du départ");
            case "watch_ready": return pickByLanguageLevel(localeTag,"手表联动已就绪 · 等待开始",
                    "Watch link ready · Waiting to start","時計との連携準備完了 · 開始待ち",
                    "Liaison avec la montre prête · En attente du départ");
            case "recording_return": return pickByLanguageLevel(localeTag,"运动记录中 · 点击返回",
                    "Recording workout · Tap to return","運動を記録中 · タップして戻る","Enregistrement en cours · Touchez pour revenir");
            case "recording_sync": return pickByLanguageLevel(localeTag,"运动记录中 · 设备数据同步",
                    "Recording workout · Device data syncing","運動を記録中 · デバイスデータを同期",
                    "Enregistrement de la séance · Synchronisation des appareils");
            case "preparing_record": return pickByLanguageLevel(localeTag,"正在准备运动记录",
                    "Preparing workout recording","運動記録を準備中","Préparation de l’enregistrement de la séance");
            case "paused_resume": return pickByLanguageLevel(localeTag,"已暂停 · 点击继续运动",
                    "Paused · Tap to resume your workout","一時停止中 · タップして運動を再開",
                    "En pause · Touchez pour reprendre la séance");
            case "stop_watch_link": return pickByLanguageLevel(localeTag,"停止联动","Stop watch link",
                    "時計との連携を停止","Arrêter la liaison avec la montre");
            default: return key;
        }
    }

    /**
     * Tag-based, so an unknown tag gets the English wording. The Chinese and Japanese forms wrap
     * the value in full-width parentheses.
     */
    public static String formatExactValue(String value, String localeTag) {
        return pickByLocaleTag(localeTag,
                "精确输入（" + value + "）",
                "Exact value (" + value + ")",
                "正確な値（" + value + "）",
                "Valeur exacte (" + value + ")");
    }
}
