/*
 * Maps activity type keys to behavior flags, legacy mode keys and display texts. Every lookup
 * first sends its input through normalizeType, so null or unlisted keys land on the shared
 * "unknown" branch and get the unclassified name or the generic tip. resolveType prefers an
 * explicit sport type and falls back to a legacy mode key only when the sport type is null or
 * empty. fromFreeKey and toFreeKey round-trip each of the seven keys. Texts come in Chinese,
 * Japanese, French and English, and English covers any other language.
 */
package app.workout;

import app.i18n.LanguageText;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Canonical activity type keys and their display texts. */
public abstract class ActivityTypes {
    /**
     * The seven keys every other check is measured against. The list is unmodifiable, so adding a
     * type means editing this literal and each switch below that should give the new type its own
     * text.
     */
    public static final List<String> supportedTypes =
            Collections.unmodifiableList(Arrays.asList("running", "cycling", "hiking", "mountaineering",
                    "trail_running", "citywalk", "rowing"));

    /**
     * Null-safe membership test. "unknown" itself is not in the list, so it reports false.
     */
    public static boolean isKnown(String value) {
        return value != null && supportedTypes.contains(value);
    }

    /**
     * Running a normalized value through again leaves it unchanged, and anything unlisted, null
     * included, becomes "unknown".
     */
    public static String normalizeType(String value) {
        return isKnown(value) ? value : "unknown";
    }

    public static boolean isRunningType(String value) {
        return "running".equals(value) || "trail_running".equals(value);
    }

    public static boolean isRunOrRide(String value) {
        return "running".equals(value) || "cycling".equals(value);
    }

    /**
     * True for each supported key except rowing. Null and unlisted keys give false because
     * contains finds no match.
     */
    public static boolean isGpsType(String value) {
        return supportedTypes.contains(value) && !"rowing".equals(value);
    }

    /**
     * Only four keys count here: mountaineering, citywalk and rowing give false even though they
     * are supported.
     */
    public static boolean isOutdoorType(String value) {
        return "running".equals(value) || "cycling".equals(value) ||
                "hiking".equals(value) || "trail_running".equals(value);
    }

    public static boolean isOutdoor(String value) { return isOutdoorType(value); }

    /** The sports a training plan schedules: running, cycling, hiking and trail running. */
    public static boolean isSupportedSport(String value) { return isOutdoorType(value); }

    /** Sports whose records read as a pace per km; cycling shows a speed and rowing a 500 m split. */
    public static boolean hasPace(String value) {
        // This leaves running, hiking, mountaineering, trail running and citywalk, and unknown
        // keys give false.
        return isKnown(value) && !"cycling".equals(value) && !"rowing".equals(value);
    }

    /** Sports whose records open a detail view. */
    public static boolean hasDetail(String value) {
        // Any of the seven supported keys qualifies, and unknown keys do not.
        return isKnown(value);
    }

    /**
     * Always the Chinese name, whatever the user's language.
     */
    public static String detailLabel(String value) {
        return localizedNameZh(value);
    }

    /** Sports whose finished records take the post-run check-in (effort, fatigue, body state). */
    public static boolean supportsCheckin(String value) {
        // Same test as isKnown, so every supported key, rowing included, takes the check-in.
        return isKnown(value);
    }

    /**
     * An explicit sport type wins even if it is unlisted: resolveType("swim", "tempo") gives
     * "unknown", while resolveType("", "tempo") gives "running" through fromFreeKey.
     */
    public static String resolveType(String sportType, String legacyMode) {
        return sportType == null || sportType.isEmpty() ? fromFreeKey(legacyMode)
                : normalizeType(sportType);
    }

    /**
     * Several legacy keys collapse onto one type, so this is not a one-to-one inverse of
     * toFreeKey. For example, "tempo" and "lsd" both map to running, but only "free" maps back
     * from it.
     */
    public static String fromFreeKey(String legacyMode) {
        if (legacyMode == null) return "unknown";
        switch (legacyMode) {
            case "free": case "interval": case "tempo": case "easy":
            case "slow_jog": case "fartlek": case "lsd": return "running";
            case "free_ride": case "easy_ride": case "recovery_ride":
                return "cycling";
            case "free_hike": return "hiking";
            case "free_trail": return "trail_running";
            case "free_citywalk": return "citywalk";
            case "free_mountaineering": return "mountaineering";
            case "indoor_row": return "rowing";
            default: return "unknown";
        }
    }

    /**
     * Picks one representative legacy key per type so that fromFreeKey(toFreeKey(t)) returns t for
     * every supported t. Unknown input yields "unknown", which fromFreeKey also sends to
     * "unknown".
     */
    public static String toFreeKey(String sportType) {
        switch (normalizeType(sportType)) {
            case "running": return "free";
            case "cycling": return "free_ride";
            case "hiking": return "free_hike";
            case "trail_running": return "free_trail";
            case "citywalk": return "free_citywalk";
            case "mountaineering": return "free_mountaineering";
            case "rowing": return "indoor_row";
            default: return "unknown";
        }
    }

