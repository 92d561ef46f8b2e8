/*
 * Holds Japanese and French texts for the game report screen, registered once in a static block
 * under their Chinese literal. pick normalizes the language code and returns the literal for "zh"
 * and the caller's English text for "en". For other codes it uses the table when the literal is
 * registered, and otherwise goes to the general LanguageStrings catalog with the English text as
 * fallback.
 */
package app.i18n;

import java.util.HashMap;

/**
 * Japanese and French texts for the game report screen, keyed by the
 * Chinese literal.
 */
public abstract class ReportStringTable {

    /**
     * Each entry maps a Chinese literal to a two-element array: Japanese at index 0 and the French
     * text passed as en at index 1. Registering a literal again replaces the earlier entry.
     */
    public static final HashMap entries = new HashMap();

    static {
        // Keys must match the literals callers pass to pick exactly, including the leading arrow
        // and spaces here.
        register("‹  游戏战报", "‹  ゲームレポート",
            "‹  Rapport de jeu");
        register("返回已保存运动", "保存済みの運動に戻る",
            "Retour à l’activité enregistrée");
        register("分享游戏战报", "ゲームレポートを共有",
            "Partager le rapport de jeu");
        register("保存战报图片", "レポート画像を保存",
            "Enregistrer l’image du rapport");
        register("战报暂不可用，请返回已保存的运动重新打开。",
            "レポートを表示できません。保存済みの運動から開き直してください。",
            "Rapport indisponible. Rouvrez-le depuis l’activité enregistrée.");
        register("正在读取已保存的战报…",
            "保存済みのレポートを読み込み中…",
            "Chargement du rapport enregistré…");
        register("已保存在本机 · 游戏成绩与真实运动数据分开显示。",
            "端末に保存済み · ゲーム成績と実際の運動データは分けて表示します。",
            "Enregistré sur ce téléphone · Résultats du jeu et données sportives réelles sont présentés séparément.");
        register("战报图片生成失败，请重试。",
            "レポート画像を作成できませんでした。再試行してください。",
            "Impossible de créer l’image du rapport. Réessayez.");
        register("战报图片已保存",
            "レポート画像を保存しました",
            "Image du rapport enregistrée");
        register("图片未保存成功，请重试。",
            "画像を保存できませんでした。再試行してください。",
            "L’image n’a pas été enregistrée. Réessayez.");
        register("本机游戏战报", "この端末のゲーム結果", "RÉSULTAT LOCAL");
        register("星河征途", "銀河への旅", "ODYSSÉE GALACTIQUE");
        register("河道探险", "川の冒険", "EXPÉDITION FLUVIALE");
        register("森林补给赛", "森の補給レース", "COURSE EN FORÊT");
        register("星河突击 · 自动瞄准", "銀河アサルト · 自動照準", "ASSAUT GALACTIQUE · VISÉE AUTO");
        register("划船娱乐冒险", "ローイング・アドベンチャー", "AVENTURE EN RAMEUR");
        register("室内骑行娱乐", "インドアサイクリング・アドベンチャー", "AVENTURE À VÉLO EN SALLE");
        register("模拟竞速名次", "仮想レース順位", "PLACE SIMULÉE");
        register("虚拟积分", "仮想スコア", "SCORE VIRTUEL");
        register("3 名模拟对手 · 仅虚拟进度", "仮想の相手3人 · 仮想進捗のみ", "3 rivaux simulés · progrès virtuel");
        register("击破", "撃破", "CIBLES");
        register("超越", "追い越し", "DÉPASSEMENTS");
        register("连击", "コンボ", "COMBO");
        register("等级 / 经验", "レベル / XP", "NIVEAU / XP");
        register("真实运动 · 已保存的设备测量",
            "実際の運動 · 保存済みの機器計測", "EXERCICE RÉEL · MESURES ENREGISTRÉES");
        register("运动时长", "運動時間", "DURÉE");
        register("平均功率", "平均パワー", "PUISS. MOY.");
        register("平均心率", "平均心拍", "FC MOY.");
        register("未测到的指标保留 —", "未計測の項目は —", "Mesures manquantes : —");
        register("仅本机游戏成绩 · 不代表云同步或真人榜单",
            "端末内のみ · 同期・実際の順位ではありません",
            "Score local · sans synchro cloud ni classement réel");
        register("每一次出发，都算数。", "一歩ずつ、すべてが力に。",
            "CHAQUE EFFORT COMPTE.");
    }

    public static void register(String zh, String ja, String en) {
        entries.put(zh, new String[] { ja, en });
    }

    /** Picks the report text for a language, falling back to the general lookup. */
    public static String pick(String language, String zh, String en) {
        String code = LocalizedText.normalizeLanguage(language);
        if ("zh".equals(code)) {
            return zh;
        }
        if ("en".equals(code)) {
            return en;
        }
        // Any code other than "ja" gets index 1. For example, "fr" with "运动时长" returns "DURÉE",
        // and so would any other code not handled above.
        String[] value = (String[]) entries.get(zh);
        if (value != null) {
            return "ja".equals(code) ? value[0] : value[1];
        }
        // A literal that is not registered is looked up in the general catalog, and en is returned
        // if nothing is found there.
        return LanguageStrings.translateWithFallback(code, zh, en);
    }
}
