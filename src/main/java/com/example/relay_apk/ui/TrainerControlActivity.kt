/*
 * Lets a signed-in user find, connect and control an indoor cycling trainer or rowing machine
 * through a bound RunRecordingService. onCreate captures the session identity and machine kind and
 * builds the cards and capability rows. onStart binds the service and starts a one-second tick
 * that calls refreshUi, which reads a JSON status snapshot from the service and turns it into
 * texts, enabled states and the candidate list. Each button handler checks isServiceReady or
 * isSessionValid before calling the service. Any identity mismatch found on a tick finishes the
 * activity, and onStop unbinds and drops the service reference.
 */
package com.example.relay_apk.ui

import app.achievements.AppSupport as AccountChecks
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.ui.PermissionChecker as PermissionHelpers
import services.ServiceLauncher as ServiceStarter
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.relay.Utils
import app.session.SessionManager
import app.relay.Utils as TextHelpers
import app.workout.CoachHelpers
import com.example.relay_apk.run.RunRecordingService
import java.util.Locale
import kotlin.math.round
import org.json.JSONObject

class TrainerControlActivity : androidx.appcompat.app.l_2() {
    /**
     * owner, token and epoch come from SessionManager on first creation or from saved state after
     * recreation, and isSessionValid compares them with the live session. sessionId and localRunId
     * come from the intent and are checked only when duringWorkout is set.
     */
    var owner: String? = null; var sessionId: String? = null; var token: String? = null; var epoch: String? = null
    /**
     * duringWorkout switches isSessionValid to the workout identity checks. bound is true only
     * when bindService returned true, so onStop unbinds only then. visible gates the tick loop.
     * finishing is also reachable as launching; when it is set, a running recording service does
     * not invalidate the session, and finish() skips the disarm request.
     */
    var localRunId: Long = 0L; var duringWorkout = false; var bound = false; var started = false; @JvmField var visible = false; var finishing = false
    /**
     * Cleared in onStop. Every call into it in this class is preceded by isServiceReady or a null
     * check.
     */
    @JvmField var recordingService: RunRecordingService? = null
    @JvmField var statusText: TextView? = null; lateinit var deviceNameText: TextView; lateinit var metricsText: TextView; lateinit var candidateList: LinearLayout
    lateinit var scanButton: Button; lateinit var disconnectButton: Button; lateinit var removeButton: Button; lateinit var exhibitionButton: Button; lateinit var startIndoorButton: Button
    var rowerPanel: RowerTelemetryView? = null
    lateinit var manualButton: Button; lateinit var dynamicButton: Button; lateinit var adventureButton: Button; lateinit var thresholdInput: EditText; lateinit var experienceStatusText: TextView
    lateinit var voiceCheck: CheckBox; var suppressVoiceListener = false
    /**
     * After onCreate this is only "cycling" or "rowing"; any other extra finishes the activity.
     * isSessionValid also requires it to match the current sport mode.
     */
    var machineKind: String = "cycling"
    val isRower get() = machineKind == "rowing"
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Filled by addCapabilityControl during onCreate: resistance and power for both machines, plus
     * gradient for cycling. refreshUi walks this list on every tick.
     */
    val controls = ArrayList<CapabilityControl>()
    /**
     * The initial value differs from the text of any JSON array, so the first refresh always
     * builds the candidate buttons. Later refreshes rebuild them only when the candidate list text
     * changes, which keeps the rows from being recreated every second.
     */
    var lastCandidatesJson = ""

    /**
     * Reposts itself every 1000 ms while the screen is visible and the session is valid. When the
     * session is invalid, refreshUi has already called finish and the loop stops. onStop removes
     * any pending post, and onStart posts a new one.
     */
    val tickTask = object : Runnable { override fun run() { if (!visible) return; refreshUi(); if (!isSessionValid()) return; mainHandler.postDelayed(this, 1_000L) } }
    val serviceConnection = RunServiceConnection(this, 2)
    /**
     * The scan and start buttons launch this with arrays of permission names. The result is passed
     * to MultiCallbackHandler, and a refresh is then posted so enabled states reflect the new
     * grant.
     */
    val activityLauncher = registerForActivityResult(androidx.fragment.app.G_2<Any?, Any?>(3)) { MultiCallbackHandler(10, this).onResult(it); mainHandler.post(::refreshUi) }

    /**
     * One manual-control row. suffix builds the status keys min<suffix>, max<suffix> and
     * step<suffix>. capabilityKey names the boolean flag saying the machine offers the control,
     * and targetKey names the confirmed target value.
     */
    data class CapabilityControl(
        val id: String,
        val suffix: String,
        val unit: String,
        val capabilityKey: String,
        val targetKey: String,
        val statusView: TextView,
        val inputView: EditText,
        val applyButton: Button
    )

    companion object {
        /**
         * Returns "—" when the data is stale, or when the key is null, missing or not finite.
         * Whole values print without decimals and others print with one decimal in Locale.ROOT.
         * For example, 92.0 gives "92" and 92.46 gives "92.5".
         */
        private fun formatMetric(status: JSONObject, key: String, fresh: Boolean): String {
            val value = status.optDouble(key, Double.NaN)
            return if (!fresh || status.isNull(key) || !value.isFinite()) "—" else
                if (value == round(value)) round(value).toLong().toString() else String.format(Locale.ROOT, "%.1f", value)
        }
        /**
         * Accepts 1 to 65535 seconds per 500 m, rounds to whole seconds and prints m:ss. For
         * example, 118.6 rounds to 119 and prints as "1:59". Values outside the range, or any
         * stale value, print as "—".
         */
        private fun formatPaceValue(secondsPer500m: Double, fresh: Boolean): String {
            if (!fresh || !secondsPer500m.isFinite() || secondsPer500m < 1.0 || secondsPer500m > 65535.0) return "—"
            val total = Math.round(secondsPer500m)
            return String.format(Locale.ROOT, "%d:%02d", total / 60L, total % 60L)
        }
    }

