/*
 * Wraps one piece of deferred work and its arguments in a single Runnable so it can be posted to a
 * UI thread, handler or worker; run() switches on kind and casts the untyped owner, text, extra,
 * label and data fields back to the types that branch expects. Most branches first check that the
 * result is still wanted, by comparing a generation or sequence token with the owner's, checking
 * that a session or view is the same instance, or checking the current account, and drop stale
 * results without a message. Branches cover watch session messages, coach and schedule
 * confirmations, route export and rename, plan launch, relay samples, video sharing, history
 * paging and error display. Some branches post a new TaskRunnable with kind 5 or 7 to finish on
 * the UI thread, so each constructor call's kind must match the field layout run() reads.
 */
package app.jaldaren.session

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.workout.ActivityCatalog
import app.ble.ViewUpdateTask
import app.device.WatchSessionTracker
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.journey.TextJoiner
import app.map.RecordSupport
import app.plan.PendingCoachChat
import app.plan.PlanFingerprint
import app.plan.PlanSession
import app.plan.RequestCallback
import app.plan.SyncEvent
import app.plan.TrainingPlanUtils
import app.route.Route
import app.route.RouteStore
import app.route.RouteUtils
import app.coach.PlanResponse as PlanStore
import app.achievements.WeeklyDraftHolder as PickerCallback
import runEndTime.Leaderboard as Outcome
import app.session.Account
import app.session.SessionManager as SessionStore
import app.ui4.CoachChatFragment
import app.ui4.HistoryCalendarFragment
import app.ui4.HistoryFragment
import app.ui4.NutritionFragment
import app.ui4.PendingSaveRunnable
import app.ui4.RetryTask
import app.ui4.SportHomeFragment
import app.util.EventStoreAdapter
import app.video.CancelCheck
import app.video.MapExportViewModel
import app.video.RunShareExporter
import app.video.StatusTask
import app.workout.CoachHelpers
import com.example.relay_apk.R
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.service.RelayService
import com.example.relay_apk.ui.AiSharingUtils
import com.example.relay_apk.ui.CoachDataCallback
import app.coach.CoachErrorHandler
import com.example.relay_apk.ui.CompanionCoachActivity
import com.example.relay_apk.ui.DispatchRunnable
import com.example.relay_apk.ui.MessageSink as ExportListener
import com.example.relay_apk.ui.ResultSink
import com.example.relay_apk.ui.JsonCallback
import com.example.relay_apk.ui.PreWorkoutScheduleActivity
import com.example.relay_apk.ui.RouteActionTask
import com.example.relay_apk.ui.RouteNavigationActivity
import com.example.relay_apk.ui.WorkoutPickerActivity
import work.scheduler.TimedCallback
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runnable whose work is chosen by [kind]; the other fields carry that task's arguments.
 */
class TaskRunnable : Runnable {
    /**
     * Selects the branch in run(): 0 through 16 each have a handler, and any other value falls
     * through to the recent-workouts branch for SportHomeFragment.
     */
    val kind: Int
    /**
     * The object whose state each branch checks and updates; its runtime type must match the cast
     * of the chosen kind, or run() throws ClassCastException.
     */
    val owner: Any?
    val text: Any?
    val extra: Any?
    val token: Long
    /**
     * Like text, extra and data, this field holds a different type per kind: a JSONObject for
     * kinds 2 and 3, a String for kinds 4 to 7, a PlanStore for kind 9.
     */
    val label: Any?
    val data: Any?

    constructor(owner: TimedCallback?, text: String?, extra: Account?, token: Long, label: String?, data: JSONObject?) {
        // Always builds the nutrition recognition error task: text is the error, extra the
        // account, label the request text, data the request JSON.
        kind = 16
        this.owner = owner
        this.text = text
        this.extra = extra
        this.token = token
        this.label = label
        this.data = data
    }

    constructor(owner: TimedCallback?, text: String?, label: String?, token: Long, extra: JSONObject?, data: PendingCoachChat?) {
        // Always builds the coach chat error task: extra holds the request JSON and data the
        // pending chat whose locale decides one of the messages.
        kind = 15
        this.owner = owner
        this.text = text
        this.label = label
        this.token = token
        this.extra = extra
        this.data = data
    }

    constructor(owner: SessionManager?, extra: SessionController?, token: Long, text: String?, label: String?, data: String?) {
        // Always builds the watch message task handled by the companion run(); token is the
        // elapsedRealtime time at which the message was posted.
        kind = 0
        this.owner = owner
        this.extra = extra
        this.token = token
        this.text = text
        this.label = label
        this.data = data
    }

    /**
     * Used to post route follow-ups for kinds 5 and 7, with the exception or the reread Route
     * placed in extra.
     */
    constructor(activity: RouteNavigationActivity?, token: Long, text: String?, label: String?, data: String?, extra: Any?, kind: Int) {
        this.kind = kind
        owner = activity
        this.token = token
        this.text = text
        this.label = label
        this.data = data
        this.extra = extra
    }

