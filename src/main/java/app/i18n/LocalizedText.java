/*
 * Resolves short display strings and fixed heads-up-display templates into Chinese, English,
 * Japanese or French. Chinese text is the lookup key. The static block fills a shared map once,
 * when the class loads, and each key's row holds the English, Japanese and French forms. translate
 * returns the caller's own Chinese or English argument for those two languages and reads the map
 * only for Japanese or French. Keys with no row are passed to LanguageStrings. formatHudTemplate
 * picks one of a fixed set of format strings by key and language. Both paths depend on
 * normalizeLanguage, which reduces any locale tag to zh, ja, fr or en.
 */
package app.i18n;

import java.util.HashMap;
import java.util.Locale;

/** Central text lookup for the bounded Chinese, English, Japanese and French surface. */
public abstract class LocalizedText {
    /**
     * Each key is the exact Chinese text and each value is a three-element array: index 0 English,
     * 1 Japanese, 2 French. translate reads only indexes 1 and 2, because English comes from the
     * caller's en argument. A second register call with the same Chinese text replaces the earlier
     * row.
     */
    public static final HashMap<String, String[]> translations = new HashMap<String, String[]>();

    // The forms other classes call these methods by.
    public static String str(String locale, String zh, String en) { return translate(locale, zh, en); }
    public static String label(String locale, String zh, String en) { return translate(locale, zh, en); }
    /**
     * Unlike str and label, this form throws IllegalArgumentException when the key is not one of
     * the templates in formatHudTemplate.
     */
    public static String format(String locale, String key, Object... args) { return formatHudTemplate(locale, key, args); }

    /** Appends the localized text to builder and returns the whole text. */
    public static String appendLocalized(android.content.Context context, String text, StringBuilder builder) {
        // The builder is changed in place, so repeated calls add up. If the builder holds "A" and
        // the text localizes to "B", the call returns "AB" and the builder keeps "AB" for the next
        // call.
        return builder.append(LanguageStrings.localize(context, text)).toString();
    }

    /** Appends the localized text to builder and shows the whole text in view. */
    public static void appendAndShow(android.content.Context context, String text, StringBuilder builder, android.widget.TextView view) {
        // The view receives the full contents of the builder, not just the newly added piece. As
        // with any TextView update, call this on the thread that owns the view.
        view.setText(appendLocalized(context, text, builder));
    }

