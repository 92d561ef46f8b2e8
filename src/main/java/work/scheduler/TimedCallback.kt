/*
 * Plays one of several roles, chosen by the constructor used and the kind it stores, and reuses
 * the same six fields for different data in each role. With kind 0 it keeps per-token timeout
 * runnables: scheduleTimeout posts one on the runnable scheduler and cancelTimeout removes and
 * cancels it, with a lock object guarding the map. With kind 8 it snapshots a counter and session
 * identity so checkRequestState can later tell whether a request is still current. The remaining
 * kinds are result callbacks, where onToken, onError and onSuccess cast the fields back and post a
 * task to the owning screen.
 */
package work.scheduler

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.widget.TextView
import app.coach.CoachErrorHandler
import app.coach.CoachUiTask
import androidx.work.RunnableScheduler as HandlerScheduler
import app.fragment.DialogHostFragment
import app.fragment.DialogTask
import app.ui4.ScreenState as PlanView
import app.intercom.AudioStateRegistry as IntercomState
import app.coach.PlanResponse
import app.plan.PendingCoachChat
import app.session.IdentityStore
import app.ui4.CoachChatFragment
import app.ui4.NutritionFragment
import app.plan.BookingRecord as PlanChange
import app.plan.PendingCoachChat as PlanEditor
import app.plan.PlanException
import app.plan.PlanJson
import app.plan.PlanAction as PlanRequest
import app.plan.PlanSession
import app.session.SessionCallback as Connector
import app.session.JsonCallback2
import app.session.Account as RequestKey
import app.session.SessionManager
import app.session.TokenCallback
import app.achievements.AppSupport
import app.task.ProcessorToken
import androidx.work.impl.WorkLauncher as SessionCallback
import app.task.TimeoutRunnable
import app.jaldaren.session.TaskRunnable as ActionTaskRunnable
import com.example.relay_apk.ui.CompanionCoachActivity
import com.example.relay_apk.ui.WorkoutPlanCheckTask as PickerErrorTask
import com.example.relay_apk.ui.PreWorkoutScheduleActivity
import com.example.relay_apk.ui.ListUiTask as ReplyTask
import com.example.relay_apk.ui.JsonCallback as SessionRunner
import com.example.relay_apk.ui.SettingsActivity
import com.example.relay_apk.ui.SettingsTask
import app.session.StatusListener
import com.example.relay_apk.ui.WorkoutPickerActivity
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Objects
import java.util.concurrent.TimeUnit

/**
 * Delays the stopping of started work and hands request results to the screens that made them.
 */
class TimedCallback : TokenCallback, JsonCallback2 {
    // Selects which of the roles below this instance plays.
    val kind: Int
    /**
     * For kind 0 this is the timeout map and for kind 8 the session token. For the callback kinds
     * it is the activity, fragment or editor that receives results.
     */
    val owner: Any?
    val delayMillis: Long
    /**
     * For kind 0 this is the runnable scheduler and for kind 8 the application context. For most
     * callback kinds it is the RequestKey passed to result tasks.
     */
    val host: Any?
    val payload: Any?
    val extra: Any?

    constructor(owner: Any?, delayMillis: Long, host: Any?, payload: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.delayMillis = delayMillis
        this.host = host
        this.payload = payload
        this.extra = extra
    }

    constructor(owner: Any?, host: Any?, delayMillis: Long, payload: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.host = host
        this.delayMillis = delayMillis
        this.payload = payload
        this.extra = extra
    }

    /**
     * @param runnableScheduler The backing [HandlerScheduler]
     * @param scheduleTracker   The [SessionCallback] of the started work.
     */
    constructor(runnableScheduler: HandlerScheduler, scheduleTracker: SessionCallback) {
        // In the timeout role, extra is a fresh lock object and owner an insertion-ordered map
        // from token to runnable. Each timeout fires 90 minutes (5,400,000 ms) after
        // scheduleTimeout.
        kind = 0
        host = runnableScheduler
        payload = scheduleTracker
        delayMillis = TimeUnit.MINUTES.toMillis(90)
        extra = Any()
        owner = LinkedHashMap<Any?, Any?>()
    }

