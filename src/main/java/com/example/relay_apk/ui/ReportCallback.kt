/*
 * One JsonCallback2 serves three requests, chosen by the kind fixed in the constructor: plan
 * loading (0), voice coach replies (1) and leaderboard appeal submission (2). Each constructor
 * packs its arguments into the shared untyped fields, whose meaning depends on kind, and onSuccess
 * and onError cast them back in the same layout. Kind 0 results go through
 * CoachPlanBuilderActivity.runIfCurrent keyed by runId, kind 1 replies are checked against the
 * coach's generation, session and tick counter, and kind 2 compares the server's echo with the
 * request before reloading the ranking.
 */
package com.example.relay_apk.ui

import app.ui4.LeaderboardFragment
import app.ui4.RunDataUtils
import app.ui4.JudgeResultCallback
import org.json.JSONObject
import app.plan.PlanReply
import app.session.Account
import app.session.JsonCallback2
import app.session.SessionManager
import app.workout.CoachHelpers
import app.workout.HeartRatePolicy
import app.workout.VoiceCoach
import app.workout.FilterClickListener
import java.util.Objects

class ReportCallback : JsonCallback2 {

    /**
     * Picks the branch in onSuccess and onError; the constructors only set 0, 1 or 2, and any
     * other value does nothing.
     */
    val kind: Int
    @JvmField val owner: Any?
    val payload: Any?
    val target: Any?
    val extra: Any?
    val attempt: Int
    /**
     * Holds the run id for kinds 0 and 2, but the coach generation for kind 1.
     */
    val runId: Long

    /** kind=0 — Load-plan completion. */
    constructor(
        owner: CoachPlanBuilderActivity,
        runId: Long,
        response: PlanReply,
        request: JSONObject,
        attempt: Int,
        history: MutableList<CoachPlanBuilderActivity.Companion.Entry>
    ) {
        // Kind 0 puts the PlanReply in target, the request JSON in payload and the entry history
        // in extra.
        this.kind = 0
        this.owner = owner
        this.runId = runId
        this.target = response
        this.payload = request
        this.attempt = attempt
        this.extra = history
    }

    /** kind=1 — AI voice coach completion. */
    constructor(
        owner: VoiceCoach,
        generation: Long,
        sessionHandle: Int,
        modeLabel: String,
        raceEvent: FilterClickListener,
        ctx: Map<String, Any?>
    ) {
        // attempt keeps the sessionHandle argument, which onSuccess compares with the coach's
        // tickCounter, not with its sessionHandle.
        this.kind = 1
        this.owner = owner
        this.runId = generation
        this.attempt = sessionHandle
        this.payload = modeLabel
        this.extra = raceEvent
        this.target = ctx
    }


    /** kind=2 — Report leaderboard completion. */
    constructor(
        owner: LeaderboardFragment,
        generation: Long,
        contentTree: JSONObject,
        panel: Account,
        sortMode: Int,
        datePreset: String?
    ) {
        // Kind 2 keeps the submitted JSON in payload, the Account in target and sortMode in
        // attempt; the date preset in extra is later used as the sport filter.
        this.kind = 2
        this.owner = owner
        this.runId = generation
        this.payload = contentTree
        this.target = panel
        this.attempt = sortMode
        this.extra = datePreset
    }

    override fun onError(error: String) {
        when (kind) {
            0 -> {
                // Wraps the error, attempt and the constant 1 in a DeferredUiTask2 and leaves it
                // to runIfCurrent whether it runs for this runId.
                val handler = DeferredUiTask2(attempt, 1, this, error)
                CoachPlanBuilderActivity.runIfCurrent(owner as CoachPlanBuilderActivity, runId, handler)
            }

            1 -> {
                Objects.toString(extra as FilterClickListener)
            }

            2 -> {
                // Only errors whose text starts with "HTTP 409" get the already-appealed message;
                // all others get the retry message. Both go to postLoad with the account and sort
                // mode.
                val message = if (error.startsWith("HTTP 409")) {
                    "这条记录已有申诉；可关闭窗口刷新状态"
                } else {
                    "申诉提交失败，内容已保留，请重试"
                }
                LeaderboardFragment.postLoad(
                    owner as LeaderboardFragment,
                    target as Account,
                    attempt,
                    message
                )
            }
        }
    }

