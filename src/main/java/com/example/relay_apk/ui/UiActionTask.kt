/*
 * Runs one of several UI actions, picked by `kind`, as a posted Runnable: starting voice-coach
 * capture during a run from the glasses or the phone microphone, showing a plan-generation failure
 * with a tap-to-retry message, applying a server reply to a draft delete, forwarding stored
 * arguments to the health kit API, applying a device-name sync result on the run detail screen,
 * and rendering the achievements card with its two-column badge grid. The three constructors only
 * fill the same five immutable fields in different argument orders. `run()` reads the fields once
 * and casts `target`, `extra` and `value` to the types its branch expects, so a caller must pair
 * each `kind` with matching objects or the cast throws at run time. Every branch touches views, so
 * the task belongs on the main thread, and the glasses path enforces this with a check. Most
 * branches first confirm that their screen, run or session is still current and otherwise do
 * nothing, so a stale task is harmless.
 */
package com.example.relay_apk.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.example.relay_apk.R
import com.example.relay_apk.run.RunRecordingService
import com.huawei.hihealth.HealthKitCommonApi
import com.huawei.hihealth.HiUserPreferenceData
import com.huawei.hihealth.listener.ResultCallback
import com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationHelper
import com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import app.achievements.AchievementSummary
import app.achievements.AppSupport
import app.achievements.WeeklyDraftHolder
import app.backup.AppUtils
import app.coach.CoachErrorHandler
import compat.ColorResolver
import compat.PermissionHelper
import app.device.GlassAuthHelper
import app.device.HudSessionManager
import app.device.RecordingSession
import app.device.StopRecordingTask
import app.ui.dialog.DialogBuilder
import app.ui4.AchievementsFragment
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.intercom.AudioStateRegistry
import app.journey.TextJoiner
import permission.PermissionRequester
import app.relay.Utils
import app.relay.support.ExperienceRenderer
import app.workout.ActivityTypes
import app.workout.CoachHelpers
import app.workout.RunStartParams
import app.workout.SpeechStateRunnable
import app.workout.TranscribeCallback
import app.workout.VoiceCoachSession
import app.workout.VoiceRecognitionListener

class UiActionTask : Runnable {
    /**
     * Selects the branch in run(): 0, 1, 2, 3 and 4 have their own branches, and any other value
     * falls into the achievements rendering branch.
     */
    val kind: Int
    /**
     * The object acted on. Its type depends on kind: RunActivity for 2, CoachErrorHandler for 1,
     * AsyncCallback for 0, HealthKitCommonApi for 4, RunDetailActivity for 3, and
     * WeeklyDraftHolder otherwise.
     */
    val target: Any?
    val extra: Any?
    val value: Any?
    val flag: Boolean

    /**
     * General form that stores every argument as given, with no validation of kind against the
     * argument types.
     */
    constructor(kind: Int, target: Any?, extra: Any?, value: Any?, flag: Boolean) {
        this.kind = kind; this.target = target; this.extra = extra; this.value = value; this.flag = flag
    }

    /**
     * Voice-start form: kind is fixed to 2, value carries the run id, extra the activity key, and
     * flag selects glasses (true) or phone microphone (false).
     */
    constructor(target: RunActivity, value: String?, extra: String?, flag: Boolean) {
        kind = 2; this.target = target; this.value = value; this.extra = extra; this.flag = flag
    }

    /**
     * Same fields in another order, with kind passed last; the argument types are as loose as the
     * general form.
     */
    constructor(target: Any?, flag: Boolean, value: String?, extra: Any?, kind: Int) {
        this.kind = kind; this.target = target; this.flag = flag; this.value = value; this.extra = extra
    }

