/*
 * Maps Chinese source strings to English, Japanese and French text, and turns exceptions into
 * messages that can be shown to the user. A static initializer fills a local HashMap once, when
 * the class loads, and then publishes it as the read-only table that translate reads. translate
 * resolves the language code and returns the Chinese key itself for Chinese or for any key without
 * a row; otherwise it picks one column of that key's row. translateError reduces an exception to
 * one of a fixed set of message keys or a generic fallback, and passes the chosen key through
 * translate, so all three of its return paths end in a table lookup.
 */
package app.i18n;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Shared translations for static text and whitelisted error messages. */
public abstract class Translations {
    /**
     * Keyed by the Chinese source text, and each value is a String[] of exactly three entries in
     * the order English, Japanese, French, which is the index order translate relies on. The map
     * is raw-typed, so readers must cast each value, as translate does. It is assigned once at the
     * end of the static block and wrapped as unmodifiable, so put calls on it throw at run time; a
     * new string is added only by another values.put in that block.
     */
    public static final Map table;

    /**
     * Returns the text for identityKey in the given language and falls back to the key itself,
     * never null, whenever no translation applies, so callers can show the result directly for any
     * non-null key. For example, "你的身高" with a language that resolves to "ja" yields "身長", with
     * "fr" yields "Votre taille", and with any other non-Chinese code yields "Your height".
     */
    public static String translate(String language, String identityKey) {
        // A null key returns null before any language resolution or map lookup; every row entry is
        // a non-null literal, so this is the only case that returns null.
        if (identityKey == null) {
            return null;
        }
        // Only the codes "zh", "ja" and "fr" are compared below, and each equals call is made on
        // the literal, so a null code matches none of them and does not throw.
        String code = LanguageText.toLanguageCode(language);
        // Chinese needs no lookup because the keys are already the Chinese wording, so the key is
        // returned as is, even when it has no row.
        if ("zh".equals(code)) {
            return identityKey;
        }
        // The cast is needed because table is a raw Map, and it cannot fail for the entries added
        // in the static block, since every value put there is a String[].
        String[] row = (String[]) table.get(identityKey);
        // An unknown key is shown untranslated, in its original Chinese, rather than dropped, so
        // text missing from the table still displays, only not in the requested language.
        if (row == null) {
            return identityKey;
        }
        // "ja" picks index 1, "fr" picks index 2, and every other code, including null or an
        // unrecognized language, falls through to index 0, English. For example, code "de" with
        // key "取消" returns "Cancel". Each row holds three entries, so these indexes stay in
        // bounds.
        return row["ja".equals(code) ? 1 : "fr".equals(code) ? 2 : 0];
    }

    /**
     * Turns a validation failure into a localized message by choosing one of three kinds of key: a
     * fixed number prompt, the exception's own message when it exactly matches a known case label,
     * or a generic validation notice. The exception must not be null, because a null fails the
     * instanceof test and then getMessage is called on it.
     */
    public static String translateError(String language, Exception exception) {
        // NumberFormatException is checked first because its message describes the raw parse
        // failure, which is not a table key; it always maps to the valid-number prompt, whatever
        // its text.
        if (exception instanceof NumberFormatException) {
            return translate(language, "请输入有效数字。");
        }
        // Only a character-for-character match against a case label passes the message through. A
        // message with different punctuation, such as a hyphen instead of the en dash in "18–99",
        // a half-width semicolon, or extra wording, falls to the generic notice.
        String message = exception.getMessage();
        // This check is required because a switch on a null String throws NullPointerException; a
        // null message skips the switch and reaches the generic notice.
        if (message != null) {
            switch (message) {
                // Each of these eleven labels is also a key in table, so translate finds a row for
                // all of them. A label added here without a matching values.put would return the
                // Chinese text for every language.
                case "当前资料仅支持 18–99 岁成年人":
                case "请选择有效的性别选项":
                case "请选择有效的运动目标":
                case "身高请输入 100–250 cm；请确认单位是厘米":
                case "体重请输入 30–200 kg；请确认单位是公斤":
                case "请填写有效的出生年月日":
                case "云端需要完整出生日期；也可全部留空跳过":
                case "资料归属不匹配":
                case "此处暂不能清除已保存身高；请保留原值":
                case "此处暂不能清除已保存体重；请保留原值":
                case "此处暂不能清除已保存生日；请保留原值":
                    // The switch has no default, so any message that matches no label leaves the
                    // switch and reaches the fallback below.
                    return translate(language, message);
            }
        }
        // Covers every other case, including exceptions of other types and unmatched or null
        // messages, so this method returns message text only for the whitelisted labels above.
        return translate(language, "资料暂未通过校验，请检查输入后重试。");
    }