    constructor(start: Instant?, end: Instant?, label: String?, name: String?, delayMillis: Long) {
        // Stores the two instants in host and payload, the label in extra and the name in owner.
        kind = 2
        host = start
        payload = end
        extra = label
        owner = name
        this.delayMillis = delayMillis
    }

    constructor(context: Context?) {
        // Request-snapshot role for checkRequestState. Here delayMillis holds the intercom counter
        // at creation, and the session values come from a SessionManager built on the application
        // context. With a null context every field except kind and delayMillis stays null.
        kind = 8
        delayMillis = IntercomState.getCounter()
        host = if (context == null) null else context.getApplicationContext()
        val store: SessionManager? =
            if (host == null) null else SessionManager(host as Context)
        extra = if (store == null) null else store.getInstanceId()
        owner = if (store == null) null else store.getToken()
        payload = if (store != null) AppSupport.currentUserKey(store) else null
    }

    constructor(editor: PlanEditor?, request: PlanRequest?, change: PlanChange?, delayMillis: Long, view: PlanView?) {
        // Plan-edit role used by onError kind 1: owner is the editor, payload the change to mark
        // for retry, and extra the view that shows the failure.
        kind = 1
        owner = editor
        host = request
        payload = change
        this.delayMillis = delayMillis
        extra = view
    }

    /**
     * Cancels the pending timeout of the given work, if any.
     *
     * @param workToken The identifier for the work
     */
    fun cancelTimeout(workToken: ProcessorToken) {
        // The map entry is removed under the lock before the scheduled callback is cancelled. A
        // token with no entry is ignored.
        val future: Runnable? =
            synchronized(extra!!) { (owner as LinkedHashMap<Any?, Any?>).remove(workToken) as Runnable? }
        if (null != future) {
            (host as HandlerScheduler).cancel(future)
        }
    }

    /**
     * Returns null when the snapshot still matches, otherwise a reason string. For example, if the
     * instance was created while the counter was 5 and the counter is now 6, or the intercom is
     * active, the result is intercom_busy. If the counter is unchanged but the token, instance id
     * or current user key differs from the stored value, the result is stale_request.
     * Objects.equals treats two nulls as equal, and without a stored context only the intercom
     * check runs.
     */
    fun checkRequestState(): String? {
        if (delayMillis != IntercomState.getCounter() || IntercomState.isActive()) {
            return "intercom_busy"
        }
        val context: Context? = host as Context?
        if (context != null) {
            val session = SessionManager(context)
            if (!Objects.equals(owner, session.getToken())
                || !Objects.equals(extra, session.getInstanceId())
                || !Objects.equals(payload, AppSupport.currentUserKey(session))
            ) {
                return "stale_request"
            }
        }
        return null
    }

    /**
     * Registers the timeout for a started token. The TimeoutRunnable is stored in the map under
     * the lock first and then posted with delayMillis, so cancelTimeout can find it from the
     * moment it is scheduled.
     */
    fun scheduleTimeout(workToken: ProcessorToken?) {
        val future = TimeoutRunnable(this, 2, workToken)
        synchronized(extra!!) { (owner as LinkedHashMap<Any?, Any?>).put(workToken, future) }
        (host as HandlerScheduler).scheduleWithDelay(delayMillis, future)
    }

    /**
     * Handles a token result. Kind 3 posts a task with the token on the coach activity's UI
     * thread. Every other kind is treated as the workout-picker role, so its fields must hold a
     * WorkoutPickerActivity, a RequestKey, a LocalDate and a PlanSession.
     */
    override fun onToken(token: String?) {
        when (kind) {
            3 -> {
                val runner: SessionRunner = payload as SessionRunner
                val callback: StatusListener = extra as StatusListener
                val logicalKey: RequestKey = host as RequestKey
                val delayMs: Long = delayMillis
                val r = ActionTaskRunnable(this, logicalKey, delayMs, runner, token, callback, 1)
                (owner as CompanionCoachActivity).runOnUiThread(r)
            }
            else -> {
                val logicalKey: RequestKey = host as RequestKey
                val host2: Activity = owner as WorkoutPickerActivity
                val plan: PlanResponse
                try {
                    // A token that PlanJson cannot parse posts the picker error task with code 0
                    // and returns here, so no plan task runs.
                    plan = PlanJson.parsePlanResponse(token)
                } catch (ex: PlanException) {
                    val delayMs: Long = delayMillis
                    host2.runOnUiThread(PickerErrorTask(this, delayMs, logicalKey, 0))
                    return
                }
                val workDate: LocalDate = payload as LocalDate
                val workout: PlanSession = extra as PlanSession
                val delayMs: Long = delayMillis
                host2.runOnUiThread(ActionTaskRunnable(this, delayMs, logicalKey, workDate, plan, workout, 9))
            }
        }
    }