    /**
     * Dispatches on kind. Each branch returns early when its target is no longer current, so
     * nothing runs partway for a stale request.
     */
    override fun run() {
        val self = this; val kind = self.kind
        if (kind == 2) {
            val activity = self.target as RunActivity
            val runId = self.value as String?
            val activityKey = self.extra as String
            val glasses = self.flag
            val activityVisible = RunActivity.sInstanceVisible
            // Acts only if the run this task was created for is still the recording run, and, on
            // the next line, the stored activity key still matches the activity's workout type.
            // Either mismatch makes the task a silent no-op.
            if (runId == RunRecordingService.currentRunId()) {
            if (activityKey == ActivityTypes.fromFreeKey(activity.workoutType)) {
                if (glasses) {
                    val pendingActivities = GlassAuthHelper.pendingActivities
                    var permissionOk: Boolean = false
                    // Any Throwable from the permission query is swallowed, so a failing check
                    // counts as "not granted" and leads to the authorization dialog.
                    try {
                        permissionOk = AuthorizationHelper.hasGlassPermission(GlassPermission.MICROPHONE)
                    } catch (ignored: Throwable) {
                    }
                    if (!permissionOk) {
                        val builder = DialogBuilder(activity)
                        (builder.params as androidx.appcompat.app.e_2).d = activity.getString(R.string.glass_mic_permission_missing_title)
                        (builder.params as androidx.appcompat.app.e_2).f = activity.getString(R.string.glass_mic_permission_missing_message)
                        builder.setNegativeButton(activity.getString(R.string.glass_mic_permission_deny), null)
                        // The positive button hands off to RunDialogClickListener2 with code 4.
                        // The return after show() ends this attempt, so capture only starts if a
                        // later task runs again.
                        builder.setPositiveButton(
                            activity.getString(R.string.glass_mic_permission_authorize),
                            RunDialogClickListener2(activity, 4)
                        )
                        builder.show()
                        return
                    }
                    // Even with permission granted, the glasses microphone must also be reported
                    // available, or a message is shown and nothing starts.
                    if (!HudSessionManager.getInstance(activity).isMicrophoneAvailable()) {
                            TextJoiner.showMessage(activity, R.string.run_glasses_mic_unavailable, activity, 1)
                            return
                    }
                }
                // Phone path: without RECORD_AUDIO, the permission is requested with request code
                // 7331, an info message is shown, and the attempt ends here.
                if (!glasses && PermissionHelper.check(activity, "android.permission.RECORD_AUDIO") != 0) {
                    PermissionRequester.request(activity, arrayOf<String?>("android.permission.RECORD_AUDIO"), 7331)
                    TextJoiner.showMessage(activity, R.string.run_mic_permission_missing_info, activity, 0)
                    return
                }
                // The lifecycle guard comes after the permission prompts, so a prompt can still
                // appear. Capture is skipped if the activity is finishing or destroyed, the run is
                // "stopping", or the lifecycle is below STARTED (compareTo < 0 means CREATED,
                // INITIALIZED or DESTROYED).
                if (activity.isFinishing() || activity.isDestroyed() || "stopping" == activity.runState || activity.lifecycle.currentState.compareTo(Lifecycle.State.STARTED) < 0) {
                    return
                }
                val planId = activity.planCache.getToken()
                val ownerKey = AppSupport.resolveUserKey(activity.planCache.getUserId(), planId)
                // A null result from begin() aborts before any session state is touched. A
                // non-null one is kept on the activity as pendingSession.
                val pooledState = activity.cacheManager.begin(ownerKey, planId) ?: return
                activity.pendingSession = pooledState
                // One VoiceCoachSession is created lazily and cached on the activity, so later
                // tasks reuse it.
                var voiceSession = activity.voiceCoachSession
                if (voiceSession == null) {
                    voiceSession = VoiceCoachSession(activity)
                    activity.voiceCoachSession = voiceSession
                }
                val currentRun = RunRecordingService.currentRunId()
                val activeIdentity = CoachHelpers.toIdentity(AppSupport.currentUserKey(activity.planCache))
                // The UI callback is replaced on every start, so it always carries the current
                // plan id and run id.
                voiceSession.uiCallback = RideProgressRenderer(activity, pooledState, activeIdentity, planId, currentRun)
                voiceSession.updateActivityState(activity.speedKmh, activity.gearIndex, activity.startedAtMs, activity.unitMode, activity.isCountdownActive)
                // Rebuilds RunStartParams by copying the first five fields from the state that
                // updateActivityState just set and replacing only the last with the current
                // activity key. activityState must already be a RunStartParams or the casts throw.
                voiceSession.activityState = RunStartParams((voiceSession.activityState as RunStartParams).sessionId,
                    (voiceSession.activityState as RunStartParams).gpsEnabled,
                    (voiceSession.activityState as RunStartParams).distance,
                    (voiceSession.activityState as RunStartParams).startedAtMs,
                    (voiceSession.activityState as RunStartParams).heartRateLimit,
                    ActivityTypes.fromFreeKey(activity.workoutType))
                // When the session still belongs to another run and has an activity session id,
                // its store, pending handler messages, session data and busy listener are cleared.
                // This must happen before sessionId is overwritten below, or the old run's state
                // would carry over.
                if (voiceSession.sessionId != currentRun && voiceSession.activitySessionId != null) {
                    voiceSession.sessionStore.reset()
                    voiceSession.mainHandler.removeCallbacksAndMessages(null)
                    voiceSession.resetSession()
                    val listenerRegistry = AudioStateRegistry.listeners
                    listenerRegistry.remove(voiceSession.busyListener)
                }
                voiceSession.sessionId = currentRun
                val experienceExtras = activity.buildIndoorJson()
                // A null indoor JSON becomes "{}", so the field always holds a JSON object string.
                voiceSession.indoorExperienceJson = if (experienceExtras == null) {
                    "{}"
                } else {
                    experienceExtras.toString()
                }
                // elapsedRealtime is monotonic, so the sample time is not shifted by wall-clock
                // changes.
                voiceSession.powerSampleTimeMillis = SystemClock.elapsedRealtime()
                activity.prepareRecording()
                // Glasses path: a confirm dialog offers keep (code 5) and record (code 6), with a
                // cancel dispatcher attached.
                if (glasses) {
                    val builder = DialogBuilder(activity)
                    (builder.params as androidx.appcompat.app.e_2).d = activity.getString(R.string.run_voice_confirm_title)
                    (builder.params as androidx.appcompat.app.e_2).f = activity.getString(R.string.run_voice_confirm_message)
                    builder.setNegativeButton(activity.getString(R.string.run_voice_confirm_keep), RunDialogClickListener2(activity, 5))
                    builder.setPositiveButton(activity.getString(R.string.run_voice_confirm_record), RunDialogClickListener2(activity, 6))
                    (builder.params as androidx.appcompat.app.e_2).n = CancelDispatcher(activity, 0)
                    activity.glassesDialog = builder.buildDialog()
                    activity.glassesDialog.show()
                    // getButton only returns the dialog's buttons once it has been shown, so the
                    // positive button is disabled right after show(). Nothing in this task enables
                    // it again.
                    activity.glassesDialog.getButton(-1).setEnabled(false)
                    val session = voiceSession.startSession()
                    // A null session ends the attempt with the confirm dialog still on screen.
                    if (session == null) {
                        return
                    }
                    val callback = voiceSession.uiCallback
                    // An unsupported locale is reported as "asr_locale_unavailable" before any
                    // audio is requested.
                    if (!CoachHelpers.isSupportedLocale(voiceSession.locale)) {
                        voiceSession.reportError(session, callback, "asr_locale_unavailable")
                        return
                    }
                    voiceSession.ended = true
                    val activityState = voiceSession.activityState
                    // The TranscribeCallback is stored as pendingBinding. Further down, the
                    // failure path checks whether this attempt still owns that binding before
                    // reporting.
                    val transcribeCallback = TranscribeCallback(voiceSession, session, callback, activityState)
                    voiceSession.pendingBinding = transcribeCallback
                    val pendingTask = SpeechStateRunnable(voiceSession, transcribeCallback, session, 1)
                    voiceSession.pendingTimeoutTask = pendingTask
                    // A SpeechStateRunnable is posted 200 ms later on the session's main handler
                    // and kept as pendingTimeoutTask, so cancelPendingTimeout can withdraw it.
                    voiceSession.mainHandler.postDelayed(pendingTask, 200L)
                    val appContext = voiceSession.appHolder.owner.appContext
                    val hudSession = HudSessionManager.getInstance(appContext)
                    // Throws IllegalStateException off the main thread. The mic monitor fields
                    // below are read and written without a lock, so this ordering guarantee is
                    // what keeps them consistent.
                    check(Looper.myLooper() == Looper.getMainLooper())
                    val hudLink = hudSession.link
                    var recordingStarted = false
                    // Audio is attempted only with a live HUD link and an available microphone.
                    // Otherwise recordingStarted stays false and the error path below runs.
                    if (hudLink != null && hudSession.isMicrophoneAvailable()) {
                        val micMonitor = hudSession.micMonitor
                        val sessionStartTime = NutritionSaveCallback(hudSession, hudLink)
                        // A new recording starts only if the monitor is not already tied to this
                        // link and has no current recording. Otherwise nothing starts and
                        // "glasses_mic_unavailable" is reported.
                        if (hudLink !== micMonitor.link && micMonitor.current == null) {
                            // Each recording gets the next generation number (for example 4
                            // becomes 5), and the new RecordingSession carries that number.
                            val newGen = (1L + micMonitor.generation)
                            micMonitor.generation = newGen
                            val activeGen = newGen
                            val newSession = RecordingSession(hudLink, sessionStartTime, transcribeCallback, activeGen)
                            micMonitor.current = newSession
                            val stopRunnable = StopRecordingTask(micMonitor, newSession, 1)
                            newSession.stopTask = stopRunnable
                            // The stop task is stored on the session and scheduled on the monitor
                            // host's handler 3000 ms after this point.
                            micMonitor.host.handler.postDelayed(stopRunnable, 3000L)
                            try {
                                val audioCallback = androidx.appcompat.app.u_2(micMonitor, 26, newSession)
                                // The audio callback is installed and the stream requested only if
                                // the manager still holds the same link and reports ready.
                                // startAudioStream's boolean decides success, and a
                                // RuntimeException counts as failure.
                                if (hudSession.link === hudLink && hudSession.isReady()) {
                                    val cbWrapper = NutritionSaveCallback(15, audioCallback)
                                    hudLink.setCXRAudioCbk(cbWrapper)
                                    recordingStarted = hudLink.startAudioStream(1)
                                } else {
                                    recordingStarted = false
                                }
                            } catch (err: RuntimeException) {
                                recordingStarted = false
                            }
                            // After a failure, the monitor is stopped with a reason text, but only
                            // while this session is still the monitor's current one.
                            if (!recordingStarted && micMonitor.isCurrent(newSession)) {
                                micMonitor.stop(newSession, "眼镜拒绝录音，请检查麦克风授权与连接")
                            }
                        }
                    }
                    // Failure is reported and the timeout cancelled only if this attempt's
                    // callback is still the pending binding. If another binding has replaced it,
                    // the method returns quietly.
                    if (!recordingStarted) {
                        if (voiceSession.pendingBinding === transcribeCallback) {
                            voiceSession.pendingBinding = null
                            voiceSession.cancelPendingTimeout()
                            voiceSession.reportError(session, callback, "glasses_mic_unavailable")
                            return
                        }
                        return
                    }
                    return
                }
                // Phone path: same session start, then the platform SpeechRecognizer.
                val session = voiceSession.startSession()
                if (session == null) {
                    return
                }
                val callback = voiceSession.uiCallback
                val state = voiceSession.activityState
                // Permission is checked again, against the application context. A denial here is
                // reported as "no_mic_permission" instead of prompting.
                if (PermissionHelper.check(voiceSession.appContext, "android.permission.RECORD_AUDIO") != 0) {
                    voiceSession.reportError(session, callback, "no_mic_permission")
                    return
                }
                // If creating the recognizer fails, "start_fail" is reported. On success the
                // recognizer is stored on the session before its listener is attached.
                val recognizer = try {
                    val recognizerBasic = SpeechRecognizer.createSpeechRecognizer(voiceSession.appContext)
                    voiceSession.speechRecognizer = recognizerBasic
                    recognizerBasic
                } catch (ex: Exception) {
                    voiceSession.reportError(session, callback, "start_fail")
                    return
                }
                recognizer.setRecognitionListener(VoiceRecognitionListener(voiceSession, recognizer, session, callback, state))
                // Standard recognizer intent: free-form language model, normalized locale, and at
                // most one result.
                val speechIntent = Intent("android.speech.action.RECOGNIZE_SPEECH")
                speechIntent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                speechIntent.putExtra("android.speech.extra.LANGUAGE", CoachHelpers.normalizeLocale(voiceSession.locale))
                speechIntent.putExtra("android.speech.extra.MAX_RESULTS", 1)
                try {
                    recognizer.startListening(speechIntent)
                    return
                } catch (ex: Exception) {
                    ex.message
                    // If startListening throws, "start_fail" is reported only when the session
                    // still holds this recognizer, the store phase (read under the store's lock)
                    // is 2, and the session is current. The recognizer is destroyed in every case.
                    if (voiceSession.speechRecognizer === recognizer) {
                        val stateMonitor = voiceSession.sessionStore
                        synchronized(stateMonitor) { stateMonitor.phase }.let {
                            if (it == 2 && voiceSession.isSessionCurrent(session)) {
                                voiceSession.reportError(session, callback, "start_fail")
                            }
                        }
                    }
                    voiceSession.destroyRecognizer(recognizer)
                    return
                }
            }
        }
        }
        else if (kind == 1) {
            // Plan-generation failure: the TextView is updated only while the activity's session
            // still matches its API client, so a reply for an older request changes nothing.
            val errorHandler = self.target as CoachErrorHandler
            val run = errorHandler.activity as PlanIntakeActivity
            if (run.session.isCurrent(run.apiClient)) {
                var msg: String
        // flag true shows the "result unconfirmed, original request will be retried" text.
        // Otherwise the failure detail in value follows a fixed prefix, and a null detail goes to
        // TextJoiner as is.
        if (self.flag) {
            msg = "请求结果尚未确认，原选择已保存，将按原请求重试。\n\n点这里重试"
        } else {
            msg = TextJoiner.join(StringBuilder("生成失败："), self.value as String?, "\n\n点这里重试")
        }
                val tv = self.extra as TextView
                tv.setText(msg)
                tv.setClickable(true)
                // The text becomes a retry control by routing its clicks to ClickDispatcher with
                // code 6.
                tv.setOnClickListener(ClickDispatcher(6, errorHandler))
            }
        }
        else if (kind == 0) {
            // Draft delete reply: the screen is reset only if the reply says deleted=true and its
            // draft_id equals the id this task targeted in value.
            val callback = self.target as AsyncCallback
            val response = self.extra as JSONObject
            val deleted = response.optBoolean("deleted", false)
            val activity = callback.target as CoachPlanBuilderActivity
            if (deleted) {
                val deletedId = response.optString("draft_id")
                if ((self.value as String) == deletedId) {
                    val activeDelete = (activity.deleteReturnStage != 10)
                    // The reset also requires either deleteReturnStage other than 10, or the reply
                    // confirming adopted_plan_retained. For example, deleted=true with matching
                    // ids, stage 10 and no retention flag falls through to failWith.
                    if (activeDelete || response.optBoolean("adopted_plan_retained", false)) {
                        // adoptedScreen can be true here only when adopted_plan_retained was
                        // confirmed, and it selects the status text that mentions the retained
                        // formal plan.
                        val adoptedScreen = (activity.deleteReturnStage == 10)
                        activity.clearDraftPointer()
                        activity.draftPlan = null
                        activity.messages = JSONArray()
                        activity.refineText = ""
                        activity.pendingRefine = null
                        activity.pendingGenerate = null
                        activity.actionId = null
                        activity.adoptResponse = null
                        activity.loadingDraftId = null
                        activity.pendingDeleteId = null
                        activity.adoptLoadChanged = false
                        // Every draft, chat and pending-action field is cleared before render, so
                        // no earlier request can be resumed afterwards.
                        activity.resetFormFields()
                        activity.status = if (adoptedScreen) "这次问答和草稿已从服务端删除；已采用的正式训练计划保留。" else "服务端草稿和问答已删除。"
                        activity.step = 0
                        // flag chooses the stage to return to, 2 or 1, and step restarts at 0.
                        activity.stage = (if (self.flag) 2 else 1)
                        activity.render(false)
                        return
                    }
                }
            }
            val goalLabels = CoachPlanBuilderActivity.goalLabels
            // Reached whenever the reset conditions fail, including a mismatched id or
            // deleted=false. It reports that the draft is still recoverable.
            activity.failWith(6, "服务端未确认草稿已删除，草稿仍可恢复。")
        }
        else if (kind == 4) {
            val healthKit = self.target as HealthKitCommonApi
            val callback = self.extra as ResultCallback
            val preferenceData = self.value as HiUserPreferenceData
            // All four stored fields are passed through unchanged, with no checks at this point.
            HealthKitCommonApi.q(healthKit, callback, preferenceData, self.flag)
        }
        else if (kind == 3) {
            val runDetail = self.target as RunDetailActivity
            // Sync result: applied only while the detail screen's session is alive. isExporting is
            // cleared on both outcomes before the buttons refresh.
            if (runDetail.isSessionAlive()) {
                    runDetail.isExporting = false
                    if (self.flag) {
                        val current = self.value as String
                        runDetail.deviceNames = current
                        val tvDeviceNames = runDetail.findViewById<TextView>(R.id.tvDeviceNames)
                        val tv = tvDeviceNames
                        // An empty device list shows the device_unknown string, while the raw
                        // (possibly empty) value is what gets stored in deviceNames.
                        val str = if (current.isEmpty()) runDetail.getString(R.string.device_unknown) else current
                        tv.setText(str)
                        // After a successful sync, the API cache is cleared before loadRun(), so
                        // the reload does not reuse cached data. Toast duration 0 is LENGTH_SHORT.
                        ExperienceRenderer.clearApiCache(runDetail)
                        Toast.makeText(runDetail, runDetail.getString(R.string.sync_success), 0).show()
                        runDetail.loadRun()
                    } else {
                        val errCode = self.extra as String?
                        val err = GuideDialogs.getErrorMessage(runDetail, errCode)
                        val sb = StringBuilder()
                        sb.append(runDetail.getString(R.string.sync_fail_prefix))
                        sb.append(err)
                        Toast.makeText(runDetail, sb.toString(), 1).show()
                    }
                    runDetail.refreshButtons()
            }
        }
        else {
            // Achievements branch: the summary is stored on the fragment first, then the card is
            // filled from it.
            val dailyView = self.target as WeeklyDraftHolder
            val currentView = self.extra as View
            val signedIn = self.value as AchievementSummary
            val accountBacked = self.flag
            val plan = dailyView.weekStart as AchievementsFragment
            plan.summary = signedIn
            val tvDeviceNames = currentView.findViewById<TextView>(R.id.tvAchievementSync)
            val syncSourceTextView = tvDeviceNames
            // The sync label is filled and shown only for account-backed summaries; otherwise it
            // is cleared and hidden.
            var syncLabel = if (accountBacked) LanguageStrings.localize(LanguageText.app, "账号成就 · 上次同步") else ""
            syncSourceTextView.setText(syncLabel)
            syncSourceTextView.setVisibility(if (accountBacked) View.VISIBLE else View.GONE)
            val leaderboardView = currentView.findViewById<View>(R.id.cardGuestLeaderboard)
            // The guest cards are hidden and the achievement card, grid and note are shown, so the
            // two layouts never appear together.
            leaderboardView.setVisibility(View.GONE)
            val tvDeviceNames2 = currentView.findViewById<View>(R.id.cardGuestEmpty)
            tvDeviceNames2.setVisibility(View.GONE)
            val achievementCardContainer = currentView.findViewById<View>(R.id.cardAchievement)
            achievementCardContainer.setVisibility(View.VISIBLE)
            val achievementGridView = currentView.findViewById<View>(R.id.gridAchievements)
            achievementGridView.setVisibility(View.VISIBLE)
            val tvDeviceNames3 = currentView.findViewById<View>(R.id.tvAchievementNote)
            tvDeviceNames3.setVisibility(View.VISIBLE)
            val achievementsCount = currentView.findViewById<TextView>(R.id.tvAchievementCount)
            var countLabel = StringBuilder()
            // Count label is "unlocked / total", for example 5 unlocked of 12 badges gives "5 /
            // 12".
            countLabel.append(signedIn.unlockedCount)
            countLabel.append(" / ")
            countLabel.append(signedIn.badges.size)
            achievementsCount.setText(countLabel.toString())
            val totalKmView = currentView.findViewById<TextView>(R.id.tvAchievementTotalKm)
            // Locale.CHINA fixes the decimal mark to ".", so 123.45 km renders as "123.5 km"
            // regardless of the device locale.
            val totalKmFormatted = String.format(Locale.CHINA, "%.1f km", signedIn.totalKm)
            totalKmView.setText(totalKmFormatted)
            val tvDeviceNames4 = currentView.findViewById<TextView>(R.id.tvAchievementStreak)
            val streakLabel = tvDeviceNames4
            val sb = StringBuilder()
            sb.append(signedIn.streakDays)
            Utils.showAppName(LanguageText.app, " 天", sb, streakLabel)
            val nextBadgeId = signedIn.nextBadgeId
            // The next badge is found by the index of nextBadgeId in ACHIEVEMENT_IDS and taken
            // from badges at that same index, so badges must follow ACHIEVEMENT_IDS order. An id
            // not in the list gives -1 and the "all unlocked" text.
            val achievementIndex = AchievementSummary.ACHIEVEMENT_IDS.indexOf(nextBadgeId)
            val nextBadge = if (achievementIndex < 0) null else signedIn.badges.get(achievementIndex)
            val tvHint = currentView.findViewById<TextView>(R.id.tvAchievementHint)
            val hintView = tvHint
            hintView.setVisibility(View.VISIBLE)
            val label = if (nextBadge == null) {
                LanguageStrings.localize(LanguageText.app, "所有成就已解锁，继续刷新个人纪录。")
            } else {
                val sb2 = StringBuilder()
                sb2.append(LanguageStrings.localize(LanguageText.app, "下一个成就："))
                sb2.append(nextBadge.title)
                sb2.append("（")
                // Progress is a fraction rounded to a whole percent, so 0.374 shows as "37%".
                sb2.append(Math.round(nextBadge.progress * 100.0))
                sb2.append("%）")
                sb2.toString()
            }
            hintView.setText(label)
            val gridBadges = currentView.findViewById<LinearLayout>(R.id.gridAchievements)
            val gridBadgesView = gridBadges
            // The grid is emptied first, so running this branch again does not duplicate badges.
            gridBadgesView.removeAllViews()
            var currentRow: LinearLayout? = null
            var i = 0
            while (i < signedIn.badges.size) {
                // Two badges per row
                if (i % 2 == 0) {
                    val rowContext = plan.getHostContext()
                    val row = LinearLayout(rowContext)
                    row.setOrientation(LinearLayout.HORIZONTAL)
                    val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    rowParams.bottomMargin = plan.dpToPx(3.0f)
                    gridBadgesView.addView(row, rowParams)
                    currentRow = row
                }
                val columnContainer = currentRow
                if (columnContainer != null) {
                    val item = signedIn.badges.get(i)
                    val cellContext = plan.getHostContext()
                    val topContainer = LinearLayout(cellContext)
                    topContainer.setOrientation(LinearLayout.HORIZONTAL)
                    topContainer.setPadding(plan.dpToPx(6.0f), plan.dpToPx(7.0f), plan.dpToPx(5.0f), plan.dpToPx(7.0f))
                    // Zero width with weight 1 makes the two cells of a row share its width
                    // equally.
                    val cellParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                    cellParams.setMargins(plan.dpToPx(4.0f), 0, plan.dpToPx(4.0f), 0)
                    topContainer.setLayoutParams(cellParams)
                    topContainer.setMinimumHeight(plan.dpToPx(76.0f))
                    // Only unlocked badges get the highlight background, and locked ones are drawn
                    // at 0.66 alpha.
                    if (item.unlocked) {
                        val highlightDrawable = GradientDrawable()
                        highlightDrawable.setColor(352078850)
                        highlightDrawable.setCornerRadius(plan.dpToPx(0.0f).toFloat())
                        topContainer.setBackground(highlightDrawable)
                    }
                    topContainer.setAlpha(if (item.unlocked) 1.0f else 0.66f)
                    // The cell's content description combines the title with either "unlocked" or
                    // the rounded progress percent. The icon gets no description of its own
                    // because the cell already describes the badge.
                    val descriptionStr = StringBuilder()
                    descriptionStr.append(item.title)
                    descriptionStr.append("，")
                    val statusLabel = if (item.unlocked) {
                        LanguageStrings.localize(LanguageText.app, "已解锁")
                    } else {
                        val sb3 = StringBuilder()
                        sb3.append(LanguageStrings.localize(LanguageText.app, "进度 "))
                        sb3.append(Math.round(item.progress * 100.0))
                        sb3.append("%")
                        sb3.toString()
                    }
                    descriptionStr.append(statusLabel)
                    topContainer.setContentDescription(descriptionStr.toString())
                    val iconView = ImageView(cellContext)
                    val idKey = item.id
                    // Ids not listed here fall back to the generic achv_goal drawable.
                    val badgeDrawableRes = when (idKey) {
                        "streak7" -> R.drawable.achv_streak7
                        "climb1000" -> R.drawable.achv_climb1000
                        "ride20" -> R.drawable.achv_ride20
                        "run10k" -> R.drawable.achv_run10k
                        "total100" -> R.drawable.achv_total100
                        "total500" -> R.drawable.achv_total500
                        "full" -> R.drawable.achv_full
                        "half" -> R.drawable.achv_half
                        "pb5k" -> R.drawable.achv_pb5k
                        "first" -> R.drawable.achv_first
                        "run5k" -> R.drawable.achv_run5k
                        "earlybird" -> R.drawable.achv_earlybird
                        else -> R.drawable.achv_goal
                    }
                    iconView.setImageResource(badgeDrawableRes)
                    // Icon tint follows unlock state: accent color when unlocked, tertiary text
                    // color otherwise.
                    val iconColorRes = if (item.unlocked) R.color.field_accent else R.color.text_tertiary
                    iconView.setImageTintList(ColorStateList.valueOf(ColorResolver.resolve(cellContext, iconColorRes)))
                    iconView.setPadding(plan.dpToPx(6.0f), plan.dpToPx(6.0f), plan.dpToPx(6.0f), plan.dpToPx(6.0f))
                    iconView.setContentDescription(null)
                    val iconBackgroundColor = if (item.unlocked) 872172546 else 318767103
                    val iconBgDrawable = GradientDrawable()
                    iconBgDrawable.setColor(iconBackgroundColor)
                    // A 50 dp radius on a 34 dp icon exceeds half its size, so the background is
                    // drawn as a circle.
                    iconBgDrawable.setCornerRadius(plan.dpToPx(50.0f).toFloat())
                    iconView.setBackground(iconBgDrawable)
                    val iconWidth = plan.dpToPx(34.0f)
                    val iconHeight = plan.dpToPx(34.0f)
                    val iconLayoutParams = LinearLayout.LayoutParams(iconWidth, iconHeight)
                    iconLayoutParams.rightMargin = plan.dpToPx(9.0f)
                    topContainer.addView(iconView, iconLayoutParams)
                    val infoLayout = LinearLayout(cellContext)
                    infoLayout.setOrientation(LinearLayout.VERTICAL)
                    val infoParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                    topContainer.addView(infoLayout, infoParams)
                    val titleLabel = AchievementsFragment.createLabel(cellContext, item.title, 13, R.color.text_primary, true)
                    titleLabel.setMaxLines(2)
                    infoLayout.addView(titleLabel)
                    // Title and description are each capped at two lines, so every cell keeps a
                    // bounded height above its 76 dp minimum.
                    val descLabel = AchievementsFragment.createLabel(cellContext, item.description, 10, R.color.text_secondary, false)
                    descLabel.setMaxLines(2)
                    val descParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    descParams.topMargin = plan.dpToPx(3.0f)
                    infoLayout.addView(descLabel, descParams)
                    if (item.unlocked) {
                        val unlockedAt = item.unlockedAt
                        val rawSubtitle = StringBuilder()
                        val systemTz = ZoneId.systemDefault()
                        // If the unlock time fails to parse, no date suffix is added. Otherwise
                        // the date is formatted as ISO local date in the system time zone.
                        val instant = AppUtils.parseInstant(unlockedAt)
                        val datePart = if (instant == null) "" else DateTimeFormatter.ISO_LOCAL_DATE.withZone(systemTz).format(instant)
                        rawSubtitle.append("已解锁")
                        val subtitleSuffix = if (datePart.isEmpty()) "" else " · $datePart"
                        rawSubtitle.append(subtitleSuffix)
                        val subtitle = rawSubtitle.toString()
                        val subtitleLabel = AchievementsFragment.createLabel(cellContext, subtitle, 10, R.color.field_accent, false)
                        val subtitleParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        subtitleParams.topMargin = plan.dpToPx(7.0f)
                        infoLayout.addView(subtitleLabel, subtitleParams)
                    } else {
                        val progressBar = ProgressBar(cellContext, null, android.R.attr.progressBarStyleHorizontal)
                        // A scale of 1000 gives per-mille resolution, so progress 0.3746 becomes
                        // 375 of 1000.
                        progressBar.setMax(1000)
                        progressBar.setProgress(Math.round(item.progress * 1000.0).toInt())
                        progressBar.setProgressTintList(ColorStateList.valueOf(ColorResolver.resolve(cellContext, R.color.field_accent)))
                        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(822083583))
                        val barHeight = plan.dpToPx(5.0f)
                        val barLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight)
                        barLayoutParams.topMargin = plan.dpToPx(9.0f)
                        infoLayout.addView(progressBar, barLayoutParams)
                    }
                    columnContainer.addView(topContainer)
                }
                i++
            }
            val noteView = currentView.findViewById<TextView>(R.id.tvAchievementNote)
            val tvNote = noteView
            val sb4 = StringBuilder()
            // The note text depends on accountBacked: cloud-synced records only, or the local
            // verified-records rule. Both say that workouts still waiting to sync are not counted.
            val noteText = if (accountBacked) {
                LanguageStrings.localize(LanguageText.app, "仅统计上次同步时的可信云端记录；本机待同步运动尚未计入。")
            } else {
                LanguageStrings.localize(LanguageText.app, "仅统计已同步且通过校验的本人运动。删除达标记录后，成就会重新计算；本机待同步运动尚未计入。")
            }
            sb4.append(noteText)
            tvNote.setText(sb4.toString())
        }
    }
}