    public static String localizedName(String sportType, String locale) {
        // LanguageText.match decides the language. Chinese is delegated to localizedNameZh so its
        // names live in one place, and any language other than zh, ja or fr falls through to the
        // English strings.
        String language = LanguageText.match(locale);
        if ("zh".equals(language)) {
            return localizedNameZh(sportType);
        }
        boolean japanese = "ja".equals(language);
        boolean french = "fr".equals(language);
        switch (normalizeType(sportType)) {
            case "running":
                return japanese ? "ランニング" : (french ? "Course à pied" : "Running");
            case "cycling":
                return japanese ? "サイクリング" : (french ? "Cyclisme" : "Cycling");
            case "hiking":
                return japanese ? "ハイキング" : (french ? "Randonnée" : "Hiking");
            case "trail_running":
                return japanese ? "トレイルランニング" : (french ? "Trail" : "Trail running");
            case "citywalk":
                return japanese ? "街歩き" : (french ? "Promenade urbaine" : "City walking");
            case "mountaineering":
                return japanese ? "登山" : (french ? "Alpinisme" : "Mountaineering");
            case "rowing":
                return japanese ? "ローイングマシン" : (french ? "Rameur" : "Rowing machine");
            default:
                return japanese ? "未分類の運動" :
                        (french ? "Activité non classée" : "Unclassified activity");
        }
    }

    /**
     * Chinese names. Citywalk keeps its Latin spelling here as well.
     */
    public static String localizedNameZh(String sportType) {
        switch (normalizeType(sportType)) {
            case "running": return "跑步";
            case "cycling": return "骑行";
            case "hiking": return "徒步";
            case "trail_running": return "越野跑";
            case "citywalk": return "Citywalk";
            case "mountaineering": return "登山";
            case "rowing": return "划船机";
            default: return "未分类运动";
        }
    }

    /**
     * The language comes from LanguageText.getLanguageIndex: 0 reuses the Chinese tip, 2 picks
     * Japanese, 3 picks French, and every other index, 1 included, gets English. Running has no
     * case of its own in any language and gets the generic fallback text.
     */
    public static String coachingAdvice(String sportType, String languageTag) {
        String zh = tipFor(sportType);
        switch (LanguageText.getLanguageIndex(languageTag)) {
            case 0: return zh;
            case 2:
                switch (normalizeType(sportType)) {
                    case "cycling": return "路面に注意し、スマートフォンの操作は安全に止まってから行いましょう。";
                    case "hiking": return "体力に合わせてリズムを調整し、距離と活動時間を記録しましょう。";
                    case "trail_running": return "地形と体感に合わせて強度を調整し、下りでは減速して足元を確認しましょう。";
                    case "citywalk": return "自分のリズムで探索し、場所やルートを見るときは安全に止まってから操作しましょう。";
                    case "mountaineering": return "帰路の時間に余裕を持ち、地形や天候が変わったら早めに調整しましょう。";
                    case "rowing": return "スマートフォンのBluetoothでFTMSローイングマシンに接続し、ストロークレート、500 mペース、機器のパワーを記録します。GPS距離は使いません。";
                    default: return "自分のリズムで運動し、不調を感じたら止まってください。";
                }
            case 3:
                switch (normalizeType(sportType)) {
                    case "cycling": return "Surveillez la route et arrêtez-vous avant d’utiliser le téléphone.";
                    case "hiking": return "Adaptez votre rythme à vos capacités et enregistrez la distance et le temps actif.";
                    case "trail_running": return "Adaptez l’effort au terrain et au ressenti ; ralentissez en descente et surveillez vos appuis.";
                    case "citywalk": return "Explorez à votre rythme et arrêtez-vous avant de consulter les lieux ou les parcours.";
                    case "mountaineering": return "Prévoyez une marge pour le retour et adaptez-vous aux changements de terrain ou de météo.";
                    case "rowing": return "Connectez un rameur FTMS au Bluetooth du téléphone pour enregistrer cadence de rame, allure sur 500 m et puissance de l’appareil, sans distance GPS.";
                    default: return "Bougez à votre rythme et arrêtez-vous en cas de malaise.";
                }
            default:
                switch (normalizeType(sportType)) {
                    case "cycling": return "Watch the road and stop before using your phone.";
                    case "hiking": return "Set a pace that suits your fitness and record distance and active time.";
                    case "trail_running": return "Adapt your effort to terrain and how you feel. Slow down on descents and watch your footing.";
                    case "citywalk": return "Explore at your own pace. Stop before checking places and routes.";
                    case "mountaineering": return "Allow enough time for the return and adjust promptly to terrain and weather changes.";
                    case "rowing": return "Connect an FTMS rower using your phone’s Bluetooth to record stroke rate, 500 m pace and device power. GPS distance is not used.";
                    default: return "Exercise at your own pace and stop if you feel unwell.";
                }
        }
    }

    /** Chinese activity tip, also used by {@link #coachingAdvice} for locale index 0. */
    public static String tipFor(String sportType) {
        // Running shares the default text with unknown keys, the same as in the other language
        // branches of coachingAdvice.
        switch (normalizeType(sportType)) {
            case "cycling": return "关注路况，停稳后操作手机。";
            case "hiking": return "按体力控制节奏，记录距离与活动时间。";
            case "trail_running": return "按地形与体感控制强度，下坡放慢并观察落脚点。";
            case "citywalk": return "按自己的节奏探索，停稳后查看地点与路线。";
            case "mountaineering": return "留足返程时间，地形与天气变化时及时调整。";
            case "rowing": return "手机蓝牙连接 FTMS 划船机，记录划频、500 米配速与设备功率；不使用 GPS 距离。";
            default: return "按自己的节奏运动，不适时停止。";
        }
    }
}