    /**
     * Routes an error message by kind. Every kind except 1 posts a task carrying the message to
     * the owner's UI thread, and kinds without a case of their own fall through to the
     * NutritionFragment branch.
     */
    override fun onError(message: String?) {
        when (kind) {
            // The change is marked for retry before any text is picked. Text is chosen by the
            // lowercased message prefix: http 409, http 401 and http 422 each get their own text,
            // a message that isRetryableError rejects gets another, and a null or retryable
            // message keeps the default. For example, HTTP 422 Unprocessable lowercases to http
            // 422 unprocessable and takes the third branch.
            1 -> {
                val change: PlanChange = payload as PlanChange
                val editor: PlanEditor = owner as PlanEditor
                PlanEditor.markForRetry(editor, change, message)
                var text = "\u7f51\u7edc\u5f02\u5e38\uff0c\u5f53\u524d\u8ba1\u5212\u672a\u6539\u53d8\uff0c\u53ef\u91cd\u8bd5"
                if (message != null) {
                    val lower: String = message.lowercase(Locale.getDefault())
                    if (lower.startsWith("http 409")) {
                        text = "\u8ba1\u5212\u5df2\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0\u540e\u518d\u64cd\u4f5c"
                    } else if (lower.startsWith("http 401")) {
                        text = "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
                    } else if (lower.startsWith("http 422")) {
                        text = "\u6240\u9009\u65e5\u671f\u4e0d\u53ef\u7528\uff0c\u8bf7\u6362\u4e00\u5929"
                    } else if (!PlanEditor.isRetryableError(message)) {
                        text = "\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u5f53\u524d\u8ba1\u5212\u672a\u6539\u53d8"
                    }
                }
                PlanEditor.isRetryableError(message)
                val view: PlanView = extra as PlanView
                editor.postFailure(delayMillis, view, text)
            }
            3 -> {
                val callback: StatusListener = extra as StatusListener
                val logicalKey: RequestKey = host as RequestKey
                val delayMs: Long = delayMillis
                val r = CoachErrorHandler(this, logicalKey, delayMs, callback, message)
                (owner as CompanionCoachActivity).runOnUiThread(r)
            }
            // Kinds 4 and 5 build the same CoachUiTask from the quick JSON and the message, and
            // differ only in the final code (4 or 6) and in which activity runs the task.
            4 -> {
                val delayMs: Long = delayMillis
                val quick: JSONObject = payload as JSONObject
                val logicalKey: RequestKey = host as RequestKey
                val r = CoachUiTask(this, logicalKey, delayMs, quick, message, 4)
                (owner as CompanionCoachActivity).runOnUiThread(r)
            }
            5 -> {
                val delayMs: Long = delayMillis
                val quick: JSONObject = payload as JSONObject
                val logicalKey: RequestKey = host as RequestKey
                val r = CoachUiTask(this, logicalKey, delayMs, quick, message, 6)
                (owner as PreWorkoutScheduleActivity).runOnUiThread(r)
            }
            6 -> {
                val r = SettingsTask(this, 2, message)
                (owner as SettingsActivity).runOnUiThread(r)
            }
            // Posts the picker error task with code 1, while a parse failure in onToken uses code
            // 0.
            7 -> {
                val logicalKey: RequestKey = host as RequestKey
                val delayMs: Long = delayMillis
                val r = PickerErrorTask(this, delayMs, logicalKey, 1)
                (owner as WorkoutPickerActivity).runOnUiThread(r)
            }
            // Here host is the pending chat and payload a text string. The task runs through
            // CoachChatFragment.runOnUi with delayMillis as its second argument.
            9 -> {
                val editor: PendingCoachChat = host as PendingCoachChat
                val text: String = payload as String
                val delayMs: Long = delayMillis
                val body: JSONObject = extra as JSONObject
                val r = ActionTaskRunnable(this, message, text, delayMs, body, editor)
                (owner as CoachChatFragment).runOnUi(r, delayMs)
            }
            // Builds r from the dialog and the label, then hands it to DialogHostFragment.runFor
            // together with the request key and delayMillis.
            10 -> {
                val label: TextView = extra as TextView
                val dialog: androidx.appcompat.app.i = payload as androidx.appcompat.app.i
                val r = com.huawei.hihealth.i(this, dialog, label, 15)
                val logicalKey: RequestKey = host as RequestKey
                val delayMs: Long = delayMillis
                DialogHostFragment.runFor(owner as DialogHostFragment, logicalKey, delayMs, r)
            }
            else -> {
                val text: String = payload as String
                val body: JSONObject = extra as JSONObject
                val logicalKey: RequestKey = host as RequestKey
                val delayMs: Long = delayMillis
                val r = ActionTaskRunnable(this, message, logicalKey, delayMs, text, body)
                (owner as NutritionFragment).runOnUiThread(logicalKey, delayMs, r)
            }
        }
    }