    static {
        register("热身", "Warm-up", "ウォームアップ", "Échauffement");
        register("训练", "Work", "運動", "Effort");
        register("恢复", "Recovery", "回復", "Récupération");
        register("放松", "Cool-down", "クールダウン", "Retour au calme");
        register("完成", "Complete", "完了", "Terminé");
        register("准备", "Ready", "準備", "Prêt");
        register("已确认", "Confirmed", "確認済み", "Confirmé");
        register("待确认", "Pending", "確認待ち", "En attente");
        register("间隔保护", "Guard interval", "間隔保護", "Intervalle protégé");
        register("仅目标", "Guidance", "目標のみ", "Objectif seul");
        register("等待数据", "Waiting data", "データ待ち", "Données attendues");
        register("等待发力", "Waiting effort", "動作待ち", "Effort attendu");
        register("已暂停", "Paused", "一時停止", "En pause");
        register("已断开", "Disconnected", "切断済み", "Déconnecté");
        register("目标提示", "Target", "目標", "Objectif");
        register("开始划桨", "Ready to row", "漕ぎ始めましょう", "Prêt à ramer");
        register("等待骑行", "Ready to ride", "ペダルをこぎましょう", "Prêt à pédaler");
        register("场景暂停 · 器械实时", "Game paused · Live metrics", "場面停止 · 実測は継続", "Jeu en pause · Mesures en direct");
        register("模拟追赶", "Simulated race", "仮想レース", "Course simulée");
        register("场景暂不可用 · 请看手机", "Scene unavailable · Phone", "場面表示不可 · スマホ確認", "Scène indisponible · Téléphone");
        register("划桨中", "Rowing", "ローイング中", "En train de ramer");
        register("击破", "Clears", "撃破", "Cibles");
        register("连击", "Combo", "コンボ", "Combo");
        register("模拟位次", "Sim position", "仮想順位", "Place simulée");
        register("超越", "Passes", "追い越し", "Dépassements");
        register("收集成功 · +100分", "Collected · +100", "回収成功 · +100", "Collecté · +100");
        register("超越成功 · +100分", "Passed · +100", "追越成功 · +100", "Dépassé · +100");
        register("逃脱成功 · +100分", "Escaped · +100", "脱出成功 · +100", "Échappé · +100");
        // "恢复区" is a different key from "恢复" above, so each has its own row even though both give
        // "Recovery" in English.
        register("恢复区", "Recovery", "回復区間", "Récupération");
        register("收集", "Collect", "回収", "Collecte");
        register("追逐差距", "Chase gap", "追走距離", "Écart poursuite");
        register("对手差距", "Rival gap", "相手との距離", "Écart rival");
        register("收集道具 · 保持节奏", "Collect · Keep rhythm", "回収 · リズムを維持", "Collecte · Gardez le rythme");
        register("超越对手 · 平稳发力", "Overtake · Smooth effort", "追越 · 無理のない力で", "Dépassez · Effort régulier");
        register("萌怪追逐 · 不必冲刺", "Monster chase · No sprint", "モンスター追走 · 急がずに", "Poursuite · Sans sprint");
        register("收集浮标 · 平稳划行", "Buoys · Smooth strokes", "ブイ回収 · 安定した漕ぎ", "Bouées · Ramez régulièrement");
        register("超越对手船 · 稳住划频", "Overtake · Steady strokes", "追越 · ストロークを安定", "Dépassez · Cadence stable");
        register("追浪挑战 · 不必猛划", "Wave chase · Smooth effort", "波の追走 · 無理せずに", "Vagues · Effort régulier");
        register("节奏", "Rhythm", "リズム", "Rythme");
        register("估算", "Est.", "推定", "Est.");
        register("距离", "Distance", "距離", "Distance");
        register("速度", "Speed", "速度", "Vitesse");
        register("划频", "Rate", "ストローク", "Cadence");
        register("踏频", "Cadence", "ケイデンス", "Cadence");
        register("时间", "Time", "時間", "Durée");
        register("路线跟随 · 已暂停", "Route · Paused", "ルート · 一時停止", "Parcours · En pause");
        register("路线跟随 · 旧图更新中", "Route · Updating held map", "ルート · 保持地図を更新中", "Parcours · Carte en actualisation");
        register("手机 GPS · 路线跟随", "Phone GPS · Following route", "スマホGPS · ルート追従", "GPS téléphone · Suivi");
        register("路线跟随 · 旧位置", "Route · Last position", "ルート · 最後の位置", "Parcours · Dernière position");
        register("路线跟随 · 等待定位", "Route · Waiting location", "ルート · 測位待ち", "Parcours · Position attendue");
        register("等待运动数据", "Waiting for activity data", "運動データ待ち", "Données d’activité attendues");
        register("本场数据 · 已暂停", "Session · Paused", "今回のデータ · 停止中", "Séance · En pause");
        register("佳明数据 · 实时速度", "Garmin · Live speed", "Garmin · 実測速度", "Garmin · Vitesse en direct");
        register("佳明数据 · 等待速度同步", "Garmin · Waiting speed", "Garmin · 速度同期待ち", "Garmin · Vitesse attendue");
        register("骑行台 · 实时速度", "Trainer · Live speed", "トレーナー · 実測速度", "Home trainer · Vitesse");
        register("设备数据 · 实时轮速", "Sensor · Live wheel speed", "センサー · 実測車輪速度", "Capteur · Vitesse roue");
        register("手机数据 · GPS实时", "Phone · Live GPS", "スマホ · GPS実測", "Téléphone · GPS en direct");
        register("手机数据 · 定位实时", "Phone · Live location", "スマホ · 実測位置", "Téléphone · Position en direct");
        register("手机数据 · 速度已过期", "Phone · Speed stale", "スマホ · 速度期限切れ", "Téléphone · Vitesse périmée");
        register("手机数据 · 定位已关闭", "Phone · Location off", "スマホ · 位置情報オフ", "Téléphone · Position désactivée");
        register("划船机 · 实时配速", "Rower · Live pace", "ローイング · 実測ペース", "Rameur · Allure en direct");
        register("划船机 · 等待实时数据", "Rower · Waiting data", "ローイング · 実測待ち", "Rameur · Données attendues");
        register("本场数据 · 等待实时速度", "Session · Waiting speed", "今回のデータ · 速度待ち", "Séance · Vitesse attendue");
        register("本场数据 · 原地步频", "Session · Stationary cadence", "今回のデータ · その場ピッチ", "Séance · Cadence sur place");
        register("设备数据 · 跑步机速度", "Sensor · Treadmill speed", "センサー · トレッドミル速度", "Capteur · Vitesse tapis");
        register("本场数据 · 平均配速", "Session · Average pace", "今回のデータ · 平均ペース", "Séance · Allure moyenne");
        register("本场数据 · 等待定位", "Session · Waiting location", "今回のデータ · 測位待ち", "Séance · Position attendue");
        register("本场数据", "Session data", "今回のデータ", "Données de séance");
        register("路线跟随已暂停", "Route paused", "ルート追従は一時停止中", "Suivi du parcours en pause");
        register("路线图较复杂", "Complex route map", "ルート図が複雑です", "Tracé complexe");
        register("等待手机实时定位", "Waiting phone location", "スマホの実測位置待ち", "Position téléphone attendue");
        register("等待最新导航定位", "Waiting navigation fix", "最新のナビ測位待ち", "Position de guidage attendue");
        register("路线图暂不可用 · 请看手机", "Map unavailable · Phone", "地図表示不可 · スマホ確認", "Carte indisponible · Téléphone");
        register("已暂停 · 旧图更新中", "Paused · Updating held map", "停止中 · 保持地図を更新中", "Pause · Carte en actualisation");
        register("定位丢失 · 旧图更新中", "GPS lost · Updating held map", "測位なし · 保持地図を更新中", "Position perdue · Carte en actualisation");
        register("等待继续运动", "Waiting to resume", "運動の再開待ち", "Reprise attendue");
        register("继续后更新当前位置", "Resume to update position", "再開後に現在地を更新", "Reprenez pour actualiser");
        register("请在手机查看完整路线", "Full route on phone", "全ルートはスマホで確認", "Parcours complet sur téléphone");
        register("位置未知 · 请核对手机定位", "Unknown position · Check phone", "位置不明 · スマホ確認", "Position inconnue · Téléphone");
        register("正在准备路线图", "Preparing map", "ルート図を準備中", "Préparation de la carte");
        register("定位恢复 · 旧图更新中", "GPS restored · Updating map", "測位回復 · 地図更新中", "Position rétablie · Actualisation");
        register("偏离路线 · 请看手机", "Off route · Check phone", "ルート外 · スマホ確認", "Hors parcours · Téléphone");
        register("请打开手机核对路线", "Check route on phone", "スマホでルートを確認", "Vérifiez sur le téléphone");
        register("来自手机的运动引导", "Phone workout guidance", "スマホからの運動ガイド", "Guidage du téléphone");
        register("在手机上开始运动", "Start on phone", "スマホで運動を開始", "Démarrez sur le téléphone");
        register("电量 --", "Battery --", "電池 --", "Batterie --");
        register("信号 --", "Signal --", "信号 --", "Signal --");
        register("跑步", "Run", "ラン", "Course");
        register("划船", "Row", "ローイング", "Rame");
        register("骑行", "Cycle", "自転車", "Vélo");
        register("徒步", "Hike", "ハイキング", "Randonnée");
        register("登山", "Mountain", "登山", "Montagne");
        register("越野跑", "Trail", "トレイル", "Trail");
        register("漫步", "Walk", "散策", "Balade");
        register("运动", "Sport", "運動", "Sport");
        // The single-character keys are separate from the full words: translate for French with
        // "骑" gives "Vélo" from this row, not the row for "骑行".
        register("骑", "Bike", "自", "Vélo");
        register("跑", "Run", "走", "Run");
        register("动", "Sport", "動", "Sport");
        register("功率W", "Power W", "パワーW", "Puiss. W");
        register("划频spm", "Rate spm", "頻度spm", "Cad. spm");
        register("步频", "Cadence", "ピッチ", "Cadence");
        register("爬升m", "Ascent m", "上昇m", "Déniv.+m");
        register("海拔m", "Altitude m", "標高m", "Alt. m");
        register("移动", "Moving", "移動", "Mouvement");
        register("配速 /500m", "Pace /500m", "ペース /500m", "Allure /500m");
        register("步频 spm", "Cadence spm", "ピッチ spm", "Cadence spm");
        register("平均配速", "Avg pace", "平均ペース", "Allure moy.");
        register("海拔 m", "Altitude m", "標高 m", "Altitude m");
        register("爬升 m", "Ascent m", "上昇 m", "Dénivelé+ m");
        register("移动时间", "Moving time", "移動時間", "Temps mobile");
        register("心率", "Heart rate", "心拍数", "FC");
        register("距山顶", "To summit", "山頂まで", "Au sommet");
        register("剩余", "Remaining", "残り", "Restant");
        register("本关完成", "STAGE CLEARED", "ステージクリア", "ÉTAPE RÉUSSIE");
        register("虚拟间距", "VIRTUAL GAP", "仮想間隔", "ÉCART VIRTUEL");
        register("本关剩余", "STAGE LEFT", "残り時間", "TEMPS RESTANT");
        register("浮标", "BUOYS", "ブイ", "BOUÉES");
        register("道具", "PICKUPS", "アイテム", "OBJETS");
        register("保持节奏", "KEEP RHYTHM", "リズムを維持", "GARDEZ LE RYTHME");
        register("超越对手", "OVERTAKE", "追い越そう", "DÉPASSEZ");
        register("前方对手", "RIVAL AHEAD", "前方の相手", "RIVAL DEVANT");
        register("萌怪追逐", "MONSTER CHASE", "モンスター追走", "POURSUITE");
        register("安全距离", "SAFE MARGIN", "安全な間隔", "MARGE DE SÉCURITÉ");
        register("追浪挑战", "WAVE CHASE", "波の追走", "POURSUITE DES VAGUES");
        register("轻松恢复 · 稍后重试", "RECOVER · RETRY", "回復 · 再挑戦", "RÉCUPÉREZ · RÉESSAYEZ");
        register("收集成功 +100", "COLLECTED +100", "回収成功 +100", "COLLECTÉ +100");
        register("超越成功 +100", "PASSED +100", "追越成功 +100", "DÉPASSÉ +100");
        register("逃脱成功 +100", "ESCAPED +100", "脱出成功 +100", "ÉCHAPPÉ +100");
        register("河道探险", "RIVER ADVENTURE", "川の冒険", "AVENTURE FLUVIALE");
        register("森林补给赛", "FOREST SUPPLY RACE", "森の補給レース", "COURSE EN FORÊT");
        register("虚拟水道", "VIRTUAL RIVER", "仮想水路", "RIVIÈRE VIRTUELLE");
        register("虚拟赛道", "VIRTUAL ROAD", "仮想コース", "ROUTE VIRTUELLE");
        register("等待连接", "CONNECT DEVICE", "接続待ち", "CONNECTEZ L’APPAREIL");
        register("银河", "GALAXY", "銀河", "GALAXIE");
        register("河道", "RIVER", "川", "RIVIÈRE");
        register("森林", "FOREST", "森", "FORÊT");
        register("仅虚拟进度", "VIRTUAL ONLY", "仮想進捗のみ", "PROGRÈS VIRTUEL");
        register("你", "YOU", "あなた", "VOUS");
        register("发射", "SHOTS", "発射", "TIRS");
        register("手机实时同步 · 模拟对手", "PHONE LIVE · SIMULATED RIVALS", "スマホ同期 · 仮想の相手", "TÉLÉPHONE · RIVAUX SIMULÉS");
        // Whole sentences are keys here too. If the caller's Chinese differs by even one
        // character, no row matches and the lookup goes to LanguageStrings instead.
        register("先在安全位置停稳并停止骑行；持续或明显不适时及时求助，不继续追赶目标。",
                "Stop cycling in a safe place. Seek help for persistent or marked discomfort; do not keep chasing targets.",
                "まず安全な場所で止まり、自転車の運動を中止してください。不調が続く、または強い場合は助けを求め、目標を追い続けないでください。",
                "Arrêtez de pédaler dans un endroit sûr. Demandez de l’aide si la gêne persiste ou est importante ; ne continuez pas à poursuivre vos objectifs.");
        register("先减小踩踏负荷，观察路况并在安全位置放慢或停稳；呼吸平稳后再决定继续，不追速度或功率。",
                "Ease your pedalling load, watch the road and slow down or stop safely. Decide whether to continue once breathing settles; do not chase speed or power.",
                "まずペダルの負荷を下げ、道路状況に注意して安全な場所で減速または停止してください。呼吸が落ち着いてから続けるか判断し、速度やパワーを追わないでください。",
                "Réduisez l’effort de pédalage, surveillez la route et ralentissez ou arrêtez-vous en sécurité. Décidez de continuer une fois votre respiration apaisée, sans viser une vitesse ou une puissance.");
        register("保持当前骑行安排，观察路况，停稳后操作手机；不根据体感自动提高速度、功率或强度。",
                "Keep the current cycling plan, watch the road and stop before using your phone. Your sensations do not automatically increase speed, power or intensity.",
                "現在のサイクリング計画を維持し、道路状況に注意してください。スマートフォンは停止してから操作します。体感に応じて速度、パワー、強度を自動的に上げることはありません。",
                "Gardez votre programme de vélo, surveillez la route et arrêtez-vous avant d’utiliser le téléphone. Vos sensations n’entraînent aucune hausse automatique de vitesse, puissance ou intensité.");
        // The trailing Chinese comma is part of the key, and the English and French values end
        // with a space. Any text appended after the result therefore stays separated by a space in
        // those languages.
        register("心率信息暂不可用，", "Heart-rate information is unavailable. ", "心拍情報は現在利用できません。", "Les données cardiaques sont indisponibles. ");
        register("真实划桨驱动河道，沿途收集浮标。", "Real rowing moves the river scene. Gather buoys along the way.", "実際の漕ぎで川の場面が進みます。途中のブイを集めましょう。", "Vos coups de rame font avancer la scène fluviale. Collectez les bouées en chemin.");
        register("真实踩踏驱动森林，沿途收集补给。", "Real pedalling moves the forest scene. Gather supplies along the way.", "実際のペダリングで森の場面が進みます。途中の補給を集めましょう。", "Votre pédalage fait avancer la scène forestière. Collectez les provisions en chemin.");
    }

