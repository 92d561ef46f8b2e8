/*
 * Reuses one object as several callback contexts: a weekly draft pointer read from and written to
 * JSON, an identity source, an image stream listener, a render progress and cancel probe, and
 * success or error handlers for network requests. Each constructor fills the four loose slots
 * draftId, revision, domain and weekStart in its own arrangement and sets kind. Each callback
 * casts those slots back to the types that its kind expects, so a holder must only be handed to
 * the callbacks that match how it was built; otherwise a ClassCastException results. In most
 * callbacks revision is a request generation that the receiving screen compares against its own
 * state, so stale results are dropped. The companion object checks draft JSON for domain, scope
 * and trust source, and builds draft keys.
 */
package app.achievements

import app.ble.DeviceType as ActivityTypesHolder
import app.ble.CpsLiveSnapshot
import app.ble.CpsMeasurement
import app.ble.DispatchTask
import app.ble.ViewUpdateTask as ErrorRunnable
import app.ble.HeartRateBleManager as ErrorDispatch
import app.ble.ImageReceivedTask
import app.ble2.CallbackTask as ImageErrorTask
import app.ble2.StatusUpdateTask
import app.device.HudSessionManager as ConnectionHost
import app.device.ImageTimeoutTask as ImageTimeoutRunnable
import app.jaldaren.session.TaskRunnable as OnLoad
import app.journey.JourneyCache
import app.plan.PlanException
import app.plan.PlanJson
import app.video.ProgressCallback
import app.workout.ActivityTypes
import app.ui4.AiAccessFragment as LinkFragment
import app.screens.MessageTask
import app.ui4.RefreshStopTask as PendingRequest
import app.ui4.WaterLogFragment as DeviceScreen
import app.ui4.NutritionFragment as RecordScreen
import app.sync.ResponseHandler
import app.ui4.CoachChatFragment as RequestScreen
import app.ui4.ProfileFragment as SessionScreen
import app.ui4.TicketFragment as TicketComposer
import app.ui4.ShowDialogTask as ViewResultTask
import app.ui4.AchievementsFragment as StatusFragment
import app.ui4.ViewPostTask as ViewTask
import app.session.IdentitySource
import app.session.JsonCallback2
import app.session.Account as PlanSession
import app.session.SessionManager as SessionStore
import app.session.StatusListener
import app.session.TokenCallback
import app.intercom.DelayedAction as IdCallback
import com.example.relay_apk.journey.JourneyFilmActivity
import com.example.relay_apk.sync.PendingRunUploader
import com.example.relay_apk.ui.GrowthState as ScreenPayload
import com.example.relay_apk.ui.PreWorkoutScheduleActivity
import com.example.relay_apk.ui.SaveRunActivity
import com.example.relay_apk.ui.SaveRunResultHandler
import com.example.relay_apk.ui.DispatchRunnable as UiResultTask
import com.example.relay_apk.ui.UiTask
import com.example.relay_apk.ui.UiActionTask as UiStatusTask
import com.example.relay_apk.ui.UiErrorTask
import com.example.relay_apk.ui.WorkoutPickerActivity
import com.qualerix.cxr.link.CXRLink
import com.qualerix.cxr.link.callbacks.IImageStreamCbk

import android.content.Context
import android.view.View

import androidx.fragment.app.Fragment

import org.json.JSONObject

import java.io.File
import java.lang.ref.Reference
import java.time.LocalDate
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

