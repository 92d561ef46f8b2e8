/*
 * Turns device-layer state names and detail strings into short user-facing status text in Chinese,
 * English, Japanese or French. describeDeviceState picks the heart-rate or ring requirement and
 * hands off to describeStatus. describeStatus first tries the live and error detail formats. It
 * reads LIVE details with the public patterns and rebuilds them in the chosen language. ERROR
 * details are matched by keyword, and anything left over goes to a per-state switch. All text in
 * the end comes from chooseLocalized, which resolves the language tag on each call, so no state is
 * kept between calls.
 */
package com.example.relay_apk.ui;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将设备生命周期和协议异常转换为用户可执行的诊断语言。
 */
public abstract class DeviceStatusText {
    /**
     * Matches the whole live heart-rate detail. Group 1 holds one to three digits, so the value is
     * at most 999, and the plausible range is checked later in describeStatus.
     */
    public static final Pattern HR_BPM =
            Pattern.compile("^实时心率 ([0-9]{1,3}) bpm$");
    /**
     * Group 1 is a signed decimal wattage and group 2 is one of the three scope labels that
     * describePowerScope translates.
     */
    public static final Pattern POWER_W =
            Pattern.compile("^实时 (-?[0-9]+(?:\\.[0-9]+)?) W · (整车|单侧/部分|范围未确认)$");
    /**
     * Group 1 is either a km/h speed or the wheel-speed placeholder, and group 2 is either an rpm
     * value or the cadence placeholder. The optional group 3 names the source and is null when the
     * suffix is absent.
     */
    public static final Pattern SPEED_CADENCE =
            Pattern.compile("^([0-9]+(?:\\.[0-9]+)? km/h|轮速待轮周长/有效数据) · " +
                    "([0-9]{1,3} rpm|踏频待有效数据)" +
                    "(?: · (轮速源|踏频源|轮速源 \\+ 踏频源))?$");
    /**
     * Matches the running candidate count during an open search. Group 1 holds up to four digits.
     */
    public static final Pattern OPEN_CANDIDATE_COUNT =
            Pattern.compile("^发现 ([0-9]{1,4}) 台运动传感器候选 · 正在继续搜索$");
    /**
     * Groups 1 to 5 are the candidate count, service count, slots in use, slot limit and untried
     * count. The optional group 6 is the note added when the concurrency limit is full.
     */
    public static final Pattern FULL_CANDIDATE_SUMMARY =
            Pattern.compile("^发现 ([0-9]{1,4}) 台候选设备、传感器服务 ([0-9]{1,4}) " +
                    "项；并发槽位已占用 ([0-9]{1,2})/([0-9]{1,2})，等待未尝试 " +
                    "([0-9]{1,4}) 项(；本次并发上限已满，失败/断连或 20 秒无有效包后自动" +
                    "补位)?$");

    /** 根据状态生成心率或戒指设备的连接文案；扫描且尚未核验时给出专用提示。 */
    public static String describeDeviceState(String languageTag, String deviceState,
                                             String detail, boolean ringMode,
                                             boolean scanning) {
        // Both conditions are needed. A SCANNING state with the flag false falls through to
        // describeStatus and gets its shorter SCANNING wording instead.
        if ("SCANNING".equals(deviceState) && scanning) {
            return chooseLocalized(languageTag,
                    "搜索附近设备 · 尚未核验心率能力",
                    "Searching nearby devices; heart-rate support is not yet verified",
                    "周辺の機器を検索中・心拍機能は未検証です",
                    "Recherche à proximité ; fonction cardiaque non encore vérifiée");
        }
        // The ring flag only changes the requirement string. Of all the states, only SUBSCRIBED
        // words SMART_RING differently from HEART_RATE.
        return describeStatus(languageTag, ringMode ? "SMART_RING" :
                "HEART_RATE", deviceState, detail);
    }

