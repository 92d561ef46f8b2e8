/*
 * Runs one deferred result handler, chosen by operationId, on whichever thread posts it. Handlers
 * 0 to 11 serve the GATT timeout, device binding, profile, run detail, glasses info, HUD route,
 * coach chat, coach plan and growth screens, and any other id falls through to the growth handler.
 * Each branch first compares the captured sequence and statusCode, or the link in message, against
 * the target's current values and returns early when they differ, so a result for a superseded
 * request never touches state. The three secondary constructors only reorder their arguments onto
 * the private primary constructor. The first one fixes operationId to 0 for TrainerGattClient's
 * operation timeout.
 */
package app.ble2

import app.plan.DispatchingCallback
import app.plan.PlanFingerprint
import app.plan.PlanSession
import app.plan.TrainingPlanUtils
import app.task.SessionCallback
import app.device.DelayedTaskHolder
import app.device.HudSessionManager
import app.device.RouteState
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.intercom.RouteDraft
import app.relay.support.ExperienceRenderer
import app.backup.OwnerPreferences
import app.ui4.CoachChatFragment
import app.ui4.CoachPlanFragment
import app.ui4.JsonResponseCallback
import app.ui4.SportHomeFragment
import aiui.util.BindingSupport
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.example.relay_apk.R
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.ui.AiuiBindingActivity
import com.example.relay_apk.ui.AiuiBindingCallback
import com.example.relay_apk.ui.BackgroundLoadRunnable
import com.example.relay_apk.ui.DeviceListCallback
import com.example.relay_apk.ui.EditProfileActivity
import com.example.relay_apk.ui.GrowthState
import com.example.relay_apk.ui.RunDetailActivity
import com.qualerix.cxr.link.CXRLink
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Deferred callback; [operationId] selects which screen or client it reports back to.
 */