/** 结构化周草案指针。 */
class WeeklyDraftHolder : TokenCallback, ProgressCallback, IdentitySource, IImageStreamCbk, StatusListener, JsonCallback2 {
    /**
     * Depending on the constructor, this holds a draft id string, a Context, a View, a LocalDate,
     * a token, a connection host, a session store or a pending request.
     */
    @JvmField var draftId: Any? = null
    /**
     * Serves as the draft revision, a request or load generation that screens compare before
     * applying results, the user id returned by getUserId, or the window length used by
     * snapshotAt.
     */
    @JvmField val revision: Long
    /** 决定各回调走哪条分支。 */
    @JvmField val kind: Int
    /**
     * Depending on the constructor, this holds a PlanSession, the CXRLink, a domain string, a
     * request body JSONObject, an output File or a CpsMeasurement.
     */
    @JvmField var domain: Any? = null
    /**
     * Holds the draft's LocalDate for drafts; otherwise it holds the owning screen or activity, or
     * a Long start time in snapshotAt.
     */
    @JvmField var weekStart: Any? = null

    /**
     * Fills the layout read by onStatus and by error kinds 11 and 14: the owning fragment in
     * weekStart, the view in draftId and the session in domain.
     */
    constructor(fragment: Fragment, view: View, session: PlanSession, revision: Long, kind: Int) {
        this.kind = kind
        this.weekStart = fragment
        this.draftId = view
        this.domain = session
        this.revision = revision
    }

    /**
     * Puts the owner in weekStart, the target in draftId and the session in domain; it differs
     * from the constructor below only in parameter order.
     */
    constructor(owner: Any?, revision: Long, session: PlanSession, target: Any?, kind: Int) {
        this.kind = kind
        this.weekStart = owner
        this.revision = revision
        this.domain = session
        this.draftId = target
    }

    /**
     * Stores every slot exactly as given; parseSuggestedDraft uses this with kind 4 for a
     * validated draft pointer.
     */
    constructor(draftId: Any?, revision: Long, domain: Any?, weekStart: Any?, kind: Int) {
        this.kind = kind
        this.draftId = draftId
        this.revision = revision
        this.domain = domain
        this.weekStart = weekStart
    }

    /**
     * Like the owner/target constructors, but domain can be any object, for example the CXRLink
     * read by the image callbacks or a request body.
     */
    constructor(owner: Any?, revision: Long, target: Any?, extra: Any?, kind: Int, marker: Boolean) {
        this.kind = kind
        this.weekStart = owner
        this.revision = revision
        this.draftId = target
        this.domain = extra
    }

    constructor(owner: Any?, session: PlanSession, revision: Long, target: Any?, kind: Int) {
        this.kind = kind
        this.weekStart = owner
        this.domain = session
        this.revision = revision
        this.draftId = target
    }

    /**
     * Sets kind 0, the save-run layout that onToken and onError read: the Context in draftId, the
     * session in domain and the result handler in weekStart.
     */
    constructor(context: Context, session: PlanSession, revision: Long, handler: SaveRunResultHandler) {
        kind = 0
        this.draftId = context
        this.domain = session
        this.revision = revision
        this.weekStart = handler
    }

    /**
     * Leaves domain and weekStart null and fixes revision at 5000; only kind 3 also stores a
     * device type in draftId.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            3 -> {
                val type = ActivityTypesHolder.LUCKRING
                revision = 5000L
                draftId = type
            }

            else -> revision = 5000L
        }
    }

    /**
     * Sets kind 8 for use as an IdentitySource: token goes to draftId, sp to domain and uid to
     * weekStart, and the getters below read them back in that mapping.
     */
    constructor(revision: Long, token: String, sp: String, uid: String) {
        kind = 8
        this.revision = revision
        this.draftId = token
        this.domain = sp
        this.weekStart = uid
    }

    /**
     * Each getter casts its slot, so it only works on a holder whose slots hold Strings, such as
     * one built by the four-argument String constructor.
     */
    override fun getToken(): String? = draftId as String?
    override fun getPhone(): String? = weekStart as String?
    override fun getClientEpoch(): String? = domain as String?
    override fun getUserId(): Long = revision

    private fun discard(value: String) {}