    /**
     * This overload and the next three differ only in which argument lands in which field; a
     * caller must pick the one whose order matches what run() reads for the kind it passes.
     */
    constructor(owner: Any?, token: Long, extra: Any?, text: Any?, label: Any?, data: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.token = token
        this.extra = extra
        this.text = text
        this.label = label
        this.data = data
    }

    constructor(owner: Any?, token: Long, text: String?, label: String?, extra: Account?, data: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.token = token
        this.text = text
        this.label = label
        this.extra = extra
        this.data = data
    }

    constructor(owner: Any?, extra: Account?, token: Long, label: Any?, text: String?, data: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.extra = extra
        this.token = token
        this.label = label
        this.text = text
        this.data = data
    }

    constructor(owner: Any?, extra: Any?, text: String?, label: Any?, data: Any?, token: Long, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.extra = extra
        this.text = text
        this.label = label
        this.data = data
        this.token = token
    }

    /**
     * Kind 12: applies a local history page to HistoryFragment, but only when checkOrRefresh
     * accepts the same token, query, filter and account.
     */
    private fun applyResultUpdate() {
        val fragment = owner as HistoryFragment
        val requestToken = token
        val query = text as String?
        val filter = label as String?
        val account = extra as Account?
        if (fragment.checkOrRefresh(requestToken, query, filter, account)) {
            val result = data as ResultSink
            if (result.error != null) {
                // After an error no more pages are fetched; the detail text comes from a string
                // resource.
                fragment.emptyDetail = fragment.q(2131824025)
                fragment.needsFetch = false
            } else {
                // Page rows are appended before trailing rows, so the list keeps that order.
                fragment.recentItems.addAll(result.pageRuns)
                fragment.recentItems.addAll(result.trailingRuns)
                // The next local page starts before the last row shown: its start time and its
                // run id (the result's nextOffset and pageSize).
                fragment.startTime = result.nextOffset
                fragment.endTime = result.pageSize
                // hasMore decides whether the fragment asks for another page.
                fragment.needsFetch = result.hasMore
                // Clears any detail left by an earlier failed page.
                fragment.emptyDetail = ""
            }
        }
        // The local page counts as answered whether or not it is still the one shown.
        fragment.onPageLoaded(requestToken, query, filter, account)
    }

    /**
     * Kind 13: records a failed cloud history request on the fragment that owns the
     * RequestCallback, under the same currency check as kind 12.
     */
    private fun applyNetworkError() {
        val callback = owner as RequestCallback
        val fragment = callback.owner as HistoryFragment
        val requestToken = token
        val query = text as String?
        val filter = label as String?
        val account = extra as Account?
        if (fragment.checkOrRefresh(requestToken, query, filter, account)) {
            val message = data as String
            // Network failures and HTTP 5xx responses keep the cached rows.
            val transient = message.startsWith("network: ") || message.matches(Regex("(?s)HTTP 5[0-9]{2}:.*"))
            fragment.cacheStale = transient
            if (!transient) {
                fragment.cachedRuns = JSONArray()
            }
            // One hint is used only while a stale cache still has rows, the other in every
            // remaining case.
            fragment.emptyHint = fragment.q(if (fragment.cacheStale && fragment.cachedRuns.length() > 0) 2131824103 else 2131824015)
        }
        // The cloud page counts as answered whether or not it is still the one shown.
        fragment.onPageLoaded(requestToken, query, filter, account)
    }

    /**
     * Kind 14: the notice says the cloud is unavailable, local records are shown and pulling down
     * retries; it appears only if the calendar still shows this view, text, account, month and
     * token.
     */
    private fun showCloudUnavailable() {
        val callback = owner as SyncEvent
        val calendar = callback.context as HistoryCalendarFragment
        val month = data as YearMonth?
        val view = extra as View?
        if (calendar.isCurrentMonth(view, text as String?, label as Account?, month, token)) {
            HistoryCalendarFragment.showNotice(view, "云端暂不可用，显示本机记录；向下刷新重试")
        }
    }