    /**
     * Stores English at index 0 next to Japanese and French, which keeps the index layout that
     * translate depends on.
     */
    public static void register(String zh, String en, String ja, String fr) {
        translations.put(zh, new String[]{en, ja, fr});
    }

    /**
     * Returns the text for one language. Chinese and English return the caller's arguments
     * directly, and the map is consulted only for Japanese and French.
     */
    public static String translate(String locale, String zh, String en) {
        // Any locale tag is reduced to one of four codes before the comparisons below, so "en-GB"
        // and "de-DE" both take the English branch.
        String language = normalizeLanguage(locale);
        if ("zh".equals(language)) {
            return zh;
        }
        // The caller's en argument wins over the stored English in index 0, so a caller can pass
        // English that differs from the registered row.
        if ("en".equals(language)) {
            return en;
        }
        // Only "ja" or "fr" reach this point, because normalizeLanguage returns nothing else once
        // zh and en have returned.
        String[] values = translations.get(zh);
        if (values == null) {
            // A key with no row is handed to LanguageStrings along with the normalized language,
            // not the raw locale tag.
            return LanguageStrings.translateWithFallback(language, zh, en);
        }
        // Index 1 for Japanese, otherwise 2 for French. For example, "fr-CA" normalizes to "fr",
        // which selects index 2 of the row.
        return values["ja".equals(language) ? 1 : 2];
    }

