/*
 * Shows one recorded run after it ends or when it is opened from history, and lets the user edit
 * its note, upload it, share it and check in to the post-run coach. onCreate binds the views and
 * listeners and settles ownerNamespace, then calls loadRun, whose off-main-thread reads end in
 * callbacks that fill `run` and `locationPoints`. The bind methods, the upload step, the post-run
 * sheet, the coach card and the share launch all read those two fields. Many paths re-check
 * isSessionActive, and counters such as loadSequence, loadGeneration, requestCounter and
 * stateVersion are bumped and handed to the callbacks they start, so a late result can be compared
 * with the current value. RunStats, at the end, turns a RunEntity into the distance and elevation
 * summary text.
 */
package com.example.relay_apk.ui

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.l_2
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.run.RunRecordingService
import com.example.relay_apk.sync.PendingRunUploader
import com.example.relay_apk.ui.widget.RouteMapView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.example.relay_apk.ui.ActionRunnable
import app.plan.RunSession
import app.dispatch.ActionDispatcher
import app.ble2.RunGrowthCallback
import com.example.relay_apk.ui.DispatchingClickListener
import app.device.HudSessionManager
import app.device.SessionTracker
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.onboarding.OnboardingDrafts
import app.relay.support.RelayHelpers
import app.session.Account
import app.session.AgentSessionManager
import app.session.CoachApiClient
import session.ResponseCallback
import app.session.SessionManager
import app.achievements.AchievementBadge
import app.achievements.AppSupport
import training.TrackingSample
import app.workout.ActivityCatalog
import app.workout.ActivityTypes
import app.workout.CoachHelpers
import app.workout.WorkoutAppointments
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class SaveRunActivity : l_2() {
    /**
     * Written in onSaveInstanceState and restored in onCreate, so a recreated screen does not
     * offer the post-run sheet again. maybeShowPostRunDialog does nothing while it is set, and
     * maybeShowBackgroundLocationDialog waits for it whenever shouldShowPostRun is true.
     */
    @JvmField var postRunConsumed = false
    /**
     * True from onResume until onPause or onDestroy. It gates the post-run sheet, the badge sheet,
     * the coach refresh, the automatic poster launch and resuming the preview map.
     */
    @JvmField var resumed = false
    /**
     * Restored the same way as postRunConsumed; refreshReport sets it before calling openShare, so
     * the invite poster opens at most once per screen, even across recreation.
     */
    @JvmField var invitePosterConsumed = false
    /**
     * Cleared by resetCoachState. updateCoachCard reads it only while isCoachReady holds, and uses
     * its flag and count for the status line and its target as a fallback for the progress.
     */
    @JvmField var rewardResult: RunGrowthCallback? = null
    /**
     * Set in onSaveInstanceState and cleared at the start of onResume; while it is set,
     * refreshReport does not start the share activity on its own.
     */
    @JvmField var instanceStateSaved = false
    /**
     * Each resetCoachState and each type-2 agent event bumps it. A coach request captures the
     * value when it starts, and isCoachRequestCurrent accepts the result only if the value has not
     * moved since.
     */
    @JvmField var requestCounter = 0
    /**
     * loadRun pre-increments it and passes the new value to every callback of that load.
     */
    @JvmField var loadSequence = 0L
    @JvmField var pendingJob: okhttp3.Call? = null
    /**
     * Set by bindHeader after the first successful bind. From then on loadRun no longer swaps the
     * content for the loading panel, so a reload keeps the current content on screen.
     */
    @JvmField var dataLoaded = false
    /**
     * The wrapper view that refreshReport inserts for a game result. It is removed from its parent
     * and rebuilt whenever the result's JSON changes.
     */
    @JvmField var reportLayout: LinearLayout? = null
    /**
     * The retry view in the coach card is visible only while this is true and the coach is ready;
     * resetCoachState clears it.
     */
    @JvmField var showRewardButton = false
    /**
     * The JSON text of the last game result that refreshReport rendered, or null for none.
     * Comparing it with the new text avoids rebuilding an unchanged report.
     */
    @JvmField var lastReportKey: String? = null
    /**
     * Assigned in onCreate before any observer or callback can read it.
     */
    lateinit var viewModel: SessionViewModel
    /**
     * Opened by refreshReport for one game-result key. closeRouteReader closes it and also clears
     * lastOverlayKey, so the next refresh opens a fresh reader even for the same result.
     */
    private var routeOverlayReader: SessionTracker? = null
    /**
     * Set by type-2 and type-3 agent events and cleared by types 4 and 5; updateCoachCard prefers
     * it over rewardResult's target.
     */
    @JvmField var xpProgress: GrowthState? = null
    @JvmField var lastOverlayKey: String? = null
    /**
     * Cleared on pause and by a type-5 event. While it is set and the coach is ready,
     * updateCoachCard disables the check-in button.
     */
    @JvmField var rewardPending = false
    @JvmField var workoutName: String? = null
    /**
     * Gates maybeShowBackgroundLocationDialog and the fifth step that onResume posts on the title
     * view.
     */
    @JvmField var postRunPromptsEnabled = false
    lateinit var titleView: TextView
    lateinit var contentLayout: LinearLayout
    @JvmField var alertDialog: AlertDialog? = null
    lateinit var noteEditText: EditText
    /**
     * Non-null only while a glasses session for the stretch guide is running. sendStretchCoachText
     * and refreshStageTitles do nothing without it.
     */
    @JvmField var stretchSessionId: String? = null
    lateinit var noteStatusView: TextView
    /**
     * Set together with stretchSessionId and cleared with it whenever no glasses session could be
     * started.
     */
    @JvmField var coachOwnerKey: String? = null
    lateinit var saveNoteButton: MaterialButton
    /**
     * Index of the current stretch stage. It must stay within 0..3 because it indexes
     * STAGE_TITLE_IDS and STAGE_DETAIL_IDS, and maybeShowStretchDialog resets it to 0.
     */
    @JvmField var stretchIndex = 0
    lateinit var shareButton: MaterialButton
    @JvmField var posterButton: MaterialButton? = null
    /**
     * Makes updateSyncBanner call startCoach once per agentRunId. It is reset whenever
     * ensureAgentTask replaces the task and whenever onResume drops it.
     */
    @JvmField var agentStarted = false
    lateinit var actionButtonA: MaterialButton
    lateinit var actionButtonB: MaterialButton
    lateinit var primaryButtonGroup: MaterialButtonToggleGroup
    lateinit var secondaryButtonGroup: MaterialButtonToggleGroup
    lateinit var tertiaryButtonGroup: MaterialButtonToggleGroup
    /**
     * Read from the "local_run_id" extra, with 0 when the extra is absent. Loaded rows, points and
     * splits are compared against it.
     */
    @JvmField var localRunId = 0L
    /**
     * loadTagline pre-increments it for each RunRouteLoader it queues, and onDestroy bumps it once
     * more.
     */
    @JvmField var loadGeneration = 0
    lateinit var session: SessionManager
    lateinit var api: CoachApiClient
    /** The same client under the name the run upload step (ActionRunnable kind 20) reads. */
    lateinit var apiClient: CoachApiClient
    @JvmField var userId = 0L
    /**
     * Both this and coachEntitlements are taken from the session in onCreate. This one gates the
     * review agent task; the next one gates the coach card. Each is checked with matches(session)
     * and ownsNamespace before use.
     */
    @JvmField var entitlements: Account? = null
    @JvmField var coachEntitlements: Account? = null
    /**
     * Created by ensureAgentTask for the server run in agentRunId. It is cancelled and replaced
     * when that id changes, when onResume re-enters and in onDestroy.
     */
    @JvmField var agentTask: RunSession? = null
    @JvmField var agentRunId = 0L
    /**
     * False on the first onResume, so the reload branch there runs only when the screen comes
     * back.
     */
    @JvmField var resumedOnce = false
    /**
     * Pre-incremented before the onResume reload and handed to its RunSaveCallback; onDestroy
     * bumps it as well.
     */
    @JvmField var stateVersion = 0
    /**
     * Either "legacy:unclaimed", when the intent asked for it, or the namespace of the current
     * session. onCreate finishes the screen when the two disagree.
     */
    lateinit var ownerNamespace: String
    @JvmField var sessionPrefs: SharedPreferences? = null
    /**
     * Null until a load callback fills it; most bind methods return early while it is null.
     */
    @JvmField var run: RunEntity? = null
    @JvmField var locationPoints: List<LocationPointEntity>? = null
    @JvmField var badgesDialog: BottomSheetDialog? = null
    @JvmField var postRunDialog: BottomSheetDialog? = null
    /**
     * Read once by showBadgesDialog, which sets it to null before it builds the sheet.
     */
    @JvmField var pendingBadges: List<AchievementBadge>? = null
    /**
     * A single thread, so the RunRouteLoader tasks run one after another in the order they were
     * queued. It is shut down in onDestroy.
     */
    @JvmField val dbExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Registered on the "fpsr_session" preferences in onCreate and unregistered in onDestroy.
     */
    @JvmField val prefsListener = PrefsChangeListener(10, this)
    /**
     * True while the newbie task of kind "run" is not done; it is forced to false for a legacy
     * unclaimed run.
     */
    @JvmField var showPrefs = false
    /**
     * Once set, maybeUploadRun returns at once. It is set when the upload is queued, and also when
     * the run can never be uploaded (guest, deleted, not a user namespace, already on the server).
     */
    @JvmField var uploadEnqueued = false
    /**
     * capabilityRequested stops the capabilities request from being sent a second time.
     * maybeUploadRun keeps returning until capabilitiesResolved becomes true.
     */
    @JvmField var capabilityRequested = false
    @JvmField var capabilitiesResolved = false
    /**
     * Set by bindHeader. maybeUploadRun, the post-run sheet, the split stats and isShareable all
     * require it.
     */
    @JvmField var runLoaded = false
    /**
     * While true, the note controls and the share button are disabled, isShareable is false and
     * refreshUploadStatus does nothing.
     */
    @JvmField var saving = false
    /**
     * -1 means no request is waiting. onRequestPermissionsResult reads the three values and resets
     * them before it acts. pendingPermTs is compared with userId there, so it holds the user id at
     * the time of the request.
     */
    @JvmField var pendingPermX = -1
    @JvmField var pendingPermY = -1
    @JvmField var pendingPermTs = -1L
    /**
     * Shown in the coach card whenever there is no reward result; resetCoachState and refreshCoach
     * overwrite it.
     */
    @JvmField var statusText = ""
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /** The same handler under the name the upload-status poll (DeferredTask kind 22) reads. */
    val handler: Handler get() = mainHandler
    /** The dialog showing the upload of this run while it is under way, when one is open. */
    @JvmField var uploadDialog: android.app.Dialog? = null
    /**
     * Sends the current stretch stage to the glasses when run; onDestroy removes any pending post
     * of it from mainHandler.
     */
    @JvmField val refreshRunnable = Runnable { sendStretchCoachText() }

    /** Tells how the post-run check-in went (sending, saved, retry). */
    lateinit var checkinStatusView: TextView

    /** Set when the shown run turned out to be missing on the server. */
    @JvmField var serverRunMissing = false

    // ---- what the saved-run binding (ResultTask kind 27) reads ----

    /** The distance, elevation and reliability summary of the run. */
    lateinit var summaryText: TextView
    /** The label of the run's workout type (e.g. 间歇跑), null for a free run. */
    @JvmField var workoutLabel: String? = null
    /** Cleared for a sport that is never uploaded, or a record opened from history: no upload is queued. */
    var uploadable = true
        set(value) {
            // Turning uploads off also sets uploadEnqueued, so maybeUploadRun stops at its first
            // check. Setting the property back to true does not clear uploadEnqueued again.
            field = value
            if (!value) uploadEnqueued = true
        }
    /** The run's route is drawn on this screen. */
    @JvmField var showMap = true
    /** The metric tiles are bound to the loaded run. */
    @JvmField var detailsBound = false

    /** The screen edits the run only for the account that owns it, while it is shown. */
    fun isEditable(): Boolean = isSessionActive()

    /** A line under the summary: why the run cannot be shown or saved. */
    fun showHint(text: String) {
        val hint = findViewById<TextView>(com.example.relay_apk.R.id.save_run_hint)
        hint.text = text
        hint.visibility = View.VISIBLE
    }

    /** The loaded run replaces the loading panel; the devices line and the sync banner follow it. */
    fun bindHeader() {
        val current = run ?: return
        runLoaded = true
        dataLoaded = true
        // The reverse of showLoadError: the content scroll view (which refreshReport also uses as
        // the report's parent) is shown and the loading panel is hidden.
        findViewById<View>(2131231923).visibility = View.VISIBLE
        findViewById<View>(2131231891).visibility = View.GONE
        updateDeviceInfo()
        updateSyncBanner(current)
    }

    /** The record's name, else the workout's, else the sport's. */
    fun refreshTitle() {
        val current = run ?: return
        val recordName = current.recordName
        val name = workoutName
        // A record name counts only if it is not blank after trimming, while workoutName only has
        // to be non-empty. For example, a record name of "  " with workout "Tempo" gives "Tempo",
        // and with neither set the title is the sport label.
        titleView.text = if (recordName != null && recordName.trim().isNotEmpty()) recordName
            else if (name != null && name.isNotEmpty()) name
            else RunShareHelper.sportLabel(this, current.sportType)
    }

    /** The sport's own card: the virtual pacer of a run. */
    fun bindSportOptions() {
        // The pacer card also reads locationPoints, so calling this before the points have loaded
        // shows the no-evidence text.
        run?.let { updateVirtualPacerCard(it) }
    }

    /** Saving (the note, the check-in controls) is open only for an ended run. */
    fun setSaveEnabled(enabled: Boolean) {
        saveNoteButton.isEnabled = enabled
        setControlsEnabled(enabled)
    }

    /** The sport has metrics this screen can show. */
    fun supportsMetrics(): Boolean {
        val current = run
        return current != null && ActivityTypes.supportedTypes.contains(current.sportType)
    }

    /** Texts come from the string resources outside Chinese; in Chinese the sport texts are used. */
    fun useResourceStrings(): Boolean = isNotChinese()

    /**
     * formatDistance and formatMetric are the same conversion under two names.
     */
    fun formatDistance(meters: Double?): String = formatNullableDouble(meters)

    fun formatMetric(meters: Double?): String = formatNullableDouble(meters)

    /** The indoor game's report, the screen's chart of an indoor run. */
    fun refreshCharts() = refreshReport()

    /** The photos taken on the run and the share tagline. */
    fun bindPhotos() = loadTagline()

    /** The kilometre splits of the run. */
    fun bindSplits(entity: RunEntity) {
        // Only the entity this screen shows rebuilds the split stats; a callback for any other
        // local id is ignored.
        if (entity.localId == localRunId) updateRouteStats()
    }

    /** The upload of the finished run, and the achievements it earned once it is on the server. */
    fun bindFooter() {
        maybeUploadRun()
        requestAchievements()
    }

    /** Asked once per screen, for a run on the server: the badges it earned (WeeklyDraftHolder kind 0). */
    @JvmField var achievementsRequested = false

    fun requestAchievements() {
        val current = run ?: return
        val serverId = current.serverId ?: return
        val account = Account.from(session) ?: return
        // A null serverId or account has already returned above. The flag is set before the
        // request goes out, so a second call made while the first is still in flight sends
        // nothing.
        if (achievementsRequested || serverId <= 0L || !uploadable || !isSessionActive()) return
        achievementsRequested = true
        api.get("/me/achievements", account.userId, account.token,
            app.achievements.WeeklyDraftHolder(applicationContext, account, serverId, SaveRunResultHandler(androidx.appcompat.app.u_2(this, 0, null))))
    }

    /** Shows the current stretch stage again in the open stretch dialog. */
    fun refreshStageTitles() {
        val dialog = alertDialog
        // Rebuilds the message from stretchIndex only when a glasses session exists and the dialog
        // is showing.
        if (dialog != null && dialog.isShowing && stretchSessionId != null) dialog.setMessage(buildStretchMessage())
    }

    fun resetCoachState(status: String) {
        // Bumping the counter makes every earlier coach request id stale for
        // isCoachRequestCurrent, even if its network call has already finished.
        requestCounter++
        pendingJob?.cancel()
        pendingJob = null
        rewardResult = null
        statusText = status
        showRewardButton = false
        updateCoachCard()
    }

    fun closeRouteReader() {
        // Clearing lastOverlayKey together with the reader lets refreshReport open a new reader
        // for the same result key later.
        routeOverlayReader?.close()
        routeOverlayReader = null
        lastOverlayKey = null
    }

    fun copyText(view: View, targetId: Int, sourceId: Int) {
        // Copies the text once, so the target view does not follow later changes to the activity's
        // view.
        view.findViewById<TextView>(targetId).text = findViewById<TextView>(sourceId).text
    }

    fun dpToPx(value: Float): Int {
        // Rounds to the nearest pixel; for example, 16dp at a density of 2.75 gives
        // Math.round(44.0) = 44.
        return Math.round(value * resources.displayMetrics.density)
    }

    fun retryPendingExport(x: Int, y: Int) {
        if (!isSessionActive()) {
            return
        }
        // The prompt is cleared and the run state reconciled as granted before the pending values
        // are reset. The toast then formats x and y into the message string.
        CoachHelpers.clearPrompt(this)
        CoachHelpers.reconcileRunState(this, x, y, true)
        pendingPermX = -1
        pendingPermY = -1
        pendingPermTs = -1L
        Toast.makeText(this, String.format(Locale.getDefault(), getString(2131824062), x, y), Toast.LENGTH_LONG)
            .show()
    }

    fun isRowing(): Boolean {
        val entry = run
        return entry != null && "rowing" == entry.sportType
    }

    fun isCoachReady(): Boolean {
        if (isSessionActive()) {
            val account = coachEntitlements
            if (account != null && account.matches(session) && account.ownsNamespace(ownerNamespace)) {
                return true
            }
        }
        return false
    }

    /**
     * A coach result counts only if no reset happened since it started, the screen is resumed, the
     * post-run sheet is still showing and the coach is ready. For example, a request started with
     * id 4 is dropped once onPause has reset the counter to 5.
     */
    fun isCoachRequestCurrent(requestId: Int): Boolean {
        if (requestId == requestCounter && resumed) {
            val dialog = postRunDialog
            if (dialog != null && dialog.isShowing && isCoachReady()) {
                return true
            }
        }
        return false
    }

    fun isRunValidFor(entity: RunEntity?, startedAt: Long): Boolean {
        // Unlike isRunMatchingStart, this also rejects "server_deleted" rows, and it does not
        // require the end time to be at or after the start.
        return entity != null && entity.localId == localRunId && ownerNamespace == entity.ownerNamespace &&
            entity.startedAtEpochMs == startedAt && entity.endedAtEpochMs != null &&
            "delete_pending" != entity.syncState && "server_deleted" != entity.syncState
    }

    /**
     * A guest or local run is never synced, so deleting it removes it from this device at once
     * (DeleteRunRecordTask); the screen closes once it is gone (SaveRunCallback kind 1).
     */
    fun reloadLocations(entity: RunEntity) {
        // The namespace is captured before the launch, so the IO task works with the owner at call
        // time even if the field changes afterwards.
        val namespace = ownerNamespace
        CoroutineScope(Dispatchers.IO).launch {
            DeleteRunRecordTask(SaveRunCallback(this@SaveRunActivity, 1), this@SaveRunActivity, namespace, entity.localId, entity.startedAtEpochMs)()
        }
    }

    fun isRunning(): Boolean {
        val entry = run
        return entry != null && "running" == entry.sportType
    }

    fun isSessionActive(): Boolean {
        // A finishing or destroyed screen is never active. A legacy unclaimed run stays active
        // whatever the session is, and any other namespace is checked against a fresh
        // SessionManager on each call.
        if (!isFinishing && !isDestroyed) {
            if ("legacy:unclaimed" == ownerNamespace) {
                return true
            }
            return AppSupport.isActiveNamespace(SessionManager(this), ownerNamespace)
        }
        return false
    }

    fun loadRun() {
        // Both the handler given to RunSyncDispatcher and the IO load carry this same generation
        // value.
        val generation = ++loadSequence
        // Before the first bind, the error panel is shown in its no-message form; later loads
        // leave the shown content in place.
        if (!dataLoaded) showLoadError(null)
        // Only an unclaimed or local namespace is loaded; for any other, the panel shows the
        // message and no read starts.
        if (!AppSupport.isUnclaimedOrLocal(ownerNamespace)) {
            showLoadError(getString(2131824272))
            return
        }
        RunSyncDispatcher.deleteRun(this, localRunId, ownerNamespace, ReviewResultHandler(this, generation))
        val visibleCallback = ReviewResultHandler(this, generation)
        val expectedRunStartedAt = intent.getLongExtra("expected_run_started_at_ms", 0L)
        // With a positive expected start, the read goes through saveRunContinuation together with
        // that start; otherwise the run is read by id and namespace alone.
        if (expectedRunStartedAt > 0L) {
            val check = SaveRunArgs(this, expectedRunStartedAt, generation, visibleCallback)
            CoroutineScope(Dispatchers.IO).launch {
                saveRunContinuation(this@SaveRunActivity, check, localRunId, ownerNamespace, expectedRunStartedAt)
            }
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                loadRunListCoroutine(this@SaveRunActivity, localRunId, ownerNamespace, visibleCallback)
            }
        }
    }

    // Replaces known Chinese layout texts with localized resources when the UI language is not Chinese.
    fun translateTexts(view: View) {
        // With a Chinese UI the layout already carries these texts, so nothing is replaced.
        if (!isNotChinese()) {
            return
        }
        if (view is TextView) {
            // The whole text must equal one key exactly. Any other text maps to 0 and is left
            // unchanged, and ViewGroups are walked child by child, so the whole tree is covered.
            val textId = when (view.text.toString()) {
                "\u628a\u8fd9\u4e00\u7a0b\u5206\u4eab\u51fa\u53bb" -> 2131824240
                "\u672c\u4eba\u5b8c\u6574\u8f68\u8ff9 \u00b7 \u5206\u4eab\u9ed8\u8ba4\u9690\u85cf\u8d77\u7ec8\u70b9\u9644\u8fd1 500 \u7c73" -> 2131824321
                "\u67e5\u770b\u6210\u957f\u4e0e\u7b7e\u5230" -> 2131824301
                "\u8dd1\u540e\u62c9\u4f38 \u00b7 \u540c\u6b65\u773c\u955c" -> 2131824196
                "\u6b63\u5728\u6838\u5bf9\u8fd0\u52a8\u6210\u957f\u2026" -> 2131823999
                "\u8fd9\u4e00\u7a0b\uff0c\u5b8c\u6210" -> 2131823939
                "\u5b8c\u6210" -> 2131824053
                "\u7528\u65f6" -> 2131824055
                "\u67e5\u770b\u5b8c\u6574\u8bb0\u5f55" -> 2131824297
                "\u5206\u4eab\u6210\u7ee9" -> 2131823899
                "\u5e73\u5747\u5fc3\u7387" -> 2131823975
                "\u5e73\u5747\u914d\u901f" -> 2131823977
                "\u8fd0\u52a8\u8bb0\u5f55" -> 2131823938
                "\u91cd\u65b0\u6838\u5bf9" -> 2131823898
                "\u672c\u6b21\u65e0\u6709\u6548\u8bb0\u5f55\u8f68\u8ff9" -> 2131824168
                "\u8fd0\u52a8\u540c\u6b65\u540e\u663e\u793a\u5f53\u524d\u7b49\u7ea7\u4e0e\u6210\u957f\u8d21\u732e" -> 2131824322
                "\u767b\u5f55\u540e\u53ef\u67e5\u770b\u6bcf\u65e5\u7b7e\u5230" -> 2131824246
                else -> 0
            }
            if (textId != 0) {
                view.setText(textId)
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                translateTexts(view.getChildAt(i))
            }
        }
    }

    fun isRunMatchingStart(entity: RunEntity?, startedAt: Long): Boolean {
        if (entity == null) return false
        val endedAt = entity.endedAtEpochMs
        return entity.localId == localRunId && ownerNamespace == entity.ownerNamespace &&
            entity.startedAtEpochMs == startedAt && endedAt != null && endedAt >= startedAt &&
            "delete_pending" != entity.syncState
    }

    /** The loaded run still waits for its upload (owner-scoped, ended, not on the server yet). */
    /** The screen still shows its run to a signed-in session (not finishing or destroyed). */
    fun isAlive(): Boolean = !isFinishing && !isDestroyed && isSessionActive()

    /** The stretch guide moved to another stretch: the glasses show it too. */
    fun onStretchChanged() = sendStretchCoachText()

    /** The coach review did not arrive in time: the banner offers to ask again. */
    fun handleTimeout() {
        // Does nothing once the screen is no longer alive or when no agent task exists; the banner
        // action retries that same task.
        if (!isAlive()) return
        val task = agentTask ?: return
        showPostRunBanner(LanguageStrings.localize(this, "AI 点评暂未返回"), LanguageStrings.localize(this, "点击重试"), Runnable { task.retry() })
    }

    fun isUploadPending(): Boolean {
        val current = run ?: return false
        // A run is pending when it has no server id yet, or when its note revision is ahead of the
        // synced one. For example, serverId 812 with noteRevision 3 and noteSyncedRevision 2 is
        // still pending.
        return current.endedAtEpochMs != null && AppSupport.isUserKey(ownerNamespace) &&
            (current.serverId == null || current.noteRevision > current.noteSyncedRevision) &&
            "server_deleted" != current.syncState && "delete_pending" != current.syncState
    }

    /** Re-reads the run, so the upload dialog and the sync banner show where the upload stands. */
    fun refreshUploadStatus() {
        if (!isSessionActive() || saving) return
        // loadRun returns before its reads finish, so the check below still sees the run that was
        // loaded before this call.
        loadRun()
        if (!isUploadPending()) uploadDialog?.dismiss()
    }

    fun maybeUploadRun() {
        if (uploadEnqueued) return
        val currentRun = run
        if (currentRun == null || !runLoaded) return
        // A deleted run is marked as handled and is never uploaded.
        if ("server_deleted" == currentRun.syncState || "delete_pending" == currentRun.syncState) {
            uploadEnqueued = true
            return
        }
        // An unsupported sport or an unended run returns without setting the flag, so a later call
        // can try again.
        if (!ActivityTypes.supportedTypes.contains(currentRun.sportType)) return
        if (currentRun.endedAtEpochMs == null) return
        // Guests and non-user namespaces are marked as handled, because their runs are never
        // synced.
        if (session.isGuest() || !AppSupport.isUserKey(ownerNamespace)) {
            uploadEnqueued = true
            return
        }
        if (!isSessionActive()) return
        val serverId = currentRun.serverId
        // A run already on the server is not uploaded again; only a newer note revision queues
        // PendingRunUploader.
        if (serverId != null && serverId > 0L) {
            uploadEnqueued = true
            updateSyncBanner(currentRun)
            if (currentRun.noteRevision > currentRun.noteSyncedRevision) {
                PendingRunUploader.enqueueOnce(applicationContext)
            }
            return
        }
        val sportType = currentRun.sportType
        // Running and cycling skip the capability check. Other sports ask the server once and then
        // keep returning until capabilitiesResolved is set.
        if ("running" != sportType && "cycling" != sportType && !capabilitiesResolved) {
            if (capabilityRequested) return
            capabilityRequested = true
            api.getWithOwnerId("/v2/activities/capabilities", userId, ResponseCallback(ActionCallback(2, this)))
            return
        }
        val snapshot = Account.from(session)
        // The upload is queued only if the signed-in user is still the userId read in onCreate;
        // otherwise the flag stays clear for a later try.
        if (snapshot != null && snapshot.userId == userId) {
            uploadEnqueued = true
            RunSyncDispatcher.deleteRun(this, localRunId, ownerNamespace, ActionDispatcher(this, 10, snapshot))
        }
    }

    fun maybeShowBackgroundLocationDialog() {
        val shown = alertDialog
        // Does nothing while the stretch dialog is showing.
        if (shown != null && shown.isShowing) {
            return
        }
        if (postRunPromptsEnabled && resumed) {
            val dialog = postRunDialog
            if (dialog != null && dialog.isShowing) {
                return
            }
            // When the post-run sheet applies to this screen, the prompt waits until that sheet
            // has been consumed.
            if (shouldShowPostRun() && !postRunConsumed) {
                return
            }
            if (isRunning() && !intent.getBooleanExtra("history_view", false) && !isFinishing && !isDestroyed) {
                if (!AppSupport.isUserKey(ownerNamespace)) return
                if (!isSessionActive()) return
                if (CoachHelpers.promptState(this).dismissed) return
                if (CoachHelpers.promptState(this).shown) return
                // A positive pending timestamp is marked as handled and its scheduled entry is
                // cancelled before the dialog appears.
                val pending = CoachHelpers.pendingTimestamp(this)
                if (pending > 0L) {
                    CoachHelpers.markHandled(this, pending)
                    CoachHelpers.scheduler(this).cancel(pending)
                }
                val state = CoachHelpers.promptState(this)
                val otherState = CoachHelpers.promptState(this)
                val current = state.current
                val target = otherState.target
                // The message and the positive button both format the current and target values
                // from the prompt state into their strings.
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(2131824061))
                    .setMessage(String.format(Locale.getDefault(), getString(2131823973), current, target))
                    .setNegativeButton(getString(2131824170), null)
                    .setPositiveButton(
                        String.format(Locale.getDefault(), getString(2131824204), current, target),
                        NotificationPermissionClickListener(this, current, target)
                    )
                    .show()
            }
        }
    }

    fun showBadgesDialog() {
        // Shown only when no badge sheet and no post-run sheet exist, so the sheets never stack.
        if (resumed && isSessionActive() && badgesDialog == null && postRunDialog == null) {
            val badges = pendingBadges
            if (badges != null && badges.isNotEmpty() && !isFinishing && !isDestroyed) {
                // The list is cleared before the sheet is built, so the same badges are shown only
                // once.
                pendingBadges = null
                val layout = LinearLayout(this)
                layout.orientation = LinearLayout.VERTICAL
                layout.setPadding(dpToPx(24f), dpToPx(24f), dpToPx(24f), dpToPx(28f))
                layout.setBackgroundColor(getColor(2131034900))
                val star = TextView(this)
                star.text = "\u2605"
                star.textSize = 34f
                star.setTextColor(getColor(2131034137))
                star.gravity = Gravity.CENTER
                layout.addView(star)
                val title = TextView(this)
                // With more than one badge the count sits between two strings; for example, three
                // badges give prefix + "3" + suffix. A single badge uses its own string.
                title.text = if (badges.size > 1) getString(2131824291) + badges.size + getString(2131824152)
                else getString(2131824151)
                title.setTextColor(getColor(2131034925))
                title.textSize = 22f
                title.setTypeface(null, Typeface.BOLD)
                title.gravity = Gravity.CENTER
                layout.addView(title)
                for (badge in badges) {
                    val badgeView = TextView(this)
                    badgeView.text = badge.title
                    badgeView.setTextColor(getColor(2131034137))
                    badgeView.textSize = 16f
                    badgeView.gravity = Gravity.CENTER
                    badgeView.setPadding(0, dpToPx(9f), 0, 0)
                    layout.addView(badgeView)
                }
                val hint = TextView(this)
                hint.text = getString(2131824281)
                hint.setTextColor(getColor(2131034927))
                hint.textSize = 12f
                hint.gravity = Gravity.CENTER
                hint.setPadding(0, dpToPx(14f), 0, dpToPx(16f))
                layout.addView(hint)
                val confirm = TextView(this)
                confirm.text = getString(2131824296)
                confirm.setTextColor(getColor(2131034160))
                confirm.textSize = 14f
                confirm.setTypeface(null, Typeface.BOLD)
                confirm.gravity = Gravity.CENTER
                confirm.setBackgroundColor(getColor(2131034137))
                // The confirm text fills the width at a fixed height of 46dp.
                layout.addView(confirm, LinearLayout.LayoutParams(-1, dpToPx(46f)))
                val dialog = BottomSheetDialog(this)
                dialog.setContentView(layout)
                dialog.setOnDismissListener(DismissListener(this, 3, dialog))
                confirm.setOnClickListener(SaveRunDialogClickListener(this, dialog, 6))
                badgesDialog = dialog
                dialog.show()
            }
        }
    }

    fun maybeShowPostRunDialog() {
        // Needs a resumed screen, an unconsumed flag, no sheet already created and an intent that
        // asks for the sheet.
        if (resumed && !postRunConsumed && postRunDialog == null && shouldShowPostRun()) {
            val current = run
            if (current != null && current.endedAtEpochMs != null && runLoaded) {
                val view = layoutInflater.inflate(2131427404, null)
                translateTexts(view)
                // The sheet copies the metrics already bound on the main screen, so those views
                // must be filled before this runs.
                copyText(view, 2131231550, 2131231890)
                copyText(view, 2131231549, 2131231889)
                copyText(view, 2131231551, 2131231906)
                copyText(view, 2131231559, 2131231917)
                copyText(view, 2131231558, 2131231916)
                copyText(view, 2131231556, 2131231914)
                copyText(view, 2131231553, 2131231910)
                copyText(view, 2131231554, 2131231911)
                copyText(view, 2131231552, 2131231909)
                val map = view.findViewById<RouteMapView>(2131231557)
                bindRoutePreview(map, view.findViewById(2131231555))
                val dialog = BottomSheetDialog(this)
                dialog.setContentView(view)
                dialog.setOnCancelListener(CancelDispatcher(this, 1))
                dialog.setOnDismissListener(DialogDismissHandler(this, map, dialog, 1))
                view.findViewById<View>(2131231543).setOnClickListener(SaveRunDialogClickListener(this, dialog, 0))
                view.findViewById<View>(2131231541).setOnClickListener(SaveRunDialogClickListener(this, dialog, 1))
                view.findViewById<View>(2131231545).setOnClickListener(SaveRunDialogClickListener(this, dialog, 2))
                view.findViewById<View>(2131231544).setOnClickListener(SaveRunDialogClickListener(this, dialog, 3))
                view.findViewById<View>(2131231560).setOnClickListener(SaveRunDialogClickListener(this, dialog, 4))
                view.findViewById<View>(2131231548).setOnClickListener(SaveRunClickListener(this, 10))
                view.findViewById<View>(2131231547).setOnClickListener(SaveRunClickListener(this, 11))
                val stretchButton = view.findViewById<View>(2131231561)
                // The stretch entry is shown only for running.
                stretchButton.visibility = if (isRunning()) View.VISIBLE else View.GONE
                stretchButton.setOnClickListener(SaveRunDialogClickListener(this, dialog, 5))
                postRunDialog = dialog
                dialog.show()
                dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                dialog.window?.setDimAmount(0.72f)
                // The sheet opens expanded with a 0.72 dim, and the background of its container is
                // cleared so the layout's own background shows.
                dialog.findViewById<FrameLayout>(2131230967)?.setBackgroundColor(0)
                if (map.visibility == View.VISIBLE) {
                    map.resumeMap()
                }
                // Runs after postRunDialog is assigned, because refreshCoach does nothing while
                // the sheet is null.
                refreshCoach()
            }
        }
    }

    fun openShare(shareAction: String?) {
        // A toast replaces the share when the run is not shareable.
        if (!isShareable()) {
            Toast.makeText(this, getString(2131823948), Toast.LENGTH_SHORT).show()
            return
        }
        closeRouteReader()
        // Closes the overlay reader before leaving. A run with a game result opens the result
        // screen instead of the share screens.
        val result = CoachHelpers.gameResultFor(this, run)
        if (result == null) {
            // With no share action the maker screen opens; with an action the card screen opens
            // and gets the action as an extra.
            val intent = Intent(this, if (shareAction == null) ShareMakerActivity::class.java else ShareCardActivity::class.java)
            intent.putExtra(
                "share_owner_namespace",
                if ("legacy:unclaimed" == ownerNamespace) AppSupport.namespaceFor(SessionManager(this)) else ownerNamespace
            )
            if (shareAction != null) intent.putExtra("share_action", shareAction)
            val current = run
            if (current != null) {
                val km: Double = current.distanceMeters / 1000.0
                val stationary = "stationary" == current.source && !current.indoorMode
                intent.putExtra(
                    "km",
                    if (stationary) CoachHelpers.formatDuration(current.durationSeconds)
                    else if (isDistanceUnknown()) "\u2014" else String.format(Locale.getDefault(), "%.2f", km)
                )
                intent.putExtra("primary_unit", if (stationary) getString(2131824054) else "km")
                intent.putExtra("time", CoachHelpers.formatDuration(current.durationSeconds))
                if (stationary) {
                    intent.putExtra("pace", "\u2014")
                    intent.putExtra("pace_label", getString(2131824050))
                } else if (isRowing()) {
                    intent.putExtra("pace", RunShareHelper.rowingPace(current.distanceMeters, current.durationSeconds))
                    intent.putExtra("pace_label", getString(2131823981))
                } else if (!isWorkoutSport()) {
                    val speed = if (current.durationSeconds > 0L && current.distanceMeters > 0.0) {
                        String.format(
                            Locale.US, "%.1f km/h",
                            ActivityCatalog.speedKmh(current.distanceMeters, current.durationSeconds)
                        )
                    } else "\u2014"
                    intent.putExtra("pace", speed)
                    intent.putExtra("pace_label", getString(2131823979))
                } else {
                    val paceSecPerKm = current.avgPaceSecPerKm
                    intent.putExtra(
                        "pace",
                        if (paceSecPerKm != null && paceSecPerKm > 0) CoachHelpers.formatPace(paceSecPerKm) + "/km" else "\u2014"
                    )
                }
                val hr = current.avgHr
                intent.putExtra("hr", if (hr != null && hr > 0) hr.toString() else "\u2014")
                // The date uses the default locale's pattern "yyyy-MM-dd HH:mm", and a start of 0
                // or below gives a dash.
                val startedAt = current.startedAtEpochMs
                intent.putExtra(
                    "date",
                    if (startedAt > 0L) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(startedAt))
                    else "\u2014"
                )
                val sid = current.serverId
                if (sid != null && sid > 0L) {
                    intent.putExtra("server_run_id", sid)
                }
                intent.putExtra("share_local_run_id", current.localId)
                intent.putExtra("record_started_at_ms", current.startedAtEpochMs)
                intent.putExtra("record_owner_namespace", ownerNamespace)
                val names = RunShareHelper.deviceNames(current.shareDeviceNamesJson)
                if (names != null) intent.putExtra("devices", names)
                val rideSumW = current.avgPowerWatts
                // The measured power is sent only for ride activities with a positive average.
                if (ActivityCatalog.isRideActivity(current.workoutType) && rideSumW != null && rideSumW > 0) {
                    intent.putExtra("ride_measured_power_w", rideSumW)
                }
                // The fastest segment is computed only for ride activities recorded on the phone,
                // once the points are loaded and the result holds a RideFastSegment.
                if (ActivityCatalog.isRideActivity(current.workoutType) && "phone" == current.source) {
                    val fastPts = locationPoints
                    if (fastPts != null) {
                        val fastest = RunShareHelper.fastestSegment(fastPts)
                        val segment = fastest.b as RideFastSegment?
                        if (segment != null) {
                            intent.putExtra("ride_fast_speed_kmh", segment.speedKmh)
                            intent.putExtra("ride_fast_line", fastest.R())
                            intent.putExtra("ride_effort_line", fastest.z())
                        }
                    }
                }
            }
            startActivity(intent)
            return
        }
        startActivity(IndoorGameResultActivity136.createIntent(this, result))
    }

    // True when the app language is not Chinese.
    fun isNotChinese(): Boolean {
        // Any language code other than exactly "zh" counts as non-Chinese.
        return "zh" != LanguageText.currentLanguage(this)
    }

    fun formatNullableDouble(value: Double?): String {
        // Outside Chinese, a null or non-finite value becomes the placeholder string; in Chinese,
        // every value, null included, goes to RelayHelpers.formatMeters.
        if (isNotChinese() && (value == null || !value.isFinite()))
            return getString(2131823897)
        return RelayHelpers.formatMeters(value)
    }

    fun formatNullableLong(value: Long?): String {
        // Same rule for durations, where a negative value also counts as missing.
        if (isNotChinese() && (value == null || value < 0L))
            return getString(2131823897)
        return RelayHelpers.formatDuration(value)
    }

    fun updateDeviceInfo() {
        val current = run
        if (current == null || !isSessionActive()) return
        val deviceNames = RunShareHelper.deviceNames(current.shareDeviceNamesJson)
        val deviceLine = if (!isNotChinese()) RunShareHelper.deviceLine(deviceNames) else {
            val names = RunShareHelper.deviceNameList(deviceNames)
            if (names.isEmpty()) "" else getString(2131823868) + names.joinToString(" \u00b7 ")
        }
        findViewById<TextView>(2131231907).text = if (deviceLine.isEmpty()) getString(2131824157) else deviceLine
        // A legacy unclaimed run uses the current session's namespace, as openShare does.
        val account = if ("legacy:unclaimed" == ownerNamespace) AppSupport.namespaceFor(SessionManager(this)) else ownerNamespace
        val serverId = current.serverId
        RunShareHelper.applyPosterOverlay(
            this, account, current.localId, serverId ?: 0L,
            if ("stationary" == current.source && !current.indoorMode) "\u65f6\u957f" else "km",
            findViewById<View>(2131231908), findViewById<TextView>(2131231913)
        )
        val localId = current.localId
        val cloudId = serverId ?: 0L
        val tagline = findViewById<TextView>(2131231913)
        if (isNotChinese() && AppSupport.isKnownNamespace(account) && (localId > 0L || cloudId > 0L)) {
            // Characters other than letters, digits, '.', '_', ':' and '-' become '_'. For
            // example, namespace "user:42" with server id 9 gives "user:42/cloud:9/tagline", and
            // with local id 17 and no server id gives "user:42/local:17/tagline".
            val key = account.replace(Regex("[^\\p{L}\\p{N}._:-]"), "_") + "/" +
                (if (cloudId > 0L) "cloud:$cloudId" else "local:$localId") + "/tagline"
            // The default tagline is set only when no tagline was stored under that key.
            if (!getSharedPreferences("fpsr_share_poster_editor", 0).contains(key)) {
                tagline.setText(2131824064)
            }
        }
    }

    fun refreshCoach() {
        val current = run
        if (resumed && postRunDialog != null && current != null) {
            // The reset runs first, so the captured request id below is the newest one.
            resetCoachState(getString(2131823999))
            if (!isCoachReady()) {
                // The status line tells a missing coach account apart from one that does not fit
                // this session or owner.
                statusText = if (coachEntitlements == null) getString(2131824227) else getString(2131824323)
                updateCoachCard()
                return
            }
            val requestId = requestCounter
            // The view model's mutation count is handed to the callback along with the request id
            // and the run's start.
            val token = viewModel.mutationCount
            val startedAt = current.startedAtEpochMs
            RunSyncDispatcher.deleteRun(this, localRunId, ownerNamespace, SaveRunCallback2(this, requestId, startedAt, token))
        }
    }

    fun loadTagline() {
        val snapshot = run
        val namespace = ownerNamespace
        // Each call gets a new generation; the loader gets it together with the run snapshot and
        // the namespace.
        val request = ++loadGeneration
        val taglineView = findViewById<TextView>(2131231904)
        // The same view that onCreate disables and wires to SaveRunClickListener kind 6.
        val regenerate = findViewById<View>(2131231937)
        // Loads only for the run this screen shows, in a known namespace and an active session;
        // otherwise the fallback text stays and regenerate is disabled.
        if (snapshot != null && snapshot.localId == localRunId && AppSupport.isKnownNamespace(namespace) && isSessionActive()) {
            taglineView.text = getString(2131824123)
            dbExecutor.execute(RunRouteLoader(this, namespace, snapshot, request, taglineView, regenerate))
            return
        }
        taglineView.text = getString(2131823951)
        regenerate.isEnabled = false
    }

    fun loadRunPoints(entity: RunEntity) {
        val localId = entity.localId
        val namespace = ownerNamespace
        val startedAt = entity.startedAtEpochMs
        val callback = RunPointsCallback(this, 1)
        CoroutineScope(Dispatchers.IO).launch {
            loadRunPointsCoroutine(callback, this@SaveRunActivity, namespace, localId, startedAt)
        }
    }

    fun updateRouteStats() {
        val routeStatsView = findViewById<TextView>(2131231871)
        // The stats view is hidden first, so every early return leaves it hidden.
        routeStatsView.visibility = View.GONE
        val snapshot = run
        // Split stats apply only to an ended outdoor running run that was not recorded as
        // stationary and belongs to this owner.
        if (isSessionActive() && runLoaded && snapshot != null && snapshot.localId == localRunId &&
            ownerNamespace == snapshot.ownerNamespace && snapshot.endedAtEpochMs != null &&
            "running" == snapshot.sportType && !snapshot.indoorMode && "stationary" != snapshot.source
        ) {
            val points = locationPoints
            if (points != null) {
                for (point in points) {
                    // A single point from another run or owner aborts the stats and leaves the
                    // view hidden.
                    if (point.runLocalId != localRunId || ownerNamespace != point.ownerNamespace) {
                        return
                    }
                }
            }
            val routePoints = points ?: emptyList()
            val splits = if (routePoints.isNotEmpty()) {
                val splitter = PaceSplitter()
                var previous: GeoPoint? = null
                for (point in routePoints) {
                    // A point with bad coordinates, a time of 0 or below, a negative segment index
                    // or a validity of "rejected" (trimmed, any case) becomes null.
                    val next: GeoPoint? =
                        if (RunShareHelper.isValidCoordinate(point.lat, point.lng) && point.tsEpochMs > 0L &&
                            point.segmentIndex >= 0
                        ) {
                            val validity = point.validity
                            if (validity == null || !"rejected".equals(validity.trim(), ignoreCase = true)) {
                                GeoPoint(point.segmentIndex, 0, point.ownerNamespace + "/" + point.runLocalId, point.tsEpochMs, point.lat, point.lng)
                            } else null
                        } else null
                    // A null on either side breaks the chain. For points A, B (rejected), C the
                    // calls are (null, A), (A, null) and (null, C), so no split spans B.
                    splitter.addSegment(previous, next)
                    previous = next
                }
                splitter.buildSplits()
            } else {
                emptyList()
            }
            routeStatsView.text = RunShareHelper.formatSplits(splits)
            routeStatsView.visibility = View.VISIBLE
        }
    }

    fun bindRoutePreview(map: RouteMapView, placeholder: TextView) {
        // The placeholder is shown and the map hidden until a route of at least two waypoints is
        // drawn.
        map.visibility = View.GONE
        placeholder.visibility = View.VISIBLE
        val current = run ?: return
        // Null points mean the load has not finished yet, which differs from a loaded but empty
        // list.
        if (locationPoints == null) {
            placeholder.text = getString(2131824287)
            return
        }
        if ("stationary" == current.source) {
            placeholder.text = getString(2131824252)
            return
        }
        placeholder.text = getString(2131824168)
        val points = locationPoints
        val waypoints = AppSupport.toGeoPoints(RunShareHelper.routePoints(run?.sportType, points))
        // Fewer than two waypoints keep the placeholder with the text set just above.
        if (waypoints.size < 2) {
            return
        }
        map.setRecordPreviewMode(true)
        map.setWaypoints(waypoints)
        map.visibility = View.VISIBLE
        placeholder.visibility = View.GONE
        // The map is resumed here only while the screen is resumed; otherwise onResume resumes it.
        if (resumed) {
            map.resumeMap()
        }
    }

    fun updateCoachCard() {
        val dialog = postRunDialog ?: return
        val statusView = dialog.findViewById<TextView>(2131231562)
        val levelView = dialog.findViewById<TextView>(2131231546)
        val streakView = dialog.findViewById<TextView>(2131231542)
        val progressBar = dialog.findViewById<ProgressBar>(2131231563)
        val actionButton = dialog.findViewById<MaterialButton>(2131231547)
        val retryView = dialog.findViewById<View>(2131231548)
        // The card is drawn only when all five views exist in the sheet; the retry view is looked
        // up separately and asserted non-null.
        if (statusView != null && levelView != null && streakView != null && progressBar != null && actionButton != null) {
            val canUse = isCoachReady()
            // While the coach is not ready, both the reward result and the progress are ignored,
            // so the card falls back to the status text.
            val result = if (canUse) rewardResult else null
            var progress: GrowthState? = if (canUse) xpProgress else null
            if (progress == null) {
                // Without its own progress, the card takes the reward result's target as the
                // progress.
                progress = result?.target as GrowthState?
            }
            actionButton.isEnabled = canUse
            retryView!!.visibility = if (canUse && showRewardButton) View.VISIBLE else View.GONE
            progressBar.visibility = if (progress == null) View.GONE else View.VISIBLE
            progressBar.progress = progress?.progressPercent ?: 0
            if (result == null) {
                statusView.text = statusText
                levelView.text = getString(2131824322)
                streakView.text = getString(if (canUse) 2131824179 else 2131824246)
                actionButton.text = getString(2131824301)
            } else {
                // A flagged result shows a prefix followed by the count and " XP", for example
                // prefix + "40 XP"; an unflagged result shows another string.
                statusView.text = if (result.flag) getString(2131823953) + result.count + " XP" else getString(2131824273)
            }
            if (progress != null) {
                val builder = StringBuilder("Lv.").append(progress.level).append(" ")
                var levelTitle = progress.title
                if (isNotChinese()) {
                    // Outside Chinese, the known level titles are swapped for resource strings,
                    // and any other title is shown as received.
                    levelTitle = when (levelTitle) {
                        "\u4f20\u5947" -> getString(2131823878)
                        "\u5927\u5e08" -> getString(2131823870)
                        "\u75be\u98ce" -> getString(2131823875)
                        "\u7cbe\u82f1" -> getString(2131823877)
                        "\u884c\u8005" -> getString(2131823871)
                        "\u51fa\u53d1\u8005" -> getString(2131823869)
                        "\u575a\u97e7\u8005" -> getString(2131823874)
                        "\u75be\u884c\u8005" -> getString(2131823872)
                        "\u8fdb\u9636\u8005" -> getString(2131823873)
                        "\u957f\u8ddd\u79bb" -> getString(2131823876)
                        else -> levelTitle
                    }
                }
                levelView.text = builder.append(levelTitle).append(" \u00b7 ").append(
                    if (progress.nextXp == null) getString(2131824145)
                    else getString(2131824153) + progress.xpToNext + " XP"
                ).toString()
                val checkedIn = progress.checkedInToday
                streakView.text = if (checkedIn) getString(2131823998) + progress.streak + getString(2131824034)
                else getString(2131824169)
                actionButton.text = getString(if (checkedIn) 2131824300 else 2131823997)
            }
            // The check-in icon appears only after today's check-in; it is mutated before tinting
            // so the shared drawable keeps its own tint.
            var icon: Drawable? = if (progress != null && progress.checkedInToday) ContextCompat.getDrawable(this, 2131165475) else null
            if (icon != null) {
                icon = icon.mutate()
                DrawableCompat.setTint(icon, getColor(2131034137))
                icon.setBounds(0, 0, dpToPx(16f), dpToPx(16f))
            }
            streakView.setCompoundDrawables(icon, null, null, null)
            streakView.compoundDrawablePadding = dpToPx(8f)
            // Highlighting marks a card whose check-in is still open: the icon, a filled
            // background and the inverted text colour.
            val highlight = progress != null && !progress.checkedInToday
            actionButton.icon = if (highlight) ContextCompat.getDrawable(this, 2131165457) else null
            actionButton.iconSize = dpToPx(16f)
            actionButton.iconPadding = dpToPx(6f)
            actionButton.iconTint = ColorStateList.valueOf(getColor(2131034160))
            actionButton.backgroundTintList = ColorStateList.valueOf(if (highlight) getColor(2131034137) else 0)
            actionButton.setTextColor(getColor(if (highlight) 2131034160 else 2131034925))
            // Runs last, so a pending reward or a done check-in disables the button and replaces
            // its text whatever was set above.
            if (canUse && (rewardPending || viewModel.isCheckedIn())) {
                actionButton.isEnabled = false
                actionButton.text = getString(2131824000)
            }
        }
    }

    // Pacer evidence is only shown when at least two accepted, accurate GPS/fused samples exist.
    fun updateVirtualPacerCard(entity: RunEntity) {
        val card = findViewById<TextView>(2131231938) ?: return
        // The card is visible for outdoor running or trail runs; every other case hides it.
        if (ActivityCatalog.isRunningOrTrail(entity.workoutType) && !entity.indoorMode) {
            card.visibility = View.VISIBLE
            val summary = entity.virtualPacerSummaryJson
            // Detailed evidence is built only for phone runs whose summary passes both
            // WorkoutAppointments checks.
            if ("phone" == entity.source &&
                WorkoutAppointments.sanitizePacerSummary(entity.durationSeconds, summary) != null &&
                WorkoutAppointments.isPacerSummaryWithinDistance(summary, entity.distanceMeters)
            ) {
                val points = locationPoints
                if (points != null) {
                    var qualifiedSamples = 0
                    var rejected = false
                    for (point in points) {
                        // Points not marked "accepted" are skipped. Any accepted point that is not
                        // from gps or fused, or whose accuracy is missing, non-finite, negative or
                        // above 30, rejects the whole run.
                        if (point.validity != "accepted") continue
                        val locationSource = point.locationSource
                        val accuracy = point.accuracy
                        if (locationSource != "gps" && locationSource != "fused" || accuracy == null) {
                            rejected = true
                            break
                        }
                        if (accuracy.isInfinite() || accuracy.isNaN() || accuracy < 0f || accuracy > 30f) {
                            rejected = true
                            break
                        }
                        qualifiedSamples++
                    }
                    if (!rejected && qualifiedSamples >= 2) {
                        try {
                            val value = JSONObject(summary)
                            val targetPaceSeconds = value.getInt("target_pace_sec")
                            val yourDistance = value.getInt("you_m")
                            val targetDistance = value.getInt("reference_m")
                            val gapDistance = value.getInt("gap_m")
                            val sampleActiveSeconds = value.getLong("sample_active_sec")
                            val ahead = value.getInt("ahead")
                            val even = value.getInt("even")
                            val behind = value.getInt("behind")
                            val source = value.getString("source")
                            // Any field outside these bounds throws, and the catch shows the
                            // invalid-evidence text. Pace must be 120..1800 s/km, the gap must
                            // equal you_m minus reference_m, the active seconds must be
                            // 1..duration, and the three counts must be non-negative and not all
                            // zero.
                            if (value.getInt("version") != 1 || targetPaceSeconds < 120 || targetPaceSeconds >= 1801 ||
                                yourDistance <= 0 || targetDistance < 0 || gapDistance != yourDistance - targetDistance ||
                                sampleActiveSeconds <= 0L || sampleActiveSeconds > entity.durationSeconds ||
                                ahead < 0 || even < 0 || behind < 0 || ahead + even + behind == 0 ||
                                "manual" != source && "history" != source
                            ) {
                                throw JSONException("invalid virtual pacer evidence")
                            }
                            var state = "even"
                            if (targetPaceSeconds in 120..1800) {
                                // The ahead and behind band scales with pace. At 300 s/km the
                                // threshold is 8000/300, about 26.67 m, so a gap of 40 m reads as
                                // ahead, -10 m as even and -30 m as behind.
                                val threshold = 8000.0 / targetPaceSeconds
                                val gap = gapDistance.toDouble()
                                if (gap > threshold) {
                                    state = "ahead"
                                } else if (gap < -threshold) {
                                    state = "behind"
                                }
                            } else {
                                state = "invalid"
                            }
                            val position = when (state) {
                                "ahead" -> getString(2131824311) + gapDistance + getString(2131824138)
                                "behind" -> getString(2131824269) + abs(gapDistance) + getString(2131824138)
                                else -> getString(2131824312)
                            }
                            val sourceLabel = if ("history" == source) {
                                getString(2131824313) + value.optInt("history_count", 0) + getString(2131824217)
                            } else {
                                getString(2131824140)
                            }
                            // The pace is printed as m:ss, so 275 gives "4:35". Distances are
                            // printed in km with two decimals, so 5230 gives "5.23".
                            card.text = getString(2131824303) + position + getString(2131824259) +
                                String.format(Locale.ROOT, "%d:%02d", targetPaceSeconds / 60, targetPaceSeconds % 60) +
                                "/km \u00b7 " + sourceLabel + getString(2131824310) +
                                String.format(Locale.ROOT, "%.2f", yourDistance / 1000.0) + getString(2131824097) +
                                String.format(Locale.ROOT, "%.2f", targetDistance / 1000.0) + getString(2131824095) +
                                CoachHelpers.formatDuration(sampleActiveSeconds) + getString(2131824294) +
                                ahead + getString(2131824112) + even + getString(2131823988) +
                                behind + getString(2131823933)
                        } catch (exception: Exception) {
                            card.text = getString(2131824305)
                        }
                        return
                    }
                }
            }
            // Reached when the summary or the samples fail their checks, or when no points are
            // loaded; the card then shows the no-evidence text.
            card.text = getString(2131824304)
            return
        }
        card.visibility = View.GONE
    }

    fun loadMapSnapshot(map: RouteMapView, route: com.google.android.gms.location.FusedLocationProviderClient) {
        // The result arrives through the task's listeners. An exception thrown while asking for
        // the last location hides the map.
        try {
            val task = route.lastLocation
            task.addOnSuccessListener(ActionDispatcher(this, 11, map))
            task.addOnFailureListener(MultiCallbackHandler(16, map))
        } catch (exception: Exception) {
            map.visibility = View.GONE
        }
    }

    fun ensureAgentTask(snapshot: RunEntity, expectedServerRunId: Long): RunSession? {
        val account = entitlements
        if (account != null && account.ownsNamespace(ownerNamespace) && account.matches(session) && isSessionActive()) {
            val current = agentTask
            // The existing task is reused only while it belongs to the same server run id.
            if (current != null && agentRunId == expectedServerRunId) return current
            // A task for another run is cancelled, and agentStarted is reset so the new task gets
            // its startCoach.
            current?.cancel()
            agentRunId = expectedServerRunId
            agentStarted = false
            val startedAt = snapshot.startedAtEpochMs
            val created = RunSession(
                api, session, account, expectedServerRunId,
                RunMatchChecker(this, startedAt, expectedServerRunId),
                ReviewResultHandler(this, expectedServerRunId)
            )
            agentTask = created
            val sportType = snapshot.sportType
            if (!AgentSessionManager.isActivityType(sportType)) {
                throw IllegalArgumentException("agent_action_unsupported")
            }
            created.sportType = sportType
            if (startedAt > 0L) {
                val activityId = "activity_$startedAt"
                // The pattern needs a decimal number without leading zero. For example, startedAt
                // 123456 gives "activity_123456"; with a start of 0 or below no activity id is
                // set.
                if (!activityId.matches(Regex("activity_[1-9][0-9]*"))) {
                    throw IllegalArgumentException("activity identity invalid")
                }
                created.activityId = activityId
            }
            return agentTask
        }
        // Null when the account is missing, belongs to another owner or session, or the screen is
        // inactive.
        return null
    }

    fun isDistanceUnknown(): Boolean {
        // run!! is reached only after isRowing found run non-null. Only an explicit false counts
        // as unknown, while null counts as known.
        return isRowing() && run!!.rowingDistanceKnown == false
    }

    fun runOnUiIfActive(runnable: Runnable) {
        if (!isSessionActive()) {
            return
        }
        // The state is checked again on the UI thread, because the screen may finish between
        // posting and running.
        runOnUiThread { if (isSessionActive()) runnable.run() }
    }

    /** The GPX export's name for runOnUiIfActive. */
    fun postToUi(runnable: Runnable) = runOnUiIfActive(runnable)

    fun sendStretchCoachText() {
        val owner = coachOwnerKey
        val sessionId = stretchSessionId
        if (owner != null && sessionId != null && isSessionActive()) {
            try {
                // For example, index 2 gives "3/4 " followed by the third stage title and a suffix
                // string. A JSONException leaves the glasses unchanged.
                val text = "${stretchIndex + 1}/4 " + getString(STAGE_TITLE_IDS[stretchIndex]) + getString(2131823926)
                HudSessionManager.instance.get(this)
                    .updateSession(owner, sessionId, JSONObject().put("coachText", text).toString())
            } catch (exception: JSONException) {
            }
        }
    }

    fun showPostRunBanner(title: String, subtitle: String, action: Runnable?) {
        val banner = findViewById<View>(2131231861) ?: return
        banner.visibility = View.VISIBLE
        val bannerTitle = findViewById<TextView>(2131231863)
        val bannerSubtitle = findViewById<TextView>(2131231862)
        bannerTitle?.text = title
        bannerSubtitle?.text = subtitle
        // The banner is clickable only when an action is given; a null action also clears any
        // earlier listener.
        banner.setOnClickListener(if (action == null) null else DispatchingClickListener(this, 15, action))
        banner.isClickable = action != null
    }

    fun setControlsEnabled(enabled: Boolean) {
        // Toggles actionButtonB and every child of the three toggle groups together.
        actionButtonB.isEnabled = enabled
        for (i in 0 until primaryButtonGroup.childCount) {
            primaryButtonGroup.getChildAt(i).isEnabled = enabled
        }
        for (i in 0 until secondaryButtonGroup.childCount) {
            secondaryButtonGroup.getChildAt(i).isEnabled = enabled
        }
        for (i in 0 until tertiaryButtonGroup.childCount) {
            tertiaryButtonGroup.getChildAt(i).isEnabled = enabled
        }
    }

    fun setStatValue(id: Int, value: String, label: String, color: Int?) {
        // A stat tile holds a value view and a label view. A null colour keeps the value's current
        // colour.
        val view = findViewById<View>(id) ?: return
        val valueView = view.findViewById<TextView>(2131232207)
        val labelView = view.findViewById<TextView>(2131232204)
        valueView.text = value
        labelView.text = label
        if (color != null) {
            valueView.setTextColor(color)
        }
    }

    fun shouldShowPostRun(): Boolean {
        // The sheet applies only to a live post-run screen (the flag is set and it is not a
        // history view) with a positive local id, a known namespace and an active session.
        return intent.getBooleanExtra(EXTRA_SHOW_POST_RUN, false) &&
            !intent.getBooleanExtra("history_view", false) && localRunId > 0L &&
            AppSupport.isKnownNamespace(ownerNamespace) && isSessionActive()
    }

    fun updateSyncBanner(entity: RunEntity) {
        // Sports outside the agent's types get a banner about the sport, which is clickable only
        // when the sport has a detail view; the agent row is hidden.
        if (!AgentSessionManager.isActivityType(entity.sportType)) {
            val banner = findViewById<View>(2131231861)
            if (banner != null) {
                banner.visibility = View.VISIBLE
                val hasDetail = ActivityTypes.hasDetail(entity.sportType)
                banner.isClickable = hasDetail
                banner.setOnClickListener(if (hasDetail) DispatchingClickListener(this, 16, entity) else null)
            }
            val bannerTitle = findViewById<TextView>(2131231863)
            val bannerSubtitle = findViewById<TextView>(2131231862)
            bannerTitle?.text = RunShareHelper.sportLabel(this, entity.sportType) + getString(2131824136)
            bannerSubtitle?.text = if (ActivityTypes.hasDetail(entity.sportType)) {
                ActivityTypes.detailLabel(entity.sportType) + getString(2131823971)
            } else {
                LabelFormatter.getSportTypeName(this, entity.sportType) + getString(2131824242)
            }
            findViewById<View>(2131231864)?.visibility = View.GONE
            return
        }
        val account = entitlements
        // The agent banner needs the entitlements of this owner and session; otherwise the banner
        // at the end is shown.
        if (account != null && account.ownsNamespace(ownerNamespace) && account.matches(session)) {
            val serverId = entity.serverId
            // Deleted or pending-delete runs, runs without a server id and runs on the server each
            // get their own banner.
            if ("delete_pending" != entity.syncState && "server_deleted" != entity.syncState) {
                if (serverId != null && serverId > 0L) {
                    val task = ensureAgentTask(entity, serverId) ?: return
                    // After ensureAgentTask, a run id other than this server id means the task
                    // belongs to another run, so the banner is left as it is.
                    if (agentRunId != serverId) {
                        return
                    }
                    // startCoach runs once per task; a later call only returns.
                    if (!agentStarted) {
                        agentStarted = true
                        findViewById<View>(2131231864).visibility = View.GONE
                        showPostRunBanner(getString(2131824125), getString(2131824268), null)
                        task.startCoach()
                    }
                    return
                }
                findViewById<View>(2131231864).visibility = View.GONE
                showPostRunBanner(getString(2131824226), getString(2131824018), null)
                return
            }
            findViewById<View>(2131231864).visibility = View.GONE
            showPostRunBanner(getString(2131824277), getString(2131824013), null)
            return
        }
        findViewById<View>(2131231864).visibility = View.GONE
        showPostRunBanner(getString(2131824076), getString(2131823935), null)
    }

    fun maybeShowStretchDialog() {
        if (!isRunning()) return
        val currentRun = run
        // Shown only for an ended running run in an active session, and only when no stretch
        // dialog exists yet.
        if (currentRun == null || currentRun.endedAtEpochMs == null || !isSessionActive() || alertDialog != null) return
        stretchIndex = 0
        val owner = AppSupport.namespaceFor(session)
        coachOwnerKey = owner
        // The id joins the local id and the elapsed realtime, for example "stretch-17-523400".
        val sessionId = "stretch-" + localRunId + "-" + SystemClock.elapsedRealtime()
        stretchSessionId = sessionId
        if (owner != null) {
            val service = RunRecordingService.instance
            // A glasses session starts only when the helpers are not busy, the HUD is enabled and
            // connected, and startSession succeeds. Otherwise both keys are cleared and the dialog
            // runs without glasses, with a toast only when an enabled HUD failed.
            if (!CoachHelpers.isBusy() && HudSessionManager.instance.get(this).isEnabled()) {
                val hudManager = HudSessionManager.instance.get(this)
                if (!hudManager.isConnected() || !hudManager.startSession(owner, sessionId, "running")) {
                    coachOwnerKey = null
                    stretchSessionId = null
                    Toast.makeText(this, getString(2131824073), Toast.LENGTH_SHORT).show()
                }
            } else {
                coachOwnerKey = null
                stretchSessionId = null
            }
        } else {
            coachOwnerKey = null
            stretchSessionId = null
        }
        val currentAlertDialog = MaterialAlertDialogBuilder(this)
            .setTitle(getString(2131824195))
            .setMessage(buildStretchMessage())
            .setNegativeButton(getString(2131824063), null)
            .setPositiveButton(getString(2131824154), null)
            .create()
        // Assigned before show so that the guards elsewhere see the open dialog at once.
        alertDialog = currentAlertDialog
        currentAlertDialog.setOnDismissListener(DismissListener(this, 4, currentAlertDialog))
        currentAlertDialog.setOnShowListener(DialogShowListener2(this, currentAlertDialog, 2))
        currentAlertDialog.show()
    }

    /**
     * Only a successful result for request 1559 that carries a URI, while the run and points are
     * loaded, starts the export thread. The points are copied into a new list so the thread works
     * on its own snapshot.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val current = run
        val points = locationPoints
        if (requestCode == 1559 && resultCode == RESULT_OK && data != null && data.data != null &&
            isSessionActive() && current != null && points != null
        ) {
            val uri = data.data
            val snapshot = ArrayList(points)
            Thread(BackgroundTask(this, uri, current, snapshot, 8), "activity-gpx-export").start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model's observer is attached before the intent is read, and loadRun is the last
        // step, after every lateinit view is assigned.
        setContentView(2131427378)
        statusText = getString(2131823999)
        findViewById<RouteMapView>(2131231897).setAutoFit(false)
        val model = ViewModelProvider(viewModelStore, defaultViewModelProviderFactory, defaultViewModelCreationExtras)[SessionViewModel::class.java]
        viewModel = model
        model.stateLiveData.observe(this, LiveDataObserver(this, 3))
        localRunId = intent.getLongExtra("local_run_id", 0L)
        workoutName = intent.getStringExtra(EXTRA_WORKOUT_NAME)
        // Both consumed flags survive recreation, and a fresh start begins with both false.
        postRunConsumed = savedInstanceState != null && savedInstanceState.getBoolean(STATE_POST_RUN_CONSUMED, false)
        invitePosterConsumed = savedInstanceState != null && savedInstanceState.getBoolean(STATE_INVITE_POSTER_CONSUMED, false)
        // Only the first newbie task of kind "run" decides showPrefs.
        for (item in OnboardingDrafts.buildNewbieTasks(this)) {
            if ("run" == item.kind) {
                showPrefs = !item.done
                break
            }
        }
        session = SessionManager(this)
        api = CoachApiClient.from(session)
        apiClient = api
        titleView = findViewById(2131231932)
        contentLayout = findViewById(2131231171)
        noteEditText = findViewById(2131231899)
        noteStatusView = findViewById(2131231901)
        saveNoteButton = findViewById(2131231902)
        summaryText = findViewById(com.example.relay_apk.R.id.save_run_summary)
        findViewById<View>(com.example.relay_apk.R.id.save_button).setOnClickListener(SaveRunClickListener(this, 7))
        findViewById<View>(com.example.relay_apk.R.id.run_action_button).setOnClickListener(SaveRunClickListener(this, 0))
        findViewById<View>(com.example.relay_apk.R.id.resume_run_button).setOnClickListener { startActivity(Intent(this, RunActivity::class.java)) }
        checkinStatusView = findViewById(com.example.relay_apk.R.id.post_run_checkin_status)
        shareButton = findViewById(2131231877)
        saveNoteButton.setOnClickListener(SaveRunClickListener(this, 17))
        shareButton.setOnClickListener(SaveRunClickListener(this, 18))
        val shareCard = findViewById<LinearLayout>(2131231933)
        posterButton = findViewById(2131231935)
        findViewById<View>(2131231925).setOnClickListener(SaveRunClickListener(this, 0))
        findViewById<View>(2131231892).setOnClickListener(SaveRunClickListener(this, 1))
        actionButtonA = findViewById(2131231879)
        val actionB = findViewById<MaterialButton>(2131231880)
        findViewById<View>(2131231918).setOnClickListener(SaveRunClickListener(this, 2))
        actionB.setOnClickListener(SaveRunClickListener(this, 3))
        val coachSkip = findViewById<View>(2131231936)
        coachSkip.isEnabled = false
        coachSkip.setOnClickListener(SaveRunClickListener(this, 4))
        findViewById<View>(2131231931).setOnClickListener(SaveRunClickListener(this, 5))
        actionButtonB = findViewById(2131231886)
        primaryButtonGroup = findViewById(2131231920)
        secondaryButtonGroup = findViewById(2131231881)
        tertiaryButtonGroup = findViewById(2131231873)
        userId = session.getUserId()
        val requestedOwner = intent.getStringExtra("local_owner_namespace")
        // Only a legacy request keeps its namespace; anything else takes the session's. For
        // example, a request for "user:7" while signed in as "user:9" shows a toast and finishes.
        ownerNamespace = if ("legacy:unclaimed" == requestedOwner) "legacy:unclaimed" else AppSupport.namespaceFor(session)
        if (requestedOwner != null && requestedOwner != ownerNamespace) {
            Toast.makeText(this, getString(2131824314), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        entitlements = Account.from(session)
        coachEntitlements = Account.from(session)
        val backup = findViewById<View>(2131231937)
        // Disabled until loadTagline has a result for this run.
        backup.isEnabled = false
        backup.setOnClickListener(SaveRunClickListener(this, 6))
        sessionPrefs = getSharedPreferences("fpsr_session", 0)
            .also { it.registerOnSharedPreferenceChangeListener(prefsListener) }
        if ("legacy:unclaimed" == ownerNamespace) showPrefs = false

        actionButtonA.setOnClickListener(SaveRunClickListener(this, 7))
        findViewById<View>(2131231872).setOnClickListener(SaveRunClickListener(this, 9))

        posterButton!!.setOnClickListener(SaveRunClickListener(this, 12))
        posterButton!!.isEnabled = false
        findViewById<View>(2131231905).setOnClickListener(SaveRunClickListener(this, 13))
        bindShareButton(2131231928, "wechat")
        bindShareButton(2131231926, "moments")
        bindShareButton(2131231930, "xhs")
        bindShareButton(2131231929, "weibo")
        bindShareButton(2131231927, "save")
        bindShareButton(2131231924, "copy")
        actionButtonB.setOnClickListener(SaveRunClickListener(this, 14))
        findViewById<View>(2131231860)?.setOnClickListener(SaveRunClickListener(this, 15))

        // Guests see the sign-up entry; a signed-in owner of a local run gets the controls
        // disabled until the run loads; every other case hides that row.
        if (session.isGuest()) {
            val guestCta = findViewById<View>(2131231895)
            if (guestCta != null) {
                guestCta.visibility = View.VISIBLE
                guestCta.setOnClickListener(SaveRunClickListener(this, 16))
            }
            findViewById<View>(2131231885)?.visibility = View.GONE
        } else if (userId > 0L && localRunId > 0L && AppSupport.isUserKey(ownerNamespace)) {
            setControlsEnabled(false)
        } else {
            findViewById<View>(2131231885)?.visibility = View.GONE
        }
        loadRun()
    }

    override fun onDestroy() {
        // Closes the reader and cancels the coach call first. The counter bumps then make late
        // callbacks from loads and taglines stale. shutdown lets queued tasks finish but accepts
        // no new ones.
        closeRouteReader()
        resetCoachState(getString(2131823999))
        stateVersion += 1
        agentTask?.cancel()
        loadGeneration += 1
        dbExecutor.shutdown()
        sessionPrefs?.unregisterOnSharedPreferenceChangeListener(prefsListener)
        resumed = false
        // Dismisses all three dialogs and removes the stretch refresh, so nothing runs against the
        // destroyed views.
        postRunDialog?.dismiss()
        badgesDialog?.dismiss()
        alertDialog?.dismiss()
        mainHandler.removeCallbacks(refreshRunnable)
        super.onDestroy()
    }

    override fun onPause() {
        // Drops the coach request and the reward state and dismisses both sheets. The stretch
        // dialog stays open. The maps are paused after super.
        closeRouteReader()
        resumed = false
        rewardPending = false
        resetCoachState(getString(2131823999))
        postRunDialog?.dismiss()
        badgesDialog?.dismiss()
        super.onPause()
        findViewById<RouteMapView>(2131231897)?.pauseMap()
        findViewById<RouteMapView>(2131231915)?.pauseMap()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request 1306 is handled here.
        if (requestCode != 1306) {
            return
        }
        val x = pendingPermX
        val y = pendingPermY
        val ts = pendingPermTs
        // The pending values are reset before anything else, so they cannot be used a second time
        // whatever the result is.
        pendingPermX = -1
        pendingPermY = -1
        pendingPermTs = -1L
        // Acts only if the request was for the user still signed in and the screen is active.
        if (x >= 0 && y >= 0 && !isFinishing && !isDestroyed && ts == userId && isSessionActive()) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                retryPendingExport(x, y)
            } else {
                CoachHelpers.reconcileRunState(this, x, y, false)
                Toast.makeText(this, getString(2131824177), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // instanceStateSaved is cleared here so that refreshReport can open the poster again after
        // a resume.
        viewModel.expireSession()
        instanceStateSaved = false
        // Losing the session while away finishes the screen.
        if (!isSessionActive()) {
            findViewById<View>(2131231871).visibility = View.GONE
            finish()
            return
        }
        // On a return, the agent task is dropped and the banner reset, and the run is read again
        // under a new stateVersion.
        if (resumedOnce) {
            val current = run
            if (current != null && isSessionActive()) {
                agentTask?.cancel()
                agentTask = null
                agentRunId = 0L
                agentStarted = false
                findViewById<View>(2131231864).visibility = View.GONE
                showPostRunBanner(getString(2131824003), getString(2131824192), null)
                val version = ++stateVersion
                RunSyncDispatcher.deleteRun(this, localRunId, ownerNamespace,
                    RunSaveCallback(this, version, current.startedAtEpochMs))
            }
        }
        resumedOnce = true
        if (posterButton != null) refreshReport()
        if (run != null) updateDeviceInfo()
        if (run != null) loadTagline()
        findViewById<RouteMapView>(2131231897)?.resumeMap()
        findViewById<RouteMapView>(2131231915)?.resumeMap()
        // The posted steps run on the main thread after onResume returns, in the order they were
        // posted; the fifth one runs only when the prompts are enabled.
        window.decorView.post(SaveRunStepRunnable(this, 0))
        window.decorView.post(SaveRunStepRunnable(this, 1))
        window.decorView.post(SaveRunStepRunnable(this, 2))
        window.decorView.post(SaveRunStepRunnable(this, 3))
        if (postRunPromptsEnabled) titleView.post(SaveRunStepRunnable(this, 4))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Set before the state is written, so refreshReport stops opening the share screen from
        // here until the next resume.
        instanceStateSaved = true
        outState.putBoolean(STATE_POST_RUN_CONSUMED, postRunConsumed)
        outState.putBoolean(STATE_INVITE_POSTER_CONSUMED, invitePosterConsumed)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        closeRouteReader()
        super.onStop()
    }

    fun showLoadError(message: String?) {
        findViewById<View>(2131231923).visibility = View.GONE
        findViewById<View>(2131231891).visibility = View.VISIBLE
        // A null message shows one element and hides the other, which onCreate wired to
        // SaveRunClickListener kind 1; a message reverses them. The text falls back to a default
        // string.
        findViewById<View>(2131231893).visibility = if (message == null) View.VISIBLE else View.GONE
        findViewById<View>(2131231892).visibility = if (message != null) View.VISIBLE else View.GONE
        findViewById<TextView>(2131231894).text = message ?: getString(2131824121)
    }

    fun buildStretchMessage(): String {
        // stretchIndex must stay within 0..3, the size of both stage id arrays.
        return getString(STAGE_TITLE_IDS[stretchIndex]) + "\n\n" + getString(STAGE_DETAIL_IDS[stretchIndex]) + getString(2131824150)
    }

    fun updateActionButtons() {
        val snapshot = run
        val runEnded = snapshot != null && snapshot.endedAtEpochMs != null
        val online = AppSupport.isUserKey(ownerNamespace)
        val serverId = snapshot?.serverId
        val hasServer = serverId != null && serverId > 0L
        // Editing needs an ended run that is not deleted and has no note conflict. The !! is
        // reached only after runEnded confirmed that snapshot is non-null.
        val canEdit = runEnded && "server_deleted" != snapshot!!.syncState &&
            "delete_pending" != snapshot.syncState && "note_conflict" != snapshot.noteSyncError
        noteEditText.isEnabled = canEdit && !saving
        saveNoteButton.isEnabled = canEdit && !saving
        // Order matters: an unended run comes first, then pending delete, then a conflict, then an
        // unsynced note. An unsynced note shows one text with a server id and another without.
        noteStatusView.text = when {
            !runEnded -> getString(2131823947)
            "delete_pending" == snapshot!!.syncState -> getString(2131824038)
            online && "note_conflict" == snapshot.noteSyncError -> getString(2131824265)
            online && snapshot.noteRevision > snapshot.noteSyncedRevision ->
                getString(if (hasServer) 2131824173 else 2131824175)
            else -> getString(2131824285)
        }
        // The extra share button is shown only when the screen was opened from history.
        shareButton.visibility = if (runEnded && intent.getBooleanExtra("history_view", false)) View.VISIBLE else View.GONE
        shareButton.isEnabled = runEnded && !saving
        refreshReport()
    }

    fun refreshReport() {
        // Without a run or an active session, no result is shown and the reader is closed.
        val shown = if (run != null && isSessionActive()) CoachHelpers.gameResultFor(this, run) else null
        if (shown == null) {
            closeRouteReader()
        } else if (resumed && lifecycle.currentState >= Lifecycle.State.RESUMED &&
            intent.getBooleanExtra(EXTRA_SHOW_POST_RUN, false) &&
            !intent.getBooleanExtra("history_view", false) && isSessionActive()
        ) {
            // The overlay runs only on a live post-run screen; a new key, for example
            // "17:1000:2000", replaces the previous reader.
            val key = "${shown.localRunId}:${shown.startedAtMs}:${shown.endedAtMs}"
            if (key != lastOverlayKey) {
                closeRouteReader()
                lastOverlayKey = key
                val reader = SessionTracker(this)
                routeOverlayReader = reader
                reader.saveResult(shown)
            }
        }
        val reportKey = shown?.toJson()?.toString()
        // The report view is rebuilt only when the result's JSON changes, and it goes at index 1
        // of the scroll content.
        if (reportKey != lastReportKey) {
            lastReportKey = reportKey
            val existing = reportLayout
            if (existing != null) {
                (existing.parent as ViewGroup).removeView(existing)
                reportLayout = null
            }
            if (shown != null) {
                val contentRoot = findViewById<ScrollView>(2131231923).getChildAt(0) as LinearLayout
                val wrapper = LinearLayout(this)
                wrapper.orientation = LinearLayout.VERTICAL
                wrapper.tag = "saved_game_report136"
                val poster = GameResultPosterView(this)
                poster.setResult(shown)
                wrapper.addView(poster, LinearLayout.LayoutParams(-1, -2))
                val button = MaterialButton(this, null)
                button.text = LanguageStrings.pick("\u67e5\u770b / \u5206\u4eab\u6e38\u620f\u6218\u62a5", "Open / share game report")
                button.setOnClickListener(SaveRunClickListener(this, 8))
                wrapper.addView(button, LinearLayout.LayoutParams(-1, -2))
                contentRoot.addView(wrapper, 1)
                reportLayout = wrapper
            }
        }
        // The poster, the share entries and the six share buttons follow isShareable together.
        val shareable = isShareable()
        posterButton!!.isEnabled = shareable
        findViewById<View>(2131231925).isEnabled = shareable
        findViewById<View>(2131231905).isEnabled = shareable
        val shareIds = intArrayOf(2131231928, 2131231926, 2131231930, 2131231929, 2131231927, 2131231924)
        for (i in 0 until 6) {
            findViewById<View>(shareIds[i]).isEnabled = shareable
        }
        // The invite poster opens on its own only once, on a resumed screen whose state has not
        // been saved, and only when the intent's poster owner is this screen's owner.
        if (shareable && !invitePosterConsumed && resumed && !instanceStateSaved &&
            lifecycle.currentState >= Lifecycle.State.RESUMED && intent.getBooleanExtra("invite_open_poster", false) &&
            ownerNamespace == intent.getStringExtra("invite_poster_owner")
        ) {
            invitePosterConsumed = true
            openShare(null)
        }
    }

    fun isWorkoutSport(): Boolean {
        val entry = run
        // "Workout sport" here means any sport type with pace; openShare uses it to choose pace
        // over speed.
        return entry != null && ActivityTypes.hasPace(entry.sportType)
    }

    fun onAgentEvent(currentState: RouteDraftSnapshot?) {
        if (currentState != null && !isFinishing && !isDestroyed) {
            val type = currentState.index
            // Type 5 clears the progress and the reward from any state, and resets the card only
            // when the sheet exists.
            if (type == 5) {
                xpProgress = null
                rewardPending = false
                if (postRunDialog != null) {
                    resetCoachState(getString(2131824324))
                }
                return
            }
            // Types 2 to 4 are applied only while the coach is ready and the view model accepts
            // the state; any other type is ignored.
            if (isCoachReady() && viewModel.isEligible(currentState)) {
                val currentProgress = currentState.state
                if (type == 2) {
                    // Type 2 bumps the counter, which makes any coach request already in flight
                    // stale, and then shows the new progress.
                    requestCounter++
                    xpProgress = currentProgress
                    updateCoachCard()
                } else if (type == 3) {
                    xpProgress = currentProgress
                    updateCoachCard()
                    LevelUpDialogs.show2(this, viewModel)
                    refreshCoach()
                } else if (type == 4) {
                    xpProgress = null
                    refreshCoach()
                }
            }
        }
    }

    fun bindShareButton(id: Int, action: String) {
        // Every share button uses the same listener kind, with its own action string.
        findViewById<View>(id).setOnClickListener(DispatchingClickListener(this, 13, action))
    }

    fun isShareable(): Boolean {
        val current = run
        // Requires an ended, loaded, not deleted run, an active session and no save in progress.
        return current != null && current.endedAtEpochMs != null && runLoaded && isSessionActive() && !saving &&
            "server_deleted" != current.syncState && "delete_pending" != current.syncState
    }

    companion object {
        private const val EXTRA_SHOW_POST_RUN = "show_post_run"
        private const val STATE_POST_RUN_CONSUMED = "post_run_consumed"
        private const val STATE_INVITE_POSTER_CONSUMED = "invite_poster_consumed"
        private const val EXTRA_WORKOUT_NAME = "workout_name"

        /**
         * Four stages in each array; stretchIndex indexes both and sendStretchCoachText prints the
         * total as "/4".
         */
        @JvmField
        val STAGE_TITLE_IDS = intArrayOf(2131823990, 2131824069, 2131823986, 2131824074)

        @JvmField
        val STAGE_DETAIL_IDS = intArrayOf(2131824083, 2131824115, 2131824113, 2131824114)

        @JvmField
        val PROGRESS_COLORS = intArrayOf(-12592809, -5971899, -1718971, -1733051, -48043)

        /** The run's summary under the name the post-run coach chat step reads. */
        @JvmStatic
        fun summaryValue(entity: RunEntity): TrackingSample = buildRunSummary(entity)

        /** The distances and elevation of a run, as its summary text shows them. */
        @JvmStatic
        fun statsOf(entity: RunEntity): RunStats = RunStats(entity)

        /**
         * A null movingSeconds is marked "unavailable" and any other value "recorded". The flag is
         * true only for the duration basis "active".
         */
        @JvmStatic
        fun buildRunSummary(entity: RunEntity): TrackingSample {
            return TrackingSample(
                entity.durationSeconds, entity.elapsedSeconds, entity.movingSeconds,
                entity.ascentMeters, entity.descentMeters, null,
                entity.elevationSource, "unavailable",
                if (entity.movingSeconds == null) "unavailable" else "recorded",
                "active" == entity.durationBasis
            )
        }

        /**
         * Makes the map visible and centres it on the location before resuming it.
         */
        @JvmStatic
        fun centerOnLocation(map: RouteMapView, location: Location) {
            map.visibility = View.VISIBLE
            map.showMyLocation(location.latitude, location.longitude)
            map.resumeMap()
        }
    }
}