    /**
     * Kind 16: reports a failed food recognition request on NutritionFragment.
     */
    private fun showRecognitionError() {
        val callback = owner as TimedCallback
        val error = text as String
        val account = extra as Account?
        val requestToken = token
        val requestText = label as String?
        val request = data as JSONObject?
        val fragment = callback.owner as NutritionFragment
        // busy is cleared before any branch, including errors that handleCommon handles.
        fragment.busy = false
        // The shared handler gets the first chance; only when it returns false are the consent and
        // status cases below tried.
        if (!CoachErrorHandler.handleCommon(fragment.k(), error)) {
            if (error.contains("ai_data_sharing_consent_required")) {
                // RetryTask carries the callback, account, token, request text and request JSON,
                // so the same recognition can be sent again once consent is given.
                AiSharingUtils.runIfAlive(fragment.N(), fragment.sessionStore, account, RetryTask(callback, account, requestToken, requestText, request))
            } else {
                val context = fragment.O()
                // "403" is tested before "401", so an error containing both gets the consent or
                // manual-entry message; any other error gets the retry or manual-entry message.
                val message = if (error.contains("403")) {
                    LanguageStrings.localize(LanguageText.app, "请先在隐私设置同意 AI 识别，或使用手动填写")
                } else if (error.contains("401")) {
                    LanguageStrings.localize(LanguageText.app, "请先登录")
                } else {
                    LanguageStrings.localize(LanguageText.app, "识别暂不可用，可重试或手动填写")
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Kind 15: reports a failed coach chat turn on CoachChatFragment and puts the question back
     * for the user.
     */
    private fun showAgentError() {
        val callback = owner as TimedCallback
        val fragment = callback.owner as CoachChatFragment
        // The typing indicator is removed on every error path, before any check.
        fragment.removeTypingIndicator()
        val error = text as String
        val consentRequired = error.contains("ai_data_sharing_consent_required")
        val pending = data as PendingCoachChat
        val question = label as String?
        val request = extra as JSONObject
        if (consentRequired) {
            fragment.sending = false
            // The question is restored only into an empty input, so text the user has typed since
            // sending is kept.
            if (fragment.inputView.text.toString().isEmpty()) {
                fragment.inputView.setText(question)
            }
            // PendingSaveRunnable carries the token, question, request and pending chat so the
            // turn can be sent again after consent.
            AiSharingUtils.runIfAlive(fragment.N(), fragment.chatClient, fragment.chatSession,
                PendingSaveRunnable(callback, token, question, request, pending))
        } else {
            if (fragment.inputView.text.toString().isEmpty()) {
                fragment.inputView.setText(question)
            }
            if (CoachErrorHandler.handleCommon(fragment.k(), error)) {
                fragment.sending = false
            } else if (CoachErrorHandler.isQuotaExceeded(error)) {
                CoachErrorHandler.showInviteOffer(fragment.k())
                fragment.addSystemMessage("今天的免费对话额度用完啦。邀请好友注册,双方各得 1 个月 PRO,明天额度也会刷新。")
                fragment.sending = false
            } else {
                // Checks run in order: locale capability prefix, then locale mismatch or pending
                // turn only when the pending chat has a locale, then 401, then 404. Remaining
                // errors without "network" or "timeout" get the slow-response text; for example
                // "timeout after 30s" gets the unstable-network text.
                val message = if (error.startsWith("agent_locale_capability_unavailable")) {
                    fragment.q(2131824477)
                } else if (pending.locale != null && (error.contains("agent_response_locale_mismatch") || error.contains("agent_turn_pending"))) {
                    fragment.q(2131824478)
                } else if (error.contains("401")) {
                    "请先登录后再向教练提问。"
                } else if (error.contains("404")) {
                    "教练接口临时异常，正在恢复。"
                } else if (!error.contains("network") && !error.contains("timeout")) {
                    "教练响应慢了点，稍后再试。"
                } else {
                    "网络不太稳，再试一次？"
                }
                // An absent retry_message_id gives -1; views tagged with the id are removed before
                // the new system bubble is added under the same id, so a repeated failure shows
                // one bubble.
                val retryId = request.optLong("retry_message_id", -1L)
                CoachChatFragment.removeViewsWithTag(fragment, retryId)
                fragment.addMessageBubble(message, retryId, 0, "system", question)
                // sending is cleared in every non-consent branch except the shared handler's,
                // which clears it itself above.
                fragment.sending = false
            }
        }
    }


    override fun run() {
        // Kinds 0 to 11 call companion functions with the fields cast in a fixed order; kinds 12
        // to 16 call instance methods that read the fields directly.
        when (kind) {
            0 -> run(owner as SessionManager, extra as SessionController, token, text as String?, label as String?, data as String?)
            1 -> deliverCoachData(owner as TimedCallback, text as String, extra as Account, token, label as JsonCallback, data as CoachDataCallback)
            2 -> handleActionResponse(owner as TimedCallback, text as String, label as JSONObject, extra as Account, token, data as JSONObject)
            3 -> handleConfirmResponse(owner as TimedCallback, text as String, label as JSONObject, extra as Account, token, data as JSONObject)
            4 -> writeSharedFile(owner as RouteNavigationActivity, token, text as String, label as String, data as String, extra as Uri)
            5 -> routeFailed(owner as RouteNavigationActivity, token, text as String, label as String, data as String, extra as Exception)
            6 -> renameRoute(owner as RouteNavigationActivity, token, text as String, label as String, data as String, extra as String)
            7 -> routeRenamed(owner as RouteNavigationActivity, token, text as String, label as String, data as String, extra as Route)
            8 -> updateState(owner as PickerCallback, text as PlanStore, label as PlanSession?, extra as Account, token, data as Outcome?)
            9 -> {
                promotePending(owner as TimedCallback, token, extra as Account, text as LocalDate, label as PlanStore, data as PlanSession?)
            }
            10 -> forwardRelaySample(owner as RelayService, text as String?, label as String?, extra as WatchSessionTracker, data as String?, token)
            11 -> {
                shareSnapshot(owner as MapExportViewModel, token, extra as File, text as Uri, label as ExportListener, data as ExportListener)
            }
            12 -> applyResultUpdate()
            13 -> applyNetworkError()
            14 -> showCloudUnavailable()
            15 -> showAgentError()
            16 -> showRecognitionError()
            else -> {
                // Fallback kind: fills the home screen's recent workouts from local run entities.
                val entries = data as List<RunEntity>
                val fragment = owner as SportHomeFragment
                // All five checks must hold: the token equals weatherGen, extra is the same
                // instance as rootView, the fragment is active, text equals its sport type, and
                // label is the current user's namespace.
                if (token == fragment.weatherGen && extra as View? === fragment.rootView && fragment.isActive() && text as String == fragment.sportType && CoachHelpers.isCurrentUser(SessionStore(fragment.O()), label as String?)) {
                    val workouts = JSONArray()
                    try {
                        for (entry in entries) {
                            // Only entries of the fragment's sport are used, in list order.
                            if (text == entry.sportType) {
                                val item = JSONObject()
                                item.put("local_id", entry.localId)
                                item.put("owner_namespace", label)
                                item.put("sport_type", entry.sportType)
                                item.put("workout_type", entry.workoutType)
                                // Instant.toString gives an ISO-8601 UTC string, for example 0 ms
                                // becomes "1970-01-01T00:00:00Z".
                                item.put("started_at", Instant.ofEpochMilli(entry.startedAtEpochMs).toString())
                                item.put("duration_s", entry.durationSeconds)
                                // Only a rowing entry whose rowingDistanceKnown is exactly false
                                // gets JSON null; a null flag keeps the stored distance.
                                val distance = if ("rowing" == entry.sportType && entry.rowingDistanceKnown == false) JSONObject.NULL else entry.distanceMeters
                                item.put("distance_m", distance)
                                if (entry.recordName != null) {
                                    item.put("record_name", entry.recordName)
                                }
                                // Pace is truncated toward zero to whole seconds, and a missing
                                // pace is sent as 0.
                                item.put("avg_pace_s", entry.avgPaceSecPerKm?.toInt() ?: 0)
                                workouts.put(item)
                                // At most three workouts are sent.
                                if (workouts.length() == 3) {
                                    break
                                }
                            }
                        }
                        // The list is bound only after the loop finishes, so a failure part way
                        // through never shows a partial list.
                        fragment.bindRecentWorkouts(workouts)
                    } catch (ignored: Exception) {
                        // Any exception while building, such as a JSONException from put, shows
                        // the failure text and clears the list, but only if the empty-state view
                        // exists.
                        val message = fragment.q(R.string.home_workout_load_failed)
                        val emptyText = fragment.rootView?.findViewById<TextView?>(R.id.recent_workout_empty)
                        if (emptyText != null) {
                            emptyText.text = message
                            emptyText.visibility = View.VISIBLE
                            fragment.rootView?.findViewById<LinearLayout?>(R.id.recent_workout_list)?.removeAllViews()
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Kind 0: checks an incoming watch message, then either binds the watch app through a
         * hello or forwards the message to the controller bound to that app.
         */
        private fun run(sessionManager: SessionManager, sessionController: SessionController, postedAt: Long, text: String?, appId: String?, expectedNamespace: String?) {
            // The manager's session must still be this controller, and the manager must be ready.
            if (sessionManager.session !== sessionController || !sessionManager.isReady()) {
                return
            }
            // Messages older than five seconds or longer than 8192 characters are dropped.
            val deadlineDelay = SystemClock.elapsedRealtime() - postedAt
            // postedAt 1000 with now 7000 gives 6000, outside 0..5000, so the message is dropped;
            // a negative age is dropped too.
            if (deadlineDelay !in 0L..5000L || text == null || text.length > 8192) {
                return
            }
            // Only the two known watch apps are accepted.
            if (appId != "7125371f-0d48-4334-afd8-402c3e520f71" && appId != "b451c997-5249-4a87-9f28-3c65239a953b") {
                return
            }
            val namespaceHolder = sessionManager.deviceManager.settings
            // The namespace is read under the holder's lock; a null expectedNamespace matches only
            // a null store.
            val currentNamespace = synchronized(namespaceHolder) {
                namespaceHolder.store as String?
            }
            if (expectedNamespace != currentNamespace) {
                return
            }
            val msg: JSONObject
            try {
                // Text that is not a JSON object is dropped without a message.
                msg = JSONObject(text)
            } catch (ignored: Exception) {
                return
            }
            if (SyncEvent.isSessionHello(msg)) {
                // Once the manager has been restored, a stored appUuid pins which app may send a
                // hello.
                val preferredAppId = if (sessionManager.restored) sessionManager.appUuid else null
                if (preferredAppId != null && appId != preferredAppId) {
                    return
                }
                // Otherwise a hello passes when no app is bound, when it comes from the bound app,
                // or when the controller is idle: no active nonce, no pending start and no
                // recording available.
                if (!(sessionManager.appUuid == null || sessionManager.appUuid == appId || sessionController.sessionState.getActiveNonce() == null && sessionController.pendingStart == null && !sessionManager.recording.isRecordingAvailable())) {
                    return
                }
                val helloId = msg.optString("helloId")
                val payload = TextJoiner.concat(expectedNamespace, ":", appId)
                // handlingAppId is set only for the duration of handleIncoming and is cleared in
                // finally even if that call throws.
                sessionManager.handlingAppId = appId
                try {
                    sessionController.handleIncoming(payload, msg)
                } finally {
                    sessionManager.handlingAppId = null
                }
                if (payload == null) {
                    return
                }
                val version = sessionController.sessionState
                // The controller's action is read under the session state's lock; the app is bound
                // only if that action equals this namespace:app key and helloId equals the state's
                // request id.
                val request = synchronized(version) {
                    version.action as String?
                }
                if (payload != request || helloId == null || helloId != sessionController.sessionState.getRequestId()) {
                    return
                }
                // Under the manager lock, helloTracker is reset only when the app or helloId
                // changes, so a repeated identical hello leaves it untouched.
                synchronized(sessionManager.lock) {
                    if (sessionManager.appUuid != appId || helloId != sessionManager.helloId) {
                        sessionManager.helloTracker.reset()
                    }
                    sessionManager.appUuid = appId
                    sessionManager.helloId = helloId
                }
            } else if (sessionManager.appUuid == appId) {
                // Messages other than hellos reach the controller only from the app already bound.
                sessionController.handleIncoming(expectedNamespace + ":" + appId, msg)
            }
        }

        /**
         * Kind 1: passes a coach API response to the result callback if the account is still valid
         * and the sequence is still the latest.
         */
        private fun deliverCoachData(callback: TimedCallback, response: String, account: Account, expectedSeq: Long, resultCallback: JsonCallback, errorCallback: CoachDataCallback) {
            val activity = callback.owner as CompanionCoachActivity
            if (!activity.isSessionValid(account) || expectedSeq != activity.requestSeq) {
                return
            }
            try {
                // A body that trims to "null" is passed as null; anything else must parse as a
                // JSON object, and a parse failure or an exception from onResult calls onError
                // instead.
                val body = if ("null" != response.trim { it <= ' ' }) JSONObject(response) else null
                resultCallback.onResult(body)
            } catch (ignored: Exception) {
                errorCallback.onError()
            }
        }

        /**
         * Kind 2: decides whether a server response proves that the pending companion action was
         * applied.
         */
        private fun handleActionResponse(callback: TimedCallback, path: String, pendingAction: JSONObject, account: Account, expectedSeq: Long, request: JSONObject) {
            val activity = callback.owner as CompanionCoachActivity
            // The pending action must be the same instance the activity still holds, so a response
            // to an older or replaced action is dropped.
            if (!activity.isSessionValid(account) || expectedSeq != activity.actionSeq || pendingAction !== activity.pendingAction) {
                return
            }
            activity.actionInFlight = false
            // The response is read from the pending action's "body" object; without it the action
            // is not accepted.
            val response = pendingAction.optJSONObject("body")
            // The branches are tried in order, so a path matching the feedback or episode pattern
            // never reaches the delivery check.
            val accepted = when {
                response == null -> false
                path == "/coach/readiness" -> response.optString("client_checkin_id") == request.optString("client_checkin_id")
                path == "/companion/preferences" -> {
                    val wantedEnabled = request.optBoolean("enabled")
                    // The request falls back to -1 and the response to 0 when consent_version is
                    // absent, so a missing value never matches.
                    val wantedConsentVersion = request.optInt("consent_version", -1)
                    response.optBoolean("enabled") == wantedEnabled && response.optInt("consent_version") == wantedConsentVersion
                }
                path.contains("/feedback/") -> {
                    val sourceId = request.optString("source_id")
                    // Request revision 5 matches a response expected_revision of 4.
                    val expectedRevision = request.optLong("revision", 0) == response.optLong("expected_revision") + 1
                    // The different defaults, -1.0 and -2.0, stop a response without session_rpe
                    // from matching.
                    val matchingRpe = request.optDouble("session_rpe", -1.0) == response.optDouble("session_rpe", -2.0)
                    path.endsWith("/$sourceId") && expectedRevision && matchingRpe
                }
                path.contains("/episodes/") -> {
                    val episodeId = request.optString("episode_id")
                    // Accepted only when the request carries training_plan_changed as false; an
                    // absent flag defaults to true and is rejected.
                    path.contains("/$episodeId/actions") && !request.optBoolean("training_plan_changed", true)
                }
                // An absent delivery_id becomes "", so the pattern to match is "//".
                path.contains("/" + request.optString("delivery_id") + "/") -> {
                    val requestedState = request.optString("state")
                    // A "/read" path accepts the read or acknowledged state; other delivery paths
                    // accept only acknowledged.
                    if (path.endsWith("/read")) requestedState == "read" || requestedState == "acknowledged" else requestedState == "acknowledged"
                }
                else -> false
            }
            // On acceptance the pending action is cleared and server state reloaded; otherwise it
            // is kept so the same action can be retried.
            if (accepted) {
                activity.pendingAction = null
                activity.statusMessage = "服务端已确认，正在回读本人状态"
                activity.reload()
            } else {
                activity.statusMessage = "响应身份尚未确认，请重试同一操作"
                activity.render()
            }
        }

        /**
         * Kind 3: confirms a schedule confirm or cancel response against the pending request body.
         */
        private fun handleConfirmResponse(callback: TimedCallback, path: String, pendingBody: JSONObject, account: Account, expectedSeq: Long, response: JSONObject) {
            val activity = callback.owner as PreWorkoutScheduleActivity
            if (!activity.isSessionValid(account) || expectedSeq != activity.candidatesSeq || pendingBody !== activity.pendingBody) {
                return
            }
            activity.requesting = false
            val confirming = path.endsWith("/confirm")
            val resultField = if (confirming) "confirmed" else "cancelled"
            // The result field must be a real Boolean set to true; a string "true" or a missing
            // field fails.
            val boundSubject = response.opt(resultField) is Boolean && response.optBoolean(resultField, false)
            val matches = if (confirming) {
                val commandId = response.optString("candidate_id")
                val sessionPath = "/coach/plan/schedule/candidates/$commandId/confirm"
                // The defaults -1 and -2 differ, so a revision missing on both sides never
                // matches.
                val knownRevision = response.optLong("revision", -1) == pendingBody.optLong("revision", -2)
                boundSubject && path == sessionPath && knownRevision
            } else {
                val planSessionId = response.optString("plan_session_id")
                val sessionPath = "/coach/plan/sessions/$planSessionId/schedule/cancel"
                val knownSession = response.optLong("session_revision", -1) == pendingBody.optLong("session_revision", -2)
                // The schedule revision must be exactly one higher: a pending 7 needs a response
                // of 8.
                boundSubject && path == sessionPath && knownSession && response.optLong("schedule_revision", -1) == pendingBody.optLong("schedule_revision", -2) + 1L
            }
            if (matches) {
                // All pending state is cleared before the calendar is reloaded from the server.
                activity.pendingBody = null
                activity.candidatePlan = null
                activity.pendingPath = null
                activity.statusText = "操作已确认，正在回读正式日历…"
                activity.reloadSchedule()
            } else {
                activity.statusText = "预约结果尚未确认，请重试核对这次操作"
                activity.render()
            }
        }

        /**
         * Kind 4: exports the current route as GPX to a chosen document and posts the outcome with
         * runOnUiThread.
         */
        private fun writeSharedFile(activity: RouteNavigationActivity, version: Long, path: String, requestToken: String, operation: String, destination: Uri) {
            try {
                // Currency is checked before reading, before writing and after writing, since each
                // step takes time and a newer request may replace this one at any point.
                if (version == activity.refreshVersion && activity.isCurrentRequest(path, requestToken, operation)) {
                    val bytes = RouteUtils.toGpxBytes(RouteStore.create(activity, path, null).readRoute(operation))
                    if (version == activity.refreshVersion && activity.isCurrentRequest(path, requestToken, operation)) {
                        // Mode "wt" truncates the target, so a shorter export leaves no old bytes
                        // behind; a null stream becomes an IOException.
                        activity.contentResolver.openOutputStream(destination, "wt").use { output ->
                            if (output == null) {
                                throw IOException("无法写入所选位置")
                            }
                            output.write(bytes)
                            output.flush()
                        }
                        if (version == activity.refreshVersion && activity.isCurrentRequest(path, requestToken, operation)) {
                            activity.runOnUiThread(RouteActionTask(activity, version, path, requestToken, operation, 0))
                        } else {
                            activity.runOnUiThread(ViewUpdateTask(activity, version, 16))
                        }
                    } else {
                        activity.runOnUiThread(ViewUpdateTask(activity, version, 16))
                    }
                } else {
                    activity.runOnUiThread(ViewUpdateTask(activity, version, 16))
                }
            } catch (exception: Exception) {
                // Any failure, including the one thrown above, is posted as a kind 5 task carrying
                // the exception.
                activity.runOnUiThread(TaskRunnable(activity, version, path, requestToken, operation, exception, 5))
            }
        }

        /**
         * Kind 5: shows a route operation error on the UI thread.
         */
        private fun routeFailed(activity: RouteNavigationActivity, refreshVersion: Long, path: String, requestToken: String, operation: String, error: Exception) {
            if (refreshVersion != activity.refreshVersion) {
                return
            }
            // The refresh runs for any current version, but the error text is shown only if the
            // request is still current; a null message shows the generic retry text.
            activity.refreshIfVersion(refreshVersion)
            if (activity.isCurrentRequest(path, requestToken, operation)) {
                activity.statusText.text = if (error.message == null) LanguageStrings.localize(LanguageText.app, "路线操作失败，请重试") else error.message
            }
        }

        /**
         * Kind 6: renames the route, reads it back and posts a kind 7 task with the reread route,
         * or a kind 5 task if any step throws.
         */
        private fun renameRoute(activity: RouteNavigationActivity, refreshVersion: Long, path: String, requestToken: String, operation: String, newName: String) {
            try {
                if (refreshVersion == activity.refreshVersion && activity.isCurrentRequest(path, requestToken, operation)) {
                    val creator = RouteStore.create(activity, path, null)
                    creator.renameRoute(operation, newName)
                    val route = creator.readRoute(operation)
                    activity.runOnUiThread(TaskRunnable(activity, refreshVersion, path, requestToken, operation, route, 7))
                } else {
                    activity.runOnUiThread(ViewUpdateTask(activity, refreshVersion, 16))
                }
            } catch (exception: Exception) {
                activity.runOnUiThread(TaskRunnable(activity, refreshVersion, path, requestToken, operation, exception, 5))
            }
        }

        /**
         * Kind 7: shows the renamed route if the version and request are still current.
         */
        private fun routeRenamed(activity: RouteNavigationActivity, refreshVersion: Long, path: String, requestToken: String, operation: String, route: Route) {
            if (refreshVersion != activity.refreshVersion) {
                return
            }
            if (!activity.isCurrentRequest(path, requestToken, operation)) {
                activity.refreshIfVersion(refreshVersion)
                return
            }
            activity.loadedRoute = route
            // The displayed track is cleared before showTrack draws the reread route.
            activity.displayedTrack = null
            activity.loadingText.text = route.name
            activity.showTrack(route)
            activity.refreshIfVersion(refreshVersion)
            activity.statusText.text = LanguageStrings.localize(LanguageText.app, "路线名称已保存")
        }



        /**
         * Kind 8: applies a loaded plan to WorkoutPickerActivity if the UI is active, the load
         * generation matches and the account is current.
         */
        private fun updateState(callback: PickerCallback, result: PlanStore, plan: PlanSession?, account: Account, requestId: Long, outcome: Outcome?) {
            val activity = callback.weekStart as WorkoutPickerActivity
            if (!activity.isUiActive() || requestId != activity.loadGeneration || !account.isCurrentGeneration(activity.session)) {
                return
            }
            activity.planNotice = result.painNote
            // A null outcome passes a null fingerprint to updateStatus.
            val fingerprint = if (outcome != null) outcome.value as PlanFingerprint? else null
            activity.updateStatus(plan, fingerprint, account, requestId)
        }

        /**
         * Kind 9: decides what to do with today's planned session after a plan load.
         */
        private fun promotePending(callback: TimedCallback, requestId: Long, account: Account, day: LocalDate, result: PlanStore, plan: PlanSession?) {
            val activity = callback.owner as WorkoutPickerActivity
            // A result for a day other than today, for example one computed before midnight, is
            // dropped.
            if (!activity.isUiActive() || requestId != activity.loadGeneration || !account.isCurrentGeneration(activity.session) || day != LocalDate.now()) {
                return
            }
            // On failure, the pending session for this account is cleared and the screen
            // refreshed without a fingerprint.
            if (result.isPainBlocked()) {
                activity.planNotice = result.painNote
                activity.displayedPlan = null
                activity.planStore.clearDecision(account.id)
                activity.updateStatus(plan, null, account, requestId)
                activity.refreshSummary()
                return
            }
            // The session for the day may be absent, giving null.
            val clearedPending = result.findSession(day).orElse(null) as PlanSession?
            val nowMillis = System.currentTimeMillis()
            // The fingerprint is evaluated at the current time; a null result or one that no
            // longer matches the shown plan makes the screen announce a changed plan and reload.
            val serverState = activity.planStore.evaluate(account.id, nowMillis, clearedPending, day).value as PlanFingerprint?
            if (serverState == null || !serverState.matches(account.id, nowMillis, plan, day)) {
                WorkoutPickerActivity.showPlanChanged(activity, requestId, account, "今日训练已变化，正在刷新最新处方")
                activity.reloadPlan()
                return
            }
            activity.planNotice = null
            activity.displayedPlan = serverState
            // launchGeneration records which load allowed the launch; the check below needs it to
            // still equal loadGeneration.
            activity.launchGeneration = requestId
            val statusCode = TrainingPlanUtils.sessionDisplayState(clearedPending)
            // For display state 3, a toast pointing the user to start from today's training is
            // shown when advancePlan succeeds; otherwise the plan detail opens.
            if (statusCode == 3) {
                if (activity.advancePlan(clearedPending, account)) {
                    Toast.makeText(activity, "请在 Qualerix 眼镜的今日训练中开始", Toast.LENGTH_LONG).show()
                } else {
                    activity.openPlanDetail()
                }
            } else if (activity.isUiActive() && statusCode == 1 && activity.sportType == clearedPending!!.summary) {
                // Only a session of the picker's sport (parseSession keeps it in summary) starts
                // here.
                if (activity.isUiActive() && account.isCurrentGeneration(activity.session) && activity.launchGeneration == activity.loadGeneration) {
                    val freshPreflight = activity.planStore.refreshFingerprint(account.id, clearedPending, activity.displayedPlan, System.currentTimeMillis(), LocalDate.now())
                    if (freshPreflight != null) {
                        activity.displayedPlan = freshPreflight
                        val workoutType = ActivityCatalog.toActivityKey(clearedPending)
                        // A session with no known activity key stops the launch with a toast.
                        if (workoutType == null) {
                            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "训练类型无法识别，已停止启动"), Toast.LENGTH_LONG).show()
                            return
                        }
                        // slow_jog turns off audio cues and passes true for the slow-jog flag.
                        val slowJog = "slow_jog" == workoutType
                        activity.launchWorkout(workoutType, activity.audioCues && !slowJog, slowJog, clearedPending)
                        return
                    }
                }
                activity.openPlanDetail()
            }
        }

        /**
         * Kind 10: validates, enriches, stores and broadcasts one watch sample for the relay
         * service.
         */
        private fun forwardRelaySample(service: RelayService, sessionNamespace: String?, appId: String?, session: WatchSessionTracker, command: String?, receivedAtMillis: Long) {
            if (service.relaySession !== session || !service.isRelayValid()) {
                return
            }
            // Samples older than ten seconds or longer than 32768 characters are ignored.
            if (SystemClock.elapsedRealtime() - receivedAtMillis > 10000L) {
                return
            }
            if (command == null || command.length > 32768) {
                return
            }
            val sample: JSONObject
            val started: Boolean
            try {
                val userKey = CoachHelpers.currentUserKey(SessionStore(service))
                val enriched = session.enrichSample(userKey, CoachHelpers.isServiceRunning(), sessionNamespace, appId, JSONObject(command), receivedAtMillis)
                // The active flag is read under the session's lock; an inactive session stops the
                // relay and the service.
                val active = synchronized(session) {
                    session.active
                }
                if (!active) {
                    service.stopRelay()
                    service.stopSelf()
                    return
                }
                if (enriched == null) {
                    return
                }
                sample = enriched
                started = service.started
            } catch (ignored: Exception) {
                return
            }
            val watchSessionId = session.watchId
            val ownerNamespace = session.sessionId
            try {
                if (!started) {
                    // The first stored sample prepares the session with its activityType; a
                    // missing key throws and the sample is dropped below.
                    if (!service.tokenStore.prepareSession(ownerNamespace, watchSessionId, sample.getString("activityType"))) {
                        service.stopRelay()
                        service.stopSelf()
                        return
                    }
                    // started is set only after preparation succeeds, so a failed prepare is tried
                    // again on the next sample.
                    service.started = true
                }
                // A failed store stops the relay and the service; only a stored sample is
                // broadcast.
                if (!service.tokenStore.onActivityData(ownerNamespace, watchSessionId, sample.toString(), null)) {
                    service.stopRelay()
                    service.stopSelf()
                } else {
                    // The broadcast carries the sample text with the owner namespace and watch
                    // session id.
                    val broadcast = Intent("com.example.relay_apk.DATA_UPDATE")
                    broadcast.putExtra("com.example.relay_apk.EXTRA_DATA", sample.toString())
                    broadcast.putExtra("relay_owner", ownerNamespace)
                    broadcast.putExtra("relay_watch_session", watchSessionId)
                    broadcast2.LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast)
                }
            } catch (ignored: Exception) {
                // A sample that cannot be stored or broadcast is dropped.
            }
        }

        /**
         * Kind 11: checks and saves an exported video, then posts success or failure on the main
         * handler.
         */
        private fun shareSnapshot(viewModel: MapExportViewModel, cancelGeneration: Long, source: File, outputDocument: Uri, onSaved: ExportListener, onFailed: ExportListener) {
            try {
                RunShareExporter.verifySnapshot(viewModel.context, viewModel.offlineMap, SessionStore(viewModel.context), CancelCheck(viewModel, cancelGeneration, 2))
                RecordSupport.saveVideoToGallery(viewModel.getApplication(), viewModel.offlineMap, source, outputDocument, EventStoreAdapter(viewModel, cancelGeneration, 4))
                viewModel.mainHandler.post(DispatchRunnable(viewModel, cancelGeneration, outputDocument, onSaved, 4))
            } catch (shareError: Exception) {
                // On any failure the output document is cleaned up before the failure listener is
                // posted.
                viewModel.cleanupSharedDocument(outputDocument)
                viewModel.mainHandler.post(StatusTask(viewModel, cancelGeneration, onFailed, 1))
            }
        }
    }
}