    /**
     * Selects a fixed template by key and language and fills in the arguments. Any key not listed
     * in the switch throws, and a null key makes the String switch throw NullPointerException.
     */
    public static String formatHudTemplate(String locale, String key, Object... args) {
        String zh;
        String en;
        String ja;
        String fr;
        switch (key) {
            case "adventure_points":
                // The positional specifiers such as %1$s let each language place the arguments in
                // its own order while callers pass them in one fixed order.
                zh = "趣味闯关 · %1$s分";
                en = "Adventure · %1$s";
                ja = "アドベンチャー · %1$s点";
                fr = "Aventure · %1$s pts";
                break;
            case "milestone":
                zh = "已运动 %1$s 公里。";
                en = "You have covered %1$s kilometres. ";
                ja = "%1$sキロ進みました。";
                fr = "Vous avez parcouru %1$s kilomètres. ";
                break;
            case "target_confirmed":
                zh = "建议%1$sW · 设备%2$sW";
                en = "Aim %1$sW · Set %2$sW";
                ja = "目標%1$sW · 設定%2$sW";
                fr = "Obj%1$sW · App%2$sW";
                break;
            case "signal":
                zh = "信号 %1$s/4";
                en = "Signal %1$s/4";
                ja = "信号 %1$s/4";
                fr = "Signal %1$s/4";
                break;
            case "target_pending":
                zh = "建议%1$sW · %2$s";
                en = "Aim %1$sW · %2$s";
                ja = "目標%1$sW · %2$s";
                fr = "Obj%1$sW · %2$s";
                break;
            case "stage":
                zh = "第%1$s/3关";
                en = "STAGE %1$s/3";
                ja = "ステージ %1$s/3";
                fr = "ÉTAPE %1$s/3";
                break;
            case "route_off":
                // Expects two arguments, a distance and its unit. For example, ("3.2", "km") gives
                // "Covered 3.2 km · Off route" in English.
                zh = "已走 %1$s %2$s · 偏离路线";
                en = "Covered %1$s %2$s · Off route";
                ja = "移動 %1$s %2$s · ルート外";
                fr = "Parcouru %1$s %2$s · Hors tracé";
                break;
            case "route_progress":
                // Expects three arguments, the covered distance, the total and the unit. For
                // example, ("3.2", "5.0", "km") gives "Covered 3.2 / 5.0 km".
                zh = "已走 %1$s / %2$s %3$s";
                en = "Covered %1$s / %2$s %3$s";
                ja = "移動 %1$s / %2$s %3$s";
                fr = "Parcouru %1$s / %2$s %3$s";
                break;
            case "dynamic_phase":
                zh = "动态训练 · %1$s";
                en = "Dynamic · %1$s";
                ja = "動的トレーニング · %1$s";
                fr = "Entraînement · %1$s";
                break;
            case "held_lost":
                zh = "定位丢失 · 旧位置 %1$s 秒";
                // The second s is a literal unit suffix after the %1$s specifier, so the argument
                // 12 gives "GPS lost · Last position 12s".
                en = "GPS lost · Last position %1$ss";
                ja = "測位なし · 最後の位置 %1$s秒前";
                fr = "Position perdue · Il y a %1$s s";
                break;
            case "held_paused":
                zh = "已暂停 · 旧位置 %1$s 秒";
                en = "Paused · Last position %1$ss";
                ja = "停止 · 最後の位置 %1$s秒前";
                fr = "Pause · Position de %1$s s";
                break;
            default:
                // Fails loudly so that an unlisted key never shows up as blank or raw text on the
                // display.
                throw new IllegalArgumentException("unknown_authored_hud_template");
        }
        String language = normalizeLanguage(locale);
        // Any language other than zh, ja or fr falls through to English, so normalizeLanguage and
        // this chain agree on the four outcomes.
        String template = "zh".equals(language)
                ? zh
                : ("ja".equals(language) ? ja : ("fr".equals(language) ? fr : en));
        // Locale.ROOT makes the output independent of the device locale. If a template refers to
        // more arguments than were passed, String.format throws MissingFormatArgumentException,
        // and extra arguments are ignored. For example, "signal" with 3 gives "Signal 3/4".
        return String.format(Locale.ROOT, template, args);
    }

    /**
     * Collapses a locale tag to one of the four supported language codes.
     */
    public static String normalizeLanguage(String locale) {
        // A null locale counts as Chinese, while any other tag is parsed as BCP 47. "zh-Hans-CN"
        // yields "zh". An underscore form such as "zh_CN" is not a valid BCP 47 subtag, so parsing
        // drops it and the language comes back empty.
        String tag = locale == null ? "zh" : Locale.forLanguageTag(locale).getLanguage();
        // Any language other than zh, ja or fr, including an empty one from an unparsable tag,
        // maps to "en".
        return "zh".equals(tag) || "ja".equals(tag) || "fr".equals(tag) ? tag : "en";
    }
}
