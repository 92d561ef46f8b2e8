/*
 * Receives system and app broadcasts through one BroadcastReceiver type whose kind number picks
 * which target object gets the event and how. The target is cast to the type that matches kind, so
 * a mismatched pair throws ClassCastException on the first broadcast. Kinds 0 and 1 and the
 * default branch pass media, battery or storage, and location-change actions to their targets, and
 * kind 3 refreshes the main shell's run icon. Kind 4 sends run-service actions to
 * handleRunBroadcast, which checks that each result belongs to the run the RunActivity is tracking
 * before writing its fields and views. The stats action does most of the work and rebuilds the
 * heart-rate, speed, prompt, outdoor and map displays from the intent's extras on every arrival.
 */
package broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.z_2
import androidx.work.impl.constraints.trackers.BatteryChargingTracker
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.lifecycle.Lifecycle
import app.achievements.AppSupport
import com.example.relay_apk.R
import com.example.relay_apk.run.RunRecordingService
import com.example.relay_apk.ui.MainShellActivity
import com.example.relay_apk.ui.RecoveryMessages
import com.example.relay_apk.ui.RunActivity
import com.example.relay_apk.ui.RunShareHelper
import app.ui4.FitnessDevicesFragment
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.run.dao.ManualLap
import app.relay.support.RelayHelpers
import app.account.AccountActions
import training.TrackingSample
import training.TrainingPlan
import app.relay.Utils
import app.workout.ActivityCatalog
import app.workout.ActivityTypes
import app.workout.CoachHelpers
import app.workout.HeartRatePolicy
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/** Routes a broadcast to one of several targets; [kind] selects how [target] is handled. */
class MultiReceiver(val kind: Int, val target: Any) : BroadcastReceiver() {