    /**
     * Routes a JSON response by kind in the same way as onError; kinds without a case here go to
     * the NutritionFragment branch.
     */
    override fun onSuccess(response: JSONObject?) {
        when (kind) {
            4 -> {
                val history: String = extra as String
                val logicalKey: RequestKey = host as RequestKey
                val delayMs: Long = delayMillis
                val quick: JSONObject = payload as JSONObject
                val r = ActionTaskRunnable(this, logicalKey, delayMs, quick, history, response, 2)
                (owner as CompanionCoachActivity).runOnUiThread(r)
            }
            5 -> {
                val quick: JSONObject = payload as JSONObject
                val history: String = extra as String
                val logicalKey: RequestKey = host as RequestKey
                val delayMs: Long = delayMillis
                val r = ActionTaskRunnable(this, logicalKey, delayMs, quick, history, response, 3)
                (owner as PreWorkoutScheduleActivity).runOnUiThread(r)
            }
            // Unlike the other kinds, host here is a session callback rather than a RequestKey,
            // and payload is the identity store.
            6 -> {
                val callback: Connector = host as Connector
                val session: IdentityStore = payload as IdentityStore
                val context: String = extra as String
                val delayMs: Long = delayMillis
                val r = CoachUiTask(this, callback, delayMs, session, context, 14)
                (owner as SettingsActivity).runOnUiThread(r)
            }
            9 -> {
                // The !! throws NullPointerException on a null response. A missing reply reads as
                // an empty string and a missing message_id as -1.
                val text: String = response!!.optString("reply", "")
                val id: Long = response.optLong("message_id", -1L)
                val editor: PendingCoachChat = host as PendingCoachChat
                val now: String = payload as String
                val delayMs: Long = delayMillis
                // delayMillis is passed both into the reply task and as the time argument of
                // runOnUi.
                val execAt: Long = delayMs
                val r = ReplyTask(this, response, editor, id, text, now, delayMs)
                (owner as CoachChatFragment).runOnUi(r, execAt)
            }
            10 -> {
                // Unlike the kind-10 error path, the success task is built from the dialog alone,
                // without the label.
                val dialog: androidx.appcompat.app.i = payload as androidx.appcompat.app.i
                val r = DialogTask(this, 0, dialog)
                val logicalKey: RequestKey = host as RequestKey
                val delayMs: Long = delayMillis
                DialogHostFragment.runFor(owner as DialogHostFragment, logicalKey, delayMs, r)
            }
            else -> {
                // Default branch: the response goes into r with the request key, and
                // NutritionFragment runs it with the same key and delayMillis.
                val logicalKey: RequestKey = host as RequestKey
                val r = com.huawei.hihealth.i(this, response, logicalKey, 23)
                (owner as NutritionFragment).runOnUiThread(logicalKey, delayMillis, r)
            }
        }
    }
}