/**
 * A run's distances and elevation for the save screen's summary: the track's distance, the one the
 * record reports, the distance left after the recorder's GPS filter, ascent and descent with their
 * source.
 */
class RunStats(entity: RunEntity) {
    /**
     * Only phone runs have a track distance; for every other source it is null.
     */
    @JvmField val trackDistance: Double? = entity.distanceMeters.takeIf { "phone" == entity.source }
    @JvmField val reportedDistance: Double = entity.distanceMeters
    /** Phone runs are filtered for GPS jumps while recording; other sources are not. */
    @JvmField val filteredDistance: Double? = trackDistance
    @JvmField val filterMode: String = if ("phone" == entity.source) "gps_speed_threshold" else "none"
    @JvmField val altitudeSource: String = entity.elevationSource
    @JvmField val ascent: Double? = entity.ascentMeters
    @JvmField val descent: Double? = entity.descentMeters

    /** A city walk counts the distance walked along the track. */
    fun walkDistance(): Double? = trackDistance

    /** The summary in Chinese, line for line as the save screen builds it from the string resources elsewhere. */
    override fun toString(): String {
        // Both helpers print null as 未知. For example, 5234.0 m gives "5.23 km" and an ascent of
        // 87.4 gives "87 m".
        fun km(value: Double?) = if (value == null) "未知" else String.format(Locale.US, "%.2f km", value / 1000.0)
        fun m(value: Double?) = if (value == null) "未知" else String.format(Locale.US, "%.0f m", value)
        // The elevation source is checked against the known values in order, and any unmatched
        // source counts as 手动. A run without filteredDistance, that is any non-phone run, prints
        // 手动 for the distance filter.
        return "轨迹距离 " + km(trackDistance) + " · 记录距离 " + km(reportedDistance) +
            "\nGPS 过滤后距离 " + km(filteredDistance) +
            "\n累计爬升 " + m(ascent) + " · 累计下降 " + m(descent) +
            "\n高程来源 " + when {
                "gps_filtered" == altitudeSource -> "已过滤的 GPS"
                "gps" == altitudeSource -> "GPS"
                "barometer" == altitudeSource -> "气压计"
                "device_reported" == altitudeSource -> "设备"
                sport.SportTexts.isDualSource(altitudeSource) -> "双来源"
                else -> "手动"
            } + " · 距离过滤 " + when {
                filteredDistance == null -> "手动"
                "gps_speed_threshold" == filterMode -> "GPS 速度阈值"
                else -> "未过滤"
            }
    }
}