    /**
     * Requires both a valid session and a bound service reference. The service-calling handlers
     * test this before using recordingService!!.
     */
    val isServiceReady: Boolean get() = isSessionValid() && recordingService != null
    // The names TrainerControlTask's deferred steps read for the members above.
    val isSupported get() = isSessionValid()
    val isAttached get() = isServiceReady
    val service get() = recordingService!!
    val currentStatus get() = readSnapshot()
    val permissionLauncher get() = activityLauncher
    /**
     * Delegates to the finishing property, so reads and writes of launching share the same flag.
     */
    var launching by ::finishing
    /**
     * Set when the scan button has to request permissions first.
     */
    @JvmField var permissionRequested = false
    /** A search asked for the Bluetooth permissions; the permission result goes on with it. */
    @JvmField var searchRequested = false
    fun hasPermissions() = hasBlePermissions()
    fun connect() = startSearch()
    fun startMode(mode: String) = applyMode(mode)
    /**
     * Not a pure check: it sends the ARM_TRAINER start request and returns whether that request
     * could be issued.
     */
    fun canStart() = armTrainerService()
    /**
     * onCreate returns before building views when it finishes early, which leaves statusText null.
     * This guard keeps the tick and result callbacks from touching uninitialized lateinit views.
     */
    fun refreshUi() {
        val text = statusText ?: return
        if (!isSessionValid()) { finish(); return }
        val status = readSnapshot()
        val phase = status.optString("phase")
        // The link counts as ready in either the "ready" or the "subscribed" phase. Manual
        // controls and the mode buttons depend on this.
        val ready = phase == "ready" || phase == "subscribed"
        val pending = status.optBoolean("pending")
        // A null or empty deviceName falls back to the "not connected" label for the current
        // machine kind.
        deviceNameText.text = if (status.isNull("deviceName") || status.optString("deviceName", "").isEmpty()) LanguageStrings.translate(if (isRower) "未连接划船机" else "未连接骑行台", if (isRower) "No rower connected" else "No trainer connected") else status.optString("deviceName")
        val hasService = recordingService != null
        val rowerStyle = isRower || status.optString("machineKind") == "rowing"
        val language = LanguageText.resolveLanguage(LanguageText.app)
        val errorCode = status.optString("errorCode", "")
        // Two variants of the status message are built from the same phase, error code and service
        // presence. translateWithFallback chooses between them by the resolved app language.
        val message = LanguageStrings.translateWithFallback(language, RunShareHelper.trainerStatusMessage(false, phase, errorCode, hasService), RunShareHelper.trainerStatusMessage(true, phase, errorCode, hasService))
        // The order of replacements matters. "home trainer" is replaced before "trainer", so the
        // French phrase becomes "rameur" rather than "home rower". "サイクルトレーナー" is replaced before
        // "トレーナー" for the same reason.
        text.text = if (rowerStyle) message.replace("home trainer", "rameur").replace("Home trainer", "Rameur").replace("骑行台", "划船机").replace("trainer", "rower").replace("Trainer", "Rower").replace("サイクルトレーナー", "ローイングマシン").replace("トレーナー", "ローイングマシン") else message
        val age = status.optLong("ageMs", -1L)
        // A missing ageMs reads as -1 and counts as stale. For example, ageMs 5000 is also stale,
        // so every metric except power shows "—".
        val fresh = ready && age in 0..4_999
        metricsText.text = if (isRower) {
            // Power uses its own measuredPowerAgeMs window and does not depend on the ready phase.
            // It can therefore show a value while the other metrics show "—".
            LanguageStrings.translate("划频 ", "Stroke rate ") + formatMetric(status, "strokeRateSpm", fresh) + " spm" + LanguageStrings.translate("　配速 ", "   Pace ") + formatPaceValue(status.optDouble("paceSecondsPer500m", Double.NaN), fresh) + " /500m" + LanguageStrings.translate("\n功率 ", "\nPower ") + formatMetric(status, "measuredPowerWatts", status.optLong("measuredPowerAgeMs", -1L) in 0..4_999) + " W" + LanguageStrings.translate("　心率 ", "   Heart rate ") + formatMetric(status, "heartRate", fresh) + " bpm"
        } else {
            // When the link is ready but the samples are older than 5 s, a waiting line is
            // appended to the cycling metrics.
            LanguageStrings.translate("速度 ", "Speed ") + formatMetric(status, "speedKmh", fresh) + LanguageStrings.translate(" km/h　踏频 ", " km/h   Cadence ") + formatMetric(status, "cadenceRpm", fresh) + LanguageStrings.translate(" rpm\n功率 ", " rpm\nPower ") + formatMetric(status, "measuredPowerWatts", status.optLong("measuredPowerAgeMs", -1L) in 0..4_999) + " W" + if (ready && !fresh) LanguageStrings.translate("\n等待新鲜设备数据", "\nWaiting for fresh measurements") else ""
        }
        // True when the service is bound, the phase is not already "scanning" and no command is
        // pending. It enables the search button.
        val scanning = hasService && phase != "scanning" && !pending
        scanButton.isEnabled = scanning
        // Enabled when a device address is known or a scan is in progress. The remove button below
        // requires a known address.
        disconnectButton.isEnabled = hasService && (!status.isNull("address") && !status.optString("address").isEmpty() || phase == "scanning")
        removeButton.isEnabled = hasService && !status.isNull("address") && !status.optString("address").isEmpty()
        val activeRecording = status.optBoolean("activeRecording")
        startIndoorButton.text = LanguageStrings.translate(if (activeRecording) "返回运动页" else if (isRower) "开始室内划船" else "开始室内骑行", if (activeRecording) "Back to workout" else if (isRower) "Start indoor rowing" else "Start indoor ride")
        // Because && binds tighter than ||, an active recording always enables the button, which
        // then reads "Back to workout". Without an active recording, the link must be ready and no
        // recording service may be running.
        val canStart = status.optBoolean("activeRecording") || ready && !CoachHelpers.isServiceRunning()
        startIndoorButton.isEnabled = canStart
        rowerPanel?.render(SystemClock.elapsedRealtime(), status.optJSONObject("rowerTelemetry"))
        manualButton.isEnabled = ready; dynamicButton.isEnabled = ready && !pending; adventureButton.isEnabled = ready && !pending
        // The demo needs a connected and subscribed machine, and neither an active recording nor a
        // running recording service.
        exhibitionButton.isEnabled = status.optBoolean("connected") && status.optBoolean("subscribed") && !status.optBoolean("activeRecording") && !CoachHelpers.isServiceRunning()
        val experience = status.optJSONObject("experience")
        voiceCheck.isEnabled = recordingService != null
        // Setting isChecked in code fires the checkbox listener. The flag makes the listener skip,
        // so each tick does not write the service's own voiceRequested value back to it.
        if (experience != null) { suppressVoiceListener = true; voiceCheck.isChecked = experience.optBoolean("voiceRequested", true); suppressVoiceListener = false }
        // Without an experience object, the mode is treated as manual. That keeps the manual
        // button selected and the capability inputs eligible.
        val mode = experience?.optString("mode", "manual") ?: "manual"
        manualButton.isSelected = mode == "manual"; dynamicButton.isSelected = mode == "dynamic"; adventureButton.isSelected = mode == "adventure"
        val modeText = LanguageStrings.translate(when (mode) { "dynamic" -> "动态训练"; "adventure" -> "趣味闯关"; else -> "手动训练" }, when (mode) { "dynamic" -> "Dynamic training"; "adventure" -> "Adventure"; else -> "Manual" })
        // Empty when the snapshot has no experience object. Otherwise it shows the adventure stage
        // view or the dynamic or manual phase view. Inside this block, status and phase are local
        // strings that shadow the outer snapshot and phase.
        val statusDetail = if (experience == null) "" else "\n" + run {
            val rowing = isRower
            val lang = LanguageText.resolveLanguage(LanguageText.app)
            val isAdventure = experience.optString("mode") == "adventure"
            if (isAdventure) {
            // Values from the service are clamped before display: stage 0 to 2, stage seconds 0 to
            // 180, loop 1 to 999999. A bad value therefore cannot print a stage such as "4/3".
            val stage = experience.optInt("stageIndex", 0).coerceIn(0, 2)
            val stageSeconds = experience.optInt("challengeRemainingSeconds", 180).coerceIn(0, 180)
            val chapter = experience.optLong("chapterLoop", 1L).coerceIn(1L, 999_999L)
            val chapterName = if (rowing) LanguageText.chooseByLocaleTag(lang, "河道探险", "River Adventure", "川の冒険", "Aventure fluviale") else LanguageText.chooseByLocaleTag(lang, "森林补给赛", "Forest Supply Run", "森の補給レース", "Course de ravitaillement en forêt")
            val status = when {
                experience.optString("challengeStatus") == "recovering" -> {
                    val recovery = experience.optInt("recoveryRemainingSeconds").coerceIn(0, 10)
                    LanguageText.chooseByLocaleTag(lang, "恢复区 · ${recovery}秒后轻松重试", "Recovery · ${recovery}s until an easier retry", "回復エリア · ${recovery}秒後に軽い負荷で再挑戦", "Récupération · Nouvel essai plus facile dans $recovery s")
                }
                // Stage 0 is the collection stage, shown as a count out of 3. Stages 1 and 2 show
                // a distance gap instead.
                stage == 0 -> {
                    val collected = experience.optInt("collectedCount").coerceIn(0, 3)
                    if (rowing) {
                        LanguageText.chooseByLocaleTag(lang, "收集浮标 $collected/3", "Pickups $collected/3", "ブイを収集 $collected/3", "Bouées collectées : $collected/3")
                    } else {
                        LanguageText.chooseByLocaleTag(lang, "收集补给 $collected/3", "Pickups $collected/3", "補給を収集 $collected/3", "Ravitaillements collectés : $collected/3")
                    }
                }
                else -> {
                    // Stage 1 reads rivalGapMeters and stage 2 reads pursuerGapMeters. Values
                    // outside 0 to 36 m, or not finite, show "—". For example, 12.34 shows as
                    // "12.3".
                    val gap = experience.optDouble(if (stage == 1) "rivalGapMeters" else "pursuerGapMeters", Double.NaN).takeIf { it.isFinite() && it >= 0.0 && it <= 36.0 }?.let { String.format(Locale.ROOT, "%.1f", it) } ?: "—"
                    if (stage == 1) {
                        LanguageText.chooseByLocaleTag(lang, "距虚拟对手 $gap m", "Virtual rival gap $gap m", "仮想ライバルとの距離 $gap m", "Écart avec le rival virtuel : $gap m")
                    } else {
                        LanguageText.chooseByLocaleTag(lang, "虚拟追逐差距 $gap m", "Virtual chase gap $gap m", "仮想追跡者との距離 $gap m", "Écart dans la poursuite virtuelle : $gap m")
                    }
                }
            }
            val outcome = if (experience.optString("stageOutcome") == "succeeded") LanguageText.chooseByLocaleTag(lang, " · 本关已完成", " · Stage complete", " · このステージをクリア", " · Étape terminée") else ""
            val telemetry = if (experience.optBoolean("telemetryFresh", false)) "" else LanguageText.chooseByLocaleTag(lang, "\n等待实时数据，计时暂停", "\nWaiting for live data; timer held", "\nリアルタイムデータ待ちのため、タイマーを停止しています", "\nEn attente des données en direct ; chronomètre suspendu")
            val incomplete = if (experience.optString("lastOutcome") == "incomplete") LanguageText.chooseByLocaleTag(lang, "\n上一关未完成，继续新关卡", "\nPrevious stage incomplete; a new stage is available", "\n前のステージは未完了です。次のステージに進めます", "\nÉtape précédente inachevée ; une nouvelle étape est disponible") else ""
            // stageIndex is zero-based, so 0 is displayed as stage 1 of 3.
            val stageNumber = stage + 1
            val stageTitle = LanguageText.chooseByLocaleTag(lang, "${chapterName} · 第${chapter}轮 · 第${stageNumber}/3", "${chapterName} · Loop ${chapter} · Stage ${stageNumber}/3", "${chapterName} · ${chapter}周目 · ステージ ${stageNumber}/3", "${chapterName} · Boucle ${chapter} · Étape ${stageNumber}/3")
            // The clamped remaining seconds print as m:ss. For example, 125 gives "2:05".
            val stageLimit = String.format(Locale.ROOT, "%d:%02d", stageSeconds / 60, stageSeconds % 60)
            // Negative points are shown as 0.
            val stageScore = experience.optInt("points").coerceAtLeast(0)
            stageTitle + LanguageText.chooseByLocaleTag(lang, "\n本关剩余 $stageLimit", "\nStage remaining $stageLimit", "\nこのステージの残り時間 $stageLimit", "\nTemps restant pour l’étape : $stageLimit") + "\n" + status + outcome + telemetry + incomplete + LanguageText.chooseByLocaleTag(lang, Utils.concatIntStrings(stageScore, "\n虚拟积分 ", ""), Utils.concatIntStrings(stageScore, "\nVirtual score ", ""), Utils.concatIntStrings(stageScore, "\n仮想スコア ", ""), Utils.concatIntStrings(stageScore, "\nScore virtuel : ", ""))
        } else {
            val stagePhase = experience.optString("phase")
            // Unknown or empty phase values fall to the "waiting for workout" label.
            val phase = when (stagePhase) {
                "warmup" -> LanguageText.chooseByLocaleTag(lang, "热身", "Warm-up", "ウォームアップ", "Échauffement")
                "work" -> LanguageText.chooseByLocaleTag(lang, "训练段", "Work interval", "運動区間", "Intervalle d’effort")
                "recovery" -> LanguageText.chooseByLocaleTag(lang, "恢复段", "Recovery", "回復区間", "Récupération")
                "cooldown" -> LanguageText.chooseByLocaleTag(lang, "放松", "Cool-down", "クールダウン", "Retour au calme")
                "finished" -> LanguageText.chooseByLocaleTag(lang, "已完成", "Complete", "完了", "Terminé")
                else -> LanguageText.chooseByLocaleTag(lang, "等待运动开始", "Waiting for workout", "運動開始待ち", "En attente du début de la séance")
            }
            // A positive targetPowerWatts shows a suggested wattage. Otherwise the cadence range
            // is shown, in spm for rowing and rpm for cycling.
            val target = experience.optInt("targetPowerWatts", -1).let { if (it > 0) LanguageText.chooseByLocaleTag(lang, "建议 $it W", "Suggested $it W", "推奨 $it W", "Puissance conseillée : $it W") else LanguageText.chooseByLocaleTag(lang, "节奏 ${experience.optInt("targetCadenceMin")}–${experience.optInt("targetCadenceMax")}${if (rowing) " spm" else " rpm"}", "Rhythm ${experience.optInt("targetCadenceMin")}–${experience.optInt("targetCadenceMax")}${if (rowing) " spm" else " rpm"}", "リズム ${experience.optInt("targetCadenceMin")}–${experience.optInt("targetCadenceMax")}${if (rowing) " spm" else " rpm"}", "Cadence : ${experience.optInt("targetCadenceMin")}–${experience.optInt("targetCadenceMax")}${if (rowing) " spm" else " rpm"}") }
            // Maps controlStatus to a sentence. Any unrecognized value reads as automatic
            // adjustment off.
            val control = when (experience.optString("controlStatus")) {
                "pending" -> LanguageText.chooseByLocaleTag(lang, "等待设备确认", "Awaiting machine acknowledgement", "機器の確認待ちです", "En attente de la confirmation de la machine")
                "confirmed" -> LanguageText.chooseByLocaleTag(lang, "设备目标回执已收到", "Machine target acknowledged", "機器の目標確認を受信しました", "La machine a confirmé la consigne")
                "paused" -> LanguageText.chooseByLocaleTag(lang, "已暂停自动目标", "Automatic targets paused", "自動目標を一時停止しました", "Consignes automatiques en pause")
                "disconnected" -> LanguageText.chooseByLocaleTag(lang, "设备已断开", "Machine disconnected", "機器が切断されました", "Machine déconnectée")
                "no_control" -> LanguageText.chooseByLocaleTag(lang, "未获得控制权，仅指导", "No control permission; guidance only", "制御権限がないため、ガイドのみです", "Aucune autorisation de commande ; conseils uniquement")
                "waiting_data" -> LanguageText.chooseByLocaleTag(lang, "等待新鲜设备数据", "Waiting for fresh machine data", "最新の機器データを待っています", "En attente de données récentes de la machine")
                "waiting_effort" -> LanguageText.chooseByLocaleTag(lang, "等待开始发力，未自动调节", "Waiting for effort; no automatic change", "動き出すのを待っています。自動調整は行っていません", "En attente de votre effort ; aucun réglage automatique")
                "cooldown" -> LanguageText.chooseByLocaleTag(lang, "目标调整间隔保护", "Target change interval guard", "目標の変更間隔を保護しています", "Délai de sécurité entre les changements de consigne")
                "target_only" -> LanguageText.chooseByLocaleTag(lang, "仅目标指导，未自动调节", "Guidance only; no automatic adjustment", "目標のガイドのみで、自動調整は行いません", "Conseils de consigne uniquement, sans réglage automatique")
                else -> LanguageText.chooseByLocaleTag(lang, "未启用自动调节", "Automatic adjustment off", "自動調整はオフです", "Réglage automatique désactivé")
            }
            // A finite, non-negative confirmed target prints rounded to whole watts, so 187.6
            // shows "188 W". Otherwise the line says the target is not yet acknowledged.
            val confirmed = experience.optDouble("confirmedTargetPowerWatts", Double.NaN)
            "$phase · $target" + if (confirmed.isFinite() && confirmed >= 0.0) {
                LanguageText.chooseByLocaleTag(lang, "\n设备已确认目标 ", "\nMachine acknowledged target ", "\n機器が確認した目標：", "\nConsigne confirmée par la machine : ") + String.format(Locale.ROOT, "%.0f W", confirmed)
            } else {
                LanguageText.chooseByLocaleTag(lang, "\n设备目标尚未确认", "\nMachine target not yet acknowledged", "\n機器の目標はまだ確認されていません", "\nLa machine n’a pas encore confirmé la consigne")
            } + "\n$control"
        }
        } + if (!experience.optBoolean("voiceMasterEnabled", true)) LanguageStrings.translate("\n设置中的语音总开关已关闭", "\nThe master voice switch in Settings is off") else ""
        experienceStatusText.text = LanguageStrings.translate("当前：", "Current: ") + modeText + statusDetail
        // A control's input is enabled only in manual mode with a ready link, canControl, its own
        // capability flag, a usable range and no pending command. The apply button follows the
        // input.
        for (control in controls) {
            val min = status.optDouble("min${control.suffix}", Double.NaN)
            val max = status.optDouble("max${control.suffix}", Double.NaN)
            val step = status.optDouble("step${control.suffix}", Double.NaN)
            // A range is usable only when min, max and step are finite, min ≤ max and step > 0.
            // For example, min 0, max 100, step 1 passes, while a step of 0 disables the control.
            val supported = min.isFinite() && max.isFinite() && min <= max && step.isFinite() && step > 0.0
            control.inputView.isEnabled = mode == "manual" && ready && status.optBoolean("canControl") && status.optBoolean(control.capabilityKey) && supported && !pending
            control.applyButton.isEnabled = control.inputView.isEnabled
            // The confirmed target is formatted with fresh set to true, so it stays visible
            // regardless of sample age.
            val current = if (status.isNull(control.targetKey)) "—" else formatMetric(status, control.targetKey, true)
            // min, max and step are Doubles joined as text, so a range reads like "0.0—100.0".
            control.statusView.text = LanguageStrings.translate("已确认目标 ", "Confirmed target ") + current + " " + control.unit + (if (supported) LanguageStrings.translate(" · 范围 ", " · Range ") + min + "—" + max + LanguageStrings.translate("，步长 ", ", increment ") + step else LanguageStrings.translate(" · 未获得设备可用范围", " · Supported range unavailable")) + if (pending) LanguageStrings.translate(" · 等待设备响应", " · Waiting for trainer") else ""
            control.inputView.hint = if (supported) "$min—$max ${control.unit}" else LanguageStrings.translate("当前设备不支持此控制", "Control unavailable on this trainer")
        }
        val candidates = status.optJSONArray("candidates")
        val json = candidates?.toString() ?: "[]"
        // Candidates without an address are skipped, and a missing name falls back to the machine
        // label. A tap connects only with Bluetooth permission and a ready service; isServiceReady
        // implies a non-null owner, which makes owner!! hold.
        if (json != lastCandidatesJson) { lastCandidatesJson = json; candidateList.removeAllViews(); if (candidates != null) for (i in 0 until candidates.length()) candidates.optJSONObject(i)?.let { candidate -> val address = candidate.optString("address"); if (address.isNotEmpty()) candidateList.addView(RunShareHelper.makeButton(this, candidate.optString("name", LanguageStrings.translate(if (isRower) "划船机" else "骑行台", if (isRower) "Rower" else "Trainer")) + "\n" + address) { if (hasBlePermissions() && isServiceReady) recordingService!!.connectMachine(machineKind, address, owner!!) else Toast.makeText(this, LanguageStrings.translate("请先允许附近设备权限", "Allow nearby-devices permission first"), Toast.LENGTH_SHORT).show() }.apply { tag = "trainer_candidate" }) } }
    }
    /**
     * The session is valid only with a captured owner, while the activity is neither finishing nor
     * destroyed, and while machineKind matches the current sport mode. The current user, token and
     * client epoch must also match what was captured. During a workout, localRunId must be
     * positive and equal the recorded run start, and sessionId must equal the service's run id.
     */
    fun isSessionValid(): Boolean {
        val profile = owner ?: return false
        if (isFinishing || isDestroyed || machineKind != CoachHelpers.getCurrentSportMode(this)) return false
        val manager = SessionManager(this)
        if (!AccountChecks.isCurrentUser(manager, profile) || token != manager.token || epoch != manager.clientEpoch) return false
        if (duringWorkout) {
            val activeId = localRunId
            if (activeId <= 0L || activeId != CoachHelpers.getRecordedRunStartMs(profile) || sessionId == null || sessionId != RunRecordingService.findRunId(profile)) return false
            return true
        }
        // Outside a workout, a running recording service invalidates the screen unless finishing
        // is set.
        return finishing || !CoachHelpers.isServiceRunning()
    }

