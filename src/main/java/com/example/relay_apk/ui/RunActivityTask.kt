/*
 * Gathers many small RunActivity actions into one Runnable, so the same class can be posted to
 * handlers, passed to runOnUiThread or attached to dialogs. The taskId fixed at construction picks
 * the single branch that run() executes. The branches cover waiting for the saved result and its
 * timeout dialog, countdown steps, dashboard themes, starting the speech worker and speaking the
 * start cue, stats and map refresh, resume and discard, and an error fallback. Most branches read
 * and write RunActivity fields directly, such as awaitingResult, keepRecording, pendingTask,
 * activeDialog and runState. The speech branches work as a pair: branch 14 creates the worker
 * handler and authority token that branch 11 later checks and posts to.
 */
package com.example.relay_apk.ui

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import app.achievements.AppSupport
import app.backup.OwnerPreferences
import app.session.SessionManager as DeviceIdentity
import app.ui.dialog.DialogBuilder
import app.i18n.LanguageText
import app.journey.TextJoiner
import app.route.NavigationBackgroundTask
import app.task.SwitchTask
import app.workout.ActivityCatalog
import app.workout.ActivityTypes
import app.workout.AuthorityToken
import app.workout.CoachHelpers
import app.workout.Theme
import com.example.relay_apk.R
import org.json.JSONObject

/**
 * taskId selects the branch; any id outside 0 to 19 falls to the else branch, which drops the
 * session and reports a result error.
 */