class GattTask private constructor(
    val operationId: Int,
    val callback: Any,
    val sequence: Long,
    val statusCode: Long,
    val message: Any?,
) : Runnable {

    /**
     * Timeout form posted by TrainerGattClient.processQueue. The connection generation lands in
     * sequence, the operation's opSequence lands in statusCode, and the GattOperation lands in
     * message.
     */
    constructor(
        client: TrainerGattClient,
        generation: Long,
        operation: GattOperation,
        sequence: Long,
    ) : this(0, client, generation, sequence, operation)

    /**
     * Same field mapping as the next constructor; only the position of message in the argument
     * list differs.
     */
    constructor(
        callback: Any,
        sequence: Long,
        statusCode: Long,
        message: Any?,
        operationId: Int,
    ) : this(operationId, callback, sequence, statusCode, message)

    /**
     * Case 8 uses this form to re-post itself, passing the link as message and the glasses
     * operation id as sequence.
     */
    constructor(
        callback: Any,
        message: Any?,
        sequence: Long,
        statusCode: Long,
        operationId: Int,
    ) : this(operationId, callback, sequence, statusCode, message)

    override fun run() {
        when (operationId) {
            0 -> {
                val client = callback as TrainerGattClient
                // All three checks must hold. disconnect increments client.operationId, a
                // different operation may now be in flight, and finishOperation increments
                // opSequence. For example, a timeout captured with opSequence 5 is ignored once
                // finishOperation has raised it to 6.
                if (sequence == client.operationId &&
                    client.currentOp === message as GattOperation &&
                    statusCode == client.opSequence
                ) {
                    // disconnect increments the generation again, so every other pending timeout
                    // for this connection becomes stale.
                    client.disconnect("ERROR", "gatt_operation_timeout")
                }
            }

            1 -> {
                val activity = (callback as AiuiBindingCallback).activity
                // Drops results for a binding session that is no longer the activity's current
                // one.
                if (!AiuiBindingActivity.isSessionValid(activity, sequence, statusCode)) return
                val record = (message as JSONObject).let(BindingSupport::unwrapBinding)
                val binding = BindingSupport.parseDeviceBinding(record)
                val result = activity.bindingStore.saveBindingIfAllowed(
                    DispatchingCallback(binding.accountId, binding.aiuiId, statusCode, binding.sequence),
                )
                // Only results 1 and 2 count as a saved local record. Any other value locks
                // binding, hides the panel and reloads the list with false instead of reporting
                // success.
                if (result != 1 && result != 2) {
                    activity.canBind = false
                    activity.bindingPanel.visibility = View.GONE
                    activity.setLoading(
                        "服务端已响应，但本机绑定记录未安全保存；已锁定，请刷新重试",
                        false,
                    )
                    activity.loadBindings(false)
                    return
                }

                activity.idInput.setText("")
                val id = BindingSupport.formatCodeWithSpace(binding.aiuiId)
                // When the formatted AIUI ID is empty, a generic refreshing message is shown
                // instead of the ID.
                activity.statusText.text = if (id.isEmpty()) {
                    LanguageStrings.localize(LanguageText.app, "绑定成功，正在刷新设备列表…")
                } else {
                    "${LanguageStrings.localize(LanguageText.app, "绑定成功 · AIUI ID ")}$id"
                }
                Toast.makeText(
                    activity,
                    LanguageStrings.localize(LanguageText.app, "眼镜智能体绑定成功"),
                    Toast.LENGTH_SHORT,
                ).show()
                // Binding is disabled and the panel hidden after success too, before the device
                // list reloads with true.
                activity.canBind = false
                activity.bindingPanel.visibility = View.GONE
                activity.setLoading(activity.statusText.text.toString(), false)
                activity.loadBindings(true)
            }

            2 -> {
                val activity = (callback as AiuiBindingCallback).activity
                if (AiuiBindingActivity.isSessionValid(activity, sequence, statusCode)) {
                    // Case 2 passes true to handleBindError, while cases 4 and 5 pass false for
                    // the same kind of error string.
                    AiuiBindingActivity.handleBindError(activity, message as String, true)
                }
            }

            3 -> {
                val activity = (callback as DeviceListCallback).activity as AiuiBindingActivity
                if (!AiuiBindingActivity.isSessionValid(activity, sequence, statusCode)) return
                activity.progressBar.visibility = View.GONE
                val error = message as String
                // Unauthorized errors switch the screen to the unbound state. Any other error is
                // shown as auth unavailable, using the same user-facing message conversion.
                if (BindingSupport.isUnauthorizedError(error)) {
                    activity.showUnboundState(BindingSupport.toUserErrorMessage(error))
                } else {
                    AiuiBindingActivity.showAuthUnavailable(activity, BindingSupport.toUserErrorMessage(error))
                }
            }

            4 -> {
                val activity = (callback as RouteDraft).points as AiuiBindingActivity
                if (AiuiBindingActivity.isSessionValid(activity, sequence, statusCode)) {
                    AiuiBindingActivity.handleBindError(activity, message as String, false)
                }
            }

            5 -> {
                val activity = (callback as AiuiBindingCallback).activity
                if (AiuiBindingActivity.isSessionValid(activity, sequence, statusCode)) {
                    AiuiBindingActivity.handleBindError(activity, message as String, false)
                }
            }

            6 -> {
                val holder = callback as DispatchingCallback
                val activity = holder.context as EditProfileActivity
                // The profile result is applied only if the activity session is still valid and
                // sequence matches its current loadToken.
                if (!(activity.isSessionValid() &&
                        sequence == (holder.context as EditProfileActivity).loadToken)
                ) return
                EditProfileActivity.recordProfile(
                    holder.context as EditProfileActivity,
                    statusCode,
                    message as JSONObject,
                )
                Toast.makeText(
                    holder.context as EditProfileActivity,
                    LanguageStrings.localize(LanguageText.app, "已保存"),
                    Toast.LENGTH_SHORT,
                ).show()
                // After recording the profile, this clears the API cache and sets t_profile in the
                // fpsr_newbie scoped preferences, then closes the screen.
                ExperienceRenderer.clearApiCache(holder.context as EditProfileActivity)
                OwnerPreferences.getScopedPreferences(holder.context as EditProfileActivity, "fpsr_newbie")
                    .edit()
                    .putBoolean("t_profile", true)
                    .apply()
                (holder.context as EditProfileActivity).finish()
            }

            7 -> {
                val activity = callback as RunDetailActivity
                if (!activity.isSessionAlive()) return
                // Both the load sequence and the ranking sequence must still match, so a newer
                // load or ranking request cancels this result.
                if (sequence != activity.loadSeq || statusCode != activity.rankingSeq) return
                activity.isDeleting = false
                val run = message as RunEntity?
                activity.localRun = run
                activity.refreshDeviceNames()
                activity.refreshPosterHint()
                // A local note edit that is not yet synced (noteRevision above noteSyncedRevision)
                // replaces the displayed note. A note_conflict error adds the merge prefix, and an
                // empty note shows the placeholder; deviceNames holds the note text here.
                if (run != null && run.noteRevision > run.noteSyncedRevision) {
                    activity.deviceNames = run.note ?: ""
                    activity.findViewById<TextView>(R.id.run_detail_note).text =
                        if ("note_conflict" == run.noteSyncError) {
                            activity.getString(R.string.run_detail_note_merge_prefix) + activity.deviceNames
                        } else if (activity.deviceNames.isEmpty()) {
                            activity.getString(R.string.run_detail_note_empty)
                        } else {
                            activity.deviceNames
                        }
                }
                activity.refreshButtons()
            }

            // In this case message is both the generation token and the CXRLink, and sequence is
            // the glasses operation id.
            8 -> {
                val client = callback as DelayedTaskHolder
                val generation = message
                val operationId = sequence

                lateinit var timeout: BackgroundLoadRunnable
                // Under the lock, the task checks that it is still current, clears pendingCallback
                // because this task is that callback, and stops if a request is already armed. It
                // then arms, increments scheduledAt and builds the timeout runnable; the new
                // scheduledAt value becomes this attempt's token.
                val token: Long = synchronized(client.lock) {
                    if (!client.matches(operationId, generation) ||
                        statusCode != client.cancelGeneration
                    ) return

                    client.pendingCallback = null
                    if (client.armed) return

                    client.armed = true
                    client.scheduledAt += 1
                    val scheduled = client.scheduledAt

                    timeout = BackgroundLoadRunnable(client, generation, operationId, statusCode, scheduled)
                    client.pendingAction = timeout
                    scheduled
                }

                // The 8 s timeout is posted outside the lock, before the request is made.
                client.h.mainHandler.postDelayed(timeout, 8000L)

                // A RuntimeException from the request starts the retry path; a normal return
                // leaves the armed timeout in place.
                try {
                    (message as CXRLink).getGlassDeviceInfo()
                } catch (exception: RuntimeException) {
                    synchronized(client.lock) {
                        // The token check stops a failed attempt from cancelling a newer attempt's
                        // timeout or retry.
                        if (!client.isArmed(message, operationId, statusCode, token)) return

                        client.pendingAction?.let {
                            client.h.mainHandler.removeCallbacks(it)
                            client.pendingAction = null
                        }

                        client.armed = false
                        // One quick retry, then back off for longer.
                        val delay = if (client.state < 1) {
                            client.state += 1
                            1_000L
                        } else {
                            client.state = 0
                            30_000L
                        }

                        // The retry re-enters case 8 with the same link, operation id and cancel
                        // generation. It is stored as pendingCallback so its own run clears it.
                        val runnable = GattTask(client, message, operationId, statusCode, 8).also {
                            client.pendingCallback = it
                        }
                        delay to runnable
                    }.let { (delay, runnable) ->
                        client.h.mainHandler.postDelayed(runnable, delay)
                    }
                }
            }

            9 -> {
                val manager = callback as HudSessionManager
                val link = message as CXRLink

                // A replaced link or a generation mismatch in viewState drops the update, and so
                // does a HUD that is not running.
                if (manager.link !== link || !manager.viewState.matchesGeneration(sequence, link)) return
                if (!manager.isHudRunning()) return

                // The route key is recomputed from the current clock before the route state is
                // locked.
                manager.routeMapState.setRouteKey(manager.buildRouteKey(SystemClock.elapsedRealtime()))
                val routeState = manager.routeMapState
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // Inside the lock, expired entries are removed first. A pending route whose id
                // equals statusCode is then consumed even if it is not promoted. It becomes
                // current and fallback only when its key matches the current route key and it is
                // either not ready or still inside RouteState's time window.
                synchronized(routeState) {
                    routeState.expire(elapsedRealtime)
                    if (!routeState.paused) {
                        val pending = routeState.pending
                        if (pending != null && pending.id == statusCode) {
                            routeState.pending = null
                            val routeKey = routeState.routeKey
                            if (routeKey != null && routeKey == pending.key &&
                                (!pending.ready || RouteState.isWithinWindow(pending.time, elapsedRealtime))
                            ) {
                                routeState.current = pending
                                routeState.fallback = pending
                            }
                        }
                    }
                }
                // The layout is refreshed whenever the generation checks passed, whether or not a
                // route was promoted.
                manager.updateHudLayout()
            }

            10 -> {
                val fragment = (callback as JsonResponseCallback).host as CoachChatFragment
                // Stale history or reply epochs, or a send in progress, discard this history load
                // so it cannot overwrite newer bubbles.
                if (sequence != fragment.historyEpoch ||
                    statusCode != fragment.replyEpoch ||
                    fragment.sending
                ) return

                fragment.messageList.removeAllViews()
                if (fragment.messageList != null) {
                    val messages = message as JSONArray
                    if (messages.length() == 0) {
                        fragment.showWelcome()
                    } else {
                        // Bubbles are added from the last array element to the first. Items of
                        // another sport type and items with empty content are skipped.
                        for (index in messages.length() - 1 downTo 0) {
                            val item = messages.optJSONObject(index) ?: continue
                            if (!TrainingPlanUtils.matchesSportType(fragment.sportType, item)) continue

                            val role = item.optString("role", "")
                            val content = item.optString("content", "")
                            if (content.isEmpty()) continue

                            if ("user" == role) {
                                fragment.addUserBubble(content)
                                continue
                            }

                            var recoveryQuestion: String? = null
                            // A reply sourced from rule_service_unavailable takes as its recovery
                            // question the first same-sport user item at a higher index, which has
                            // already been rendered above it. For example, with [user A,
                            // unavailable reply, user B], the reply at index 1 finds B at index 2.
                            if ("rule_service_unavailable" == TrainingPlanUtils.getResponseSource(item)) {
                                for (next in index + 1 until messages.length()) {
                                    val nextItem = messages.optJSONObject(next)
                                    if (nextItem != null &&
                                        TrainingPlanUtils.matchesSportType(fragment.sportType, nextItem) &&
                                        "user" == nextItem.optString("role")
                                    ) {
                                        recoveryQuestion = nextItem.optString("content", "")
                                        break
                                    }
                                }
                            }

                            // A missing id defaults to -1 and a missing feedback_score defaults to
                            // 0.
                            fragment.addMessageBubble(
                                content,
                                item.optLong("id", -1L),
                                item.optInt("feedback_score", 0),
                                TrainingPlanUtils.getResponseSource(item),
                                recoveryQuestion,
                            )
                        }

                        // The reference context is appended only when it has non-blank text.
                        fragment.outdoorContext?.takeIf { it.trim().isNotEmpty() }?.let {
                            fragment.addSystemMessage("本次提问的参考上下文：\n${fragment.outdoorContext}")
                        }
                        // If every item was filtered out, the welcome view is shown instead of an
                        // empty list.
                        if (fragment.messageList.childCount == 0) {
                            fragment.showWelcome()
                        }
                        fragment.scrollToBottom()
                    }
                }
                // The saved reply is restored whenever the epoch checks passed, whether the
                // history was empty or not.
                CoachChatFragment.restoreSavedReply(fragment)
            }

            11 -> {
                val fragment = (callback as DispatchingCallback).context as CoachPlanFragment
                // The result is applied only for the latest plan request and a ready fragment.
                if (sequence != fragment.requestSeq || !fragment.isReady()) return

                val result = message as SessionCallback
                val session = result.payload as PlanSession
                // With no planEngine the decision is null, so pendingDecision is cleared.
                // statusCode is passed as the engine's first argument.
                val safetyDecision = fragment.planEngine?.evaluate(
                    statusCode,
                    System.currentTimeMillis(),
                    session,
                    LocalDate.now(),
                )

                // This unlocks the session, stores it and marks the plan ready. It also clears any
                // earlier adjustment before the today card is rendered.
                fragment.sessionLocked = false
                fragment.currentSession = session
                fragment.planReady = true
                fragment.pendingDecision = safetyDecision?.value as PlanFingerprint?
                fragment.syncReminder(fragment.accountId, session)
                fragment.planAdjustment = null
                fragment.renderTodayCard(fragment.rootView)
                // The status text depends on whether the result label is "rest".
                fragment.setStatus(
                    if ("rest" == result.label as String?) {
                        "今天的休息安排已生效"
                    } else {
                        "新处方已生成，请确认后开始训练"
                    },
                )
                fragment.loadPlan()
            }

            else -> {
                // Fallback for every operationId outside 0 to 11: the growth result for
                // SportHomeFragment.
                val fragment = (callback as JsonResponseCallback).host as SportHomeFragment
                if (sequence != fragment.growthGen) return

                // If the view model was mutated after the request, the growth data is reloaded
                // rather than binding a possibly outdated state.
                if (statusCode != fragment.viewModel.mutationCount) {
                    fragment.loadGrowth()
                } else {
                    fragment.bindLevel(message as GrowthState)
                }
            }
        }
    }
}