    fun startSearch() {
        // Without a ready service, the status line asks the user to retry. The elvis returns Unit
        // when statusText is null.
        if (!isServiceReady) return statusText?.setText(LanguageStrings.translate("骑行台服务准备中，请稍后再试。", "Trainer service is preparing. Try again shortly.")) ?: Unit
        val service = recordingService ?: return
        val profile = owner ?: return
        val machine = machineKind
        // A code of 0 is treated as unsupported. The service must also accept this profile as the
        // machine's owner before a session is opened.
        val code = RunRecordingService.sportTypeCode(machine)
        if (code != 0 && service.isValidMachineOwner(code, profile)) {
            val session = service.recordStore.openSession(code, profile)
            // scan() is posted through the opened session. A null session gets the same failure
            // toast as the ownership check.
            if (session != null) session.post { session.scan() } else Toast.makeText(this, LanguageStrings.translate("无法开始搜索，请检查蓝牙与权限", "Search could not start. Check Bluetooth and permissions."), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, LanguageStrings.translate("无法开始搜索，请检查蓝牙与权限", "Search could not start. Check Bluetooth and permissions."), Toast.LENGTH_SHORT).show()
        }
        refreshUi()
    }

    /**
     * Switches the training mode in the service, provided the machine is connected and owned by
     * this profile. Every rejected path ends in the toast and refresh at the bottom.
     */
    fun applyMode(mode: String) {
        if (!isServiceReady) return
        val thresholdText = TextHelpers.readText(thresholdInput)
        // Manual mode and a blank field both use threshold 0. Any other text must parse to 50–500,
        // or the field shows an error and nothing changes. For example, "250" is used, while "40"
        // and "abc" set the error.
        val threshold = if (mode == "manual" || thresholdText.isEmpty()) 0 else thresholdText.toIntOrNull()?.takeIf { it in 50..500 } ?: return thresholdInput.setError(LanguageStrings.translate("请输入 50–500 W，未知请留空", "Enter 50–500 W, or leave blank if unknown"))
        val service = recordingService ?: return
        val profile = owner ?: return
        val machine = machineKind
        val voice = voiceCheck.isChecked
        val code = RunRecordingService.sportTypeCode(machine)
        if (code != 0 && service.isValidMachineOwner(code, profile)) {
            // An IllegalArgumentException from Utils.modeCode becomes null, and a null code falls
            // through to the toast.
            val modeCode = try { Utils.modeCode(mode.uppercase(Locale.ROOT)) } catch (_: IllegalArgumentException) { null }
            if (modeCode != null && (threshold == 0 || threshold in 50..500)) {
                val machineStatus = service.recordStore.getStatusJson(code, profile)
                // Mode 1 needs no subscription; mode 2 is passed on as the adventure flag
                if ((modeCode == 1 || machineStatus.optBoolean("subscribed")) && service.recordStore.setWaitingForData(profile, modeCode == 2)) {
                    // State left from the previous mode is cleared and sessionEpoch incremented
                    // before localeHelper.start, so the new mode begins from reset fields.
                    service.pendingCommand = null; service.schedulerMemory.clear(); service.cueMemory = null; service.healthMemory = null
                    service.sessionEpoch += 1L; service.segmentState.reset()
                    // The expected identity is taken from a SessionManager built on the service,
                    // and the profile becomes activeProfile. The voice checkbox value is stored in
                    // service.finishing.
                    val session = SessionManager(service); service.activeProfile = profile; service.expectedDeviceId = session.clientEpoch; service.expectedSessionKey = session.token; service.finishing = voice
                    // When a session is busy, the start offset is elapsedNow multiplied by 1000.
                    // For example, 90 becomes 90000; otherwise the offset is 0.
                    service.localeHelper.start(modeCode, if (code == 2) 2 else 1, threshold, if (service.isSessionBusy()) RunRecordingService.elapsedNow(service) * 1_000L else 0L)
                    // A "galaxy" theme is kept. Any other theme becomes "river" for code 2 and
                    // "forest" otherwise.
                    if (service.planThemeId != "galaxy") service.planThemeId = if (code == 2) "river" else "forest"
                    service.startNewSegmentEpoch("classic"); service.currentRuntimePlan = null
                    // Stats are broadcast only while a run is running or paused.
                    if (service.runState == "running" || service.runState == "paused") service.broadcastStats()
                    refreshUi()
                    return
                }
            }
        }
        Toast.makeText(this, LanguageStrings.translate("请先连接当前设备，再选择模式", "Connect this machine before selecting a mode"), Toast.LENGTH_SHORT).show()
        refreshUi()
    }
    /**
     * Returns an empty object when the service is not ready, the owner is null or the call throws.
     * refreshUi then sees only defaults, which leave the controls disabled.
     */
    fun readSnapshot(): JSONObject { return try { if (isServiceReady) JSONObject(requireNotNull(recordingService).getMachineStatusJson((owner ?: return JSONObject()), machineKind)) else JSONObject() } catch (_: Exception) { JSONObject() } }
    /**
     * The check must run before super.finish. Once isFinishing is true, isSessionValid fails,
     * isServiceReady turns false and the DISARM request would never be sent. The request is
     * skipped while launching or during an active recording.
     */
    override fun finish() {
        if (!finishing && isServiceReady && !readSnapshot().optBoolean("activeRecording")) startService(Intent(this, RunRecordingService::class.java).setAction("fpsr.run.DISARM_TRAINER").putExtra("start_owner", owner).putExtra("trainer_client_epoch", epoch).putExtra("trainer_machine_kind", machineKind))
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = SessionManager(this)
        // Without a login, the activity opens the login screen and finishes before reading any
        // identity.
        if (!session.isLoggedIn) { startActivity(Intent(this, LoginActivity::class.java)); finish(); return }
        // After recreation, the identity saved at first creation is restored instead of re-read. A
        // session that changed in between then fails isSessionValid and closes the screen.
        owner = if (savedInstanceState == null) AccountChecks.currentUserKey(session) else savedInstanceState.getString("trainer_owner")
        token = if (savedInstanceState == null) session.token else savedInstanceState.getString("trainer_token")
        epoch = if (savedInstanceState == null) session.clientEpoch else savedInstanceState.getString("trainer_epoch")
        machineKind = (if (savedInstanceState == null) intent.getStringExtra("trainer_machine_kind") else savedInstanceState.getString("trainer_machine_kind")) ?: "cycling"
        if (machineKind != "rowing" && machineKind != "cycling") { finish(); return }
        // These workout values are read from the intent on every creation, because the intent
        // survives recreation.
        duringWorkout = intent.getBooleanExtra("trainer_during_workout", false)
        sessionId = intent.getStringExtra("activity_session_id")
        localRunId = intent.getLongExtra("local_run_id", 0L)
        // When opened during a workout, the captured owner must equal the intent's activity_owner.
        if ((duringWorkout && owner != intent.getStringExtra("activity_owner")) || !isSessionValid()) { finish(); return }
        val root = RunShareHelper.buildTrainerLayout(this, LanguageStrings.translate(if (isRower) "室内划船机" else "室内骑行台", if (isRower) "Indoor rowing machine" else "Indoor cycling trainer"))
        val content = RunShareHelper.addScrollSection(this, root)
        content.addView(RunShareHelper.buildMetricCard(this, if (isRower) "kingsmith" else "wahoo", LanguageStrings.translate(if (isRower) "金史密斯 · 划船机" else "Wahoo · 骑行台", if (isRower) "KingSmith · Rowing" else "Wahoo · Cycling trainer"), LanguageStrings.translate("参考品牌，实际连接与控制以设备能力为准。", "Reference brand. Connection and controls depend on the actual machine.")))
        content.addView(RunShareHelper.makeTextLine(this, 14, LanguageStrings.translate(if (isRower) "手机蓝牙直连 · 标准 FTMS 划船机\n独立室内记录，不读取 GPS；私有协议设备暂不支持。" else "手机蓝牙直连 · Wahoo KICKR ROLLR\n独立于户外骑行，不读取 GPS 或累计定位漂移。", if (isRower) "Phone Bluetooth · Standard FTMS rower\nIndependent indoor recording without GPS. Proprietary protocols are not supported." else "Phone Bluetooth · Wahoo KICKR ROLLR\nSeparate from outdoor cycling. No GPS or location drift is added to distance.")))
        val discovery = RunShareHelper.addCard(this, content)
        deviceNameText = RunShareHelper.makeTextLine(this, 20, LanguageStrings.translate(if (isRower) "未连接划船机" else "未连接骑行台", if (isRower) "No rower connected" else "No trainer connected"))
        discovery.addView(deviceNameText)
        val initialStatus = if (isRower) "点击搜索后选择附近的划船机。" else "点击搜索后选择附近的骑行台。"
        discovery.addView(RunShareHelper.makeTextLine(this, 14, LanguageStrings.translate(initialStatus, if (isRower) "Search, then select your rower." else "Search, then select your trainer.")).apply { tag = "trainer_status" }.also { statusText = it })
        // API 31 and above need scan and connect permissions; older versions need fine location.
        // After the permission result, the search goes on (MultiCallbackHandler).
        scanButton = RunShareHelper.makeButton(this, LanguageStrings.translate(if (isRower) "搜索划船机" else "搜索骑行台", if (isRower) "Search for rowers" else "Search for trainers")) { if (!hasBlePermissions()) { permissionRequested = true; searchRequested = true; if (Build.VERSION.SDK_INT >= 31) activityLauncher.launch(arrayOf(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)) else activityLauncher.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)) } else startSearch() }; scanButton.tag = "trainer_scan"; discovery.addView(scanButton)
        // Candidate buttons are added to this container by refreshUi, not here.
        candidateList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; discovery.addView(candidateList)
        disconnectButton = RunShareHelper.makeButton(this, LanguageStrings.translate(if (isRower) "断开划船机" else "断开骑行台", if (isRower) "Disconnect rower" else "Disconnect trainer")) { if (isServiceReady) { recordingService!!.disconnectMachine(machineKind, owner) } }; disconnectButton.tag = "trainer_disconnect"; discovery.addView(disconnectButton)
        removeButton = RunShareHelper.makeButton(this, LanguageStrings.translate(if (isRower) "移除此划船机" else "移除此骑行台", if (isRower) "Remove this rower" else "Remove this trainer")) { if (isServiceReady) { recordingService!!.disconnectMachine(machineKind, owner); recordingService!!.clearMachine(machineKind, owner) } }; removeButton.tag = "trainer_remove"; discovery.addView(removeButton)
        metricsText = RunShareHelper.makeTextLine(this, 20, LanguageStrings.translate(if (isRower) "划频 — spm　配速 — /500m\n功率 — W" else "速度 — km/h　踏频 — rpm\n功率 — W", if (isRower) "Stroke rate — spm   Pace — /500m\nPower — W" else "Speed — km/h   Cadence — rpm\nPower — W")).apply { tag = "trainer_metrics" }; content.addView(metricsText)

        val exhibition = RunShareHelper.addCard(this, content)
        exhibition.addView(RunShareHelper.makeTextLine(this, 20, LanguageStrings.translate("90秒连续精华体验", "Ninety seconds of continuous highlights")))
        exhibition.addView(RunShareHelper.makeTextLine(this, 14, if (isRower) LanguageStrings.translate("真实划船数据驱动浮标、超越与浪花；不保存训练，也不自动调节器械。", "Live rowing measurements drive buoys, overtaking and waves. No workout is saved and no machine settings are changed.") else LanguageStrings.translate("真实骑行数据驱动补给、超越与追逐；不保存训练，也不自动调节器械。", "Live cycling measurements drive pickups, overtaking and chasing. No workout is saved and no machine settings are changed.")))
        exhibitionButton = RunShareHelper.makeButton(this, LanguageStrings.translate("展会演示 · 90秒", "Exhibition demo · 90 seconds")) {
            val service = recordingService ?: return@makeButton
            val profile = owner ?: return@makeButton
            // The demo does nothing without a bound service, an owner and a machine owned by this
            // profile.
            val code = RunRecordingService.sportTypeCode(machineKind).takeIf { service.isValidMachineOwner(it, profile) } ?: return@makeButton
            val session = SessionManager(service)
            // The start intent carries the owner together with the client epoch and token from a
            // SessionManager on the service.
            val intent = Intent(this, RunRecordingService::class.java).setAction(RunRecordingService.ACTION_START_EXHIBITION)
                .putExtra(RunRecordingService.EXTRA_START_TRUSTED, true).putExtra(RunRecordingService.EXTRA_START_OWNER, profile)
                .putExtra(RunRecordingService.EXTRA_TRAINER_EPOCH, session.clientEpoch).putExtra(RunRecordingService.EXTRA_EXPECTED_SESSION_ID, session.token)
                .putExtra(RunRecordingService.EXTRA_EXHIBITION_RENDERER, CanvasRunView.RENDERER_ROUTE).putExtra(RunRecordingService.EXTRA_SPORT_MODE, code).putExtra(RunRecordingService.EXTRA_GALAXY_THEME_ID, AppearanceConfig.THEME_GALAXY)
            // Only when the service start succeeds does the workout UI open and this screen
            // finish. Otherwise a toast asks the user to retry.
            if (CoachHelpers.startServiceSafely(this, intent)) {
                CoachHelpers.launchCurrentWorkoutUi(this, RunRecordingService.EXTRA_PIP_DIRECT_FULLSCREEN)
                finish()
            } else {
                Toast.makeText(this, LanguageStrings.translate("展会演示无法启动，请重试。", "Exhibition demo could not start. Please retry."), Toast.LENGTH_SHORT).show()
            }
        }.apply { tag = "trainer_exhibition" }
        exhibition.addView(exhibitionButton)

        val experience = RunShareHelper.addCard(this, content)
        experience.addView(RunShareHelper.makeTextLine(this, 20, LanguageStrings.translate("让训练动起来", "Bring your workout to life")))
        experience.addView(RunShareHelper.makeTextLine(this, 14, LanguageStrings.translate("动态训练是55分钟平缓课程；趣味模式每关3分钟，收集、超越、追逐三关9分钟循环。真实发力推进虚拟场景，游戏不自动改变阻力；运动中可点语音教练提问。", "Dynamic is a gentle 55-minute course. Adventure loops through collection, overtaking and chasing: three minutes per stage, nine minutes per loop. Measured effort moves the scene without automatic resistance changes. Ask the voice coach during your workout.")))
        // Plain unsigned integers only, matching the toIntOrNull parse in applyMode.
        thresholdInput = EditText(this).apply { setSingleLine(true); inputType = InputType.TYPE_CLASS_NUMBER; tag = "trainer_threshold"; hint = LanguageStrings.translate(if (isRower) "划船阈值功率 W（选填）" else "已知 FTP 阈值 W（选填）", if (isRower) "Rowing threshold watts (optional)" else "Known FTP threshold watts (optional)") }
        experience.addView(thresholdInput)
        experience.addView(RunShareHelper.makeTextLine(this, 13, LanguageStrings.translate("FTP 是训练阈值，实时输出以功率 W 单独显示。未知阈值请留空，只提供节奏指导。", "FTP is a training threshold; live output is shown separately in watts. Leave an unknown threshold blank for rhythm guidance only.")))
        // The listener writes the choice to the service only when the change did not come from
        // refreshUi and the service is ready.
        voiceCheck = CheckBox(this).apply { text = LanguageStrings.translate("实时随伴语音", "Live companion voice"); setTextColor(Color.WHITE); isChecked = true; tag = "trainer_experience_voice"; setOnCheckedChangeListener { _, checked -> if (!suppressVoiceListener && isServiceReady) recordingService!!.recordStore.setVoiceRequested(owner!!, checked) } }
        experience.addView(voiceCheck)
        manualButton = RunShareHelper.makeButton(this, LanguageStrings.translate("手动训练", "Manual")) { applyMode("manual") }.apply { tag = "trainer_mode_manual" }; experience.addView(manualButton)
        dynamicButton = RunShareHelper.makeButton(this, LanguageStrings.translate("动态训练 · 55分钟平缓", "Dynamic · Gentle 55 minutes")) { applyMode("dynamic") }.apply { tag = "trainer_mode_dynamic" }; experience.addView(dynamicButton)
        adventureButton = RunShareHelper.makeButton(this, LanguageStrings.translate(if (isRower) "河道探险 · 每关3分钟" else "森林补给赛 · 每关3分钟", if (isRower) "River Adventure · 3-minute stages" else "Forest Supply Run · 3-minute stages")) { applyMode("adventure") }.apply { tag = "trainer_mode_adventure" }; experience.addView(adventureButton)
        experienceStatusText = RunShareHelper.makeTextLine(this, 14, LanguageStrings.translate("当前：手动训练", "Current: Manual")).apply { tag = "trainer_experience_status" }; experience.addView(experienceStatusText)
        experience.addView(RunShareHelper.makeTextLine(this, 13, LanguageStrings.translate("动态模式只有设备支持、数据新鲜且已获得控制权时才调节。每 15 秒最多提高 20 W，上限 350 W；未确认时仅显示目标，不代表机器已执行。选择手动或趣味闯关会停止后续自动调整，当前设备目标仍保留，可在手动模式修改。", "Dynamic control requires supported capabilities, fresh data and control permission. Increases are limited to 20 W per 15 seconds, capped at 350 W. A target is not an acknowledged machine setting. Manual or Adventure stops future automatic changes. The machine retains its current target, which you can change in Manual mode.")))

        content.addView(RunShareHelper.makeTextLine(this, 13, LanguageStrings.translate(if (isRower) "以机器实际报告的能力启用控制；没有上报的划频、配速或功率保持未知。下方目标只有机器确认后才会更新。" else "以设备实际报告的能力启用控制；功率或踏频可能需要额外传感器。下方目标只有设备确认后才会更新。", if (isRower) "Controls follow the capabilities reported by the rower. Missing stroke rate, pace or power stays unknown. Targets update only after the rower confirms them." else "Controls follow the capabilities reported by your trainer. Power or cadence may need an additional sensor. Targets update only after the trainer confirms them.")))
        // The suffix builds the status keys, so this row reads minResistance, maxResistance and
        // stepResistance.
        addCapabilityControl(content, LanguageStrings.translate("阻力", "Resistance"), "resistance", "Resistance", "", "canResistance", "targetResistance")
        addCapabilityControl(content, LanguageStrings.translate("目标功率 · ERG", "Target power · ERG"), "power", "PowerWatts", "W", "canPower", "targetPowerWatts")
        // The simulated gradient row exists only for cycling, so a rower has two controls.
        if (!isRower) {
            addCapabilityControl(content, LanguageStrings.translate("模拟坡度", "Simulated gradient"), "grade", "GradePct", "%", "canSimulation", "targetGradePct")
        }

        content.addView(RunShareHelper.makeTextLine(this, 13, LanguageStrings.translate(if (isRower) "先坐稳、固定双脚，留出把手活动空间，再小幅调整。机器未声明或未确认的控制不会执行；机械风阻/水阻可能无法远程调整。" else "请先稳住骑姿、留出安全空间，再小幅调整。其他 App 占用控制时，先在其他 App 断开。暂停、结束和保存仍在运动页操作。", if (isRower) "Settle into the seat, secure your feet and leave space for the handle before making small adjustments. Unconfirmed controls are unavailable; mechanical air/water resistance may not be adjustable remotely." else "Settle your riding position and leave a safe space before making small adjustments. Disconnect other apps that control the trainer. Pause, finish and save on the workout screen.")))
        startIndoorButton = RunShareHelper.makeButton(this, LanguageStrings.translate(if (isRower) "开始室内划船" else "开始室内骑行", if (isRower) "Start indoor rowing" else "Start indoor ride")) {
            // Without Bluetooth permission, this tap only launches the request; the start itself
            // does not run on this tap.
            if (!hasBlePermissions()) { if (Build.VERSION.SDK_INT >= 31) activityLauncher.launch(arrayOf(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)) else activityLauncher.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)); return@makeButton }
            // The start-or-resume step arms the trainer and opens the indoor workout screen.
            TrainerControlTask(this, 7).run()
        }.apply { tag = "trainer_start" }; root.addView(startIndoorButton)
        // The telemetry panel exists only for rowing. refreshUi renders it through a safe call.
        if (isRower) RowerTelemetryView(this).also { rowerPanel = it; content.addView(it) }
        // Drafts are restored only after the inputs and checkbox exist. Setting the checkbox here
        // fires its listener, but with no service bound yet, isServiceReady is false and nothing
        // is written.
        savedInstanceState?.let { state -> controls.forEach { it.inputView.setText(state.getString("trainer_draft_${it.id}", "")) }; thresholdInput.setText(state.getString("trainer_threshold_draft", "")); voiceCheck.isChecked = state.getBoolean("trainer_voice_draft", true) }
        (root.getChildAt(0) as? LinearLayout)?.let { row ->
            if (row.getChildAt(0) is Button) {
                (row.getChildAt(0) as Button).text = LanguageStrings.translate("‹ 返回", "‹ Back")
            }
        }
        // The service is not bound yet, so this first refresh shows placeholders with the controls
        // disabled.
        refreshUi()
    }
    /**
     * Saves the identity fields and machine kind, which onCreate restores in place of the live
     * session, plus the unsent drafts.
     */
    override fun onSaveInstanceState(outState: Bundle) { outState.putString("trainer_machine_kind", machineKind); outState.putString("trainer_owner", owner); outState.putString("trainer_token", token); outState.putString("trainer_epoch", epoch); controls.forEach { outState.putString("trainer_draft_${it.id}", it.inputView.text.toString()) }; outState.putString("trainer_threshold_draft", thresholdInput.text.toString()); outState.putBoolean("trainer_voice_draft", voiceCheck.isChecked); super.onSaveInstanceState(outState) }
    /**
     * The service is bound only when the session is valid, but the tick is posted either way. On a
     * tick, refreshUi finishes an invalid screen.
     */
    override fun onStart() { super.onStart(); visible = true; if (isSessionValid()) bound = bindService(Intent(this, RunRecordingService::class.java), serviceConnection, Context.BIND_AUTO_CREATE); mainHandler.post(tickTask) }
    /**
     * recordingService is cleared here because an ordinary unbind does not call onServiceDisconnected.
     * Without this, isServiceReady could still see a stale service after the screen stops.
     */
    override fun onStop() { visible = false; started = false; mainHandler.removeCallbacks(tickTask); if (bound) { unbindService(serviceConnection); bound = false }; recordingService = null; super.onStop() }
    /**
     * Builds a card with a status line, an input that accepts signed decimals and an apply button,
     * then registers the row in controls. Apply sends the raw text to setMachineControl and shows
     * a toast when the service returns false.
     */
    fun addCapabilityControl(parent: LinearLayout, label: String, id: String, suffix: String, unit: String, capabilityKey: String, targetKey: String) { val card = RunShareHelper.addCard(this, parent); card.addView(RunShareHelper.makeTextLine(this, 18, label)); val status = RunShareHelper.makeTextLine(this, 13, LanguageStrings.translate("设备未确认此控制能力", "Capability not confirmed by trainer")); card.addView(status); val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL; setSingleLine(true); hint = LanguageStrings.translate("等待设备能力", "Waiting for trainer capabilities"); tag = "trainer_${id}_input" }; card.addView(input); val apply = RunShareHelper.makeButton(this, LanguageStrings.translate("应用", "Apply ") + label) { if (isServiceReady && !recordingService!!.setMachineControl(machineKind, owner, id, TextHelpers.readText(input))) Toast.makeText(this, LanguageStrings.translate("控制值未通过能力校验或仍等待设备响应。", "The value was not accepted by the confirmed capabilities or the trainer is still responding."), Toast.LENGTH_SHORT).show() }.apply { tag = "trainer_${id}_apply" }; card.addView(apply); controls += CapabilityControl(id, suffix, unit, capabilityKey, targetKey, status, input, apply) }
    /**
     * Returns false at once for an invalid session. Otherwise it sends ARM_TRAINER with the owner,
     * client epoch and machine kind. A RuntimeException from starting the service shows a toast
     * and returns false.
     */
    fun armTrainerService(): Boolean { if (!isSessionValid()) return false; return try { ServiceStarter.start(this, Intent(this, RunRecordingService::class.java).setAction("fpsr.run.ARM_TRAINER").putExtra("start_owner", owner).putExtra("trainer_client_epoch", epoch).putExtra("trainer_machine_kind", machineKind)); true } catch (_: RuntimeException) { Toast.makeText(this, LanguageStrings.translate("后台骑行台服务未能启动，请重试", "Trainer background service could not start. Please retry."), Toast.LENGTH_SHORT).show(); false } }

    /**
     * On API 31 and above, both scan and connect must be granted; older versions need fine
     * location only.
     */
    fun hasBlePermissions(): Boolean = if (Build.VERSION.SDK_INT >= 31) PermissionHelpers.checkPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED && PermissionHelpers.checkPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED else PermissionHelpers.checkPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