    /**
     * Routes on kind: 0 saves run segments, 6 forwards the raw response to the schedule screen,
     * and every other kind is treated as a workout picker plan load.
     */
    override fun onToken(
        credential: String?,
    ) {
        when (kind) {
            0 -> {
                // Kind 0: every failure here, whether parsing, finding trusted segments or posting
                // to the UI, falls back to queueing the run with PendingRunUploader.enqueueOnce
                // instead of reporting an error.
                val context = draftId as Context
                val dialog = try {
                    AchievementSummary(
                        JSONObject(
                            credential,
                        ),
                    )
                } catch (e: Exception) {
                    PendingRunUploader.enqueueOnce(context)
                    return
                }
                val ac = domain as PlanSession
                val trusted = try {
                    DeviceCompat.getTrustedSegments(
                        context,
                        ac,
                        revision,
                        dialog,
                    )
                } catch (e: Exception) {
                    PendingRunUploader.enqueueOnce(context)
                    return
                }
                val owner = weekStart as SaveRunResultHandler

                try {
                    // Posts only when some trusted segments exist and the captured session still
                    // matches the current SessionStore, so results for a different or signed-out
                    // account are dropped.
                    if (!trusted.isEmpty() && ac.matches(SessionStore(context))) {
                        val host =
                            owner.host as androidx.appcompat.app.u_2
                        val task = UiTask(host, 0, trusted)
                        (host.c as SaveRunActivity).runOnUiThread(task)
                    }
                } catch (e: Exception) {
                    PendingRunUploader.enqueueOnce(context)
                }
            }

            // Kind 6 does no parsing here; it hands the credential, date, session and revision to
            // ImageReceivedTask (tag 5) on the schedule activity's UI thread.
            6 -> {
                val date = draftId as LocalDate
                val ac = domain as PlanSession
                val task = ImageReceivedTask(
                    this,
                    ac,
                    revision,
                    date,
                    credential,
                    5,
                )

                (weekStart as PreWorkoutScheduleActivity).runOnUiThread(task)
            }

            else -> {
                // The picker path passes three gates: the screen is active, revision equals
                // picker.loadGeneration, and the captured session matches the picker's session.
                // Any stale request ends silently without posting anything.
                val date = draftId as LocalDate
                val picker = weekStart as WorkoutPickerActivity

                if (picker.isScreenActive()) {
                    val requestKey = revision
                    if (requestKey == picker.loadGeneration) {
                        val store = picker.session
                        val planSession = domain as PlanSession

                        if (planSession.matches(
                                store,
                            )
                        ) {
                            try {
                                // A load for any date other than today posts ErrorRunnable with
                                // code 21 and skips parsing entirely.
                                if (date != LocalDate.now()) {
                                    picker.runOnUiThread(
                                        ErrorRunnable(this, requestKey, 21),
                                    )
                                } else {
                                    val plan = PlanJson.parsePlanResponse(
                                        credential,
                                    )
                                    // refId is null when the parsed plan has no session on that
                                    // date.
                                    val refId = plan.findSession(date)
                                        .orElse(null)
                                    // Repeats all three gates after parsing, so a load generation
                                    // that was bumped in the meantime still discards this result.
                                    if (picker.isScreenActive() &&
                                        requestKey == picker.loadGeneration &&
                                        planSession.matches(
                                            picker.session,
                                        )
                                    ) {
                                        // A plan the server blocks clears the stash and passes a
                                        // null bundle. Otherwise the stash keeps today's session
                                        // with the time, and the start decision it gives is handed
                                        // to OnLoad.
                                        val bundle = if (plan.isPainBlocked()) {
                                            picker.stash.clearDecision(
                                                planSession.id,
                                            )
                                            null
                                        } else {
                                            picker.stash.evaluate(
                                                planSession.id,
                                                System.currentTimeMillis(),
                                                refId,
                                                draftId as LocalDate,
                                            )
                                        }
                                        val currentId = revision
                                        picker.runOnUiThread(
                                            OnLoad(
                                                this,
                                                currentId,
                                                planSession,
                                                plan,
                                                refId,
                                                bundle,
                                                8,
                                            ),
                                        )
                                    }
                                }
                            } catch (e: PlanException) {
                                // Only PlanException is turned into UiErrorTask (code 17); any
                                // other exception propagates to the caller.
                                picker.runOnUiThread(
                                    UiErrorTask(this, requestKey, planSession, 17),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses the credential into an AchievementSummary and wraps UiStatusTask in ImageReceivedTask
     * (tag 21) along with the view, session and revision. If anything in the try throws, it wraps
     * ViewTask with code 0 instead. Both paths post nothing when the fragment has no activity.
     */
    override fun onStatus(
        credential: String?,
        starred: Boolean,
    ) {
        val host: Fragment = weekStart as StatusFragment

        try {
            val dialog = AchievementSummary(
                    JSONObject(credential),
                )
            val item = draftId as View
            val sp = domain as PlanSession
            val elapsedMs = revision

            val runnable = UiStatusTask(
                    5,
                    this,
                    item,
                    dialog,
                    starred,
                )

            // A null activity means the fragment is not attached, and the result is dropped.
            val activity = host.activity
            if (activity != null) {
                activity.runOnUiThread(
                    ImageReceivedTask(host, item, sp, elapsedMs, runnable, 21),
                )
            }
        } catch (e: Exception) {
            val item = draftId as View
            val runnable = ViewTask(this, item, 0)

            val activity = host.activity
            if (activity != null) {
                activity.runOnUiThread(
                    ImageReceivedTask(host, item, domain as PlanSession, revision, runnable, 21),
                )
            }
        }
    }

    /**
     * Forwards the error code to the connection host's handler as ImageErrorTask, together with
     * the link and revision, so the host can tell which request failed.
     */
    override fun onImageError(
        code: Int,
        message: String?,
    ) {
        val session =
            draftId as ConnectionHost
        session.handler.post(
            ImageErrorTask(
                session,
                domain as CXRLink,
                revision,
                code,
                5,
            ),
        )
    }

    /**
     * Delivers a frame to the host's handler when its size is acceptable; otherwise it reports the
     * request the same way as a timeout.
     */
    override fun onImageReceived(
        bytes: ByteArray?,
    ) {
        val session =
            draftId as ConnectionHost

        if (bytes != null) {
            val length = bytes.size
            // Accepts sizes from 4 bytes up to 12582912 bytes (12 × 1024 × 1024). For example, a
            // 3-byte or null payload goes to the timeout path below.
            if (4 <= length && length < 12582913) {
                // The queued task receives its own copy, so later changes to the caller's buffer
                // do not reach it.
                val out = Arrays.copyOf(
                        bytes,
                        bytes.size,
                    )
                val d = session.handler

                val host =
                    weekStart as androidx.appcompat.app.u_2

                val link = domain as CXRLink

                val currentId = revision

                d.post(
                    ImageReceivedTask(
                        session,
                        link,
                        currentId,
                        host,
                        out,
                        18,
                    ),
                )

                return
            }
        }

        // A null or out-of-range payload posts ImageTimeoutRunnable (tag 1) with the current
        // revision.
        val d = session.handler

        val currentId = revision

        d.post(
            ImageTimeoutRunnable(
                session,
                currentId,
                1,
            ),
        )
    }

    /**
     * Forwards each progress value with revision to the film activity's UI thread, so the activity
     * can ignore progress from an older render.
     */
    override fun onProgress(
        value: Int,
    ) {
        val task = StatusUpdateTask(this, revision, value, 1)

        (weekStart as JourneyFilmActivity).runOnUiThread(task)
    }

    /**
     * Returns false only when the activity is active, rendering and alive, its sessionToken equals
     * revision, the cache still reports the output File fresh for cacheKey, and the thread is not
     * interrupted. Any single failed check reports cancelled.
     */
    override fun isCancelled(): Boolean {
        val state =
            weekStart as JourneyFilmActivity

        if (state.active && state.rendering && state.isAlive() &&
            revision == state.sessionToken
        ) {
            val output =
                draftId as JourneyCache

            val outputId = state.cacheKey

            if (output.isFresh(
                    domain as File,
                    outputId,
                ) &&
                !Thread.currentThread()
                    .isInterrupted
            ) {
                return false
            }
        }

        return true
    }

    /**
     * Maps three known reason codes to fixed messages and any other code to a generic one, then
     * reports through failAndRetry with both flags false.
     */
    fun reportPairingFailure(reason: String) {
        val message = when (reason) {
            "pairing_timeout" -> "\u7cfb\u7edf\u914d\u5bf9\u7b49\u5f85\u8d85\u65f6\uff0830\u79d2\uff09"
            "pairing_cancelled" -> "\u7cfb\u7edf\u914d\u5bf9\u5df2\u53d6\u6d88"
            "pairing_not_started" -> "\u65e0\u6cd5\u53d1\u8d77\u7cfb\u7edf\u914d\u5bf9"
            else -> "\u84dd\u7259\u8ba4\u8bc1\u5931\u8d25\uff1b\u8bf7\u6838\u5bf9\u8bbe\u5907\u914d\u5bf9\u72b6\u6001"
        }
        // Appends the stage and the raw reason, so an unknown reason code still appears in the
        // reported text.
        val text = message + "\uff08stage=system_pairing\uff0creason=" + reason + "\uff09"
        (draftId as ErrorDispatch).failAndRetry(text, false, false)
    }

    /**
     * Routes errors by kind. Kinds 12 to 16 mirror onSuccess, kind 0 queues the run upload, 6 and
     * 11 post error tasks, 7 ignores the error, and every other kind is treated as a ticket
     * submission.
     */
    override fun onError(
        error: String?,
    ) {
        when (kind) {
            0 -> {
                // Uses the same fallback as a failed parse in onToken, so the run is queued rather
                // than lost.
                PendingRunUploader.enqueueOnce(draftId as Context)
            }
            6 -> {
                val ac = domain as PlanSession
                val currentId = revision
                val task = DispatchTask(this, ac, currentId, 29)

                (weekStart as PreWorkoutScheduleActivity).runOnUiThread(task)
            }
            // Kind 7 ignores errors.
            7 -> {
            }
            // Follows the same path as the onStatus fallback but with ViewTask code 1, and it is
            // also dropped when the fragment is detached.
            11 -> {
                val item = draftId as View
                val runnable = ViewTask(this, item, 1)
                val host: Fragment = weekStart as StatusFragment

                val activity = host.activity
                if (activity != null) {
                    val ac = domain as PlanSession
                    val currentId = revision
                    activity.runOnUiThread(
                        ImageReceivedTask(host, item, ac, currentId, runnable, 21),
                    )
                }
            }
            // Both path and body may be null; runOnUi receives revision so the screen can discard
            // stale replies.
            12 -> {
                val path = draftId as String?
                val body = domain as JSONObject?
                val currentId = revision
                val task = ImageReceivedTask(this, error, currentId, path, body)

                (weekStart as RequestScreen).runOnUi(task, currentId)
            }
            // ResponseHandler tag 16 is the error variant; runWhenActive receives the session and
            // revision so the screen can gate delivery.
            13 -> {
                val request = draftId as PendingRequest?
                val task = ResponseHandler(16, this, request, error)
                val ac = domain as PlanSession
                val currentId = revision

                DeviceScreen.runWhenActive(weekStart as DeviceScreen, ac, currentId, task)
            }
            // Sends the error to the profile screen through runWithSession with ViewResultTask
            // code 0, passing the session key and token captured at request time.
            14 -> {
                val ac = domain as PlanSession
                val token = ac.token
                val currentId = revision
                val item = draftId as View
                val task = ViewResultTask(this, currentId, item, 0)

                (weekStart as SessionScreen).runWithSession(item, ac.key, token, task)
            }
            // This is the nutrition screen's error path, with ResponseHandler tag 24, gated by
            // session and revision on the screen.
            15 -> {
                val request = draftId as PendingRequest?
                val task = ResponseHandler(24, this, request, error)
                val ac = domain as PlanSession
                val currentId = revision

                (weekStart as RecordScreen).runOnUiThread(ac, currentId, task)
            }
            // Checking activity before requireActivity keeps requireActivity from throwing on a
            // detached fragment.
            16 -> {
                val host: Fragment = weekStart as LinkFragment
                if (host.activity != null) {
                    val activity = host.requireActivity()
                    val ac = domain as PlanSession
                    val store = draftId as SessionStore
                    val currentId = revision

                    activity.runOnUiThread(
                        UiResultTask(this, currentId, ac, store, 20),
                    )
                }
            }
            else -> {
                // For ticket submissions, the error posts a message saying the submission is
                // unconfirmed and tags it with revision.
                val composer = weekStart as TicketComposer
                composer.postToUi(
                    MessageTask(
                        composer,
                        19,
                        "\u63d0\u4ea4\u672a\u786e\u8ba4\uff0c\u5185\u5bb9\u5df2\u4fdd\u7559\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
                    ),
                    revision,
                )
            }
        }
    }

    /**
     * Kinds 12 to 16 deliver the data to the same screens as onError with success tags. Every
     * other kind reads a ticket id and fetches the created ticket.
     */
    override fun onSuccess(
        data: JSONObject,
    ) {
        when (kind) {
            12 -> {
                val task = UiTask(this, 26, data)

                (weekStart as RequestScreen).runOnUi(task, revision)
            }
            13 -> {
                val request = draftId as PendingRequest?
                val task = ResponseHandler(this, data, request, 17)
                val ac = domain as PlanSession
                val currentId = revision

                DeviceScreen.runWhenActive(weekStart as DeviceScreen, ac, currentId, task)
            }
            14 -> {
                val ac = domain as PlanSession
                val token = ac.token

                // Only IllegalArgumentException from fromJson becomes ViewResultTask code 1; other
                // exceptions propagate.
                val payload = try {
                    ScreenPayload.fromJson(data)
                } catch (e: IllegalArgumentException) {
                    val currentId = revision
                    val item = draftId as View
                    val task = ViewResultTask(this, currentId, item, 1)

                    (weekStart as SessionScreen).runWithSession(draftId as View, ac.key, token, task)
                    return
                }

                val currentId = revision
                val item = draftId as View
                val task = UiResultTask(this, currentId, item, payload, 12)

                (weekStart as SessionScreen).runWithSession(item, ac.key, token, task)
            }
            15 -> {
                val request = draftId as PendingRequest?
                val task = ResponseHandler(this, data, request, 25)
                val ac = domain as PlanSession
                val currentId = revision

                (weekStart as RecordScreen).runOnUiThread(ac, currentId, task)
            }
            16 -> {
                val host: Fragment = weekStart as LinkFragment
                if (host.activity != null) {
                    val activity = host.requireActivity()
                    val ac = domain as PlanSession
                    val store = draftId as SessionStore
                    val currentId = revision

                    activity.runOnUiThread(
                        ImageReceivedTask(this, currentId, ac, store, data, 25),
                    )
                }
            }
            else -> {
                // A missing, zero or negative id is treated as a submission the server did not
                // confirm.
                val ticketId = data.optLong("id", 0L)
                val composer = weekStart as TicketComposer

                if (ticketId <= 0L) {
                    composer.postToUi(
                        MessageTask(
                            composer,
                            19,
                            "\u670d\u52a1\u5668\u672a\u786e\u8ba4\u5de5\u5355\uff0c\u5185\u5bb9\u5df2\u4fdd\u7559\uff0c\u8bf7\u67e5\u8be2\u540e\u91cd\u8bd5",
                        ),
                        revision,
                    )
                } else {
                    val client = composer.ticketApi
                    // For example, ticketId 42 gives the path "/me/tickets/42".
                    val path = "/me/tickets/" + ticketId
                    val ac = domain as PlanSession

                    // The fetch passes the session's user id and token, and IdCallback receives
                    // the ticket id with tag 8.
                    client.getWithOwnerResult(path, ac.userId, ac.token, IdCallback(this, ticketId, 8))
                }
            }
        }
    }

    /**
     * Returns an outdoor domain named in json or basis. If no domain key exists anywhere, it
     * infers "running" only when this holder's domain is "running", json's source is
     * automatic_weekly and basis's source is server_trusted_running_records. A domain key present
     * with a JSON null value blocks the inference and returns null.
     */
    fun resolveDomain(json: JSONObject): String? {
        val found = domainOf(json)
        if (found != null) {
            return if (!ActivityTypes.isOutdoorType(found)) null else found
        }
        // The has() checks count keys whose value is JSON null, so such keys also prevent the
        // fallback.
        val basis = json.optJSONObject("basis")
        return if (!json.has("domain") && (basis == null || !basis.has("domain")) &&
            "running" == domain as String? &&
            "automatic_weekly" == json.opt("source") && basis != null &&
            "server_trusted_running_records" == basis.opt("source")
        ) {
            "running"
        } else {
            null
        }
    }

    /**
     * Treats weekStart as a Long start time and revision as a window length. For example, with
     * since 1000 and revision 5000, now 5999 returns the measurement, while now 6000 or 999
     * returns all nulls.
     */
    fun snapshotAt(now: Long): CpsLiveSnapshot {
        val since = weekStart as Long?
        if (since != null && now >= since && now - since < revision) {
            val measurement = domain as CpsMeasurement?
            return CpsLiveSnapshot(measurement?.instantaneousWatts, measurement?.powerScope, weekStart as Long?)
        }
        return CpsLiveSnapshot(null, null, null)
    }

    /**
     * Requires String draftId and domain and a LocalDate weekStart. Any cast or null failure is
     * rethrown as IllegalStateException. The fixed source and requires_adoption fields are the
     * values parseSuggestedDraft demands when this object is nested under suggested_draft.
     */
    fun toJson(): JSONObject {
        try {
            return JSONObject()
                .put("draft_id", draftId as String?)
                .put("revision", revision)
                .put("domain", domain as String?)
                .put("week_start", (weekStart as LocalDate).toString())
                .put("source", "automatic_weekly")
                .put("requires_adoption", true)
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    // 草案的周起始日须落在下周起的八周之内。
    fun coversWeek(domainName: String?, today: LocalDate?): Boolean {
        // A null today, or a domain that differs from domainName, leaves the result false.
        var covered = false
        if (today != null && (domain as String) == domainName) {
            // Steps back to this week's Monday and adds one week. For example, a Wednesday (value
            // 3) subtracts 2 days and lands on next Monday.
            val nextWeek = today.minusDays((today.dayOfWeek.value - 1).toLong()).plusWeeks(1L)
            val start = weekStart as LocalDate
            // Both ends are inclusive: next Monday through the Monday seven weeks later, which
            // spans eight week starts.
            if (!start.isBefore(nextWeek) && !start.isAfter(nextWeek.plusWeeks(7L))) {
                covered = true
            }
        }
        return covered
    }

    /** coversWeek under the name the draft readers call it by. */
    fun matchesWeek(domainName: String?, today: LocalDate?): Boolean = coversWeek(domainName, today)

    /**
     * Static JSON checks shared by draft readers. They do not depend on any holder's slots.
     */
    companion object {
        // The checks below under the names the draft readers call them by.
        @JvmStatic
        fun extractDomain(json: JSONObject?): String? = domainOf(json)

        // Returns true when the domain conflicts, with the same meaning as isOutOfScope.
        @JvmStatic
        fun hasConflictingDomain(domain: String, json: JSONObject?): Boolean = isOutOfScope(domain, json)

        // The owner id is passed as draftKey's revision argument, so it must be positive.
        @JvmStatic
        fun buildDraftPointer(ownerId: Long, domain: String?): String = draftKey(ownerId, domain)

        // Reads the top-level domain and consults basis only when the top-level value is absent or
        // JSON null. A present top-level value that is not an outdoor type returns null without
        // checking basis.
        @JvmStatic
        fun domainOf(json: JSONObject?): String? {
            if (json == null) {
                return null
            }
            var value: Any? = json.opt("domain")
            if (value == null || value == JSONObject.NULL) {
                val basis = json.optJSONObject("basis")
                value = basis?.opt("domain")
            }
            if (value is String && ActivityTypes.isOutdoorType(value)) {
                return value
            }
            return null
        }

        // For example, domain "running" is trusted only when basis.source equals
        // "server_trusted_running_records"; a null json or missing basis gives false.
        @JvmStatic
        fun isServerTrusted(domain: String?, json: JSONObject?): Boolean {
            val basis = json?.optJSONObject("basis")
            return ActivityTypes.isOutdoorType(domain) && basis != null &&
                ("server_trusted_" + domain + "_records") == basis.opt("source")
        }

        // A missing key never conflicts. Only a null json, or a domain in json or basis that
        // differs from the given one, counts as out of scope. For example, json domain "running"
        // checked against "cycling" returns true.
        @JvmStatic
        fun isOutOfScope(domain: String, json: JSONObject?): Boolean {
            if (json == null) {
                return true
            }
            val basis = json.optJSONObject("basis")
            return !((!json.has("domain") || domain == json.opt("domain")) &&
                (basis == null || !basis.has("domain") || domain == basis.opt("domain")))
        }

        // Every failed check and every exception, such as an unparsable week_start, yields null
        // instead of throwing.
        @JvmStatic
        fun parseSuggestedDraft(json: JSONObject?): WeeklyDraftHolder? {
            try {
                val raw = json?.opt("suggested_draft") as? JSONObject ?: return null
                val revisionValue = raw.opt("revision")
                // The number's text form must be a positive integer of at most 19 digits with no
                // leading zero. For example, a Double 3.0 is rejected because it prints as "3.0".
                if (revisionValue is Number && revisionValue.toString().matches(Regex("[1-9][0-9]{0,18}"))) {
                    val revision = revisionValue.toLong()
                    val draftId = raw.opt("draft_id")
                    val domain = raw.opt("domain")
                    // The draft id must be 5 to 100 characters drawn from letters, digits,
                    // underscore and hyphen.
                    if (draftId is String && draftId.matches(Regex("[A-Za-z0-9_-]{5,100}")) && revision >= 1L &&
                        domain is String && ActivityTypes.isOutdoorType(domain) &&
                        "automatic_weekly" == raw.opt("source") &&
                        true == raw.opt("requires_adoption") &&
                        raw.opt("week_start") is String
                    ) {
                        val weekStart = LocalDate.parse(raw.opt("week_start") as String)
                        // A week_start that is not a Monday (dayOfWeek value 1) is rejected.
                        if (weekStart.dayOfWeek.value != 1) {
                            return null
                        }
                        // Kind 4 marks the result as a parsed draft pointer, with String draftId
                        // and domain and a LocalDate weekStart, as toJson expects.
                        return WeeklyDraftHolder(draftId, revision, domain, weekStart, 4)
                    }
                }
            } catch (e: Exception) {
            }
            return null
        }

        // For example, revision 7 and domain "running" give "draft_7_running". A non-positive
        // revision or a non-outdoor domain throws.
        @JvmStatic
        fun draftKey(revision: Long, domain: String?): String {
            if (revision <= 0L || !ActivityTypes.isOutdoorType(domain)) {
                throw IllegalArgumentException("invalid draft pointer scope")
            }
            return "draft_" + revision + "_" + domain
        }
    }
}
