/*
 * Runs one of several deferred UI callbacks, picking the branch from kind: 0, 1, 2 and 3 each have
 * their own branch, and any other value, including the 4 set by the coach-result constructor, goes
 * to the last branch. Each branch casts target, and usually payload, to the type that branch
 * expects. Before changing any state, most branches compare requestId with a sequence counter or
 * generation kept by the owner, so a callback that a newer request has overtaken returns without
 * effect. Kind 0 sends a plan-draft adoption request, kind 1 applies a location-sharing result,
 * kind 2 fills the run detail screen from a server run JSON object, kind 3 handles a HUD open that
 * was never acknowledged, and the last branch caches a suggested weekly draft. The meaning of
 * quiet differs in each branch.
 */
package com.example.relay_apk.ui

import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.achievements.AppSupport
import app.achievements.WeeklyDraftHolder
import androidx.core.content.ContextCompat
import app.ble.PlanStore
import app.coach.PlanResponse as CoachErrorHandler
import app.ui4.CoachPlanFragment
import com.example.relay_apk.R
import com.example.relay_apk.ui.widget.LineChartView
import com.example.relay_apk.ui.widget.RouteMapView
import com.qualerix.cxr.link.CXRLink
import app.backup.AppUtils as DateParsing
import app.device.HudSessionManager
import app.journey.TextJoiner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.plan.TrainingPlanUtils
import app.relay.support.RelayHelpers
import runner.RunContext
import app.session.CoachApiClient
import app.text.StringBuilders
import app.intercom.DelayedAction
import training.TrackingSample
import app.relay.Utils
import app.workout.ActivityCatalog
import app.workout.ActivityTypes
import app.workout.CoachHelpers
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Runs one of several deferred result callbacks, selected by [kind].
class ResultDispatchRunnable : Runnable {

    /**
     * Owner object of the callback; its runtime type must match what the branch for kind casts it
     * to, or run() throws ClassCastException.
     */
    val target: Any
    /**
     * Value compared with the owner's current counter (requestSeq, requestCounter or loadSeq) or,
     * for kind 3, passed to matchesGeneration together with the link.
     */
    val requestId: Long
    /**
     * Branch input: the sport mode string for kind 0, a JSONObject for kinds 1 and 2, a CXRLink
     * for kind 3 and a CoachErrorHandler result for the last branch.
     */
    val payload: Any
    /**
     * Per-branch flag: it forces a new action id for kind 0, gives the expected share_location
     * value for kind 1, suppresses errors and extra loads for kind 2, chooses the text-HUD
     * fallback for kind 3 and skips the suggested draft in the last branch.
     */
    val quiet: Boolean
    /**
     * Selects the branch in run(); it is not checked against the types of target and payload when
     * the object is built.
     */
    val kind: Int

    /**
     * Stores the arguments as given; a target or payload that does not fit the chosen kind only
     * fails later, when run() casts it.
     */
    constructor(target: Any, requestId: Long, payload: Any, quiet: Boolean, kind: Int) {
        this.target = target
        this.requestId = requestId
        this.payload = payload
        this.quiet = quiet
        this.kind = kind
    }

    /**
     * Fixes kind to 4, which has no case of its own and so reaches the else branch, and moves the
     * coach result into payload.
     */
    constructor(runContext: RunContext, requestId: Long, quiet: Boolean, result: CoachErrorHandler) :
            this(runContext as Any, requestId, result, quiet, 4)