    override fun onSuccess(response: JSONObject) {
        when (kind) {
            0 -> {
                // These casts rely on the kind-0 constructor layout. PlanApplyTask receives the
                // raw response together with the original reply and request.
                val reply = target as PlanReply
                val request = payload as JSONObject
                val history = extra as MutableList<CoachPlanBuilderActivity.Companion.Entry>
                CoachPlanBuilderActivity.runIfCurrent(
                    owner as CoachPlanBuilderActivity,
                    runId,
                    PlanApplyTask(
                        this,
                        reply,
                        request,
                        response,
                        attempt,
                        history,
                        runId,
                    ),
                )
            }

            1 -> {
                val mode = owner as VoiceCoach
                // All three must hold: generation equals runId, the session is still active, and
                // attempt equals the current tick. Any mismatch drops the reply without a UI
                // update.
                if (mode.generation == runId &&
                    mode.isSessionActive(mode.sessionHandle) && attempt == mode.tickCounter.get()
                ) {
                    var message = response.optString("text", "").trim()
                    val trigger = response.optString("style", "cheer")
                    // A missing or blank "text" ends processing before any message is built.
                    if (message.isEmpty()) return
                    val modeLabel = payload as String
                    val eventType = (extra as FilterClickListener).eventType
                    // This local kind shadows the field and holds the "reason" entry from the
                    // context map.
                    val kind = (target as Map<*, *>)["reason"]?.toString()
                    val tz = mode.deviceTimezone
                    // The server text is kept only for a trusted modeLabel. Otherwise a template
                    // replaces it, checked in order: cadence for reason cadence_low, high for
                    // eventType hr_high, else neutral.
                    message = when {
                        HeartRatePolicy.isTrustedSource(modeLabel) -> message.trim().ifEmpty {
                            CoachHelpers.buildMessage(
                                "neutral",
                                null,
                                tz
                            )
                        }
                        "cadence_low" == kind -> CoachHelpers.buildMessage("cadence", null, tz)
                        "hr_high" == eventType -> CoachHelpers.buildMessage("high", null, tz)
                        else -> CoachHelpers.buildMessage("neutral", null, tz)
                    }
                    // Caps the text before prefixing: a 95-character text keeps characters 0 to
                    // 79, so the display name can reach 85 characters after "AI · " is added.
                    if (message.length > 80) {
                        message = message.substring(0, 80)
                    }
                    // Values read without using the result
                    mode.tickCounter.get()
                    response.optBoolean("fallback")
                    Objects.toString(extra)
                    // The display text gets the "AI · " prefix unless it already starts with one
                    // of the three AI markers, so "Keep going" becomes "AI · Keep going".
                    val name = if (message.isEmpty()) {
                        "AI · "
                    } else if (message.startsWith("AI ·") || message.startsWith("AI生成") || message.startsWith(
                            "AI 生成"
                        )
                    ) {
                        message
                    } else {
                        "AI · $message"
                    }
                    mode.postCoachText(name, trigger)
                    // Speech uses the capped message with RunShareHelper's own prefix, not the
                    // display name.
                    val prefixed = RunShareHelper.prefixAiCoach(message, mode.deviceTimezone)
                    mode.translateAndSpeak(prefixed, mode.deviceTimezone)
                }
            }

            2 -> {
                // A missing id reads as 0, which fails the acceptance check below.
                val queued = response.optLong("id", 0L)
                val appeal = target as Account
                val fragment = owner as LeaderboardFragment
                // Accepted only when id > 0, the echoed run_id equals runId and the echoed
                // request_id matches the submitted payload; otherwise the unconfirmed message is
                // posted.
                if (queued > 0 && response.optLong("run_id", 0L) == runId && (payload as JSONObject).optString(
                        "request_id"
                    ) == response.optString("request_id")
                ) {
                    // A detached fragment, with a null context, drops the success without
                    // reloading.
                    if (fragment.getContext() != null) {
                        val context = fragment.requireContext()
                        if (!appeal.isActiveFor(SessionManager(context))) return
                        // Reloads the ranking. A null extra adds no query and an unknown sport
                        // throws IllegalArgumentException out of onSuccess; otherwise, for runId
                        // 42 and sport X, the path is /runs/42/ranking?sport=X.
                        fragment.client.request(
                            "/runs/$runId/ranking${
                                (extra as String?).let { sport ->
                                    if (sport == null) ""
                                    else if (!RunDataUtils.isKnownSport(sport)) throw IllegalArgumentException("未知记录项目")
                                    else "?sport=$sport"
                                }
                            }",
                            appeal,
                            JudgeResultCallback(fragment, runId, appeal, attempt),
                        )
                    }
                } else {
                    LeaderboardFragment.postLoad(
                        fragment,
                        appeal,
                        attempt,
                        "服务器未确认本条申诉，内容已保留，请重试",
                    )
                }
            }
        }
    }
}