    static {
        // A local, modifiable map is filled first and exposed only through the wrapper at the end.
        // Each put must use a distinct key, because a repeated key would silently replace the
        // earlier row, as HashMap keeps the last value.
        Map values = new HashMap();
        // Each array must keep the order English, Japanese, French. Swapping two entries would
        // show one language's text under another's code, with no error at run time.
        values.put("先认识一下", new String[]{
                "A little about you",
                "まずはあなたについて",
                "Faisons connaissance"});
        // The key must equal the string the caller passes exactly, because lookup is by String
        // equality and no trimming or normalization is done.
        values.put("你的身高", new String[]{
                "Your height", "身長", "Votre taille"});
        values.put("你的体重", new String[]{
                "Your weight", "体重", "Votre poids"});
        values.put("出生日期", new String[]{
                "Date of birth", "生年月日", "Date de naissance"});
        values.put("这次想达成什么", new String[]{
                "What would you like to achieve?", "今回の目標は何ですか", "Que souhaitez-vous accomplir ?"});
        values.put("这样算出来的", new String[]{
                "How these estimates are calculated",
                "このように計算されます",
                "Comment ces estimations sont calculées"});
        // Keys keep their full-width punctuation, such as "；" and "。", and a caller passing
        // half-width punctuation would miss the row and get the Chinese text back.
        values.put("这项资料可不填；不选时不会替你猜测。", new String[]{
                "This information is optional. We will not guess if you leave it blank.",
                "この情報は任意です。未選択の場合、推測して補いません。",
                "Cette information est facultative. Si vous ne choisissez rien, nous ne la devinerons pas."});
        values.put("脱鞋靠墙量一次，之后不用每天改", new String[]{
                "Measure once without shoes, against a wall. You do not need to update it every day.",
                "靴を脱いで壁に沿って一度測りましょう。毎日更新する必要はありません。",
                "Mesurez-vous une fois sans chaussures, contre un mur. Inutile de modifier cette valeur chaque jour."});
        values.put("早晨空腹测量最稳定，随时可以改", new String[]{
                "A morning measurement before eating is the most consistent. You can change it anytime.",
                "朝、食事前の測定が最も安定します。いつでも変更できます。",
                "La mesure du matin à jeun est la plus stable. Vous pouvez la modifier à tout moment."});
        // The key is long enough to be split from its array onto separate lines. It contains "1 月
        // 1 日" with spaces, and callers must keep those spaces for the lookup to succeed.
        values.put("原型只填出生年份；云端心率规则需要完整年月日。可以整项跳过，不会补造 1 月 1 日。",
                new String[]{
                        "The prototype asks only for your birth year; cloud heart-rate rules need a complete date. You may skip it entirely. January 1 will not be invented.",
                        "プロトタイプでは出生年のみを入力します。クラウドの心拍数ルールには年月日が必要です。全てスキップでき、1月1日で補うことはありません。",
                        "Le prototype ne demande que l’année de naissance ; les règles cardiaques du cloud nécessitent une date complète. Vous pouvez tout ignorer ; aucun 1er janvier ne sera inventé."});
        values.put("选择训练意向不会自动创建公里数目标或 AI 计划。", new String[]{
                "Choosing a training intention does not automatically create a distance goal or an AI plan.",
                "トレーニングの意向を選んでも、距離目標やAIプランは自動作成されません。",
                "Choisir une intention d’entraînement ne crée pas automatiquement un objectif de distance ou un plan IA."});
        values.put("以下只是依据已填写资料的本机估算，不是医疗判断，也不代替实测最大心率。", new String[]{
                "These are local estimates based only on the details you entered. They are not medical assessments or a substitute for measured maximum heart rate.",
                "以下は入力した情報だけに基づく端末内の推定です。医学的な判断ではなく、実測の最大心拍数に代わるものでもありません。",
                "Il s’agit uniquement d’estimations locales fondées sur les informations saisies, pas d’un avis médical ni d’un remplacement de la fréquence cardiaque maximale mesurée."});
        values.put("身体资料", new String[]{
                "Body profile", "身体プロフィール", "Profil corporel"});
        values.put("资料读取后才可编辑；未知值不会用原型示例替代。", new String[]{
                "Editing is available after the details load. Unknown values are not replaced with prototype examples.",
                "情報の読み込み後に編集できます。不明な値をプロトタイプの例で置き換えることはありません。",
                "La modification sera possible après le chargement. Les valeurs inconnues ne sont pas remplacées par les exemples du prototype."});
        values.put("返回上一页", new String[]{
                "Back to the previous page", "前の画面に戻る", "Revenir à la page précédente"});
        values.put("身体资料填写进度", new String[]{
                "Body-profile progress", "身体プロフィールの入力状況", "Progression du profil corporel"});
        values.put("本机游客草稿 · 其他资料仅本次展示", new String[]{
                "Local guest draft · Other details are shown for this visit only",
                "端末内のゲスト下書き・その他の情報は今回のみ表示",
                "Brouillon invité local · Autres informations affichées uniquement pour cette visite"});
        values.put("仅当前登录账号 · 每一步都可返回修改", new String[]{
                "Current account only · You can go back and edit any step",
                "現在のアカウントのみ・各ステップに戻って編集できます",
                "Compte connecté uniquement · Chaque étape peut être modifiée en revenant en arrière"});
        // Short keys such as "女" and "男" match only as whole strings, so they never affect longer
        // keys that contain the same character.
        values.put("女", new String[]{
                "Female", "女性", "Femme"});
        values.put("男", new String[]{
                "Male", "男性", "Homme"});
        values.put("不愿透露", new String[]{
                "Prefer not to say", "回答しない", "Préfère ne pas répondre"});
        values.put("用于个性化运动资料", new String[]{
                "Used for your personalized exercise profile", "運動プロフィールの個別設定に使用します", "Utilisé pour personnaliser votre profil sportif"});
        values.put("尊重你的选择", new String[]{
                "Your choice is respected", "あなたの選択を尊重します", "Votre choix est respecté"});
        // The key begins with a full-width comma, and each translation carries its own leading
        // separator (", " in English and French, "、" in Japanese), so the text returned already
        // includes the punctuation before it.
        values.put("，已选择", new String[]{
                ", selected", "、選択済み", ", sélectionné"});
        values.put("性别仅本次页面展示，不保存或上传。", new String[]{
                "Gender is shown on this visit only. It is not saved or uploaded.",
                "性別は今回の画面でのみ表示され、保存・アップロードされません。",
                "Le genre n’est affiché que pour cette visite ; il n’est ni enregistré ni envoyé."});
        values.put("未选择就不会写入性别；已有资料不会因跳过被改写。", new String[]{
                "No gender is written if you leave it unselected. Skipping does not overwrite existing details.",
                "未選択なら性別は書き込みません。スキップしても既存の情報は変わりません。",
                "Sans sélection, aucun genre n’est écrit. Ignorer cette étape ne remplace pas les informations existantes."});
        values.put("身高（cm）", new String[]{
                "Height (cm)", "身長（cm）", "Taille (cm)"});
        // The Japanese entry here is identical to the key; the row is still needed so that English
        // and French get their own text instead of the Chinese fallback.
        values.put("体重（kg）", new String[]{
                "Weight (kg)", "体重（kg）", "Poids (kg)"});
        values.put("直接输入", new String[]{
                "Enter directly", "直接入力", "Saisie directe"});
        values.put("上拉滑动选择，点确定应用；也可直接输入 · 留空表示未填写；仅保存本机草稿，不会转入登录账号。", new String[]{
                "Swipe up to choose and tap Confirm to apply, or enter a value directly. Blank means not entered. Only a local draft is saved; it is not transferred to a signed-in account.",
                "上にスワイプして選び、確定をタップして反映するか、直接入力できます。空欄は未入力です。端末内の下書きのみを保存し、ログイン後のアカウントには移しません。",
                "Faites glisser vers le haut et touchez Confirmer pour appliquer, ou saisissez directement. Un champ vide reste non renseigné. Seul un brouillon local est enregistré ; il n’est pas transféré au compte connecté."});
        values.put("上拉滑动选择，点确定应用；也可直接输入 · 留空表示未填写；确认保存后才更新资料。", new String[]{
                "Swipe up to choose and tap Confirm to apply, or enter a value directly. Blank means not entered. Details update only after you confirm saving.",
                "上にスワイプして選び、確定をタップして反映するか、直接入力できます。空欄は未入力です。保存を確認した後にのみ情報を更新します。",
                "Faites glisser vers le haut et touchez Confirmer pour appliquer, ou saisissez directement. Un champ vide reste non renseigné. Les informations ne sont modifiées qu’après confirmation de l’enregistrement."});
        values.put("出生年份", new String[]{
                "Birth year", "出生年", "Année de naissance"});
        // "月" and "日" likewise return the same characters for Japanese as the key, while English
        // and French get words.
        values.put("月", new String[]{
                "Month", "月", "Mois"});
        values.put("日", new String[]{
                "Day", "日", "Jour"});
        values.put("日期仅本次页面估算，不保存或上传；只填年份不会被补成完整生日。", new String[]{
                "The date is used only for estimates on this visit. It is not saved or uploaded; a year alone is not completed into a birthday.",
                "日付は今回の画面の推定にのみ使用し、保存・アップロードしません。年だけの入力を完全な誕生日に補いません。",
                "La date sert uniquement aux estimations de cette visite. Elle n’est ni enregistrée ni envoyée ; une année seule n’est pas complétée en date de naissance."});
        values.put("完整日期才会用于账号的心率估算。三项都留空即可跳过；只填年份不会被伪造成生日。", new String[]{
                "Only a complete date is used for the account’s heart-rate estimates. Leave all three fields blank to skip; a year alone is not turned into a birthday.",
                "年月日がそろった場合のみ、アカウントの心拍数推定に使用します。全て空欄でスキップでき、年だけを誕生日に変えることはありません。",
                "Seule une date complète sert aux estimations cardiaques du compte. Laissez les trois champs vides pour ignorer ; une année seule n’est pas transformée en anniversaire."});
        values.put("保持活力", new String[]{
                "Stay active", "活力を保つ", "Rester actif"});
        values.put("每周动几次，维持身体状态", new String[]{
                "Move a few times a week to maintain your condition",
                "週に数回体を動かし、体の状態を保つ",
                "Bouger quelques fois par semaine pour entretenir sa condition"});
        values.put("提升耐力", new String[]{
                "Build endurance", "持久力を高める", "Améliorer l’endurance"});
        values.put("跑得更远，也更轻松", new String[]{
                "Run farther with greater ease", "より遠くまで、より楽に走る", "Courir plus loin avec plus d’aisance"});
        values.put("体重管理", new String[]{
                "Weight management", "体重管理", "Gestion du poids"});
        values.put("配合饮食记录建立运动节奏", new String[]{
                "Build an exercise routine alongside food tracking",
                "食事の記録と合わせて運動のリズムを作る",
                "Établir un rythme d’activité avec un suivi alimentaire"});
        values.put("备赛", new String[]{
                "Prepare for a race", "レースに備える", "Préparer une compétition"});
        values.put("为具体比赛逐步准备", new String[]{
                "Prepare gradually for a specific event",
                "具体的な大会に向けて段階的に準備する",
                "Se préparer progressivement à une compétition précise"});
        values.put("暂不设置", new String[]{
                "Not now", "今は設定しない", "Pas maintenant"});
        values.put("不生成训练计划；已有意向选择将被清除", new String[]{
                "No training plan is generated; the previous intention selection will be cleared",
                "トレーニング計画は作成せず、以前の意向の選択を解除します",
                "Aucun plan d’entraînement n’est créé ; l’intention sélectionnée auparavant sera effacée"});
        values.put("训练意向仅本次页面展示，不保存或上传，也不会创建训练目标。", new String[]{
                "Training intention is shown on this visit only. It is not saved or uploaded and does not create a training goal.",
                "トレーニングの意向は今回のみ表示し、保存・アップロードせず、目標も作成しません。",
                "L’intention d’entraînement n’est affichée que pour cette visite ; elle n’est ni enregistrée ni envoyée et ne crée aucun objectif."});
        values.put("这里保存的是训练意向。具体公里数目标需在目标管理中单独设定。", new String[]{
                "This saves your training intention. Set a specific distance goal separately in goal management.",
                "ここで保存するのはトレーニングの意向です。具体的な距離目標は目標管理で別に設定してください。",
                "Il s’agit ici de votre intention d’entraînement. Définissez séparément un objectif précis de distance dans la gestion des objectifs."});
        values.put("身高与体重共同决定；只是体重指数参考", new String[]{
                "Determined by height and weight; a body-mass-index reference only",
                "身長と体重から算出する、BMIの参考値です",
                "Déterminé par la taille et le poids ; simple indication de l’indice de masse corporelle"});
        values.put("年龄", new String[]{
                "Age", "年齢", "Âge"});
        values.put("只按完整出生日期计算", new String[]{
                "Calculated only from a complete date of birth",
                "完全な生年月日がある場合のみ計算します",
                "Calculé uniquement à partir d’une date de naissance complète"});
        values.put("估算最大心率", new String[]{
                "Estimated maximum heart rate", "推定最大心拍数", "Fréquence cardiaque maximale estimée"});
        // The formula is display text only; nothing in this class evaluates it, and the row
        // supplies only translated wording for it.
        values.put("Tanaka 公式：208 − 0.7 × 年龄", new String[]{
                "Tanaka formula: 208 − 0.7 × age",
                "田中の式：208 − 0.7 × 年齢",
                "Formule de Tanaka : 208 − 0.7 × âge"});
        values.put("估算有氧区间 Z2", new String[]{
                "Estimated aerobic zone Z2", "推定有酸素ゾーン Z2", "Zone aérobie Z2 estimée"});
        // The percentage range is part of the text; this class computes no heart-rate values.
        values.put("估算最大心率的 60%–70%；实测优先", new String[]{
                "60%–70% of estimated maximum heart rate; measured values take priority",
                "推定最大心拍数の60%–70%です。実測値を優先します",
                "60%–70% de la fréquence cardiaque maximale estimée ; les mesures réelles priment"});
        values.put("日常饮水参考", new String[]{
                "Daily water reference", "日常の飲水量の参考", "Repère quotidien d’hydratation"});
        // Like the formula rows above, this is text only; no water amount is calculated here.
        values.put("体重 × 35 ml；天气、运动与身体状况可改变需求", new String[]{
                "Weight × 35 ml; weather, exercise and physical condition can change your needs",
                "体重×35 mlです。天気、運動、体調によって必要量は変わります",
                "Poids × 35 ml ; la météo, l’exercice et l’état physique peuvent modifier les besoins"});
        values.put("训练意向", new String[]{
                "Training intention", "トレーニングの意向", "Intention d’entraînement"});
        values.put("未选择", new String[]{
                "Not selected", "未選択", "Non sélectionnée"});
        values.put("不会自动创建量化目标或 AI 训练计划", new String[]{
                "Does not automatically create a numeric goal or an AI training plan",
                "数値目標やAIトレーニング計画を自動作成しません",
                "Ne crée pas automatiquement d’objectif chiffré ni de plan d’entraînement IA"});
        values.put("只保存本机身高和体重草稿；性别、生日、意向与估算仅本次展示，不会上传或迁入登录账号。", new String[]{
                "Only a local height and weight draft is saved. Gender, birthday, intention and estimates are shown on this visit only, without upload or transfer to a signed-in account.",
                "端末内の身長・体重の下書きだけを保存します。性別、誕生日、意向、推定値は今回のみ表示し、アップロードやログイン後のアカウントへの移行は行いません。",
                "Seul un brouillon local de taille et de poids est enregistré. Le genre, la naissance, l’intention et les estimations restent affichés pour cette visite, sans envoi ni transfert au compte connecté."});
        values.put("点“保存资料”后，只有当前账号云端回执确认的字段才算保存。已有资料中的空白不能通过此页清除。",
                new String[]{
                        "After you tap Save profile, only fields confirmed by the current account’s cloud response count as saved. Existing profile values cannot be cleared by leaving them blank here.",
                        "「プロフィールを保存」をタップした後、現在のアカウントのクラウド応答で確認された項目のみ保存済みとなります。この画面を空欄にして既存の情報を消すことはできません。",
                        "Après avoir touché Enregistrer le profil, seuls les champs confirmés par le cloud du compte actuel sont considérés enregistrés. Un champ vide ici ne permet pas d’effacer une valeur existante."});
        values.put("未填写身高与体重", new String[]{
                "Height and weight not entered", "身長と体重が未入力です", "Taille et poids non renseignés"});
        values.put("未填写完整生日", new String[]{
                "Complete date of birth not entered", "完全な生年月日が未入力です", "Date de naissance complète non renseignée"});
        values.put("缺少完整生日", new String[]{
                "Complete date of birth missing", "完全な生年月日がありません", "Date de naissance complète manquante"});
        values.put("未填写体重", new String[]{
                "Weight not entered", "体重が未入力です", "Poids non renseigné"});
        // The keys from here through the generic validation notice are the ones translateError can
        // pass to translate. Each must stay identical to the matching string in that method, or
        // the error is shown in Chinese in every language.
        values.put("请输入有效数字。", new String[]{
                "Enter a valid number.", "有効な数値を入力してください。",
                "Saisissez un nombre valide."});
        // The English, Japanese and French texts add a closing period that the key lacks, and the
        // key must stay without it to match its case label.
        values.put("资料归属不匹配", new String[]{
                "Profile ownership does not match.", "プロフィールの所有者が一致しません。",
                "Le propriétaire du profil ne correspond pas."});
        values.put("请选择有效的性别选项", new String[]{
                "Select a valid gender option.", "有効な性別の選択肢を選んでください。",
                "Choisissez une option de genre valide."});
        values.put("此处暂不能清除已保存身高；请保留原值", new String[]{
                "Saved height cannot be cleared here yet; keep the original value.",
                "ここでは保存済みの身長を消去できません。元の値を残してください。",
                "La taille enregistrée ne peut pas être effacée ici ; conservez la valeur initiale."});
        values.put("此处暂不能清除已保存体重；请保留原值", new String[]{
                "Saved weight cannot be cleared here yet; keep the original value.",
                "ここでは保存済みの体重を消去できません。元の値を残してください。",
                "Le poids enregistré ne peut pas être effacé ici ; conservez la valeur initiale."});
        // The en dash in "100–250" is part of the key and of the case label in translateError, so
        // both must change together.
        values.put("身高请输入 100–250 cm；请确认单位是厘米", new String[]{
                "Enter a height of 100–250 cm; check that the unit is centimetres.",
                "身長は100–250 cmで入力し、単位がセンチメートルであることを確認してください。",
                "Saisissez une taille de 100–250 cm ; vérifiez que l’unité est le centimètre."});
        values.put("体重请输入 30–200 kg；请确认单位是公斤", new String[]{
                "Enter a weight of 30–200 kg; check that the unit is kilograms.",
                "体重は30–200 kgで入力し、単位がキログラムであることを確認してください。",
                "Saisissez un poids de 30–200 kg ; vérifiez que l’unité est le kilogramme."});
        values.put("云端需要完整出生日期；也可全部留空跳过", new String[]{
                "The cloud needs a complete date of birth; you may also leave all fields blank to skip.",
                "クラウドには完全な生年月日が必要です。全て空欄でスキップすることもできます。",
                "Le cloud nécessite une date de naissance complète ; vous pouvez aussi laisser tous les champs vides pour ignorer."});
        values.put("请填写有效的出生年月日", new String[]{
                "Enter a valid date of birth.", "有効な生年月日を入力してください。",
                "Saisissez une date de naissance valide."});
        // Like the height and weight rows, this key's "18–99" en dash must match the case label
        // exactly.
        values.put("当前资料仅支持 18–99 岁成年人", new String[]{
                "This profile currently supports adults aged 18–99 only.",
                "現在、このプロフィールは18–99歳の成人のみを対象としています。",
                "Ce profil prend actuellement en charge uniquement les adultes de 18–99 ans."});
        values.put("此处暂不能清除已保存生日；请保留原值", new String[]{
                "Saved date of birth cannot be cleared here yet; keep the original value.",
                "ここでは保存済みの生年月日を消去できません。元の値を残してください。",
                "La date de naissance enregistrée ne peut pas être effacée ici ; conservez la valeur initiale."});
        values.put("请选择有效的运动目标", new String[]{
                "Select a valid exercise goal.", "有効な運動目標を選んでください。",
                "Choisissez un objectif sportif valide."});
        // This is the generic notice returned for any exception outside the whitelist; without
        // this row, that fallback would show in Chinese for every language.
        values.put("资料暂未通过校验，请检查输入后重试。", new String[]{
                "The details could not be validated. Check your entries and try again.",
                "情報を確認できません。入力を確認して再試行してください。",
                "Les informations n’ont pas pu être validées. Vérifiez la saisie et réessayez."});
        values.put("取消", new String[]{
                "Cancel", "キャンセル", "Annuler"});
        values.put("上一步", new String[]{
                "Previous", "前へ", "Précédent"});
        values.put("重新读取", new String[]{
                "Reload", "再読み込み", "Recharger"});
        values.put("完成", new String[]{
                "Done", "完了", "Terminer"});
        values.put("看看结果", new String[]{
                "See results", "結果を見る", "Voir les résultats"});
        values.put("保存本机草稿", new String[]{
                "Save local draft", "端末に下書きを保存", "Enregistrer le brouillon local"});
        values.put("保存资料", new String[]{
                "Save profile", "プロフィールを保存", "Enregistrer le profil"});
        values.put("下一步", new String[]{
                "Next", "次へ", "Suivant"});
        // This key and the shorter guest-draft key above differ in wording after the separator, so
        // each needs its own row and exact caller string.
        values.put("本机游客草稿 · 仅身高和体重可保存；其他资料只在本次页面展示，不会转入登录账号。", new String[]{
                "Local guest draft · Only height and weight can be saved. Other details are shown on this visit only and are not transferred to a signed-in account.",
                "端末内のゲスト下書き・保存できるのは身長と体重のみです。その他の情報は今回のみ表示し、ログイン後のアカウントには移しません。",
                "Brouillon invité local · Seuls la taille et le poids peuvent être enregistrés. Les autres informations restent affichées pour cette visite et ne sont pas transférées au compte connecté."});
        values.put("已保存本机身高和体重草稿，未上传；其他资料仅本次展示，不会转入登录账号。", new String[]{
                "Local height and weight draft saved without uploading. Other details are shown on this visit only and are not transferred to a signed-in account.",
                "身長と体重の下書きを端末に保存しました。アップロードはしていません。その他の情報は今回のみ表示し、ログイン後のアカウントには移しません。",
                "Brouillon local de taille et de poids enregistré sans envoi. Les autres informations restent affichées pour cette visite et ne sont pas transférées au compte connecté."});
        values.put("已由当前账号云端回执确认；估算结果只在本机展示。", new String[]{
                "Confirmed by the current account’s cloud response. Estimates are displayed only on this device.",
                "現在のアカウントのクラウド応答で確認しました。推定結果はこの端末にのみ表示します。",
                "Confirmé par la réponse du cloud du compte actuel. Les estimations sont affichées uniquement sur cet appareil."});
        values.put("正在读取当前账号身体资料…", new String[]{
                "Loading the current account’s body profile…",
                "現在のアカウントの身体プロフィールを読み込み中…",
                "Chargement du profil corporel du compte actuel…"});
        values.put("已读取当前账号；未填资料保持未知。", new String[]{
                "Current account loaded; unfilled details remain unknown.",
                "現在のアカウントを読み込みました。未入力の情報は不明のままです。",
                "Compte actuel chargé ; les informations non renseignées restent inconnues."});
        values.put("账号资料归属未确认，请重新读取。", new String[]{
                "Profile ownership is unconfirmed. Reload the details.",
                "プロフィールの所有者を確認できません。再読み込みしてください。",
                "Propriétaire du profil non confirmé ; rechargez les informations."});
        values.put("资料未读取，不能保存。请重试加载。", new String[]{
                "The profile was not loaded and cannot be saved. Try loading it again.",
                "情報を読み込めなかったため保存できません。再度読み込んでください。",
                "Le profil n’a pas été chargé et ne peut pas être enregistré. Relancez le chargement."});
        values.put("本机资料草稿尚未保存，请稍后重试。", new String[]{
                "The local profile draft was not saved. Try again later.",
                "端末内のプロフィール下書きは未保存です。後で再試行してください。",
                "Le brouillon local du profil n’a pas été enregistré. Réessayez plus tard."});
        // A status message like the other rows: looking it up only selects text, and it sends
        // nothing itself.
        values.put("没有修改资料；已保留原值，未向云端发送默认值。", new String[]{
                "No profile changes were made. Original values are kept; no defaults were sent to the cloud.",
                "情報は変更されていません。元の値を保持し、デフォルト値をクラウドに送りませんでした。",
                "Aucune modification du profil. Les valeurs initiales sont conservées ; aucune valeur par défaut n’a été envoyée au cloud."});
        values.put("正在保存并核对当前账号回执…", new String[]{
                "Saving and checking the current account’s response…",
                "保存し、現在のアカウントの応答を確認中…",
                "Enregistrement et vérification de la réponse du compte actuel…"});
        values.put("云端未确认全部资料；请重新读取后核实，勿重复假定保存成功。", new String[]{
                "The cloud did not confirm all details. Reload and check; do not assume another save succeeded.",
                "クラウドは全項目を確認していません。再読み込みして確認し、保存の成功を決めつけて繰り返さないでください。",
                "Le cloud n’a pas confirmé toutes les informations. Rechargez et vérifiez, sans supposer qu’un nouvel enregistrement a réussi."});
        values.put("保存结果未确认；输入仍保留，可稍后重试。", new String[]{
                "Saving is unconfirmed. Your entries are kept; you can retry later.",
                "保存結果は未確認です。入力は保持されており、後で再試行できます。",
                "Enregistrement non confirmé. Votre saisie est conservée ; vous pourrez réessayer plus tard."});
        // The wrapper makes later put or remove calls through table throw
        // UnsupportedOperationException. values is not copied, but no other reference to it leaves
        // this block, so the set of keys and rows cannot change after this line.
        table = Collections.unmodifiableMap(values);
    }
}