    /**
     * Dispatch depends only on kind, which is fixed at construction, so one instance always treats
     * every broadcast the same way. Actions that a branch does not recognise are ignored, except
     * in kind 4, where handleRunBroadcast itself decides by action.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            // Only the mounted and unmounted actions reach the target, and any other action
            // registered for this receiver is dropped.
            0 -> (target as MediaStateReceiver).let {
                val action = intent.action
                if ("android.intent.action.MEDIA_MOUNTED" == action) {
                    it.onMediaMounted()
                } else if ("android.intent.action.MEDIA_UNMOUNTED" == action) {
                    it.onMediaUnmounted()
                }
            }
            1 -> {
                // The cast is unchecked because of generic erasure, so a tracker whose state is
                // not Boolean would fail only when state is written, not here.
                val tracker = target as ConstraintTracker<Boolean>
                // The kind of tracker (charging, battery not low, else storage not low) decides
                // which pair of actions is handled. A null action, or one outside that pair, does
                // nothing.
                when (tracker) {
                    is BatteryChargingTracker -> {
                        // The charging state becomes false on power disconnect or discharging and
                        // true on power connect or charging. Both the older power actions and the
                        // newer charging actions are accepted, so either source can update the
                        // tracker.
                        val action = intent.action
                        if (action != null) {
                            androidx.work.t_2.a()
                            when (action) {
                                "android.intent.action.ACTION_POWER_DISCONNECTED" -> tracker.state = false
                                "android.os.action.DISCHARGING" -> tracker.state = false
                                "android.os.action.CHARGING" -> tracker.state = true
                                "android.intent.action.ACTION_POWER_CONNECTED" -> tracker.state = true
                            }
                        }
                    }
                    is BatteryNotLowTracker -> {
                        // Low battery sets the not-low state to false and battery okay sets it
                        // back to true.
                        if (intent.action != null) {
                            androidx.work.t_2.a()
                            when (intent.action) {
                                "android.intent.action.BATTERY_LOW" -> tracker.state = false
                                "android.intent.action.BATTERY_OKAY" -> tracker.state = true
                            }
                        }
                    }
                    else -> {
                        // Any tracker that is neither charging nor battery-not-low falls here and
                        // is driven only by the storage OK and storage low actions.
                        if (intent.action != null) {
                            androidx.work.t_2.a()
                            when (intent.action) {
                                "android.intent.action.DEVICE_STORAGE_OK" -> tracker.state = true
                                "android.intent.action.DEVICE_STORAGE_LOW" -> tracker.state = false
                            }
                        }
                    }
                }
            }
            2 -> (target as z_2).h()
            3 -> {
                // The state extra may be null, and it is passed on as it is.
                val state = intent.getStringExtra("state")
                val shell = target as MainShellActivity
                shell.updateRunningIcon(state)
                // The run indicator (the running icon) is refreshed only while a recording is
                // active, but the state is applied for every action.
                if (RunRecordingService.hasActiveRecording()) {
                    shell.updateRunningIcon(state)
                }
                // Only the stats action can open the run screen. Other actions that reach this
                // receiver just refresh the icon.
                if (ACTION_STATS == intent.action) {
                    shell.maybeOpenRunScreen(intent)
                }
            }
            // Run-service actions go to a separate method because each action needs its own
            // ownership checks against the RunActivity.
            4 -> handleRunBroadcast(context, intent)
            else -> (target as FitnessDevicesFragment).let {
                // The fragment is touched only when it has a context, is added, has a view and is
                // at least STARTED. Otherwise the broadcast is dropped, so status is not pushed
                // into a fragment that cannot show it.
                if (it.appContext == null || !it.isAdded || it.view == null ||
                    !it.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                ) return@let
                // Both a location mode change and a provider change trigger the same status
                // refresh.
                if (LocationManager.MODE_CHANGED_ACTION == intent.action ||
                    LocationManager.PROVIDERS_CHANGED_ACTION == intent.action
                ) {
                    it.updateQualerixStatus()
                }
            }
        }
    }

    /**
     * Handles the run service's result and stats broadcasts for a RunActivity. The checks run in
     * this order: recovery result, start result, stats, control result, discard result and
     * finished. Each of the first three returns as soon as it matches, so at most one branch runs
     * per intent. Each branch compares ids carried in the intent with the ids the activity holds,
     * so a late or foreign broadcast leaves the screen unchanged.
     */
    private fun handleRunBroadcast(context: Context?, intent: Intent) {
        val activity = target as RunActivity
        if (ACTION_RECOVERY_RESULT == intent.action) {
            // A recovery result is used only when its request id, owner key and local run id all
            // equal the values the activity recorded when it asked for recovery. A missing
            // local_run_id reads as 0 and matches only a recovery id of 0.
            if (!activity.destroyed ||
                activity.recoveryRequestId != intent.getStringExtra("recovery_request_id") ||
                activity.pendingSessionKey != intent.getStringExtra("activity_owner") ||
                activity.recoveryId != intent.getLongExtra("local_run_id", 0L)
            ) {
                return
            }
            // The pending key, recovery id and session number are copied into locals first, so the
            // checks below don't depend on what resetRecovery leaves in those fields.
            val activityKey = activity.pendingSessionKey
            val localRunId = activity.recoveryId
            val sessionNumber = activity.recoverySessionNumber
            activity.resetRecovery()
            // If the owner of the recovered run is no longer the current user, the run owner is
            // cleared and nothing is restored.
            if (!AppSupport.isCurrentUser(activity.planCache, activityKey)) {
                activity.clearRunOwner()
            } else {
                // Restoring requires four things to agree: the service accepted the request, the
                // session id equals the string built from the session number and "activity_", the
                // service's start time for this owner equals the local run id, and the service
                // reports the run as paused.
                if (intent.getBooleanExtra("recovery_accepted", false) &&
                    Utils.concatLongString(sessionNumber, "activity_") == intent.getStringExtra("activity_session_id") &&
                    localRunId == RunRecordingService.startedAt(activityKey) &&
                    "paused" == RunRecordingService.currentState(activityKey)
                ) {
                    activity.lastFinishedKey = null
                    activity.restoreRecoveredRun(sessionNumber, activityKey)
                } else {
                    // Records the declined run as owner:localRunId:session, for example "u1:42:3",
                    // after which the screen switches to the stopped state and the resume dialog
                    // is offered.
                    activity.lastFinishedKey = "$activityKey:$localRunId:$sessionNumber"
                    activity.runState = "stopped"
                    activity.updateControlVisibility()
                    activity.actionText.setText(activity.getString(R.string.run_no_unfinished))
                    // With no failure reason in the intent, a generic ended message is shown.
                    // Otherwise RecoveryMessages turns the reason into the text.
                    val message = intent.getStringExtra("recovery_failure")
                    Toast.makeText(
                        activity,
                        if (message == null) activity.getString(R.string.run_exception_ended)
                        else RecoveryMessages.describe(activity, message),
                        Toast.LENGTH_LONG
                    ).show()
                    activity.showResumeDialog()
                }
            }
            return
        }
        if (ACTION_START_RESULT == intent.action) {
            // A start result is applied only while a start is awaited and only when its request id
            // and owner match the pending ones. Any other start result is dropped.
            if (activity.awaitingResult &&
                activity.pendingKey == intent.getStringExtra("start_request_id") &&
                activity.pendingRunId == intent.getStringExtra("start_owner")
            ) {
                activity.handleSavedRunResult()
            }
            return
        }
        if (ACTION_STATS == intent.action) {
            // While a start result is still awaited, stats are held back. handleSavedRunResult is
            // given a chance to settle the start, and if it is still pending afterwards this stats
            // update is skipped entirely.
            if (activity.awaitingResult) {
                activity.handleSavedRunResult()
                if (activity.awaitingResult) return
            }
            val activityKey = intent.getStringExtra("activity_owner")
            val runId = intent.getStringExtra("activity_session_id")
            val localRunId = intent.getLongExtra("local_run_id", 0L)
            // Stats are accepted only when owner, session id and a positive local run id are all
            // present, and when they match the run the recording service is currently running for
            // a user who is still current. For example, a local_run_id of 0 or a session id the
            // service doesn't know goes to the rejection path.
            if (activityKey == null || runId == null || localRunId <= 0L ||
                localRunId != RunRecordingService.startedAt(activityKey) ||
                !AppSupport.isCurrentUser(activity.planCache, activityKey) ||
                runId != RunRecordingService.findRunId(activityKey)
            ) {
                // Stats for a run that was just discarded by this owner are ignored silently.
                if (RunRecordingService.isRunActive() ||
                    !CoachHelpers.matchesDiscarded(
                        RunActivity.getWorkoutId(activity),
                        activity.activeRunKey,
                        activity.lastRunId,
                        activityKey,
                        runId,
                        localRunId
                    ) ||
                    !AppSupport.isCurrentUser(activity.planCache, RunActivity.getWorkoutId(activity))
                ) {
                    activity.clearRunOwner()
                }
                return
            }
            // Once validated, the stats' owner, session id and local run id become the activity's
            // current run identity. Later discard and finish results are compared against these
            // values.
            activity.runOwner = activityKey
            activity.activeRunKey = runId
            activity.lastRunId = localRunId
            // For indoor sessions the telemetry time is stamped with the elapsed-realtime clock,
            // and recording activity follows whether the screen is in the foreground.
            if (activity.isIndoorSessionActive()) {
                activity.lastTelemetryMillis = SystemClock.elapsedRealtime()
                activity.setRecordingActive(activity.inForeground)
            }
            // A pending adaptation survives only if its type equals the current user key, its
            // action id equals this session id and its previous revision equals this local run id.
            // Any mismatch drops it.
            activity.pendingAdaptation?.also {
                if (!it.adaptationType.equals(AppSupport.currentUserKey(activity.planCache)) ||
                    !it.actionId.equals(runId) ||
                    it.previousRevision != localRunId
                ) {
                    activity.pendingAdaptation = null
                }
            }
            // The latest record is reloaded only when the run identity differs from the one last
            // loaded, which avoids a reload on every stats tick of the same run.
            if (activity.lastRecordId != localRunId ||
                activityKey != activity.lastOwnerKey ||
                runId != activity.lastSourceText
            ) {
                activity.loadLatestRecord()
            }
            val manualLapsJson = intent.getStringExtra("manual_laps_json")
            // The manual lap list is shown in gpsValue, and only for running workouts that have at
            // least one lap. Otherwise the view is hidden. When the view is absent the lap extra
            // is never parsed.
            if (activity.gpsValue != null) {
                val manualLaps = AccountActions.parseManualLaps(manualLapsJson)
                if (manualLaps != null && manualLaps.isNotEmpty() &&
                    ActivityCatalog.isRunning(activity.workoutType)
                ) {
                    val lapText = StringBuilder(activity.getString(R.string.run_manual_lap_header))
                    // Only the last five laps are listed.
                    val start = Math.max(0, manualLaps.size - 5)
                    for (i in start until manualLaps.size) {
                        val lap = manualLaps[i] as ManualLap
                        lapText.append('\n')
                            .append(activity.getString(R.string.run_manual_lap_item))
                            .append(lap.lapNumber)
                            .append(activity.getString(R.string.run_manual_lap_duration))
                            .append(CoachHelpers.formatDuration(lap.activeSeconds))
                            .append(" · ")
                            .append(String.format(Locale.getDefault(), "%.2f km", lap.distanceMeters / 1000.0))
                    }
                    activity.gpsValue.text = lapText.toString()
                    activity.gpsValue.visibility = View.VISIBLE
                } else {
                    activity.gpsValue.visibility = View.GONE
                }
            }
            val meters = intent.getDoubleExtra("distance_m", 0.0)
            val seconds = intent.getLongExtra("duration_s", 0L)
            val paceSpkm = intent.getIntExtra("pace_spkm", -1)
            var currentSpeedKmh = intent.getDoubleExtra("live_speed_kmh", -1.0)
            var currentHeartRateBpm = intent.getIntExtra("last_hr", -1)
            val heartRateSource = intent.getStringExtra("hr_source")
            val heartRateStatus = intent.getStringExtra("hr_status")
            val heartRateAgeMs = intent.getLongExtra("hr_age_ms", -1L)
            val speedSource = intent.getStringExtra("live_speed_source")
            val speedStatus = intent.getStringExtra("live_speed_status")
            val speedAgeMs = intent.getLongExtra("live_speed_age_ms", -1L)
            // For indoor rowing the rower telemetry is kept as a JSONObject. A missing or
            // malformed payload leaves null rather than throwing.
            if (activity.isIndoorRowing()) {
                val rowerJson = intent.getStringExtra("rower_telemetry144")
                activity.experienceJson = try {
                    if (rowerJson == null) null else JSONObject(rowerJson)
                } catch (ignored: JSONException) {
                    null
                }
            }
            val state = intent.getStringExtra("state")
            // Only the exact state "running" counts as running. Paused, stopped or missing states
            // all clear the live heart rate and speed below.
            val isRunning = "running" == state
            // Heart rate outside 30..240 bpm or from a stale source is treated as missing.
            if (!isRunning ||
                currentHeartRateBpm < 30 || currentHeartRateBpm > 240 ||
                !RunShareHelper.isFreshHeartRate(heartRateSource, heartRateAgeMs, heartRateStatus)
            ) {
                currentHeartRateBpm = -1
            }
            // Speed is reset to -1 when not running or when the speed reading is not fresh, so
            // later checks treat it as unknown.
            if (!isRunning || !RunShareHelper.isFreshSpeed(speedSource, speedAgeMs, speedStatus)) {
                currentSpeedKmh = -1.0
            }
            // The stage is updated before the metrics so that updateMetricsDisplay sees the stage
            // that matches this tick.
            activity.autoPausedState = intent.getBooleanExtra("auto_paused", false)
            activity.updateStage(
                intent.getStringExtra("stage_text"),
                intent.getStringExtra("stage_id"),
                "running" == state
            )
            val mode = intent.getStringExtra("mode")
            activity.distanceMeters = meters
            activity.durationSeconds = seconds
            activity.lastPhase = currentHeartRateBpm
            // Any mode other than "stationary", including a missing mode, is stored as "outdoor".
            activity.activityMode = if ("stationary" == mode) {
                "stationary"
            } else {
                "outdoor"
            }
            // The voice coach is updated with the values just stored on the activity, so it
            // receives the cleaned heart rate (-1 when unusable) and not the raw extra.
            activity.voiceCoach?.let {
                it.update(
                    activity.distanceMeters,
                    activity.lastPhase,
                    activity.durationSeconds,
                    activity.activityMode,
                    activity.fallbackMode
                )
                it.sportType = ActivityTypes.fromFreeKey(activity.workoutType)
            }
            val indoorProgressSeconds = intent.getIntExtra("hr_streak_s", 0)
            val inZonePercent = intent.getIntExtra("hr_in_zone_pct", 0)
            val zoneNow = intent.getIntExtra("hr_zone_now", 0)
            // cadenceVisible comes from the policy's has-zones flag and decides below whether
            // heart rate is primary and whether the zone prompt is shown.
            activity.cadenceVisible = intent.getBooleanExtra("heart_rate_policy_has_zones", false)
            val policySource = intent.getStringExtra("heart_rate_policy_source")
            // The policy source is overwritten only when the intent carries one, so a stats tick
            // without it keeps the previous source.
            if (policySource != null) {
                activity.heartRatePolicySource = policySource
            }
            val zoneRequirementMet = intent.getBooleanExtra("hr_goal_reached", false)
            if (isRunning) {
                intent.getIntExtra("cadence_spm", 0)
            }
            val stabilityMode = intent.getStringExtra("stability_mode")
            val cadenceOnly = "cadence" == stabilityMode
            // Heart rate is primary only when zones are available and the stability mode is "hr".
            // A "cadence" mode marks cadence-only instead.
            val heartRatePrimary = activity.cadenceVisible && "hr" == stabilityMode
            val realCalories = intent.getIntExtra("calories_kcal", 0)
            // For running workouts the calories extra is shown as a number, and a missing extra
            // shows "0". Other workout types, or a negative value, show a dash.
            activity.cadenceLabelView?.text =
                if (ActivityCatalog.isRunning(activity.workoutType) && realCalories >= 0) {
                    realCalories.toString()
                } else {
                    "—"
                }
            val flatTrack = intent.getDoubleArrayExtra("track_flat")
            // When the service sends distance_known, that flag decides, provided metres is finite
            // and not negative. Without it, distance counts as known when metres is positive, or
            // when the session is outdoor and the flat track holds at least one point. For
            // example, 0 metres with mode "outdoor" and a 2-value track gives true. Outdoor is
            // taken from mode when present and otherwise from the activity's indoor flag.
            activity.speedKnown = if (intent.hasExtra("distance_known")) {
                intent.getBooleanExtra("distance_known", false) &&
                    meters.isFinite() && meters >= 0.0
            } else {
                meters.isFinite() && meters >= 0.0 && (
                    meters > 0.0 ||
                        (if (mode != null) "stationary" != mode else !activity.indoorMode) &&
                        flatTrack != null && flatTrack.size >= 2
                    )
            }
            // All numeric metrics are passed as received, apart from heart rate and speed, which
            // have already been set to -1 when unusable.
            RunActivity.updateMetricsDisplay(
                activity,
                meters,
                seconds,
                paceSpkm,
                currentSpeedKmh,
                currentHeartRateBpm,
                state,
                mode,
                indoorProgressSeconds,
                inZonePercent,
                zoneNow,
                zoneRequirementMet,
                cadenceOnly,
                heartRatePrimary
            )
            // A "fresh" status without a usable reading is shown as no source.
            val heartStatus = if (currentHeartRateBpm > 0) {
                // For example, a status of "fresh" with a heart rate of -1 becomes "none". Any
                // other status passes through unchanged.
                heartRateStatus
            } else if ("fresh" == heartRateStatus) {
                "none"
            } else {
                heartRateStatus
            }
            val indoor = activity.indoorMode
            // When the resolved language is Chinese, the heart label is built from fixed Chinese
            // strings. Otherwise it comes from string resources of the app-locale context. The
            // branches test fresh, waiting, paused, disconnected and stale in the same order in
            // both paths.
            val useZh = "zh" == LanguageText.resolveLanguage(activity)
            val heartLabel = if (useZh) {
                val source = RunShareHelper.heartRateSourceName(heartRateSource)
                if (RunShareHelper.isFreshHeartRate(heartRateSource, heartRateAgeMs, heartStatus)) {
                    // A fresh reading shows the source name followed by a BPM line with the age.
                    // textBuilder skips a null source, so the text can begin with the newline.
                    textBuilder(source, "\nBPM · ")
                        .append(RunShareHelper.ageTextZh(heartRateAgeMs)).toString()
                } else if ("waiting" == heartStatus && source != null) {
                    "$source\n已连接 · 等待心率"
                } else if ("paused" == heartStatus) {
                    if (source == null) "心率已暂停更新" else "$source\n已暂停更新"
                } else if ("disconnected" == heartStatus) {
                    if (source == null) "心率设备已断开" else "$source\n已断开"
                } else if ("stale" == heartStatus) {
                    // A stale reading without a known source gets a fixed message. With a source,
                    // the source name is followed by the stale age text.
                    if (source == null) "心率已过期" else {
                        textBuilder(source, "\n")
                            .append(RunShareHelper.staleAgeTextZh(heartRateAgeMs)).toString()
                    }
                } else if (cadenceOnly) {
                    "步频优先\n无心率源"
                } else if (indoor && seconds >= 15L) {
                    "无心率\n连接手表或心率带"
                } else {
                    "未接入心率设备"
                }
            } else {
                // labels is the context that carries the app's chosen locale, and every resource
                // lookup in this path goes through it rather than the activity.
                val labels = LanguageText.withAppLocale(activity)
                // Known source keys map to resource strings and "smart_ring" maps to a fixed
                // English name. Any other key leaves the source null, which also rules out the
                // waiting message below.
                val source = if ("zh" == LanguageText.resolveLanguage(labels)) {
                    RunShareHelper.heartRateSourceName(heartRateSource)
                } else {
                    val english = LanguageText.withAppLocale(labels)
                    when (heartRateSource) {
                        "garmin_watch" -> english.getString(R.string.run_source_garmin_watch)
                        "garmin_device" -> english.getString(R.string.run_source_garmin_device)
                        "ble_hr" -> english.getString(R.string.run_source_ble_heart_rate)
                        "smart_ring" -> "Smart Ring"
                        else -> null
                    }
                }
                if (RunShareHelper.isFreshHeartRate(heartRateSource, heartRateAgeMs, heartStatus)) {
                    textBuilder(source, "\nBPM · ")
                        .append(RunShareHelper.ageText(labels, heartRateAgeMs)).toString()
                } else if ("waiting" == heartStatus && source != null) {
                    textBuilder(source).append(labels.getString(R.string.run_heart_waiting)).toString()
                } else if ("paused" == heartStatus) {
                    if (source == null) labels.getString(R.string.run_heart_paused)
                    else textBuilder(source).append(labels.getString(R.string.run_heart_paused_device)).toString()
                } else if ("disconnected" == heartStatus) {
                    if (source == null) labels.getString(R.string.run_heart_disconnected)
                    else textBuilder(source).append(labels.getString(R.string.run_heart_disconnected_device)).toString()
                } else if ("stale" == heartStatus) {
                    if (source == null) labels.getString(R.string.run_heart_stale)
                    else textBuilder(source, "\n").append(RunShareHelper.formatAge(labels, heartRateAgeMs)).toString()
                } else if (cadenceOnly) {
                    labels.getString(R.string.run_cadence_primary_waiting)
                } else if (indoor && seconds >= 15L) {
                    labels.getString(R.string.run_heart_no_signal)
                } else {
                    labels.getString(R.string.run_heart_not_connected)
                }
            }
            activity.heartRateLabelView?.text = heartLabel
            // The spoken description starts with the current heart rate, or a no-rate phrase when
            // it is -1, then repeats the visible label with each newline replaced by the separator
            // string.
            activity.cadenceTextView?.contentDescription = buildString {
                append(
                    if (currentHeartRateBpm > 0) {
                        activity.getString(R.string.run_tts_current_heart_rate, currentHeartRateBpm)
                    } else {
                        activity.getString(R.string.run_tts_current_heart_rate_none)
                    }
                )
                append(activity.getString(R.string.run_a11y_separator))
                append(heartLabel.replace("\n", activity.getString(R.string.run_a11y_separator)))
            }
            // The speed subtitle and its spoken description are refreshed only for outdoor
            // sessions of counted activity types. For indoor sessions these views keep their last
            // text.
            if (!activity.indoorMode && ActivityCatalog.isCountedActivity(activity.workoutType)) {
                var speedStatusResolved = speedStatus
                // As with heart rate, a speed that is -1 or not finite turns a "fresh" status into
                // "none" before the subtitle is built.
                if (!currentSpeedKmh.isFinite() || currentSpeedKmh < 0.0) {
                    speedStatusResolved = if ("fresh" == speedStatus) "none" else speedStatus
                }
                val speedLabel = RunShareHelper.speedSubtitle(
                    activity,
                    speedSource,
                    speedStatusResolved,
                    speedAgeMs
                )
                activity.mainLabelView?.text = activity.formatMainLabel(speedLabel)
                activity.elapsedText2?.contentDescription = buildString {
                    append(
                        if (currentSpeedKmh.isFinite() && currentSpeedKmh >= 0.0) {
                            activity.getString(
                                R.string.run_tts_current_speed,
                                CoachHelpers.formatDistance(currentSpeedKmh, activity.isMetric()),
                                activity.getString(
                                    if (activity.isMetric()) R.string.run_unit_km_per_hour
                                    else R.string.run_unit_mile_per_hour
                                )
                            )
                        } else {
                            activity.getString(R.string.run_tts_current_speed_no_signal)
                        }
                    )
                    append(activity.getString(R.string.run_a11y_separator))
                    append(activity.formatMainLabel(speedLabel))
                }
            }
            // The status card is built from the raw heart-rate and speed statuses, not from the
            // adjusted ones used for the labels above.
            activity.bindRouteState(
                RunShareHelper.buildRunStatusCard(
                    activity,
                    state,
                    ActivityCatalog.isRunningOrTrail(activity.workoutType) ||
                        ActivityCatalog.isRideActivity(activity.workoutType),
                    activity.indoorMode,
                    currentHeartRateBpm,
                    heartRateSource,
                    heartRateStatus,
                    heartRateAgeMs,
                    activity.cadenceVisible,
                    zoneNow,
                    policySource,
                    currentSpeedKmh,
                    speedSource,
                    speedStatus,
                    speedAgeMs
                )
            )
            activity.companionFeeling = intent.getStringExtra("companion_feeling")
            activity.lastProgress = intent.getLongExtra("companion_feeling_age_ms", -1L)
            val running = "running" == state
            val paused = "paused" == state
            val stageType = intent.getStringExtra("stage_type")
            val targetZoneHigh = intent.getIntExtra("stage_target_zone_max", 0)
            // The zone prompt is shown only when a positive, fresh heart rate is present, zones
            // are available and the policy source is zone-based.
            val zoneVisible = currentHeartRateBpm > 0 &&
                RunShareHelper.isFreshHeartRate(
                    heartRateSource,
                    heartRateAgeMs,
                    heartRateStatus
                ) && activity.cadenceVisible &&
                HeartRatePolicy.isZoneBased(activity.heartRatePolicySource)
            activity.promptCard = CoachHelpers.buildPromptCard(
                activity,
                running,
                paused,
                stageType,
                targetZoneHigh,
                zoneVisible,
                zoneNow,
                activity.companionFeeling,
                activity.lastProgress
            )
            activity.routeLabel?.setText(activity.promptCard?.title)
            activity.calorieLabel?.setText(activity.promptCard?.subtitle)
            // startedAtMillis is set on each stats tick and is the base for the pacer delay below.
            activity.startedAtMillis = SystemClock.elapsedRealtime()
            val heartAgeCandidate = heartRateAgeMs.takeIf {
                currentHeartRateBpm > 0 && RunShareHelper.isFreshHeartRate(
                    heartRateSource,
                    heartRateAgeMs,
                    heartRateStatus
                )
            } ?: -1L
            // A speed age counts only for outdoor sessions with a known speed whose phone reading
            // is fresh. In every other case it is -1, just like a missing heart-rate age.
            val speedAgeCandidate =
                if (currentSpeedKmh.isFinite() && currentSpeedKmh >= 0.0 && !activity.indoorMode) {
                    speedAgeMs.takeIf { RunShareHelper.isFreshPhoneSpeed(speedSource, speedAgeMs, speedStatus) }
                        ?: -1L
                } else {
                    -1L
                }
            val bestAge = maxOf(heartAgeCandidate, speedAgeCandidate)
            // Next tick is due when the freshest reading turns ten seconds old.
            activity.nextPacerMs = if ("running" == state) {
                activity.startedAtMillis + 10001L - Math.max(0L, bestAge)
            } else {
                0L
            }
            // Any tick already queued is removed before a new one is posted, so only one is ever
            // pending. For example, a best age of 3000 ms gives a delay of 7001 ms, and an age of
            // -1 is clamped to 0 and gives 10001 ms. An age above 10001 ms makes the difference
            // negative, and the delay becomes the 1 ms minimum. When the state is not running,
            // nextPacerMs is 0 and nothing is posted.
            activity.uiHandler2.removeCallbacks(activity.pacerTick)
            if (activity.nextPacerMs > 0L) {
                activity.uiHandler2.postDelayed(
                    activity.pacerTick,
                    Math.max(1L, activity.nextPacerMs - activity.startedAtMillis)
                )
            }
            // The outdoor coach panel is hidden whenever the broadcast's sport type differs from
            // the workout shown. Otherwise a new tracking sample and plan are built from the
            // extras.
            val activeSportType = ActivityTypes.fromFreeKey(activity.workoutType)
            if (activeSportType != intent.getStringExtra("sport_type")) {
                activity.coachPanel?.visibility = View.GONE
            } else {
                val elapsedFromBroadcast = intent.getLongExtra("elapsed_s", -1L)
                val movingFromBroadcast = intent.getLongExtra("moving_s", -1L)
                // Negative elapsed or moving times become null, missing ascent or descent become
                // NaN, and altitude is recorded only while running and is null otherwise.
                val elevation = TrackingSample(
                    seconds,
                    elapsedFromBroadcast.takeIf { it >= 0L },
                    movingFromBroadcast.takeIf { it >= 0L },
                    intent.getDoubleExtra("ascent_m", Double.NaN),
                    intent.getDoubleExtra("descent_m", Double.NaN),
                    if ("running" == state) intent.getDoubleExtra(
                        "altitude_m",
                        Double.NaN
                    ) else null,
                    intent.getStringExtra("elevation_source"),
                    intent.getStringExtra("altitude_source"),
                    intent.getStringExtra("moving_source"),
                    true
                )
                activity.runRepository = elevation
                // The reminder bucket is clamped before conversion to Int, so 3000000000 is stored
                // as 2147483647.
                activity.lastStatusCode = Math.min(
                    Int.MAX_VALUE.toLong(),
                    intent.getLongExtra("outdoor_reminder_bucket", 0L)
                ).toInt()
                // The plan cache is cleared first and set again only by a plan whose JSON parses
                // and whose sport type matches. A malformed plan leaves it null.
                activity.routeCache = null
                try {
                    intent.getStringExtra("outdoor_plan_json")?.let { planJson ->
                        val plan = TrainingPlan.fromJson(JSONObject(planJson))
                        if (activeSportType == plan.sportType) {
                            activity.routeCache = plan
                        }
                    }
                } catch (ignored: JSONException) {
                } catch (ignored: IllegalArgumentException) {
                }
                // Panel text is written only for outdoor sport types. For other types the panel
                // keeps its visibility and old text.
                if (activity.coachPanel != null && RelayHelpers.isOutdoorActivity(activeSportType)) {
                    activity.autoStarted =
                        intent.getBooleanExtra("running_route_returning", false)
                    // remainingSeconds may be null, and the return line below then switches to the
                    // message that explains what data is needed.
                    val remainingSeconds = RelayHelpers.estimateEtaSeconds(
                        intent.getBooleanExtra("running_route_reliable", false),
                        activity.autoStarted,
                        intent.getDoubleExtra("running_route_remaining_m", Double.NaN),
                        meters,
                        activity.runRepository
                    )
                    activity.coachPanel.visibility = View.VISIBLE
                    val language = LanguageText.resolveLanguage(activity)
                    activity.elapsedView.text =
                        if ("citywalk" == activeSportType) {
                            RelayHelpers.localized("城市探索 · %1\$s",
                                RelayHelpers.formatDurationOrUnknown(activity.runRepository!!.durationMillis, language))
                        } else {
                            RelayHelpers.localized("累计爬升 %1\$s · 下降 %2\$s",
                                RelayHelpers.formatMetersOrUnknown(activity.runRepository!!.ascent, language),
                                RelayHelpers.formatMetersOrUnknown(activity.runRepository!!.descent, language))
                        }
                    var summaryText = StringBuilder()
                        .append(RelayHelpers.buildSummaryText(activeSportType, activity.runRepository))
                        .append(RelayHelpers.localized(if (activity.runRepository!!.altitude == null) "\n当前海拔 %1\$s · 缺测/暂停" else "\n当前海拔 %1\$s · GPS",
                            RelayHelpers.formatMetersOrUnknown(activity.runRepository!!.altitude, language)))
                        .toString()
                    // Trail running adds an average pace line, city walk adds nothing, and every
                    // other outdoor type adds the return estimate.
                    if ("trail_running" == activeSportType) {
                        summaryText = summaryText + RelayHelpers.localized("\n平均配速 %1\$s /%2\$s · 仅参考，按地形走跑",
                            CoachHelpers.formatPace(intent.getIntExtra("pace_spkm", -1), activity.isMetric()),
                            if (activity.isMetric()) "km" else "mi")
                    } else if ("citywalk" != activeSportType) {
                        summaryText = summaryText + RelayHelpers.localized(if (remainingSeconds == null) {
                                "\n返程参考 %1\$s · 需可靠折返路线和移动数据"
                            } else {
                                "\n返程参考 %1\$s · 按已走移动速度，另留余量"
                            }, RelayHelpers.formatDurationOrUnknown(remainingSeconds, language))
                    }
                    activity.coachSummaryView.text = summaryText
                    activity.durationText.text = RelayHelpers.buildPersonalGoalSummary(
                        activity.routeCache,
                        activity.runRepository,
                        meters,
                        activity.speedKnown
                    ).let { summary ->
                        val reminderBucket = intent.getLongExtra("outdoor_reminder_bucket", 0L)
                        val plan = activity.routeCache
                        if (plan != null && plan.reminderMinutes > 0 && reminderBucket > 0L) {
                            summary + RelayHelpers.localized("\n已到自选检查时间 · 上次提醒：活动 %1\$s，按需要补水或休息",
                                RelayHelpers.formatDuration(reminderBucket * plan.reminderMinutes * 60L))
                        } else {
                            summary
                        }
                    }
                    activity.outdoorAdvice.text = RelayHelpers.buildSafetyAdvice(
                        activeSportType,
                        activity.companionFeeling,
                        activity.lastProgress,
                        paused,
                        "frame",
                        activity.runRepository,
                        remainingSeconds,
                        language
                    )
                }
            }
            val voiceCoach = activity.voiceCoach
            if (voiceCoach != null) {
                // The voice coach always receives an experience string, and "{}" is used when the
                // activity builds none.
                val experienceJson = activity.buildExperienceJson()
                voiceCoach.indoorExperienceJson = experienceJson?.toString() ?: "{}"
                voiceCoach.powerSampleTimeMillis = SystemClock.elapsedRealtime()
            }
            RunActivity.updateSpeedDisplay(activity, intent, currentSpeedKmh, speedSource, speedStatus, speedAgeMs, state)
            RunActivity.updateWorkoutDisplay(activity, intent, state)
            if (activity.isIndoorSessionActive()) {
                activity.refreshDashboard()
            }
            // The cadence view shows stroke rate for indoor rowing and cadence for rides. For any
            // other workout type the view is left unchanged.
            if (activity.cadenceValueView != null) {
                if (activity.isIndoorRowing()) {
                    val strokeRate = intent.getDoubleExtra("rowing_stroke_rate_spm", Double.NaN)
                    // Stroke rate is shown only while running and only within 0 to 120 strokes per
                    // minute. It is formatted with the root locale so the decimal separator stays
                    // fixed.
                    activity.cadenceValueView.text = if (isRunning && strokeRate.isFinite() &&
                        strokeRate >= 0.0 && strokeRate <= 120.0
                    ) {
                        String.format(Locale.ROOT, activity.getString(R.string.run_dashboard_spm), strokeRate)
                    } else {
                        activity.getString(R.string.run_dashboard_no_value)
                    }
                } else if (ActivityCatalog.isRideActivity(activity.workoutType)) {
                    val cadence = intent.getIntExtra("cadence_rpm", 0)
                    val source = intent.getStringExtra("cadence_source")
                    // Ride cadence is shown only while running, from a trainer source, and within
                    // 0 to 250 rpm. A missing extra reads as 0 and still counts as valid.
                    val cadenceReady = isRunning && RunShareHelper.isTrainerDevice(source) && cadence >= 0 && cadence <= 250
                    activity.cadenceValueView.text = if (cadenceReady) {
                        activity.getString(R.string.run_dashboard_cadence, cadence)
                    } else {
                        activity.getString(R.string.run_dashboard_no_cadence)
                    }
                }
            }
            RunActivity.updateRingDisplay(activity, intent, isRunning)
            val bodyBattery = intent.getIntExtra("body_battery", 0)
            val bodyBatteryView = activity.findViewById<TextView>(R.id.run_body_battery)
            if (bodyBatteryView != null) {
                // A body battery of 0 or less, or a non-running workout, hides the view. Otherwise
                // values below 40 get the low advice, 40 to 64 the mid advice and 65 or more the
                // high advice, so 35, 50 and 80 fall into those three bands.
                if (bodyBattery > 0 && ActivityCatalog.isRunning(activity.workoutType)) {
                    val advice = if (bodyBattery < 40) {
                        activity.getString(R.string.run_body_battery_low)
                    } else if (bodyBattery < 65) {
                        activity.getString(R.string.run_body_battery_mid)
                    } else {
                        activity.getString(R.string.run_body_battery_high)
                    }
                    bodyBatteryView.text = "🔋 Body Battery " + bodyBattery + " · " + advice
                    bodyBatteryView.visibility = View.VISIBLE
                } else {
                    bodyBatteryView.visibility = View.GONE
                }
            }
            // The GPS-ready label is set once per activity, on the first outdoor stats tick whose
            // flat track holds at least one point, and routeFixSeen stops it from repeating.
            if (!activity.indoorMode && !activity.routeFixSeen &&
                flatTrack != null && flatTrack.size >= 2
            ) {
                activity.routeFixSeen = true
                activity.nextLabel?.text = activity.getString(R.string.run_gps_fix_ready)
            }
            val locationStatus = intent.getStringExtra("location_status")
            RunActivity.updateLocationState(activity, intent, meters)
            // The location status and its display strings are stored only for outdoor,
            // non-fallback sessions with a non-empty status. Otherwise the previous values stay.
            if (!activity.indoorMode && !activity.fallbackMode &&
                locationStatus != null && locationStatus.isNotEmpty()
            ) {
                activity.lastLocationStatus = locationStatus
                activity.lastLocationDisplay = intent.getStringExtra("location_display145")
                activity.lastDisplayLanguage = intent.getStringExtra("display_language145")
                activity.nextLabel?.text = activity.describeLocationStatus(locationStatus)
            }
            activity.controlsPanel2?.alpha = if (RunActivity.hasLocationStatus(locationStatus)) 1.0f else 0.25f
            // A track needs at least four values (two points) to mark GPS as ready or to be drawn,
            // while the fix label above needs only one point.
            val hasTrack = flatTrack != null && flatTrack.size >= 4 && !activity.indoorMode
            if (hasTrack) {
                activity.gpsReady = true
            }
            RunActivity.updateTrackExtras(activity, intent)
            activity.refreshRouteStatus(
                locationStatus,
                activity.gpsReady
            )
            activity.refreshRouteCard()
            // The stored track and segment indices are updated on every tick that has a track.
            // Only the waypoint list and map redraw are throttled by the wall clock below.
            if (hasTrack && activity.routeMap != null) {
                val track = flatTrack!!
                activity.trackSegmentIndices = intent.getIntArrayExtra("track_segment_indices")
                activity.trackPoints = track
                val now = System.currentTimeMillis()
                // The map is redrawn at most every four seconds.
                if (now - activity.lastWaypointMillis >= 4000L) {
                    activity.lastWaypointMillis = now
                    val waypoints = ArrayList<DoubleArray>(track.size / 2)
                    // The flat track holds latitude and longitude pairs, and the loop stops before
                    // a trailing odd value. Segment indices are used only when there is exactly
                    // one per point, for example 3 for a 6-value track, and otherwise every
                    // waypoint gets segment 0.
                    for (i in 0 until track.size - 1 step 2) {
                        val segments = activity.trackSegmentIndices
                        val segment = if (segments != null && segments.size == track.size / 2) segments[i / 2] else 0
                        waypoints.add(doubleArrayOf(track[i], track[i + 1], segment.toDouble()))
                    }
                    activity.routeMap.visibility = View.VISIBLE
                    activity.routeMap.setWaypoints(waypoints)
                }
            }
            // The run-state extras are applied last, after every view above has been refreshed for
            // this tick.
            RunActivity.updateRunStateExtras(activity, intent, state)
            return
        }
        if (ACTION_CONTROL_RESULT == intent.action) {
            RunActivity.handleControlResult(activity, intent)
        } else if (ACTION_DISCARD_RESULT == intent.action) {
            val localRunId = intent.getLongExtra("local_run_id", 0L)
            // A discard result is applied only when its owner, session and local run id match the
            // activity's current run and that run's owner is still the current user.
            if (CoachHelpers.matchesDiscarded(
                    RunActivity.getWorkoutId(activity),
                    activity.activeRunKey,
                    activity.lastRunId,
                    intent.getStringExtra("activity_owner"),
                    intent.getStringExtra("activity_session_id"),
                    localRunId
                ) &&
                AppSupport.isCurrentUser(activity.planCache, RunActivity.getWorkoutId(activity))
            ) {
                activity.hideFinishProgress()
                // An accepted discard clears the run views, state and timers. A rejected one only
                // drops the pending adaptation. In both cases a failure reason adds a toast, and
                // the screen always returns to idle.
                if (intent.getBooleanExtra("discard_accepted", false)) {
                    activity.resetRunViews()
                    RunActivity.clearRunState(activity)
                    RunActivity.resetTimers(activity)
                    RunActivity.statusText(activity).setText(activity.getString(R.string.run_activity_discarded))
                    RunActivity.refreshControls(activity)
                } else {
                    activity.pendingAdaptation = null
                }
                if (intent.getStringExtra("discard_failure") != null) {
                    activity.pendingAdaptation = null
                    Toast.makeText(activity, R.string.run_discard_failed, Toast.LENGTH_LONG).show()
                }
                activity.returnToIdle()
            }
        } else if (ACTION_FINISHED == intent.action) {
            val localRunId = intent.getLongExtra("local_run_id", 0L)
            // Finish results use the same run-identity and current-user check as discard results.
            if (CoachHelpers.matchesDiscarded(
                    RunActivity.getWorkoutId(activity),
                    activity.activeRunKey,
                    activity.lastRunId,
                    intent.getStringExtra("activity_owner"),
                    intent.getStringExtra("activity_session_id"),
                    localRunId
                ) &&
                AppSupport.isCurrentUser(activity.planCache, RunActivity.getWorkoutId(activity))
            ) {
                activity.hideFinishProgress()
                // A "discarded" outcome returns to idle without a summary. Any other outcome opens
                // the summary for the finished local run id, first showing a toast if the game
                // report is unavailable.
                if ("discarded" == intent.getStringExtra("finish_outcome")) {
                    activity.returnToIdle()
                } else {
                    if (intent.getBooleanExtra("game_report_unavailable136", false)) {
                        Toast.makeText(activity, RunActivity.gameReportUnavailableMessage(), Toast.LENGTH_LONG).show()
                    }
                    RunActivity.openRunSummary(activity, localRunId)
                }
            }
        }
    }

    companion object {
        /**
         * These action strings must match the ones the run service sends exactly, because every
         * branch in handleRunBroadcast compares them with intent.action.
         */
        private const val ACTION_START_RESULT = "fpsr.run.START_RESULT"
        private const val ACTION_STATS = "fpsr.run.STATS"
        private const val ACTION_CONTROL_RESULT = "fpsr.run.CONTROL_RESULT"
        private const val ACTION_DISCARD_RESULT = "fpsr.run.DISCARD_RESULT"
        private const val ACTION_FINISHED = "fpsr.run.FINISHED"
        private const val ACTION_RECOVERY_RESULT = "fpsr.run.RECOVERY_RESULT"
    }
}

/** A builder that starts with the given parts (null parts are skipped). */
private fun textBuilder(vararg parts: String?): StringBuilder {
    // For example, textBuilder(null, "\n") produces just "\n", and textBuilder("Watch", "\nBPM ·
    // ") produces "Watch\nBPM · ".
    val builder = StringBuilder()
    for (part in parts) if (part != null) builder.append(part)
    return builder
}

/** The builder's text followed by a unit and a suffix. */
private fun textWithUnit(builder: StringBuilder, unit: String, suffix: String): String =
    builder.append(unit).append(suffix).toString()