    /**
     * Reorders arguments into the general fields: the open token becomes requestId, the link
     * becomes payload and recheck becomes quiet, with kind fixed to 3.
     */
    constructor(hudSessionManager: HudSessionManager, link: CXRLink, openToken: Long, recheck: Boolean) :
            this(hudSessionManager as Any, openToken, link, recheck, 3)

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as CoachPlanBuilderActivity
                // The activity increments requestSeq each time it starts a request, so a mismatch
                // means a newer request has replaced the one this callback was scheduled for.
                if (requestId != activity.requestSeq) return
                val session = activity.ownerSession
                // Stops silently unless an owner session exists and is still valid for the
                // activity's session store.
                if (session == null || !session.isValidFor(activity.sessionStore)) return
                val mode = CoachHelpers.getCurrentSportMode(activity)
                // payload is the sport mode captured when the callback was scheduled; if the
                // current mode differs, or the screen is busy, the session check fails or there is
                // no network, the adoption is dropped without feedback.
                if ((payload as String) != mode || activity.isBusyStage() || !activity.checkSessionValid() || !activity.isNetworkAvailable()) return
                val draft = activity.draftPlan
                // Of all the early exits, only a missing draft produces a visible error message.
                if (draft == null) {
                    activity.showError("没有可采用的草稿")
                    return
                }
                // A quiet run, or a first run with no id yet, creates a new client action id;
                // otherwise the existing id is reused so a repeated adoption of the same draft
                // sends the same id.
                if (quiet || activity.actionId == null) {
                    activity.actionId = UUID.randomUUID().toString()
                }
                activity.adoptLoadChanged = false
                val body: JSONObject
                // If building the two-field body throws, an error is shown and nothing is sent.
                try {
                    body = JSONObject()
                        .put("revision", draft.version)
                        .put("client_action_id", activity.actionId)
                } catch (ignored: Exception) {
                    activity.showError("采用请求无效")
                    return
                }
                // Stage 6 is set and rendered before the network call, so the UI changes state
                // before any response arrives.
                activity.stage = 6
                activity.render(true)
                // Incrementing requestSeq again makes any callback still holding the old value,
                // this one included, fail the check above; runId gives the response callback the
                // new value to match against.
                activity.requestSeq += 1
                val runId = activity.requestSeq
                // The draft id and coachDomain form the path, and the draft version is sent both
                // in the body as revision and as a separate argument, together with the same
                // action id.
                CoachApiClient.getInstance(activity.sessionStore).sendAgentRequest(
                    "POST",
                    "/coach/plan/drafts/" + activity.draftPlan!!.planId + "/adopt?domain=" + activity.coachDomain,
                    body,
                    activity.ownerSession,
                    activity.actionId,
                    activity.draftPlan!!.version,
                    CoachPlanCallback(activity, runId, 2)
                )
            }
            1 -> {
                // target here is a PlanStore whose store field must be the onboarding activity.
                val activity = target as PlanStore
                val onboarding = activity.store as OnboardingSetupActivity
                // Drops the result when the session is no longer valid or a newer request has
                // moved requestCounter.
                if (!onboarding.isSessionValid() || requestId != onboarding.requestCounter) return
                // Clears the removing flag before the result is checked, so the flag is reset
                // whether or not sharing was confirmed.
                onboarding.removing = false
                val json = payload as JSONObject
                // share is true only when the response echoes the account id as a JSON number and
                // share_location is a real boolean equal to quiet; for example, with quiet true
                // and accountId 7, {"id":7,"share_location":true} passes, but a string "true" or
                // id 8 does not.
                val share = json.opt("id") is Number &&
                        json.optLong("id") == onboarding.account.accountId &&
                        json.opt("share_location") is Boolean &&
                        json.optBoolean("share_location") == quiet
                // When the check fails, the summary shows the off text even if quiet asked for
                // sharing to be on.
                onboarding.summaryText.setText(onboarding.getString(if (share) R.string.onboarding_location_summary_on else R.string.onboarding_location_summary_off))
                onboarding.refreshButtons()
                // Only a confirmed result shows the saved toast and finishes setup.
                if (share) {
                    Toast.makeText(onboarding, onboarding.getString(R.string.onboarding_location_saved), Toast.LENGTH_SHORT).show()
                    onboarding.finishSetup()
                }
            }
            2 -> {
                // target is a DelayedAction whose activity must be the RunDetailActivity being
                // loaded.
                val detail = (target as DelayedAction).activity as RunDetailActivity
                // Ignores the response when the activity session has ended or loadSeq has moved on
                // to a newer load.
                if (!detail.isSessionAlive() || requestId != detail.loadSeq) return
                val json = payload as JSONObject
                // A response whose id differs from serverRunId shows an error only when not quiet;
                // a response with no id at all falls through and is rendered.
                if (json.has("id") && json.optLong("id", -1L) != detail.serverRunId) {
                    if (!quiet) {
                        detail.hasSeenError = false
                        detail.showLoadError(detail.getString(R.string.run_detail_error))
                    }
                } else {
                    // The extra defaults to 0, and any value of 0 or below turns off the identity
                    // check that follows.
                    val expectedStartedAt = detail.intent.getLongExtra("expected_run_started_at_ms", 0L)
                    if (expectedStartedAt > 0L) {
                        val remoteId = json.opt("id")
                        val remoteStartedAt = DateParsing.parseInstant(json.optString("started_at", ""))
                        // The id must be an Int or Long equal to serverRunId, and started_at must
                        // parse to exactly the expected epoch milliseconds; an id parsed as a
                        // Double or a started_at that cannot be parsed fails the check.
                        val identityMatches = (remoteId is Int || remoteId is Long) &&
                            (remoteId as Number).toLong() == detail.serverRunId &&
                            remoteStartedAt?.toEpochMilli() == expectedStartedAt
                        // On a mismatch the screen clears its ready and record flags, refreshes
                        // the buttons, shows a conflict toast and closes, so no data from the
                        // other run is rendered.
                        if (!identityMatches) {
                            detail.isReady = false
                            detail.hasRecord = false
                            detail.refreshButtons()
                            Toast.makeText(detail, detail.getString(R.string.run_detail_request_conflict), Toast.LENGTH_SHORT).show()
                            detail.finish()
                            return
                        }
                    }
                    // hasRecord stays false until every view below is filled, when it is set back
                    // to true near the end of this branch.
                    detail.hasRecord = false
                    detail.posterShown = quiet
                    // A JSON null note becomes an empty string; the same note is kept in both
                    // deviceNames and syncPayload.
                    val note0 = if (json.isNull("note")) "" else json.optString("note", "")
                    detail.deviceNames = note0
                    detail.syncPayload = note0
                    // Revisions are clamped to zero or more, so -3 is stored as 0; note_revision
                    // goes into elapsedSeconds and client_revision into elevationGainM.
                    detail.elapsedSeconds = Math.max(0, json.optInt("note_revision", 0))
                    detail.elevationGainM = Math.max(0, json.optInt("client_revision", 0))
                    // A JSON null or blank client_run_id, after trimming, is stored as null.
                    val clientRunId0 = if (json.isNull("client_run_id")) "" else json.optString("client_run_id", "").trim()
                    detail.clientRunId = clientRunId0.takeIf { it.isNotEmpty() }
                    detail.localRun = null
                    detail.isDeleting = true
                    // isReady is the inverse of quiet, and syncToken copies it for the background
                    // sync started below.
                    detail.isReady = !quiet
                    val syncToken = detail.isReady
                    val rawSportType = json.optString("sport_type", "")
                    val workoutType = json.optString("workout_type", "")
                    // The displayed type is resolved from sport_type and workout_type together.
                    val detailSportType = ActivityTypes.resolveType(rawSportType, workoutType)
                    // Types that are not GPS types get a banner: outdoor ones offer a retry action
                    // through RunDetailTask, and the rest show the indoor text with no action.
                    if (!ActivityTypes.isGpsType(detailSportType)) {
                        val canSync = RelayHelpers.isOutdoorActivity(detailSportType)
                        detail.showBanner(
                            if (canSync) detail.getString(R.string.run_detail_gps_sync) else detail.getString(R.string.run_detail_indoor),
                            if (canSync) detail.getString(R.string.run_detail_retry) else null,
                            if (canSync) RunDetailTask(detail, detailSportType, 1) else null
                        )
                    } else {
                        // For GPS types, quiet shows a fixed banner, while a normal load shows the
                        // coach review or, if there is none, an audit-pending banner with a retry
                        // action.
                        if (quiet) {
                            detail.showBanner(detail.getString(R.string.run_detail_legacy_hidden), null, null)
                        } else {
                            try {
                                val review = TrainingPlanUtils.extractCoachReview(detail.serverRunId, json)
                                if (review == null) {
                                    val sportName = RunShareHelper.sportTypeLabel(detail, detail.agentAction)
                                    detail.showBanner(
                                        detail.getString(R.string.run_detail_audit_pending, sportName),
                                        detail.getString(R.string.run_detail_audit_retry, sportName),
                                        RunDetailRunnable(detail, 2)
                                    )
                                } else {
                                    detail.showReview(review)
                                }
                            } catch (ignored: IllegalArgumentException) {
                                detail.showBanner(detail.getString(R.string.run_detail_review_closed), null, null)
                            }
                        }
                    }
                    // The ranking is loaded only on a normal load, not a quiet one.
                    if (!quiet) detail.loadRanking()
                    // An empty note shows the placeholder string instead of blank text.
                    detail.findViewById<TextView>(R.id.note_content).setText(if (detail.deviceNames.isEmpty()) detail.getString(R.string.run_detail_note_empty) else detail.deviceNames)
                    detail.refreshButtons()
                    // rankingSeq is incremented here, and the new value is passed to
                    // RunDetailUpdater together with requestId.
                    detail.rankingSeq += 1
                    val dispatchRvr = detail.rankingSeq
                    // The owner key, ids, note and revisions are copied into locals on the main
                    // thread, so the IO coroutine works with these values even if the activity's
                    // fields change afterwards.
                    val ownerScope = AppSupport.userKey(detail.session!!.accountId)
                    val noteId = detail.serverRunId
                    val syncSportType = detail.clientRunId
                    val dispatcher = detail.syncPayload
                    val dispatchUpdater = detail.elapsedSeconds
                    val clientRevision = detail.elevationGainM
                    val fadeInAction = RunDetailUpdater(detail, requestId, dispatchRvr)
                    // The sync runs on the IO dispatcher, while the rest of this branch keeps
                    // rendering on the current thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        runSyncCoroutine2(ownerScope, detail, fadeInAction, noteId, syncSportType, syncToken, dispatcher, dispatchUpdater, clientRevision)
                    }
                    // started_at is formatted as yyyy-MM-dd HH:mm in the system time zone; when it
                    // cannot be parsed, both the date text and recordStartedAtMs fall back to an
                    // empty string and 0.
                    val startedInstant = DateParsing.parseInstant(json.optString("started_at", ""))
                    val startedText: String
                    if (startedInstant != null) {
                        startedText = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.getDefault()).withZone(ZoneId.systemDefault()).format(startedInstant)
                    } else {
                        startedText = ""
                    }
                    detail.dateText = startedText
                    val recordStartedAt = startedInstant?.toEpochMilli() ?: 0L
                    detail.recordStartedAtMs = recordStartedAt
                    // optInt returns 0 for missing or non-numeric fields, and the display code
                    // below treats 0 as "no value" and shows an em dash.
                    val distanceM = json.optInt("distance_m", 0)
                    val durationS = json.optInt("duration_s", 0)
                    val avgPaceS = json.optInt("avg_pace_s", 0)
                    val avgCadence = json.optInt("avg_hr", 0)
                    val maxHr = json.optInt("max_hr", 0)
                    val cadenceAvg = json.optInt("cadence_avg", 0)
                    val avgPowerRaw = json.optDouble("avg_power_w", Double.NaN)
                    // Power is kept only when it is finite and in the range (0, 3000] watts, and
                    // it is rounded; 245.6 becomes 246, while 0 or 3500 becomes null.
                    detail.measuredPowerW = if (avgPowerRaw.isFinite() && avgPowerRaw > 0.0 && avgPowerRaw <= 3000.0) Math.round(
                        avgPowerRaw
                    ).toInt() else null
                    val elevationAscentRaw = json.optDouble("ascent_m", Double.NaN)
                    // A value of -1 marks a missing duration and becomes null in the sample.
                    val hasDuration = json.optLong("elapsed_duration_s", -1L)
                    val hasConfirmed = json.optLong("moving_duration_s", -1L)
                    // active_duration_s is used when present and not null; otherwise duration_s is
                    // used.
                    val hasMax = if (json.has("active_duration_s") && !json.isNull("active_duration_s")) json.optLong("active_duration_s", -1L) else durationS.toLong()
                    // The last argument is false only when active_duration_s is missing and
                    // duration_basis is present with a value other than "active", because a
                    // missing basis defaults to "active".
                    val sample = TrackingSample(
                        hasMax, if (hasDuration < 0) null else hasDuration,
                        if (hasConfirmed < 0) null else hasConfirmed,
                        elevationAscentRaw, json.optDouble("descent_m", Double.NaN), null,
                        json.optString("elevation_source", "unavailable"), "unavailable",
                        if (hasConfirmed < 0) "unavailable" else "recorded",
                        (json.has("active_duration_s") && !json.isNull("active_duration_s")) || "active" == json.optString("duration_basis", "active")
                    )
                    val remoteSource = json.optString("source", "")
                    // agentAction gets the same resolved type as detailSportType, and the rest of
                    // the branch decides the layout from it.
                    detail.agentAction = ActivityTypes.resolveType(json.optString("sport_type", ""), json.optString("workout_type", ""))
                    // started_at is required here: getString throws when it is missing and the
                    // forced unwrap throws when it cannot be parsed; the empty catch swallows
                    // both, and lastError is then left unchanged.
                    try {
                        val uploadTask = detail.uploadTask
                        if (uploadTask != null) {
                            val cardState = json.getString("started_at")
                            val parsedInstant = DateParsing.parseInstant(cardState)!!.toEpochMilli()
                            val identity0 = "activity_$parsedInstant"
                            // The pattern needs a positive millisecond value with no leading zero,
                            // so a start at epoch 0 gives "activity_0", fails, and is swallowed by
                            // the catch.
                            if (identity0 != null && !identity0.matches(Regex("activity_[1-9][0-9]*"))) {
                                throw IllegalArgumentException("activity identity invalid")
                            }
                            uploadTask.lastError = identity0
                        }
                    } catch (ignored: Exception) {
                    }
                    // Indoor running requires both the running type and a true indoor flag in the
                    // JSON.
                    val isIndoorRunning = "running" == detail.agentAction && json.optBoolean("indoor", false)
                    val indoorFlag2 = "cycling" == detail.agentAction
                    val isRowing = "rowing" == detail.agentAction
                    val rawPayload = json.optJSONObject("raw_payload")
                    // Rowing distance is unknown when distance_m is missing or null, or when
                    // raw_payload.rowing_distance_known is exactly the boolean false.
                    val rowingDistanceUnknown = isRowing && (json.isNull("distance_m") || !json.has("distance_m") || rawPayload != null && rawPayload.opt("rowing_distance_known") == false)
                    val isRunningFlag = ActivityTypes.isRunningType(detail.agentAction)
                    // Every type that is not a running type is treated as distance-unknown, which
                    // switches pace displays to average speed.
                    val isDistanceUnknown = !isRunningFlag
                    detail.isRide = indoorFlag2
                    val avgIncline = json.optDouble("avg_incline_pct", Double.NaN)
                    val distanceMeters = distanceM.toDouble()
                    val distanceKm = distanceMeters / 1000.0
                    // A stationary record that is not flagged indoor shows its duration instead of a distance
                    val isStationaryOutdoor = "stationary" == remoteSource && !json.optBoolean("indoor", false)
                    val timeText = RunDetailActivity.formatDuration(durationS)
                    detail.timeText = timeText
                    val distanceValue: String
                    // The distance slot holds the duration for stationary outdoor records, an em
                    // dash for rowing of unknown distance, and otherwise kilometres to two
                    // decimals in US format, so 5234 m gives "5.23".
                    if (isStationaryOutdoor) {
                        distanceValue = timeText
                    } else if (rowingDistanceUnknown) {
                        distanceValue = "—"
                    } else {
                        distanceValue = String.format(Locale.US, "%.2f", distanceKm)
                    }
                    detail.distanceText = distanceValue
                    detail.primaryUnit = if (isStationaryOutdoor) detail.getString(R.string.run_unit_minute) else "km"
                    // The label and the value below are chosen in the same order: stationary
                    // outdoor first, then rowing, then non-running speed, then running pace.
                    detail.paceLabel = if (isStationaryOutdoor) detail.getString(R.string.run_detail_average_speed) else if (isRowing) detail.getString(R.string.run_detail_seat_pace) else if (isDistanceUnknown) detail.getString(R.string.run_detail_average_output) else detail.getString(R.string.run_detail_avg_pace)
                    // Running pace is shown as minutes and seconds per km, so 325 s gives
                    // "5:25/km"; non-running speed becomes an em dash when duration or distance is
                    // 0.
                    detail.paceText = if (isStationaryOutdoor) "—" else if (isRowing) RunShareHelper.formatPace(distanceMeters, durationS.toLong()) else if (isDistanceUnknown) if (durationS <= 0 || distanceM <= 0) "—" else String.format(Locale.US, "%.1f km/h", ActivityCatalog.speedKmh(distanceMeters, durationS.toLong())) else if (avgPaceS > 0) String.format(Locale.US, "%d:%02d/km", avgPaceS / 60, avgPaceS % 60) else "—"
                    // The heart-rate text comes from avgCadence, which holds the avg_hr field.
                    detail.heartRateText = if (avgCadence > 0) avgCadence.toString() else "—"
                    detail.findViewById<TextView>(R.id.run_date).setText(if (detail.dateText.isEmpty()) "—" else detail.dateText)
                    detail.findViewById<TextView>(R.id.run_distance).setText(detail.distanceText)
                    detail.findViewById<TextView>(R.id.run_distance_unit).setText(detail.primaryUnit + " · " + RunShareHelper.sportTypeLabel(detail, detail.agentAction))
                    detail.findViewById<TextView>(R.id.run_info_time).setText(detail.timeText)
                    detail.findViewById<TextView>(R.id.run_info_pace_label).setText(detail.paceLabel)
                    detail.findViewById<TextView>(R.id.run_info_pace).setText(detail.paceText)
                    // The bpm suffix is added only when a real value is present.
                    detail.findViewById<TextView>(R.id.run_info_heart_rate).setText(if ("—" == detail.heartRateText) "—" else TextJoiner.appendWithSuffix(StringBuilder(), detail.heartRateText, " bpm"))
                    detail.refreshDeviceNames()
                    detail.refreshPosterHint()
                    // The poster hint is shown exactly when posterShown, which was set from quiet,
                    // is true.
                    detail.findViewById<View>(R.id.run_poster_hint).setVisibility(if (detail.posterShown) View.VISIBLE else View.GONE)
                    var calories: Long
                    // Stationary records estimate calories as hours × MET × 65, with MET 8 for
                    // indoor running and 7 otherwise, so 1800 s of indoor running gives 0.5 × 8 ×
                    // 65 = 260; other records use 65 × km × 1.036, so 10 km gives 673.
                    if (remoteSource == "stationary") {
                        val activeFraction = durationS.toDouble() / 3600.0
                        val cd4 = 65.0
                        val metValue = if (isIndoorRunning) 8.0 else 7.0
                        calories = Math.round(activeFraction * (metValue * cd4))
                    } else {
                        calories = Math.round(65.0 * distanceKm * 1.036)
                    }
                    val caloriesKcal = calories.toInt()
                    detail.findViewById<TextView>(R.id.run_detail_title).setText(if (isIndoorRunning) detail.getString(R.string.run_detail_treadmill) else RunShareHelper.sportTypeLabel(detail, detail.agentAction) + detail.getString(R.string.run_detail_record_suffix))
                    val rideSurface: String
                    // The metadata line starts from the date text and adds an offline-running
                    // label for indoor running, an activity label for cycling, or otherwise a
                    // source label.
                    if (isIndoorRunning) {
                        rideSurface = StringBuilders.startBuilder(startedText).append(detail.getString(R.string.run_label_offline_running)).toString()
                    } else if (indoorFlag2) {
                        rideSurface = StringBuilders.joinBuilder(startedText, " · ").append(GuideDialogs.getActivityLabel(detail, workoutType, json.optBoolean("indoor", false))).toString()
                    } else {
                        val seatText = StringBuilders.joinBuilder(startedText, " · ")
                        val audioThemeColor = when {
                            // Non-Chinese locales show the raw source string as is; the others map
                            // known sources to localized labels and anything else to the "other"
                            // label.
                            detail.isNonChineseLocale() -> remoteSource
                            "phone" == remoteSource -> detail.getString(R.string.run_source_phone)
                            "stationary" == remoteSource -> detail.getString(R.string.run_source_machine)
                            "watch" == remoteSource || "device" == remoteSource -> detail.getString(R.string.run_source_watch)
                            "manual" == remoteSource -> detail.getString(R.string.run_source_manual)
                            "import" == remoteSource -> detail.getString(R.string.run_source_imported)
                            else -> detail.getString(R.string.run_source_other)
                        }
                        rideSurface = seatText.append(audioThemeColor).toString()
                    }
                    // A quiet load adds the broadcast label to the end of the metadata line.
                    val rideAccent = if (quiet) StringBuilders.startBuilder(rideSurface).append(detail.getString(R.string.run_audio_broadcast_running)).toString() else rideSurface
                    detail.findViewById<TextView>(R.id.run_metadata).setText(rideAccent)
                    val recordNameView = detail.findViewById<TextView>(R.id.run_record_named)
                    // A JSON null record_name counts as empty, and an empty name falls back to the
                    // treadmill or sport label.
                    val note = if (json.isNull("record_name")) "" else json.optString("record_name", "").trim()
                    recordNameView.setText(if (note.isEmpty()) if (isIndoorRunning) detail.getString(R.string.run_detail_treadmill_name) else RunShareHelper.sportTypeLabel(detail, detail.agentAction) else note)
                    recordNameView.setVisibility(View.VISIBLE)
                    // The export name uses the record name or a prefix plus serverRunId, with
                    // backslash, slash, colon, asterisk, question mark, quote, angle brackets,
                    // pipe and control characters replaced by underscores, so "Run 1/2" becomes
                    // "Run 1_2".
                    val fileBase = (if (note.isEmpty()) detail.getString(R.string.run_detail_filename_prefix) + detail.serverRunId else note).replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
                    // The base is cut to at most 80 characters before the prefix and the .gpx
                    // extension are added.
                    detail.pendingExportName = detail.getString(R.string.run_detail_gpx_prefix) + fileBase.substring(0, Math.min(80, fileBase.length)) + ".gpx"
                    detail.agentClient = sample
                    // The summary TextView is found by its tag, so it is created only on the first
                    // render and reused on later ones.
                    val existingSummary = detail.window.decorView.findViewWithTag<TextView?>("outdoor_record_summary")
                    val speed = sample.speed
                    val indoorFlag = sample.startMillis
                    // The run block lets return@run skip only the summary section when the layout
                    // does not have the expected anchor or parent, while the rest of the branch
                    // continues.
                    run {
                        if (existingSummary == null) {
                            val anchor = detail.findViewById<View>(R.id.stat_distance) ?: return@run
                            // The anchor's grandparent must be a LinearLayout; the summary is
                            // inserted at the index of the anchor's parent, so it appears just
                            // above the row that holds the distance stat.
                            val parentCard = anchor.parent.parent as? LinearLayout ?: return@run
                            val summary = TextView(detail)
                            summary.setTag("outdoor_record_summary")
                            summary.textSize = 14f
                            summary.setTextColor(ContextCompat.getColor(detail, R.color.bright_zone_contest_high))
                            summary.setPadding(0, 16, 0, 16)
                            val insertIndex = parentCard.indexOfChild(anchor.parent as View)
                            // The layout params -1 and -2 mean MATCH_PARENT width and WRAP_CONTENT
                            // height.
                            parentCard.addView(summary, insertIndex, LinearLayout.LayoutParams(-1, -2))
                        }
                        // The view is looked up again so that both the existing view and a newly
                        // added one are found the same way.
                        val summaryView = detail.window.decorView.findViewWithTag<TextView?>("outdoor_record_summary")
                        val text = StringBuilder()
                        val appendText = detail.agentAction
                        // Non-Chinese locales use the helper's summary, while other locales build
                        // a multi-line text from string resources.
                        val validKeys = if (detail.isNonChineseLocale()) {
                            RelayHelpers.buildSummaryText(appendText, sample)
                        } else {
                            val interval = detail.formatTime(sample.endMillis)
                            val elapsedMillis = detail.formatTime(indoorFlag)
                            val summaryUnit = detail.getString(R.string.run_summary_combined_report, *arrayOf<Any>(interval, elapsedMillis))
                            val pausedMillis = sample.pausedMillis
                            val monitoringEnabled = detail.formatTime(pausedMillis)
                            val welcomeColor = summaryUnit + "\n" + detail.getString(R.string.run_summary_paused, *arrayOf<Any>(monitoringEnabled))
                            // Only citywalk records add an active-time part to the time line.
                            val subtitleText = if ("citywalk" == appendText) StringBuilders.joinBuilder(welcomeColor, " · ").append(detail.getString(R.string.run_summary_active, *arrayOf<Any>(detail.formatTime(sample.activeMillis())))).toString() else welcomeColor
                            val protocolTag = StringBuilders.joinBuilder(subtitleText, "\n")
                                .append(detail.getString(R.string.run_summary_distance_accuracy, *arrayOf<Any>(detail.formatDistance(speed), detail.formatDistance(sample.accuracy)))).toString()
                            val batchLimit = StringBuilders.joinBuilder(protocolTag, "\n")
                            val path = sample.speedSource
                            // Known speed sources get their own labels, the helper's recorded
                            // sources share one label, and anything else is shown as unavailable.
                            val batchSize = detail.getString(R.string.run_summary_speed_source,
                                when {
                                    "gps_filtered" == path -> detail.getString(R.string.run_speed_source_gps_filtered)
                                    "gps" == path -> "GPS"
                                    "barometer" == path -> detail.getString(R.string.run_speed_source_barometer)
                                    "device_reported" == path -> detail.getString(R.string.run_speed_source_device)
                                    RelayHelpers.isRecordedSource(path) -> detail.getString(R.string.run_speed_source_recorded)
                                    else -> detail.getString(R.string.run_speed_source_unavailable)
                                })
                            // The pause rule reads unavailable when there is no paused time;
                            // otherwise it shows either the GPS-threshold rule or manual pause.
                            batchLimit.append(batchSize).append(" · ").append(detail.getString(R.string.run_summary_pause_rule,
                                if (pausedMillis == null) detail.getString(R.string.run_speed_source_unavailable)
                                else detail.getString(if ("gps_speed_threshold" == sample.pauseMode) R.string.run_detail_gps_threshold_advanced else R.string.run_summary_manual_pause))
                            ).toString()
                        }
                        val accentText = text.append(validKeys)
                        // Outdoor activities get recovery advice appended on a new line after the
                        // summary.
                        val settings = if (RelayHelpers.isOutdoorActivity(detail.agentAction)) "\n" + RelayHelpers.buildRecoveryAdvice(detail.agentAction) else ""
                        TextJoiner.appendToView(accentText, settings, summaryView)
                    }
                    val api = json.optJSONArray("manual_laps")
                    val lapsView = detail.findViewById<TextView>(R.id.run_laps)
                    // The laps view is hidden first and made visible only when the loop has
                    // appended every entry.
                    lapsView.setVisibility(View.GONE)
                    if (api != null && api.length() != 0) {
                        val text3 = StringBuilder(detail.getString(R.string.run_detail_laps_header))
                        text3.append(api.length()).append(detail.getString(R.string.run_segment_laps_suffix))
                        var lapIndex = 0
                        while (true) {
                            if (lapIndex >= api.length()) {
                                lapsView.setText(text3.toString())
                                lapsView.setVisibility(View.VISIBLE)
                                break
                            }
                            // A missing lap entry stops the list without showing it
                            val lap = api.optJSONObject(lapIndex) ?: break
                            // The lap number defaults to its index plus one, and the distance uses
                            // the default locale, so 1609 m gives "1.61 km".
                            text3.append('\n').append(detail.getString(R.string.run_detail_lap_prefix)).append(lap.optInt("n", lapIndex + 1)).append(detail.getString(R.string.run_detail_duration_suffix)).append(RunDetailActivity.formatDuration(lap.optInt("active_seconds", 0)))
                                .append(" · ").append(String.format(Locale.getDefault(), "%.2f km", lap.optDouble("distance_m", 0.0) / 1000.0))
                            lapIndex += 1
                        }
                    }
                    // The splits placeholder is cleared and hidden here, and is shown again
                    // further down only for outdoor, non-stationary running.
                    val splitsView = detail.findViewById<TextView>(R.id.run_splits_placeholder)
                    splitsView.setText("")
                    splitsView.setVisibility(View.GONE)
                    detail.fillStatRow(R.id.stat_distance, if (rowingDistanceUnknown) "—" else String.format(Locale.US, "%.2f km", distanceKm), detail.getString(R.string.run_detail_distance), null)
                    // The elapsed stat uses sample.startMillis, which is held in the local named
                    // indoorFlag.
                    detail.fillStatRow(R.id.stat_elapsed, detail.formatTime(indoorFlag), detail.getString(R.string.run_detail_time), null)
                    // The pace row shows seat pace for rowing, average incline for indoor running
                    // that has one (1.5 gives "1.5%"), speed for non-running types and min:sec
                    // pace for running.
                    if (isRowing) {
                        detail.fillStatRow(R.id.stat_pace, RunShareHelper.formatPace(distanceMeters, durationS.toLong()), detail.getString(R.string.run_detail_seat_pace), null)
                    } else {
                        if (isIndoorRunning && !avgIncline.isNaN()) {
                            val inclineText = String.format(Locale.US, "%.1f%%", avgIncline)
                            detail.fillStatRow(R.id.stat_pace, inclineText, detail.getString(R.string.run_detail_average_incline), null)
                        } else if (isDistanceUnknown) {
                            if (durationS > 0) {
                                val speedText = String.format(Locale.US, "%.1f km/h", ActivityCatalog.speedKmh(distanceMeters, durationS.toLong()))
                                val avgLabel2 = detail.getString(R.string.run_detail_average_output)
                                detail.fillStatRow(R.id.stat_pace, speedText, avgLabel2, null)
                            } else {
                                detail.fillStatRow(R.id.stat_pace, "—", detail.getString(R.string.run_detail_average_output), null)
                            }
                        } else {
                            val avgLabel = if (avgPaceS > 0) String.format(Locale.US, "%d:%02d", avgPaceS / 60, avgPaceS % 60) else "—"
                            detail.fillStatRow(R.id.stat_pace, avgLabel, detail.getString(R.string.run_detail_avg_pace), null)
                        }
                    }
                    detail.fillStatRow(R.id.stat_heart_rate, if (avgCadence > 0) Utils.concatIntString(avgCadence, " bpm") else "—", detail.getString(R.string.run_detail_heart), ContextCompat.getColor(detail, R.color.accent))
                    // Cycling cadence is trusted only when cadence_unit is "rpm" and is treated as
                    // 0 otherwise; the row is shown for cycling only when the value is above 0,
                    // and for other types only when they are running types.
                    val cadenceValue = if (indoorFlag2 && "rpm" != json.optString("cadence_unit", "")) 0 else cadenceAvg
                    detail.findViewById<View>(R.id.stat_cadence).setVisibility(if (if (indoorFlag2) cadenceValue > 0 else isRunningFlag) View.VISIBLE else View.GONE)
                    val cadenceText = if (cadenceValue > 0) StringBuilder().append(cadenceValue).append(if (indoorFlag2) " rpm" else " spm").toString() else "—"
                    val cadenceLabel = detail.getString(if (indoorFlag2) R.string.run_detail_pedal_rate else R.string.run_detail_cadence)
                    detail.fillStatRow(R.id.stat_cadence, cadenceText, cadenceLabel, null)
                    // Rowing replaces that result: cadence is shown only when the unit is "spm",
                    // cadence_avg is present and not null, and the value is within 0 to 120.
                    if (isRowing) {
                        val validCadence = "spm" == json.optString("cadence_unit") && json.has("cadence_avg") && !json.isNull("cadence_avg") && cadenceValue >= 0 && cadenceValue <= 120
                        detail.findViewById<View>(R.id.stat_cadence).setVisibility(if (validCadence) View.VISIBLE else View.GONE)
                        val rowCadenceText = if (validCadence) Utils.concatIntString(cadenceValue, " spm") else "—"
                        val rowCadenceLabel = detail.getString(R.string.run_detail_cadence_unavailable)
                        detail.fillStatRow(R.id.stat_cadence, rowCadenceText, rowCadenceLabel, null)
                    }
                    // The calories slot shows power for cycling above 0 W or rowing at 0 W or
                    // more, shows kcal for running, and is hidden for every other type.
                    if ((indoorFlag2 || isRowing) && avgPowerRaw.isFinite() && (if (isRowing) avgPowerRaw >= 0.0 else avgPowerRaw > 0.0)) {
                        val powerText = Math.round(avgPowerRaw).toString() + " W"
                        val powerLabel = detail.getString(R.string.run_detail_average_output2)
                        detail.fillStatRow(R.id.stat_calories, powerText, powerLabel, null)
                        detail.findViewById<View>(R.id.stat_calories).setVisibility(View.VISIBLE)
                    } else if ("running" == detail.agentAction) {
                        val kcalText = Utils.concatIntString(caloriesKcal, " kcal")
                        val kcalLabel = detail.getString(R.string.run_detail_calories2)
                        detail.fillStatRow(R.id.stat_calories, kcalText, kcalLabel, null)
                        detail.findViewById<View>(R.id.stat_calories).setVisibility(View.VISIBLE)
                    } else {
                        detail.findViewById<View>(R.id.stat_calories).setVisibility(View.GONE)
                    }
                    // Average speed is hidden for indoor running, rowing and any record flagged
                    // indoor.
                    if ((isIndoorRunning || isRowing) || json.optBoolean("indoor", false)) {
                        detail.findViewById<View>(R.id.stat_avg_speed).setVisibility(View.GONE)
                    } else {
                        val avgSpeedText = detail.formatDistance(speed)
                        val avgSpeedLabel = detail.getString(R.string.run_detail_average_speed2)
                        detail.fillStatRow(R.id.stat_avg_speed, avgSpeedText, avgSpeedLabel, null)
                    }
                    val maxHrText = if (maxHr > 0) Utils.concatIntString(maxHr, " bpm") else "—"
                    val maxHrLabel = detail.getString(R.string.run_detail_max_heart_rate)
                    detail.fillStatRow(R.id.stat_max_heart_rate, maxHrText, maxHrLabel, ContextCompat.getColor(detail, R.color.accent))
                    val statsNote = detail.findViewById<TextView>(R.id.run_stats_note)
                    // The stats note is filled from a cached fetch of the 20 most recent runs, and
                    // only when the view exists and the session is still alive.
                    if (statsNote != null && detail.isSessionAlive()) {
                        val statsApi = detail.runApi
                        val owner = detail.session!!
                        val callback = RunAnalysisCallback(detail, isIndoorRunning, statsNote, indoorFlag2, durationS, distanceM, avgPaceS, avgCadence)
                        statsApi.fetchCached(detail, "/me/runs?limit=20", owner.accountId, owner.token, callback)
                    }
                    // Track points come from raw_payload when it exists, otherwise from the top
                    // level, and "points" is preferred over "raw_points".
                    val rawObj = json.optJSONObject("raw_payload") ?: json
                    val trackPoints = rawObj.optJSONArray("points") ?: rawObj.optJSONArray("raw_points")
                    RunShareHelper.extractEndpoints(trackPoints)
                    // When no track array exists, an empty list is used, so the later steps get no
                    // points instead of null.
                    val routeWaypoints = if (trackPoints == null) ArrayList() else RunShareHelper.sortTrackPoints(trackPoints)
                    val speedRoutePoints = RunShareHelper.buildSpeedPoints(detail.agentAction, routeWaypoints)
                    // Route segments are built only for cycling recorded by the phone; every other
                    // record clears rideMetrics to null.
                    detail.rideMetrics = if (indoorFlag2 && remoteSource == "phone") RunShareHelper.buildRouteSegments(routeWaypoints) else null
                    val waypoints = RunDetailActivity.buildChartSeries(routeWaypoints, isDistanceUnknown)
                    // Together with the next check, the splits view is shown for every outdoor
                    // non-stationary running record, built from its points or from an empty list
                    // when it has none.
                    if (trackPoints != null && "running" == detail.agentAction && !isIndoorRunning && remoteSource != "stationary") {
                        val rawDistance = RunShareHelper.buildSplitSummary(RunShareHelper.buildTrackPoints(routeWaypoints))
                        splitsView.setText(rawDistance)
                        splitsView.setVisibility(View.VISIBLE)
                    }
                    if (trackPoints == null && "running" == detail.agentAction && !isIndoorRunning && remoteSource != "stationary") {
                        splitsView.setText(RunShareHelper.buildSplitSummary(RunShareHelper.buildTrackPoints(ArrayList())))
                        splitsView.setVisibility(View.VISIBLE)
                    }
                    val routeMap = detail.findViewById<RouteMapView>(R.id.route_map)
                    if (routeMap != null) {
                        // The route map is hidden for indoor running or when there are no speed
                        // points, and export is enabled only in the opposite case.
                        if (isIndoorRunning || speedRoutePoints.isEmpty()) {
                            routeMap.setVisibility(View.GONE)
                        } else {
                            routeMap.setVisibility(View.VISIBLE)
                            routeMap.setKmMarkers(true)
                            routeMap.setWaypoints(speedRoutePoints)
                        }
                    }
                    detail.canExport = !isIndoorRunning && !speedRoutePoints.isEmpty()
                    detail.isExportBusy = false
                    // Indoor running and stationary records get an empty list for the route
                    // preview.
                    val routeSpeed = if (!isIndoorRunning && remoteSource != "stationary") speedRoutePoints else ArrayList()
                    detail.showRoutePreview(routeSpeed, isIndoorRunning, remoteSource)
                    try {
                        val arr = JSONArray()
                        for (p in routeSpeed) {
                            if (p == null) {
                                arr.put(JSONObject.NULL)
                                continue
                            }
                            val o = JSONArray()
                            o.put(p[0])
                            o.put(p[1])
                            o.put(p[2].toInt())
                            arr.put(o)
                        }
                        if (arr.length() >= 2) {
                            arr.toString()
                        }
                    } catch (ignored: JSONException) {
                    }
                    // The record is marked loaded only after every view is filled, and then the
                    // loading state is swapped for the content.
                    detail.hasRecord = true
                    detail.hasSeenError = true
                    detail.findViewById<View>(R.id.run_detail_state).setVisibility(View.GONE)
                    detail.findViewById<View>(R.id.run_detail_content).setVisibility(View.VISIBLE)
                    detail.refreshButtons()
                    val speedChart = detail.findViewById<LineChartView>(R.id.chart_speed)
                    speedChart.setLineColor(ContextCompat.getColor(detail, R.color.accent))
                    // Both charts take their series and gap markers from the waypoints built
                    // earlier from the sorted route.
                    speedChart.setData(waypoints.heartRates, waypoints.gaps)
                    val paceChart = detail.findViewById<LineChartView>(R.id.chart_pace)
                    val sectionTitle = detail.findViewById<TextView>(R.id.label_pace_chart)
                    // The pace chart title depends on isDistanceUnknown, which is true for every
                    // type that is not a running type.
                    val chartLabel = if (isDistanceUnknown) R.string.run_detail_avg_pace_per_km else R.string.run_detail_output_chart
                    sectionTitle.setText(detail.getString(chartLabel))
                    paceChart.setLineColor(ContextCompat.getColor(detail, R.color.info))
                    paceChart.setData(waypoints.paces, waypoints.gaps)
                    // For running, the split list is cleared and given a single muted note, whose
                    // text depends on whether the split summary is empty.
                    if ("running" == detail.agentAction) {
                        val splitItems = RunShareHelper.buildSplitSummary(RunShareHelper.buildTrackPoints(routeWaypoints))
                        val splitList = detail.findViewById<LinearLayout>(R.id.split_list)
                        splitList.removeAllViews()
                        val mutedColor = ContextCompat.getColor(detail, R.color.text_muted)
                        val textView = TextView(detail)
                        textView.setText(if (splitItems.isEmpty()) detail.getString(R.string.run_detail_splits_empty) else detail.getString(R.string.run_detail_splits_note))
                        textView.setTextColor(mutedColor)
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f)
                        textView.setPadding(0, detail.dpToPx(6.0f), 0, detail.dpToPx(6.0f))
                        splitList.addView(textView)
                    }
                }
            }
            3 -> {
                val manager = target as HudSessionManager
                val link = payload as CXRLink
                // Returns when the link is already ready or when requestId, which is the open
                // token here, no longer matches the link's generation.
                if (manager.viewState.isReady(link) || !manager.viewState.matchesGeneration(requestId, link)) return
                manager.customViewOpened = false
                // When the recheck flag is set, the manager falls back to the text HUD; otherwise
                // it only sets a status message asking the user to reconnect or authorize again.
                if (quiet) {
                    manager.fallBackToText("图标 HUD 开启未回执，已改用文字 HUD")
                } else {
                    manager.statusMessage = "文字 HUD 开启未回执，请重连或重新授权"
                }
                // The link is restarted in both cases.
                manager.restartLink(link, true, false)
            }
            else -> {
                // target is a RunContext whose fragment must be a CoachPlanFragment.
                val fragment = (target as RunContext).fragment as CoachPlanFragment
                // The draft is used only when no newer request has started and the fragment's
                // domain is still current.
                if (requestId == fragment.requestSeq && fragment.isDomainCurrent()) {
                    var target4: WeeklyDraftHolder? = null
                    // A quiet run skips the suggested draft, so the cache below is cleared to
                    // null.
                    if (!quiet) {
                        target4 = (payload as CoachErrorHandler).suggestedDraft as WeeklyDraftHolder?
                        if (target4 != null && !target4.matchesWeek(fragment.coachDomain, LocalDate.now())) {
                            target4 = null
                        }
                    }
                    // weekCache is always overwritten, with null when there is no matching draft,
                    // before the adjustment card is shown for this request.
                    fragment.weekCache = target4
                    fragment.showAdjustmentCard(requestId)
                }
            }
        }
    }
}
