/*
 * Shows one run record fetched from the server by its run_id and lets the signed-in user export it
 * as GPX, share it, delete it and read its coach review and ranking. onCreate checks the intent
 * and the account and wires the buttons. It then builds a RunSession and starts either loadRun or,
 * after an acknowledged cloud delete, fetchCloudRun. Many boolean flags record what is in
 * progress, and refreshButtons recomputes every button's state from them, so each flag change is
 * followed by that call. Each step re-checks isSessionAlive, and sequence counters tag async
 * requests. A GPX export keeps its bytes and account in fields while the document picker is open,
 * writes them on a background thread from onActivityResult and ends in onGpxExportFinished.
 */
package com.example.relay_apk.ui

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.u_2
import app.intercom.CallbackDispatcher
import app.intercom.DelayedAction
import chart.ChartSeries
import compat.ColorResolver
import app.relay.support.RelayHelpers
import app.i18n.LanguageText
import app.journey.ActionClickListener
import app.plan.RunSession
import app.plan.TrainingPlanUtils
import app.session.Account
import app.coach.GuidePlan as AgentActions
import app.session.CoachApiClient
import app.session.SessionManager
import app.achievements.AppSupport
import training.TrackingSample
import app.workout.ActivityTypes
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.ui.widget.RouteMapView
import com.google.android.material.button.MaterialButton
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class RunDetailActivity : androidx.appcompat.app.l_2() {

    companion object {
        const val DEFAULT_STATE = 0

        /** Ends a GPX save into a chosen document: the save is no longer busy and its outcome is shown. */
        @JvmStatic
        fun showDeleteResult(activity: RunDetailActivity, saved: Boolean) {
            // Clearing the busy flag before refreshButtons lets the export button come back
            // enabled, provided the other conditions allow it.
            activity.isExportBusy = false
            activity.refreshButtons()
            // A successful save selects one message and a failed save the other; the toast is
            // short.
            android.widget.Toast.makeText(activity, activity.getString(if (saved) 2131824134 else 2131824028), android.widget.Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun formatDuration(totalSeconds: Int): String {
            // Zero, negative or missing durations show an em dash instead of "0:00".
            if (totalSeconds <= 0) {
                return "\u2014"
            }
            // Example: 3725 s gives 62 min 5 s, which reaches the hour branch and prints
            // "1:02:05"; 125 s prints "2:05".
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            if (minutes >= 60) {
                return String.format(
                    Locale.getDefault(),
                    "%d:%02d:%02d",
                    minutes / 60,
                    minutes % 60,
                    seconds
                )
            }
            return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds)
        }

        @JvmStatic
        fun joinBullets(prefix: String, items: JSONArray?): String {
            // A missing array yields an empty string, which showReview treats as "hide this view".
            if (items == null) {
                return ""
            }
            val builder = StringBuilder()
            for (index in 0 until items.length()) {
                // Each entry is trimmed, and blank or non-string-less entries (optString default
                // "") are skipped. For ["a", "", "b"] with prefix "✓ " the result is "✓ a\n✓ b",
                // with no trailing newline.
                val item = items.optString(index, "").trim()
                if (item.isNotEmpty()) {
                    if (builder.length > 0) {
                        builder.append('\n')
                    }
                    builder.append(prefix)
                    builder.append(item)
                }
            }
            return builder.toString()
        }

        @JvmStatic
        fun onGpxExportFinished(activity: RunDetailActivity, success: Boolean) {
            // The picker step ends here whether the write succeeded or not. The success path in
            // onActivityResult leaves isPickingFile set until this call.
            activity.isPickingFile = false
            if (!activity.isSessionAlive()) {
                // If the account changed while the file was written, the screen closes instead of
                // showing a result.
                activity.finish()
            } else {
                activity.refreshButtons()
                // A duration of 1 is Toast.LENGTH_LONG, and success chooses the first message.
                Toast.makeText(
                    activity,
                    activity.getString(if (success) 2131824213 else 2131824212),
                    1
                ).show()
            }
        }

        /**
         * Builds per-point heart rate and pace (speed in km/h for rides) series.
         * A point is marked as a gap unless it plausibly continues the previous valid
         * point of the same segment within 15 s.
         */
        @JvmStatic
        fun buildChartSeries(points: ArrayList<*>, isRide: Boolean): ChartSeries {
            // The three arrays are index-aligned with points. A slot keeps NaN (no value) and true
            // (gap) unless the point passes every check below.
            val size = points.size
            val heartRates = FloatArray(size)
            val paces = FloatArray(size)
            val gaps = BooleanArray(size)
            val validHeartRates = ArrayList<Float>()
            var index = 0
            var hasPrevious = false
            var previousSegment = -1
            // previousTime, previousSegment and previousLng change only on a valid point.
            // previousLat is written for every index, but an invalid point copies the old value
            // back, so all four always describe the last valid point.
            var previousTime: Long? = null
            var previousLat = 0.0
            var previousLng = 0.0
            while (index < size) {
                heartRates[index] = Float.NaN
                paces[index] = Float.NaN
                gaps[index] = true
                val point = points[index] as JSONObject?
                var lat: Double
                if (point == null) {
                    // A null entry breaks continuity, so the next valid point cannot be joined to
                    // the one before the null.
                    lat = previousLat
                    hasPrevious = false
                } else {
                    lat = point.optDouble("lat", Double.NaN)
                    val lng = point.optDouble("lng", Double.NaN)
                    val rawTime = point.optLong("t", 0L)
                    // A missing or non-positive timestamp becomes null, which makes the point
                    // invalid below.
                    val time: Long? = if (rawTime > 0L) rawTime else null
                    val segment: Int
                    // A missing segment_id counts as segment 0. A present but non-numeric,
                    // negative, fractional or over-Int.MAX_VALUE value becomes -1 and rejects the
                    // point; for example 3.5 gives -1 and 3.0 gives 3.
                    if (!point.has("segment_id")) {
                        segment = 0
                    } else {
                        val rawSegment = point.opt("segment_id")
                        if (rawSegment !is Number) {
                            segment = -1
                        } else {
                            val value = rawSegment.toDouble()
                            segment = if (value.isFinite() && value >= 0.0 && value <= 2.147483647E09
                                && value == Math.rint(value)
                            ) {
                                value.toInt()
                            } else {
                                -1
                            }
                        }
                    }
                    // A point is valid only with finite in-range coordinates, a timestamp, a
                    // non-negative segment and a validity that is not "rejected"
                    // (case-insensitive).
                    if (lat.isFinite() && lng.isFinite() && Math.abs(lat) <= 90.0
                        && Math.abs(lng) <= 180.0 && time != null && segment >= 0
                        && !"rejected".equals(point.optString("validity", "").trim(), ignoreCase = true)
                    ) {
                        val heartRate = point.optInt("hr", -1)
                        // Heart rate counts only strictly between 30 and 240 bpm. Valid readings
                        // are also collected separately, for statistics over real values only.
                        if (heartRate > 30 && heartRate < 240) {
                            heartRates[index] = heartRate.toFloat()
                            validHeartRates.add(heartRates[index])
                        }
                        val lastTime = previousTime
                        // A point is joined to the previous valid one only inside the same
                        // segment, with a strictly later time no more than 15 s after it.
                        // Otherwise it stays a gap, even though it still becomes the new reference
                        // point.
                        if (hasPrevious && segment == previousSegment && lastTime != null
                            && time > lastTime && time - lastTime <= 15000L
                        ) {
                            val seconds = (time - lastTime) / 1000.0
                            val deltaLat = Math.toRadians(lat - previousLat)
                            val deltaLng = Math.toRadians(lng - previousLng)
                            val sinHalfLat = Math.sin(deltaLat / 2.0)
                            val sinHalfLng = Math.sin(deltaLng / 2.0)
                            val cosProduct = Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(previousLat))
                            // Haversine distance in metres (1.2742E07 = Earth's diameter)
                            val distance = Math.asin(
                                Math.sqrt(sinHalfLng * (sinHalfLng * cosProduct) + sinHalfLat * sinHalfLat)
                            ) * 1.2742E07
                            // Speed is in metres per second. The cap is 150 km/h for rides and 54
                            // km/h (15 m/s) otherwise, and faster jumps stay gaps.
                            val speed = distance / seconds
                            val maxSpeed = if (isRide) 41.666666666666664 else 15.0
                            if (speed.isFinite() && speed <= maxSpeed) {
                                gaps[index] = false
                                // Moves of 1 m or less are continuous but get no pace, which
                                // avoids huge seconds-per-km values from standing still.
                                if (distance > 1.0) {
                                    // Example: 30 m in 10 s is 3 m/s, so secondsPerKm = 10 / 0.03
                                    // ≈ 333. A run stores 333 (5:33 min/km), and a ride stores 3.6
                                    // × 3 = 10.8 km/h.
                                    val secondsPerKm = seconds / (distance / 1000.0)
                                    if (isRide) {
                                        paces[index] = (3.6 * speed).toFloat()
                                    } else if (secondsPerKm > 180.0 && secondsPerKm < 1500.0) {
                                        paces[index] = secondsPerKm.toFloat()
                                    }
                                }
                            }
                        }
                        previousTime = time
                        previousSegment = segment
                        previousLng = lng
                        hasPrevious = true
                    } else {
                        hasPrevious = false
                        lat = previousLat
                    }
                }
                index++
                previousLat = lat
            }
            return ChartSeries(heartRates, paces, gaps, validHeartRates)
        }
    }

    /**
     * Server id of the run, read from the "run_id" extra. Zero or less closes the screen in
     * onCreate.
     */
    @JvmField var serverRunId = 0L
    lateinit var runApi: CoachApiClient
    @JvmField var session: Account? = null
    @JvmField var recordStartedAtMs = 0L
    @JvmField var rideMetrics: u_2? = null
    @JvmField var measuredPowerW: Int? = null
    @JvmField var hasRecord = false
    @JvmField var posterShown = false
    @JvmField var sessionPrefs: SharedPreferences? = null
    @JvmField var isRide = false
    @JvmField var errorView: TextView? = null
    @JvmField var agentClient: TrackingSample? = null
    /**
     * Run figures kept from the loaded record and passed to RunRecordWriter by syncLocalRecord.
     */
    @JvmField var elapsedSeconds = 0
    @JvmField var elevationGainM = 0
    @JvmField var clientRunId: String? = null
    /**
     * Local copy of this run, if one exists. It supplies the local id, device names and syncState
     * used by isCloudDeleted.
     */
    @JvmField var localRun: RunEntity? = null
    @JvmField var isDeleting = false
    @JvmField var isReady = false
    /**
     * Set while syncLocalRecord has a write in flight. It blocks a second sync and disables share
     * and delete.
     */
    @JvmField var isExporting = false
    @JvmField var isCloudDeleting = false
    /**
     * True once a cloud delete has been acknowledged. It is saved across recreation only for the
     * same owner namespace and switches the screen from loading to fetchCloudRun.
     */
    @JvmField var cloudDeleteAcked = false
    @JvmField var cloudExportButton: MaterialButton? = null
    @JvmField var canExport = false
    @JvmField var isExportBusy = false
    @JvmField var isPickingFile = false
    /** Number of the latest GPX download request; a reply for an older one is dropped. */
    @JvmField var gpxRequestSeq = 0L
    /**
     * True while GPX bytes wait for the document picker. resetState does not finish the activity
     * while it is set, so onActivityResult can still run.
     */
    @JvmField var isGpxPending = false
    @JvmField var lastExportAtMs = 0L
    /**
     * Held only between launching the picker and onActivityResult, and cleared on every path
     * there.
     */
    @JvmField var pendingGpxBytes: ByteArray? = null
    @JvmField var pendingSession: Account? = null
    @JvmField var pendingExportName: String? = null
    /**
     * Counters bumped before each async request, with the new value handed to the reply handler.
     * resetState bumps posterSeq, so a request made before the reset carries an older number.
     */
    @JvmField var loadSeq = 0L
    @JvmField var rankingSeq = 0L
    @JvmField var posterSeq = 0L
    @JvmField var uploadTask: RunSession? = null
    @JvmField var wasResumed = false
    /** Set when the load took too long and the slow-load message was shown (UiActionRunnable 15). */
    @JvmField var timedOut = false
    @JvmField var isVisible = false
    /**
     * Makes the invite poster open at most once. It is saved in the instance state so recreation
     * does not reopen it.
     */
    @JvmField var invitePosterConsumed = false
    @JvmField var hasSeenError = false
    @JvmField var dateText = ""
    @JvmField var distanceText = "\u2014"
    /**
     * "km" when distance is the headline figure. refreshPosterHint and openShare pass it on.
     */
    @JvmField var primaryUnit = "km"
    @JvmField var timeText = "\u2014"
    @JvmField var paceText = "\u2014"
    @JvmField var paceLabel = ""
    @JvmField var heartRateText = "\u2014"
    /**
     * Registered on the session preferences in onCreate and unregistered in onDestroy.
     */
    @JvmField val prefsListener = PrefsChangeListener(8, this)
    @JvmField var agentAction = "unknown"
    @JvmField var deviceNames = ""
    @JvmField var syncPayload = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fixed layout resource; every findViewById id below comes from it.
        setContentView(2131427376)
        paceLabel = getString(2131823977)
        // Turns off auto-fit on the main route map.
        findViewById<RouteMapView>(2131231606).setAutoFit(false)
        serverRunId = getIntent().getLongExtra("run_id", 0L)
        val sessionManager = SessionManager(this)
        session = Account.load(sessionManager)
        // Restored before any button state is computed, so a rotation after the invite poster
        // opened does not open it again.
        invitePosterConsumed = savedInstanceState?.getBoolean("invite_poster_consumed", false) ?: false
        runApi = CoachApiClient.getInstance(sessionManager)
        val prefs = getSharedPreferences("fpsr_session", 0)
        sessionPrefs = prefs
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        // The delete acknowledgement and client run id are restored only when the saved owner
        // namespace equals the current user's. A different account signed in since the save starts
        // clean.
        if (savedInstanceState != null && session != null && AppSupport.userKey(
                session!!.userId
            ) == savedInstanceState.getString("cloud_owner_namespace")
        ) {
            cloudDeleteAcked = savedInstanceState.getBoolean("cloud_delete_acked", false)
            clientRunId = savedInstanceState.getString("cloud_client_run_id")
        }
        // Each button gets a RunDetailClickListener whose second argument selects the action; 0 is
        // used for the added export button below.
        findViewById<View>(2131231586).setOnClickListener(
            RunDetailClickListener(
                this,
                2
            )
        )
        findViewById<View>(2131231614).setOnClickListener(
            RunDetailClickListener(
                this,
                4
            )
        )
        findViewById<View>(2131231618).setOnClickListener(
            RunDetailClickListener(
                this,
                5
            )
        )
        findViewById<View>(2131231602).setOnClickListener(
            RunDetailClickListener(
                this,
                6
            )
        )
        findViewById<View>(2131231616).setOnClickListener(
            RunDetailClickListener(
                this,
                7
            )
        )
        // Each share button is bound to the same listener kind, with its own action string.
        bindShareButton(2131231635, "wechat")
        bindShareButton(2131231619, "moments")
        bindShareButton(2131231637, "xhs")
        bindShareButton(2131231636, "weibo")
        bindShareButton(2131231633, "save")
        bindShareButton(2131231617, "copy")
        findViewById<View>(2131231599).setOnClickListener(
            RunDetailClickListener(
                this,
                8
            )
        )
        findViewById<View>(
            2131231607
        ).setOnClickListener(RunDetailClickListener(this, 9))
        findViewById<View>(2131231609).setOnClickListener(
            RunDetailClickListener(
                this,
                10
            )
        )
        // The cloud GPX export button is built in code and inserted into the GPX row's parent at
        // that row's index, so it appears just above the row.
        val gpxRow = findViewById<View>(2131231614)
        val gpxParent: ViewGroup = gpxRow.parent as LinearLayout
        val exportButton = MaterialButton(this, null)
        cloudExportButton = exportButton
        exportButton.tag = "cloud-run-gpx-export"
        exportButton.isAllCaps = false
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, which makes the text 15 sp.
        exportButton.setTextSize(2, 15.0f)
        exportButton.setTextColor(ColorResolver.getColor(this, android.R.color.white))
        exportButton.backgroundTintList = ColorStateList.valueOf(ColorResolver.getColor(this, 2131034137))
        exportButton.cornerRadius = dpToPx(14.0f)
        exportButton.contentDescription = getString(2131824066)
        exportButton.setOnClickListener(RunDetailClickListener(this, 0))
        // Width -1 is MATCH_PARENT, and the height of 52 dp is converted with dpToPx.
        val params = LinearLayout.LayoutParams(-1, dpToPx(52.0f))
        params.bottomMargin = dpToPx(10.0f)
        gpxParent.addView(exportButton, gpxParent.indexOfChild(gpxRow), params)
        // Called before the early returns, so the new button shows a consistent state even on a
        // screen that is about to close.
        refreshButtons()
        // Three preconditions, each closing the screen with its own message: a positive run id, a
        // loaded account, and, if the caller named an expected owner, that owner being the current
        // user.
        if (serverRunId <= 0) {
            Toast.makeText(this, getString(2131823946), 0)
                .show()
            finish()
            return
        }
        if (session == null) {
            Toast.makeText(this, getString(2131824245), 0)
                .show()
            finish()
            return
        }
        val extra = getIntent().getStringExtra("expected_run_owner_namespace")
        if (extra != null && extra != AppSupport.userKey(session!!.userId)) {
            Toast.makeText(this, getString(2131824314), 0)
                .show()
            finish()
            return
        }
        // The task must exist before loading, because runAgentAction and the resume path rely on
        // it.
        rebuildUploadTask(sessionManager)
        if (cloudDeleteAcked) fetchCloudRun() else loadRun()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The owner namespace is stored next to the cloud fields so onCreate can reject them for
        // another account.
        outState.putBoolean("invite_poster_consumed", invitePosterConsumed)
        outState.putBoolean("cloud_delete_acked", cloudDeleteAcked)
        outState.putString("cloud_client_run_id", clientRunId)
        if (session != null) {
            outState.putString("cloud_owner_namespace", AppSupport.userKey(session!!.userId))
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Cancelling stops the task's callbacks from reaching a destroyed activity.
        uploadTask?.cancel()
        sessionPrefs?.unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onDestroy()
    }

    override fun onPause() {
        // isVisible gates map resumes in showRoutePreview and the automatic invite poster in
        // refreshButtons.
        isVisible = false
        super.onPause()
        findViewById<RouteMapView>(2131231606)?.pauseMap()
        findViewById<RouteMapView>(2131231629)?.pauseMap()
    }

    override fun onResume() {
        super.onResume()
        isVisible = true
        // The account was replaced or signed out while this screen was in the background, so the
        // screen is torn down through resetState instead of showing another user's run.
        if (session != null && !isSessionAlive()) {
            val banner = findViewById<TextView>(2131231585)
            banner.setText("")
            banner.visibility = View.GONE
            resetState()
            return
        }
        // wasResumed skips this on the first onResume after onCreate, which has already started a
        // load. Later returns rebuild the task with a fresh SessionManager and reload, unless a
        // cloud delete was acknowledged.
        if (wasResumed && isSessionAlive() && !cloudDeleteAcked) {
            rebuildUploadTask(SessionManager(this))
            showBanner(getString(2131824002), null, null)
            loadRun()
        }
        wasResumed = true
        findViewById<RouteMapView>(2131231606)?.resumeMap()
        findViewById<RouteMapView>(2131231629)?.resumeMap()
        // Ranking and poster hint need a loaded record, so they refresh only when isReady.
        if (isReady) {
            loadRanking()
        }
        if (isReady) {
            refreshPosterHint()
        }
        refreshButtons()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // 1816 is the request code this screen uses for its GPX document; other results are
        // ignored.
        if (requestCode != 1816) {
            return
        }
        val bytes = pendingGpxBytes
        val pending = pendingSession
        // resultCode -1 is RESULT_OK. A cancel or an empty result gives a null uri.
        val uri = (if (resultCode == -1 && resultData != null) resultData.data else null)
        // Cancelled pick: drop the held bytes and re-enable export. Close if the account changed
        // meanwhile, since resetState kept the screen open only for this pending pick.
        if (uri == null) {
            pendingGpxBytes = null
            pendingSession = null
            isGpxPending = false
            isPickingFile = false
            refreshButtons()
            if (!isSessionAlive()) {
                finish()
            }
            return
        }
        // The bytes are written only when the account that requested them is still the current
        // one, the session is live and the run is not deleted. isPickingFile stays set until
        // onGpxExportFinished clears it.
        if (bytes != null && pending != null && pending.matches(SessionManager(this)) && isSessionAlive() && !cloudDeleteAcked) {
            pendingGpxBytes = null
            pendingSession = null
            isGpxPending = false
            refreshButtons()
            // The write runs off the main thread, so a slow document provider cannot block the UI.
            Thread(
                DispatchTask(this, pending, uri, bytes, 6),
                "cloud-activity-gpx-export"
            ).start()
            return
        }
        // Any other case: clear the pending state, remove the empty document the picker just
        // created, and tell the user the export was refused.
        pendingGpxBytes = null
        pendingSession = null
        isGpxPending = false
        isPickingFile = false
        refreshButtons()
        deleteDocumentQuietly(uri)
        Toast.makeText(this, getString(2131824315), 1)
            .show()
        if (!isSessionAlive()) {
            finish()
        }
    }

    fun isNonChineseLocale(): Boolean {
        // Only a resolved language of exactly "zh" counts as Chinese; every other language,
        // regional or not, takes the localized fallbacks below.
        return "zh" != LanguageText.resolveLanguage(this)
    }

    fun formatDistance(meters: Double?): String {
        // Non-Chinese UIs show a resource placeholder for a missing or non-finite distance. Other
        // cases are formatted by RelayHelpers.
        if (isNonChineseLocale() && (meters == null || !meters.isFinite())) {
            return getString(2131823897)
        }
        return RelayHelpers.formatMeters(meters)
    }

    fun formatTime(seconds: Long?): String {
        // Same rule for time: null or negative seconds get the placeholder outside Chinese.
        if (isNonChineseLocale() && (seconds == null || seconds < 0L)) {
            return getString(2131823897)
        }
        return RelayHelpers.formatDuration(seconds)
    }

    fun deleteDocumentQuietly(uri: Uri) {
        try {
            // Only document URIs are deleted. Any failure is swallowed, because this cleanup runs
            // on a path that already reports an error.
            if (DocumentsContract.isDocumentUri(this, uri)) {
                DocumentsContract.deleteDocument(
                    contentResolver,
                    uri
                )
            }
        } catch (_: Exception) {
        }
    }

    fun showReview(review: JSONObject?) {
        // Reviews arriving after a sign-out, account switch or cloud delete are ignored.
        if (review == null || !isSessionAlive() || cloudDeleteAcked) {
            return
        }
        try {
            // Either check throws IllegalArgumentException for a review that does not belong to
            // this run or is malformed. The review is then replaced by an error banner and nothing
            // else is shown.
            TrainingPlanUtils.checkRunIdentity(serverRunId, "run_id", review)
            TrainingPlanUtils.validateCanonicalReview(serverRunId, review)
        } catch (exception: IllegalArgumentException) {
            showBanner(
                getString(2131824012), null, null
            )
            return
        }
        val fallback: Boolean
        val reviewSource = TrainingPlanUtils.getResponseSource(review)
        findViewById<TextView>(
            2131231596
        ).setText(getString(2131824224))
        findViewById<TextView>(
            2131231598
        ).setText(
            StringBuilder().append(getString(2131824016))
                .append(
                    reviewSource.let {
                        // Chinese UIs use the label from TrainingPlanUtils. Other languages map
                        // each known source string to a resource, and any unknown source gets the
                        // last, generic one.
                        if (!isNonChineseLocale()) TrainingPlanUtils.getSourceLabel(it) else {
                            getString(
                                if ("model" == it) 2131823908
                                else if ("rule_service_unavailable" == it) 2131823914
                                else if ("rule_safety" == it) 2131823915
                                else if ("rule_guardrail" == it) 2131823916
                                else if ("rule" == it) 2131823917
                                else if ("device_reported" == it) 2131823910
                                else if ("system" == it) 2131823919 else 2131823921
                            )
                        }
                    }
                ).toString()
        )
        findViewById<TextView>(
            2131231597
        ).setText(review.optString("review", ""))
        findViewById<TextView>(2131231593).apply {
            val highlights = joinBullets("\u2713 ", review.optJSONArray("highlights"))
            setText(highlights)
            // Highlights, improvements and next hint each hide their view when empty, so no blank
            // rows remain.
            visibility = if (highlights.isEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(2131231594).apply {
            val improvements = joinBullets(
                "\u2192 ",
                review.optJSONArray("improvements")
            )
            setText(improvements)
            visibility = if (improvements.isEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(2131231595).apply {
            val text = review.optString("next_hint", "").trim()
            setText(if (text.isEmpty()) "" else (getString(2131824155) + text))
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
        // The footer has three cases: "model", any source beginning with "rule", and everything
        // else.
        findViewById<TextView>(
            2131231592
        ).setText(
            if ("model" == reviewSource) getString(2131823964) else if (reviewSource.startsWith(
                    "rule"
                )
            ) getString(2131824215) else getString(2131824206)
        )
        findViewById<MaterialButton>(
            2131231590
        ).apply {
            // The action button shows only when the review is a domain fallback for the current
            // agentAction. Otherwise its listener is removed, so a hidden button cannot keep an
            // older handler.
            fallback = TrainingPlanUtils.isDomainFallback(agentAction, review)
            visibility = if (fallback) View.VISIBLE else View.GONE
            setText(
                getString(2131824071)
            )
            setOnClickListener(
                if (fallback) {
                    RunDetailClickListener(
                        this@RunDetailActivity,
                        3
                    )
                } else {
                    null
                }
            )
        }
        // Shown last, after all fields are filled. showBanner hides this container again, so any
        // later banner replaces the review.
        findViewById<View>(2131231591).visibility = View.VISIBLE
    }

    fun showRoutePreview(
        points: ArrayList<*>,
        noTrack: Boolean,
        stationary: String?
    ) {
        val map = findViewById<RouteMapView>(2131231629)
        val emptyText = findViewById<TextView>(2131231624)
        val segments = AppSupport.buildRouteSegments(points)
        // The waypoints are set even when the map stays hidden, so the map never holds a previous
        // run's route.
        map.setRecordPreviewMode(true)
        map.setWaypoints(segments)
        // A route is drawn only with track data, a non-stationary record and at least two
        // segments.
        val hasRoute = !noTrack && "stationary" != stationary && segments.size >= 2
        map.visibility = if (hasRoute) View.VISIBLE else View.GONE
        emptyText.visibility = if (hasRoute) View.GONE else View.VISIBLE
        if (!hasRoute) {
            // The empty-state message differs between "track exists but too short" and "no track
            // or stationary".
            emptyText.text = getString(
                if (!noTrack && "stationary" != stationary) {
                    2131824168
                } else {
                    2131824089
                }
            )
        }
        // A map made visible while the screen is paused stays paused until onResume.
        if (hasRoute && isVisible) {
            map.resumeMap()
        }
    }

    fun bindShareButton(viewId: Int, shareAction: String) {
        findViewById<View>(viewId).setOnClickListener(
            ActionClickListener(
                this,
                10,
                shareAction
            )
        )
    }

    fun openShare(shareAction: String?) {
        // A changed account tears the screen down instead of sharing.
        if (!isSessionAlive()) {
            resetState()
            return
        }
        // Sharing needs a loaded record with a start time and a server id, and no delete in
        // progress, acknowledged or pending locally.
        if (!hasRecord || serverRunId <= 0 || recordStartedAtMs <= 0 || isDeleting || isCloudDeleting || cloudDeleteAcked || isCloudDeleted()) {
            Toast.makeText(this, getString(2131823960), 0).show()
            return
        }
        // With no action the full poster maker opens; with an action the share card opens and
        // receives the action string.
        val activityIntent = Intent(
            this,
            if (shareAction == null) ShareMakerActivity::class.java else ShareCardActivity::class.java
        )
        activityIntent.putExtra(
            "share_owner_namespace",
            AppSupport.userKey(session!!.userId)
        )
        if (shareAction != null) {
            activityIntent.putExtra("share_action", shareAction)
        }
        activityIntent.putExtra("km", distanceText)
        activityIntent.putExtra("primary_unit", primaryUnit)
        activityIntent.putExtra("time", timeText)
        activityIntent.putExtra("pace", paceText)
        activityIntent.putExtra("pace_label", paceLabel)
        activityIntent.putExtra("hr", heartRateText)
        activityIntent.putExtra("date", dateText)
        activityIntent.putExtra("record_started_at_ms", recordStartedAtMs)
        activityIntent.putExtra("record_cloud_source", true)
        val run = localRun
        if (run != null) {
            activityIntent.putExtra("share_local_run_id", run.localId)
            // Only the first normalized device name is forwarded.
            val device = RunShareHelper.firstNormalizedDevice(run.shareDeviceNamesJson)
            if (device != null) {
                activityIntent.putExtra("devices", device)
            }
        }
        if (isRide) {
            val power = measuredPowerW
            if (power != null) {
                activityIntent.putExtra("ride_measured_power_w", power)
            }
        }
        // Ride extras are added only when a fast segment is present.
        if (isRide) {
            val metrics = rideMetrics
            if (metrics != null) {
                val fastSegment = metrics.b as RideFastSegment?
                if (fastSegment != null) {
                    activityIntent.putExtra("ride_fast_speed_kmh", fastSegment.speedKmh)
                    activityIntent.putExtra("ride_fast_line", rideMetrics!!.R())
                    activityIntent.putExtra("ride_effort_line", rideMetrics!!.z())
                }
            }
        }
        if (serverRunId > 0) {
            activityIntent.putExtra("server_run_id", serverRunId)
        }
        startActivity(activityIntent)
    }

    fun rebuildUploadTask(sessionManager: SessionManager) {
        // The old task is cancelled before it is replaced, so only the newest task's callbacks act
        // on this screen. session must be non-null here.
        uploadTask?.cancel()
        uploadTask = RunSession(
            runApi, sessionManager, session!!, serverRunId,
            ActivityCondition(this, 2), RunDetailCallback(this)
        )
    }

    fun syncLocalRecord(force: Boolean) {
        val run = localRun
        // Requires a local record, a live session and a loaded run. isExporting blocks a second
        // sync while one is in flight.
        if (run != null && isSessionAlive() && isReady && !isExporting) {
            isExporting = true
            refreshButtons()
            // All inputs are copied on the main thread before the IO coroutine starts, so the
            // writer does not read fields that later loads may change.
            val localId = run.localId
            val ownerNamespace = AppSupport.userKey(session!!.userId)
            val startedAtEpochMs = run.startedAtEpochMs
            val runId = serverRunId
            val payload = syncPayload
            val elapsed = elapsedSeconds
            val elevation = elevationGainM
            val callback = ProxyRetentionCallback(this, force)
            CoroutineScope(Dispatchers.IO).launch {
                RunRecordWriter(
                    callback, ownerNamespace, this@RunDetailActivity, force,
                    localId, startedAtEpochMs, runId, elapsed, elevation, payload
                ).run()
            }
        }
    }

    /**
     * The note conflict dialog's choice: keepLocal writes the local note over the server's (a
     * forced sync), otherwise the server note is taken into the local record.
     */
    fun handleDialogChoice(keepLocal: Boolean) {
        // If the account changed while the dialog was open, the screen closes and nothing is
        // written.
        if (!isSessionAlive()) {
            finish()
            return
        }
        syncLocalRecord(keepLocal)
    }

    fun runAgentAction() {
        // Runs only for a loaded, undeleted run whose agentAction is a GPS type and that has an
        // upload task.
        if (!isSessionAlive() || !isReady || isCloudDeleting || cloudDeleteAcked || !ActivityTypes.isGpsType(
                agentAction
            ) || uploadTask == null
        ) {
            return
        }
        showBanner(getString(2131824205), null, null)
        val task = uploadTask!!
        val action = agentAction
        // An action that passes the GPS check but is not supported by the coach throws to the
        // caller instead of starting the task.
        if (!AgentActions.isSupported(action)) {
            throw IllegalArgumentException("agent_action_unsupported")
        }
        // The sport type must be set on the task before startCoach.
        task.sportType = action
        uploadTask!!.startCoach()
    }

    fun showLoadError(error: String?) {
        findViewById<View>(2131231612).visibility = View.GONE
        findViewById<View>(2131231601).visibility = View.VISIBLE
        // A null error shows the loading state with a default message. A message shows the other
        // view, which onCreate wires to listener action 6, together with the text.
        findViewById<View>(2131231603).visibility = if (error == null) View.VISIBLE else View.GONE
        findViewById<View>(2131231602).visibility = if (error != null) View.VISIBLE else View.GONE
        findViewById<TextView>(2131231604).text =
            if (error == null) getString(2131824121) else error
    }

    fun showBanner(message: String?, actionText: String?, action: Runnable?) {
        val banner = findViewById<TextView>(2131231596)
        val container = findViewById<View>(2131231591)
        val actionButton = findViewById<MaterialButton>(2131231590)
        // The lookups are null-checked, so a layout without these views makes this a no-op.
        if (banner == null || container == null || actionButton == null) {
            return
        }
        banner.text = message
        // The review container is hidden every time, so a banner always replaces any review shown.
        container.visibility = View.GONE
        if (actionText != null && action != null) {
            actionButton.text = actionText
            actionButton.visibility = View.VISIBLE
            // The action stays visible but is disabled if the account changed or a cloud delete is
            // under way.
            actionButton.isEnabled = isSessionAlive() && !isCloudDeleting && !cloudDeleteAcked
            actionButton.setOnClickListener(
                ActionClickListener(
                    this,
                    9,
                    action
                )
            )
        } else {
            actionButton.visibility = View.GONE
            actionButton.setOnClickListener(null)
        }
    }

    fun loadRun() {
        if (cloudDeleteAcked) {
            return
        }
        // Once an error has been seen, reloads keep the error view instead of flashing back to
        // loading.
        if (!hasSeenError) {
            showLoadError(null)
        }
        isReady = false
        hasRecord = false
        refreshButtons()
        // Each load gets a new number, which DelayedAction carries back with the cached reply.
        val seq = ++loadSeq
        val path = "/runs/$serverRunId"
        val account = session!!
        runApi.fetchCached(
            this, path, account.userId, account.token,
            DelayedAction(this, seq, 3)
        )
    }

    fun fetchCloudRun() {
        // Runs only after an acknowledged delete and only once at a time; isCloudDeleting is the
        // guard and also disables the buttons.
        if (!isSessionAlive() || !cloudDeleteAcked || isCloudDeleting) return
        isCloudDeleting = true
        refreshButtons()
        findViewById<TextView>(2131231638).text =
            getString(2131824042)
        // clientRunId, restored in onCreate, lets the dispatcher match the local record as well as
        // the server id.
        RunSyncDispatcher.loadRun(
            this, AppSupport.userKey(
                session!!.userId
            ), serverRunId, clientRunId, RunDetailCallback(this)
        )
    }

    fun loadRanking() {
        if (!isSessionAlive() || serverRunId <= 0 || cloudDeleteAcked) {
            return
        }
        // Ranking requests count on posterSeq, the counter that resetState bumps.
        val seq = ++posterSeq
        val account = session!!
        val ranking = findViewById<TextView>(2131231610)
        ranking.setText(getString(2131824106))
        // The old tap handler is removed while the new ranking loads.
        ranking.setOnClickListener(null)
        runApi.getWithOwner(
            "/runs/" + serverRunId + "/ranking", account.userId,
            account.token,
            CallbackDispatcher(
                this, seq, ranking, 10
            )
        )
    }

    fun refreshPosterHint() {
        if (session == null || !isSessionAlive() || serverRunId <= 0) {
            return
        }
        val ownerKey = AppSupport.userKey(session!!.userId)
        val run = localRun
        // The second label argument is "km" for distance-led records and a fixed alternative
        // otherwise.
        RunShareHelper.applyPosterOverlay(
            this, ownerKey, if (run == null) 0 else run.localId,
            serverRunId, if ("km" == primaryUnit) "km" else "时长", findViewById<View>(
                2131231622
            ),
            findViewById<TextView>(2131231627)
        )
        val namespace = AppSupport.userKey(session!!.userId)
        val currentRun = localRun
        val localId = if (currentRun == null) 0L else currentRun.localId
        val cloudId = serverRunId
        val tagline = findViewById<TextView>(2131231627)
        // Outside Chinese, a default tagline is set only for a real user namespace with some run
        // id, and only if the poster editor has no saved tagline for this run.
        if (isNonChineseLocale() && AppSupport.isUserNamespace(namespace) && (localId > 0L || cloudId > 0L)) {
            // Poster editor key: sanitized owner namespace, run reference, "/tagline"
            val key = namespace.replace(Regex("[^\\p{L}\\p{N}._:-]"), "_") + "/" +
                (if (cloudId > 0L) "cloud:$cloudId" else "local:$localId") + "/tagline"
            if (!getSharedPreferences("fpsr_share_poster_editor", 0).contains(key)) {
                tagline.setText(2131824064)
            }
        }
    }

    fun isCloudDeleted(): Boolean {
        // A local record marked for deletion or already deleted on the server counts as deleted,
        // even before the cloud delete is acknowledged.
        return (localRun) != null && (("delete_pending" == localRun!!.syncState) || "server_deleted" == localRun!!.syncState)
    }

    fun refreshButtons() {
        val shareButton = findViewById<View>(2131231607)
        val deleteButton = findViewById<View>(2131231599)
        cloudExportButton?.let { exportButton ->
            exportButton.isEnabled = (isReady) && canExport && !isExportBusy && !isPickingFile && !isCloudDeleting && !cloudDeleteAcked
            // Label priority runs pending pick, then picking, then saving, then available (ready
            // or still loading), then unavailable.
            exportButton.text =
                if (isGpxPending) {
                    getString(2131824006)
                } else if (isPickingFile) {
                    getString(2131824197)
                } else if (isExportBusy) {
                    getString(
                        2131824286
                    )
                } else if (canExport) {
                    getString(
                        if (isReady) 2131824066 else 2131824004
                    )
                } else {
                    getString(2131824162)
                }
        }
        shareButton?.isEnabled =
            (isReady) && !isDeleting && !isExporting && !isCloudDeleting && !cloudDeleteAcked
        deleteButton?.let { button ->
            button.isEnabled = (isReady || cloudDeleteAcked) && !isExporting && !isCloudDeleting
            if (button is TextView) {
                button.text = getString(if (cloudDeleteAcked) 2131824208 else 2131824040)
            }
        }
        // One flag enables the share card, the two share rows and the six share buttons.
        val sharable = hasRecord && !isDeleting && isSessionAlive() && !isCloudDeleting && !cloudDeleteAcked && !isCloudDeleted()
        val shareCard = findViewById<View>(2131231634)
        if (shareCard != null) {
            shareCard.visibility = if (sharable) View.VISIBLE else View.GONE
        }
        findViewById<View>(2131231614)?.isEnabled = sharable
        findViewById<View>(2131231618).isEnabled = sharable

        intArrayOf(
            2131231635,
            2131231619,
            2131231637,
            2131231636,
            2131231633,
            2131231617
        ).forEach { findViewById<View>(it).isEnabled = sharable }
        // The invite poster opens automatically once, for a visible, loaded screen, when the
        // intent asks for it and its owner equals the current user.
        if (sharable && isVisible && isReady && !posterShown && !invitePosterConsumed && getIntent()
                .getBooleanExtra("invite_open_poster", false) && AppSupport.userKey(
                session!!.userId
            ) == getIntent().getStringExtra("invite_poster_owner")
        ) {
            // Marked before openShare, so a refresh triggered during opening cannot open it a
            // second time.
            invitePosterConsumed = true
            openShare(null)
        }
    }

    fun refreshDeviceNames() {
        val run = localRun
        val devices = if (run == null) null else RunShareHelper.firstNormalizedDevice(run.shareDeviceNamesJson)
        val line: String
        // Chinese UIs use the helper's description. Other languages join the parsed names with " ·
        // " after a prefix resource.
        if (!isNonChineseLocale()) {
            line = RunShareHelper.describeDevices(devices)
        } else {
            val list = RunShareHelper.parseDeviceList(devices)
            line = if (list.isEmpty()) "" else getString(
                2131823868
            ) + list.joinToString(" \u00b7 ")
        }
        // With no device names a fallback resource is shown instead of an empty line.
        findViewById<TextView>(2131231621).text = if (line.isEmpty()) getString(
            2131824157
        ) else line
    }

    fun resetState() {
        uploadTask?.cancel()
        // Bumping posterSeq gives requests made before the reset an older number.
        posterSeq++
        isReady = false
        hasRecord = false
        dateText = ""
        recordStartedAtMs = 0
        findViewById<View>(2131231612).visibility = View.GONE
        refreshButtons()
        // While a GPX pick is pending the activity stays open, so onActivityResult can release the
        // pick and then finish.
        if (!isGpxPending) {
            finish()
        }
    }

    fun isSessionAlive(): Boolean {
        // The stored account is compared with a fresh SessionManager on each call, so a sign-out
        // or account switch elsewhere shows up immediately.
        return session != null && !isFinishing && !isDestroyed && session!!.matches(
            SessionManager(
                this
            )
        )
    }

    fun dpToPx(dp: Float): Int {
        // Rounds to the nearest pixel: at density 2.625, 52 dp is 136.5 px and becomes 137.
        return Math.round(dp * getResources().getDisplayMetrics().density)
    }

    fun fillStatRow(statRowId: Int, label: String?, value: String?, labelColor: Int?) {
        val statRow = findViewById<View>(statRowId)
        val labelView = statRow.findViewById<TextView>(2131232207)
        val valueView = statRow.findViewById<TextView>(2131232204)
        labelView.text = label
        valueView.text = value
        // A null colour leaves the label's current colour unchanged.
        labelColor?.let { labelView.setTextColor(it) }
    }
}