class RunActivityTask(
    private val activity: RunActivity,
    private val taskId: Int
) : java.lang.Runnable {

    override fun run() {
        when (taskId) {
                0 -> {
                    activity.pollRunResult()
                }
                1 -> {
                    // This is the result-waiting tick, and it does nothing once no result is
                    // awaited or the activity is finishing or destroyed, so a late post cannot
                    // touch dead views.
                    if (activity.awaitingResult && !activity.isFinishing && !activity.isDestroyed) {
                        // handleSavedRunResult can end the wait, which is why awaitingResult is
                        // checked again before any of the fallback steps below.
                        activity.handleSavedRunResult()
                        if (activity.awaitingResult) {
                            val pendingUserStart = activity.pendingRunId
                            // If the pending run does not belong to the current user according to
                            // planCache, only a message is shown and no further poll is started
                            // from this branch.
                            if (!AppSupport.isCurrentUser(activity.planCache, pendingUserStart)) {
                                activity.showResultMessage(activity.getString(R.string.run_old_session_saving))
                            }
                            else if (CoachHelpers.isStoppingFor(activity.pendingRunId)) {
                                activity.keepRecording = false
                                activity.actionText.setText(activity.getString(R.string.run_finalizing_serial))
                                activity.pollRunResult()
                            }
                            else {
                                // Elapsed milliseconds on the monotonic clock since the run
                                // started, so wall-clock changes do not affect the timeouts below.
                                val elapsed = SystemClock.elapsedRealtime() - activity.runStartElapsed
                                // Worked cases: service stopped and 25000 ms elapsed gives a
                                // message plus the resume dialog; service still running at 25000
                                // ms gives the timeout dialog; 12000 ms shows the slow-stop text
                                // and polls again; 5000 ms just polls.
                                if (!CoachHelpers.isServiceRunning() && elapsed >= 20000L) {
                                    activity.showResultMessage(activity.getString(R.string.run_result_service_finished_polling))
                                    activity.showResumeDialog()
                                }
                                else {
                                    if (elapsed >= 10000L) {
                                        activity.actionText.setText(activity.getString(R.string.run_slow_stop))
                                    }
                                    // From 20 s on with the service still running, polling stops
                                    // here and the user has to choose in a dialog.
                                    if (elapsed >= 20000L) {
                                        activity.keepRecording = false
                                        activity.actionText.setText(activity.getString(R.string.run_stopped))
                                        val existingDialog = activity.activeDialog
                                        // An existing dialog that is still showing is left alone,
                                        // so repeated ticks never stack timeout dialogs.
                                        if (existingDialog == null || !existingDialog.isShowing) {
                                            // Removing tickRunnable from mainHandler2 halts the
                                            // periodic tick while the dialog is up.
                                            activity.mainHandler2.removeCallbacks(activity.tickRunnable)
                                            val builder = DialogBuilder(activity)
                                            val params = builder.params as androidx.appcompat.app.e_2
                                            params.d = activity.getString(R.string.run_result_waiting_timeout_title)
                                            params.f = activity.getString(R.string.run_result_waiting_timeout_body)
                                            // Each of the three buttons gets a
                                            // RunDialogClickListener2 on this activity, told apart
                                            // only by the id passed in.
                                            builder.setPositiveButton(activity.getString(R.string.run_continue_run), RunDialogClickListener2(activity, 13))
                                            builder.setNeutralButton(activity.getString(R.string.run_retry_result), RunDialogClickListener2(activity, 14))
                                            builder.setNegativeButton(activity.getString(R.string.run_discard_unsaved), RunDialogClickListener2(activity, 15))
                                            builder.setNotCancelable()
                                            val dialog = builder.create()
                                            // The dialog is stored in activeDialog before show, so
                                            // the check above sees it on the next tick.
                                            activity.activeDialog = dialog
                                            dialog.setOnDismissListener(ActivityDismissListener(activity, 5))
                                            dialog.show()
                                        }
                                    }
                                    else {
                                        activity.pollRunResult()
                                    }
                                }
                            }
                        }
                    }
                }
                2 -> {
                    // Only re-posts branch 3 onto the UI thread, so this branch can be run from
                    // any thread.
                    activity.runOnUiThread(RunActivityTask(activity, 3))
                }
                3 -> {
                    // The hint toast is skipped once the activity is finishing or destroyed.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        TextJoiner.showToast(
                            activity,
                            R.string.run_goal_reached_hint,
                            activity,
                            0
                        )
                    }
                }
                4 -> RunActivity.toggleRivalry(activity)
                5 -> {
                    // Indoor rowing gets the RIVER theme and every other workout gets FOREST; the
                    // dashboard is redrawn after the theme changes.
                    activity.dashboardTheme = if (activity.isIndoorRowing()) Theme.RIVER else Theme.FOREST
                    activity.refreshDashboard()
                }
                6 -> {
                    activity.dashboardTheme = Theme.GALAXY
                    activity.refreshDashboard()
                }
                7 -> {
                    // Branches 7 to 9 are the countdown steps: 7 starts it, while 8 and 9 show the
                    // digits 1 and 2.
                    activity.startCountdown()
                }
                8 -> {
                    activity.showCountdown(1)
                }
                9 -> {
                    activity.showCountdown(2)
                }
                10 -> {
                    // 中文：倒计时结束：显示"开始"徽章。
                    // English: Countdown reached zero: show the "GO" badge.
                    if (activity.countdownOverlay != null && activity.countdownOverlay!!.visibility == View.VISIBLE) {
                        // 中文：隐藏倒计时数字，改为显示徽章。
                        // English: Hide the countdown number and show the badge instead.
                        activity.countdownCircle.alpha = 0f
                        // The celebration view is hidden so that only the badge shows in the
                        // overlay.
                        activity.celebrationView.visibility = View.GONE
                        activity.badgeView.visibility = View.VISIBLE
                        // With system animations turned off, the badge jumps straight to full size
                        // instead of scaling up from 60% over 500 ms.
                        if (ValueAnimator.areAnimatorsEnabled()) {
                            activity.badgeView.scaleX = 0.6f
                            activity.badgeView.scaleY = 0.6f
                            activity.badgeView.animate().scaleX(1f).scaleY(1f).setDuration(500).start()
                        }
                        else {
                            activity.badgeView.scaleX = 1f
                            activity.badgeView.scaleY = 1f
                        }
                        // The GO cue plays only while a session is active, and not at all when
                        // pendingTask is null.
                        if (RunActivity.sessionActive) {
                            activity.pendingTask?.playCue(3)
                        }
                        // The GO text is kept in lastCoachText before it is sent, so the same
                        // string is both stored and delivered.
                        activity.lastCoachText = activity.getString(R.string.run_coach_countdown_go)
                        activity.sendCoachText(9, activity.lastCoachText)
                    }
                }
                11 -> {
                    // shouldSpeak is computed before clearPendingUi runs, so it reflects the
                    // overlay, state and lifecycle as they were when this branch began.
                    val shouldSpeak =
                        activity.countdownOverlay?.visibility == View.VISIBLE &&
                            activity.runState == "running" &&
                            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                    activity.clearPendingUi()
                    // A missing "voice" setting counts as true, so speech is on by default.
                    if (shouldSpeak && RunActivity.sessionActive && activity.pendingTask != null && OwnerPreferences.getScopedPreferences(activity, "fpsr_settings").getBoolean(
                            "voice",
                            true
                        )
                    ) {
                        val player = activity.pendingTask!!
                        val workoutType = activity.workoutType
                        val token = player.authority
                        // Speech goes ahead only if all four checks pass: the player is not
                        // released, the engine is ready, the player is audible and the current
                        // authority token is still authorized.
                        if (!player.released && player.engineReady && player.isAudible() && player.isAuthorized(token)) {
                            val handler = player.workerHandler
                            if (handler != null) {
                                // The generation and token are read here and passed to the
                                // background task together with the phrase.
                                val generation = player.generation.get()
                                val langTag = player.currentLanguage
                                // For running workouts, en-US, fr-FR and ja-JP get a fixed line,
                                // any other tag gets a random cue from the persona's pool, and
                                // every line goes through prefixAiCoach. Other workout types get a
                                // sentence built from the type's localized name and tip.
                                val phrase = if (ActivityCatalog.isRunning(workoutType)) {
                                    RunShareHelper.prefixAiCoach(
                                        when (langTag) {
                                            "en-US" -> "Start gently and keep a comfortable rhythm."
                                            "fr-FR" -> "Commencez doucement, à un rythme confortable."
                                            "ja-JP" -> "無理のないペースで始めましょう。"
                                            else -> {
                                                // 中文：使用已缓存的教练人格，读取失败时退回 "warm"。
                                                // English: Use the cached coach persona, falling back to "warm" when it can't be read.
                                                val persona =
                                                    try {
                                                        // The persona comes from the cached "/me" JSON under
                                                        // coach_persona; an empty value or the literal
                                                        // string "null" is treated like a read failure.
                                                        player.context.applicationContext.getSharedPreferences("fpsr_api_cache", Context.MODE_PRIVATE).getString("/me", null)
                                                            ?.let { JSONObject(it).optString("coach_persona", "") }
                                                            ?.takeIf { it.isNotEmpty() && it != "null" }
                                                    } catch (_: Exception) {
                                                        null
                                                    } ?: "warm"
                                                // An unknown persona uses the warm pool; getValue
                                                // throws if the warm pool itself is absent.
                                                val pool = player.cueSets[persona] ?: player.cueSets.getValue("warm")
                                                pool.random()
                                            }
                                        },
                                        langTag,
                                    )
                                }
                                else {
                                    // zh-CN uses localizedNameZh and tipFor, other tags use
                                    // localizedName and coachingAdvice, and any tag not listed
                                    // falls back to the English sentence.
                                    val type = ActivityTypes.fromFreeKey(workoutType)
                                    when (langTag) {
                                        "zh-CN" -> "准备开始" + ActivityTypes.localizedNameZh(type) + "。" + ActivityTypes.tipFor(type)
                                        "ja-JP" -> {
                                            val name = ActivityTypes.localizedName(type, langTag)
                                            val tip = ActivityTypes.coachingAdvice(type, langTag)
                                            TextJoiner.join(name, "を始めましょう。", tip)
                                        }
                                        "fr-FR" -> {
                                            val name = ActivityTypes.localizedName(type, langTag)
                                            val tip = ActivityTypes.coachingAdvice(type, langTag)
                                            "Préparez-vous : $name. $tip"
                                        }
                                        else -> {
                                            val name = ActivityTypes.localizedName(type, langTag)
                                            val tip = ActivityTypes.coachingAdvice(type, langTag)
                                            "Ready to start $name. $tip"
                                        }
                                    }
                                }
                                // The phrase is spoken on the worker thread that branch 14 set up,
                                // not on the UI thread.
                                handler.post(NavigationBackgroundTask(player, generation, token, langTag, phrase, 2))
                            }
                        }
                    }
                    // The auth prompt check runs whether or not a cue was spoken.
                    activity.showAuthPromptIfNeeded()
                }
                12 -> {
                    activity.updateElapsedTime()
                }
                13 -> {
                    activity.updateLiveStats()
                }
                14 -> {
                    // The speech worker is started at most once: this branch is skipped when the
                    // activity is going away, voice is off, there is no player, or the player is
                    // released or already active.
                    if (!activity.isFinishing && !activity.isDestroyed && activity.pendingTask != null &&
                        OwnerPreferences.getScopedPreferences(activity, "fpsr_settings").getBoolean("voice", true)
                    ) {
                        val player = activity.pendingTask!!
                        if (!player.released && !player.ttsActive) {
                            // ttsActive is set first, so running this branch a second time does
                            // nothing.
                            player.ttsActive = true
                            // The language tag is re-read from the context each time speech
                            // starts, and branch 11 later selects its phrases by this tag.
                            player.currentLanguage = LanguageText.getLocaleTag(player.context)
                            val identity = DeviceIdentity(player.context)
                            val accountId = AppSupport.accountId(identity)
                            val deviceId = identity.getToken()
                            val clientEpoch = identity.clientEpoch()
                            // The token is built from the account id, the device token and
                            // clientEpoch, stored on the player and passed to SwitchTask; branch
                            // 11 later checks player.isAuthorized against it.
                            val token = AuthorityToken(accountId, deviceId, clientEpoch)
                            player.authority = token
                            val langTag = player.currentLanguage
                            // A RuntimeException while starting the thread or handler is ignored;
                            // branch 11 skips speech whenever workerHandler is null.
                            try {
                                // 中文：语音在独立的后台线程上准备。
                                // English: Speech is prepared on its own background thread.
                                val thread = HandlerThread("run-start-local-tts")
                                thread.start()
                                // The thread and its handler are stored on the player, so branch
                                // 11 can reach the same worker.
                                player.workerThread = thread
                                val handler = Handler(thread.looper)
                                player.workerHandler = handler
                                handler.post(SwitchTask(player, token, handler, langTag, 10))
                            }
                            catch (_: RuntimeException) {
                            }
                        }
                    }
                }
                15 -> {
                    activity.discardUnsavedRun()
                }
                16 -> {
                    activity.refreshMapRoute()
                }
                17 -> {
                    activity.showResumeDialog()
                }
                18 -> {
                    if (CoachHelpers.isServiceRunning()) {
                        // While the service is still running, only the paused toast is shown;
                        // recording resumes only after the service has stopped.
                        TextJoiner.showToast(activity, R.string.msg_paused, activity, 0)
                    }
                    else {
                        activity.resumeRecording()
                    }
                }
                19 -> {
                    activity.refreshRivalStatus()
                }
                else -> {
                    // Any other taskId drops the active session and shows a long error toast.
                    activity.activeSession = null
                    Toast.makeText(activity, activity.getString(R.string.msg_result_error), Toast.LENGTH_LONG).show()
                    // The UI is switched to paused only when pauseRecordingIfActive returns true.
                    if (activity.pauseRecordingIfActive()) {
                        // 中文：录制已暂停，同步界面状态。
                        // English: Recording is paused; bring the UI in line.
                        activity.runState = "paused"
                        activity.actionText.setText(activity.stateLabel("paused"))
                        activity.updateControlVisibility()
                    }
                }
            }
    }
}