    /** 在已选择的来源后追加扫描结果；来源为空时只返回扫描结果。 */
    public static String appendDetail(String source, String scanDetail) {
        // For example, source "A" and scan detail "B" give "A · B". A null or empty source returns
        // scanDetail unchanged, even when that is null.
        return source == null || source.isEmpty() ? scanDetail : source + " · " + scanDetail;
    }

    /** 把功率范围标签转换为本地化文案。 */
    public static String describePowerScope(String languageTag, String scope) {
        // Any other scope, including null, falls to the unconfirmed text, which lines up with the
        // third label that POWER_W accepts.
        return "整车".equals(scope)
                ? chooseLocalized(languageTag, "整车功率", "Total power",
                "合計パワー", "Puissance totale")
                : "单侧/部分".equals(scope)
                ? chooseLocalized(languageTag, "单侧/部分功率", "Single-side/partial power",
                "片側・部分パワー", "Puissance d’un côté/partielle")
                : chooseLocalized(languageTag, "功率范围未确认", "Power scope unconfirmed",
                "パワーの範囲は未確認です", "Portée de puissance non confirmée");
    }

    /** 按设备类型、状态和附加信息生成本地化的状态文案。 */
    public static String describeStatus(String languageTag, String requirement,
                                        String deviceState, String detail) {
        // Nulls become empty strings so the matchers, equals and contains calls never see null.
        // This matters most for the switch below, because switching on a null String throws
        // NullPointerException. An empty state reaches the default branch.
        String safeDetail = detail == null ? "" : detail;
        String state = deviceState == null ? "" : deviceState;
        // Every path in this branch returns, so a LIVE state never reaches the keyword checks or
        // the switch.
        if ("LIVE".equals(state)) {
            if ("HEART_RATE".equals(requirement) ||
                    "SMART_RING".equals(requirement)) {
                Matcher matcher = HR_BPM.matcher(safeDetail);
                if (matcher.matches()) {
                    // The group has at most three digits, so parseInt cannot overflow here.
                    int bpm = Integer.parseInt(matcher.group(1));
                    // Numbers that match but fall outside 20 to 240, such as "实时心率 300 bpm", get
                    // the generic valid-heart-rate text instead of the number.
                    if (bpm >= 20 && bpm <= 240) {
                        return chooseLocalized(languageTag, "实时心率 ", "Live heart rate ",
                                "現在の心拍数 ", "Fréquence cardiaque en direct ") +
                                matcher.group(1) + " bpm";
                    }
                }
                return chooseLocalized(languageTag, "有效心率已接入",
                        "Valid heart-rate data received", "有効な心拍数を受信しています",
                        "Fréquence cardiaque valide reçue");
            }
            if ("CPS".equals(requirement)) {
                Matcher matcher = POWER_W.matcher(safeDetail);
                if (matcher.matches()) {
                    try {
                        // The original digit text from group 1, not this double, is what gets
                        // shown, so formatting such as "250.50" is kept exactly.
                        double watts = Double.parseDouble(matcher.group(1));
                        // The bounds are the 16-bit short range, -32768 to 32767. For example, "实时
                        // 250.5 W · 整车" with tag "en" becomes "Live 250.5 W · Total power".
                        if (Double.isFinite(watts) && watts >= Short.MIN_VALUE &&
                                watts <= Short.MAX_VALUE) {
                            return chooseLocalized(languageTag, "实时 ", "Live ",
                                    "現在 ", "En direct ") + matcher.group(1) + " W · " +
                                    describePowerScope(languageTag, matcher.group(2));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                // These two fixed details are compared exactly and only after POWER_W fails, so
                // any variation in them falls to the generic power text.
                if (safeDetail.equals("实时单侧功率 · 待合并另一侧")) {
                    return chooseLocalized(languageTag, "实时单侧功率 · 待合并另一侧",
                            "Live single-side power; the other side is not combined yet",
                            "片側のパワーを受信中・反対側はまだ統合されていません",
                            "Puissance d’un seul côté en direct ; autre côté non encore combiné");
                }
                if (safeDetail.equals("实时功率 · 总功率范围待确认")) {
                    return chooseLocalized(languageTag,
                            "功率已接入 · 总功率范围未确认",
                            "Power received; total-power scope is unconfirmed",
                            "パワーを受信中・合計パワーの範囲は未確認です",
                            "Puissance reçue ; portée de la puissance totale non confirmée");
                }
                return chooseLocalized(languageTag, "已收到有效功率数据",
                        "Valid power data received", "有効なパワーデータを受信しています",
                        "Données de puissance valides reçues");
            }
            // As with the other requirements, a detail that does not match SPEED_CADENCE gets the
            // generic speed/cadence text at the end of this branch.
            if ("CSC".equals(requirement)) {
                Matcher matcher = SPEED_CADENCE.matcher(safeDetail);
                if (matcher.matches()) {
                    // Only the placeholder is translated. A numeric speed such as "18.5 km/h" is
                    // passed through verbatim in every language.
                    String speed = matcher.group(1).equals("轮速待轮周长/有效数据")
                            ? chooseLocalized(languageTag, "轮速待轮周长/有效数据",
                            "Wheel speed awaits circumference/valid data",
                            "車輪速度は周長または有効なデータ待ちです",
                            "Vitesse de roue en attente de circonférence/données valides")
                            : matcher.group(1);
                    String cadence = matcher.group(2).equals("踏频待有效数据")
                            ? chooseLocalized(languageTag, "踏频待有效数据", "Cadence awaits valid data",
                            "ケイデンスは有効なデータ待ちです", "Cadence en attente de données valides")
                            : matcher.group(2);
                    String scopeText = "";
                    // A null group 3 leaves scopeText empty. For Chinese the matched label itself
                    // is returned. The other languages compare against the two single labels, and
                    // anything else gets the combined wheel-speed-plus-cadence wording.
                    if (matcher.group(3) != null) {
                        scopeText = " · " + chooseLocalized(languageTag,
                                matcher.group(3), matcher.group(3).equals("轮速源") ?
                                        "Wheel-speed source"
                                        : matcher.group(3).equals("踏频源") ? "Cadence source"
                                        : "Wheel-speed + cadence source",
                                matcher.group(3).equals("轮速源") ? "車輪速度の取得元"
                                        : matcher.group(3).equals("踏频源") ? "ケイデンスの取得元"
                                        : "車輪速度・ケイデンスの取得元",
                                matcher.group(3).equals("轮速源") ? "Source de vitesse de roue"
                                        : matcher.group(3).equals("踏频源") ? "Source de cadence"
                                        : "Source de vitesse de roue + cadence");
                    }
                    // For example, "18.5 km/h · 90 rpm · 轮速源" with tag "en" yields "18.5 km/h · 90
                    // rpm · Wheel-speed source".
                    return speed + " · " + cadence + scopeText;
                }
                return chooseLocalized(languageTag, "已收到有效速度/踏频数据",
                        "Valid speed/cadence data received", "有効な速度・ケイデンスのデータを受信しています",
                        "Données de vitesse/cadence valides reçues");
            }
            // Reached for LIVE with any requirement other than HEART_RATE, SMART_RING, CPS or CSC,
            // including null.
            return chooseLocalized(languageTag, "已收到有效设备数据", "Valid device data received",
                    "有効な機器データを受信しています", "Données d’appareil valides reçues");
        }
        // Only this exact skin-contact detail gets special text. Every other STALE detail uses the
        // generic stale wording in the switch.
        if ("STALE".equals(state) &&
                safeDetail.equals("未检测到皮肤接触，请调整佩戴")) {
            return chooseLocalized(languageTag, "未检测到皮肤接触，请调整佩戴",
                    "Skin contact was not detected. Adjust the fit.",
                    "皮膚との接触を検出できません。装着を調整してください。",
                    "Contact avec la peau non détecté ; ajustez le port du capteur.");
        }
        if ("ERROR".equals(state)) {
            String errorText;
            // Checks run in order and the first substring hit wins. A detail containing both
            // "pairing_timeout" and "断开" therefore reports the pairing timeout. Both code tokens
            // and Chinese phrases are accepted.
            if (safeDetail.contains("permission_revoked") || safeDetail.contains("权限")) {
                errorText = chooseLocalized(languageTag,
                        "请允许蓝牙扫描和连接权限后重试",
                        "Allow Bluetooth scan and connect permissions, then retry",
                        "Bluetoothの検索と接続の権限を許可してから再試行してください。",
                        "Autorisez la recherche et la connexion Bluetooth, puis réessayez.");
            } else if (safeDetail.contains("pairing_cancelled")) {
                errorText = chooseLocalized(languageTag,
                        "系统配对已取消，请重新发起连接",
                        "System pairing was cancelled. Start the connection again.",
                        "システムのペアリングが取り消されました。接続をやり直してください。",
                        "Appairage système annulé ; relancez la connexion.");
            } else if (safeDetail.contains("pairing_timeout")) {
                errorText = chooseLocalized(languageTag,
                        "系统配对等待超时，请重新确认配对",
                        "System pairing timed out. Confirm pairing again.",
                        "システムのペアリングが時間切れです。再度確認してください。",
                        "Délai d’appairage système dépassé ; confirmez de nouveau l’appairage.");
            } else if (safeDetail.contains("stage=system_pairing") || safeDetail.contains("配对")) {
                // This broad pairing check comes after the cancelled and timeout codes. Those
                // codes keep their more specific advice even when the detail also contains the
                // pairing word.
                errorText = chooseLocalized(languageTag, "系统配对未完成，请检查配对状态",
                        "System pairing is incomplete. Check pairing status.",
                        "システムのペアリングが未完了です。状態を確認してください。",
                        "Appairage système incomplet ; vérifiez son état.");
            } else if (safeDetail.contains("请打开手机蓝牙")) {
                errorText = chooseLocalized(languageTag, "请开启手机蓝牙后重试",
                        "Turn on phone Bluetooth, then retry",
                        "スマートフォンのBluetoothをオンにして再試行してください。",
                        "Activez le Bluetooth du téléphone, puis réessayez.");
            } else if (safeDetail.contains("stage=first_sample") ||
                    safeDetail.contains("无有效数据") ||
                    safeDetail.contains("未收到有效心率")) {
                // Any of the three markers counts as "no valid measurement yet". It is checked
                // before the characteristics and subscription markers.
                errorText = chooseLocalized(languageTag,
                        "尚未收到有效测量，请检查广播和佩戴后重试",
                        "No valid measurement received. Check broadcasting and fit, then retry.",
                        "有効な測定を受信できません。ブロードキャストと装着状態を確認して再試行してください。",
                        "Aucune mesure valide reçue ; vérifiez la diffusion et le port du capteur, puis réessayez.");
            } else if (safeDetail.contains("stage=characteristics") ||
                    safeDetail.contains("Feature 无效") ||
                    safeDetail.contains("没有完整标准")) {
                errorText = chooseLocalized(languageTag,
                        "设备标准服务不匹配或未验证，未启用测量",
                        "Standard device services do not match or are unverified; measurement is not enabled",
                        "標準サービスが一致しないか未検証のため、測定は有効になっていません。",
                        "Services standard incompatibles ou non vérifiés ; mesure non activée.");
            } else if (safeDetail.contains("CCCD") || safeDetail.contains("订阅")) {
                // Matches either the descriptor name or the Chinese subscription word. It is
                // checked only after the service-verification markers.
                errorText = chooseLocalized(languageTag,
                        "数据订阅未完成，请重连设备",
                        "Measurement subscription did not complete. Reconnect the device.",
                        "測定通知の登録が未完了です。機器を再接続してください。",
                        "Abonnement aux mesures incomplet ; reconnectez l’appareil.");
            } else if (safeDetail.contains("断开")) {
                errorText = chooseLocalized(languageTag,
                        "设备已断开，请靠近并重新连接",
                        "Device disconnected. Move closer and reconnect.",
                        "機器が切断されました。近づいて再接続してください。",
                        "Appareil déconnecté ; rapprochez-vous et reconnectez-le.");
            } else {
                // Null means no keyword matched. The method then falls through to the switch's
                // ERROR case and its generic checklist text.
                errorText = null;
            }
            if (errorText != null) return errorText;
        }
        // The state is non-null here. Every case returns, so there is no fall-through between
        // cases.
        switch (state) {
            case "CONNECTING":
                return chooseLocalized(languageTag,
                        "正在连接并核验设备，尚无有效数据",
                        "Connecting and checking the device; no valid data yet",
                        "接続して機器を検証中です。有効なデータはまだありません。",
                        "Connexion et vérification de l’appareil ; aucune donnée valide pour l’instant.");
            case "GATT_CONNECTED":
                return chooseLocalized(languageTag,
                        "蓝牙已连接，正在核验服务；尚无有效数据",
                        "Bluetooth connected; checking services, without valid data yet",
                        "Bluetooth接続済みです。サービスを検証中で、有効なデータはまだありません。",
                        "Bluetooth connecté ; vérification des services, sans donnée valide pour l’instant.");
            case "FEATURE_READ":
                return chooseLocalized(languageTag,
                        "设备功能已验证，正在准备数据订阅",
                        "Device features verified; preparing measurement notifications",
                        "機能を検証しました。測定データの通知を準備中です。",
                        "Fonctions vérifiées ; préparation des notifications de mesure.");
            case "LOCATION_READ":
                return chooseLocalized(languageTag,
                        "传感器位置已读取，正在订阅数据",
                        "Sensor location read; subscribing to measurements",
                        "センサー位置を読み取りました。測定通知を登録中です。",
                        "Position du capteur lue ; abonnement aux mesures.");
            case "SUBSCRIBED":
                // This is the only state whose text depends on the requirement, beyond the LIVE
                // branch above.
                if ("SMART_RING".equals(requirement)) {
                    return chooseLocalized(languageTag,
                            "已订阅，正在初始化戒指并等待有效首心率",
                            "Subscribed; initializing the ring and waiting for its first valid heart rate",
                            "通知を登録しました。リングを初期化し、最初の有効な心拍数を待っています。",
                            "Abonnement actif ; initialisation de la bague et attente de sa première fréquence cardiaque valide.");
                }
                return chooseLocalized(languageTag, "已订阅，等待首个有效数据包",
                        "Subscribed; waiting for the first valid measurement",
                        "通知を登録しました。最初の有効な測定データを待っています。",
                        "Abonnement actif ; attente de la première mesure valide.");
            // The wording speaks of revolution packets whatever the requirement, so it is phrased
            // for speed/cadence sensors.
            case "FIRST_PACKET":
                return chooseLocalized(languageTag,
                        "已收到有效转数包，正在建立速度/踏频基线",
                        "Valid revolution packet received; establishing speed/cadence baselines",
                        "有効な回転数を受信し、速度・ケイデンスの基準を作成中です。",
                        "Paquet de révolutions valide reçu ; établissement des références de vitesse et de cadence.");
            case "SILENT":
                return chooseLocalized(languageTag,
                        "已订阅，但尚未收到有效测量；请检查设备",
                        "Subscribed, but no valid measurement has arrived. Check the device.",
                        "通知は登録済みですが、有効な測定はまだありません。機器を確認してください。",
                        "Abonnement actif, mais aucune mesure valide reçue ; vérifiez l’appareil.");
            case "STALE":
                return chooseLocalized(languageTag,
                        "数据已过期，等待设备恢复；旧数据不再作为实时值",
                        "Data is stale; waiting for the device. Old values are no longer live.",
                        "データが古くなりました。機器の復帰を待っています。過去の値は現在値として扱いません。",
                        "Données périmées ; en attente du capteur. Les anciennes valeurs ne sont plus en direct.");
            case "WAITING":
                return chooseLocalized(languageTag,
                        "候选待核验，尚未尝试连接",
                        "Candidate awaiting verification; connection not attempted",
                        "候補は未検証です。接続はまだ試していません。",
                        "Candidat en attente de vérification ; connexion non encore tentée.");
            case "RESERVED":
                return chooseLocalized(languageTag,
                        "连接槽位已预留，等待连接",
                        "Connection slot reserved; waiting to connect",
                        "接続枠を確保しました。接続開始を待っています。",
                        "Emplacement de connexion réservé ; en attente de connexion.");
            case "SELECT_DEVICE":
                return chooseLocalized(languageTag,
                        "请选择你自己的设备，连接后核验能力",
                        "Select your own device; its capabilities are checked after connection",
                        "自分の機器を選んでください。機能は接続後に検証します。",
                        "Choisissez votre appareil ; ses fonctions seront vérifiées après connexion.");
            case "PAIRING":
                return chooseLocalized(languageTag,
                        "请确认系统蓝牙配对，完成后将重新核验数据",
                        "Confirm system Bluetooth pairing; data will be checked again afterwards",
                        "システムのBluetoothペアリングを確認してください。完了後にデータを再検証します。",
                        "Confirmez l’appairage Bluetooth du système ; les données seront ensuite revérifiées.");
            // Reached when describeDeviceState was called with the scanning flag false, or when
            // describeStatus is called directly with SCANNING.
            case "SCANNING":
                return chooseLocalized(languageTag, "正在搜索设备 · 尚未验证",
                        "Searching for devices; not yet verified",
                        "機器を検索中・まだ検証されていません",
                        "Recherche d’appareils ; non encore vérifiés");
            case "SKIPPED":
                return chooseLocalized(languageTag,
                        "此候选未连接；请查看当前选定来源",
                        "This candidate is not connected. Check the selected source.",
                        "この候補には接続していません。選択中の取得元を確認してください。",
                        "Ce candidat n’est pas connecté ; consultez la source sélectionnée.");
            case "REMOVED":
                return chooseLocalized(languageTag, "设备已移除，可重新搜索选择",
                        "Device removed; search again to select a device",
                        "機器を解除しました。再検索して選び直せます。",
                        "Appareil retiré ; relancez une recherche pour le sélectionner.");
            // Reached only when the detail matched none of the error keywords checked earlier.
            case "ERROR":
                return chooseLocalized(languageTag,
                        "接入未完成，请检查蓝牙、权限、佩戴及其他应用连接后重试",
                        "Connection did not complete. Check Bluetooth, permissions, fit and other app connections.",
                        "接続を完了できません。Bluetooth、権限、装着状態と他のアプリの接続を確認し、再試行してください。",
                        "Connexion incomplète ; vérifiez Bluetooth, autorisations, port du capteur et connexions d’autres applications.");
            // Covers an empty or null state, and any state name not listed above.
            default:
                return chooseLocalized(languageTag,
                        "尚未接入有效数据，请搜索并选择自己的设备",
                        "No valid data source connected. Search and select your own device.",
                        "有効なデータ取得元は未接続です。検索して自分の機器を選んでください。",
                        "Aucune source de données valide connectée ; recherchez et choisissez votre appareil.");
        }
    }

    /** 按语言标签选择文案；未指定或不支持的语言使用英文。 */
    public static String chooseLocalized(String languageTag, String chinese,
                                         String english, String japanese,
                                         String french) {
        // Only the primary language subtag is used. For example, "zh-Hant-TW" gives "zh" and
        // "ja-JP" gives "ja". An empty or malformed tag yields an empty language, which ends in
        // English.
        String language = languageTag == null ? "en" : Locale.forLanguageTag(languageTag).getLanguage();
        if ("zh".equals(language)) return chinese;
        if ("ja".equals(language)) return japanese;
        if ("fr".equals(language)) return french;
        // Every other language, such as "en" or "de", gets the English text.
        return english;
    }
}
