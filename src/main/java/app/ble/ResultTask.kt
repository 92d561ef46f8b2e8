/*
 * Applies the results of BLE callbacks, network replies and background loads to the screens, view
 * models and BLE managers that asked for them. Each instance holds a kind code plus four untyped
 * slots: host, payload, token and extra. The constructor the caller picks fills those slots, and
 * run() switches on kind and casts each slot back to the type that kind expects. Most kinds
 * compare token with a generation or sequence counter on the host, so replies to older requests
 * are dropped. Kinds 6 and 24 do work first and then pass their outcome through runOnUiThread to a
 * follow-up task.
 */
package app.ble

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import account.ApiClient
import app.session.Account as Session
import app.session.EverMeState as AccountStatus
import app.session.SessionManager as SessionStore
import androidx.appcompat.app.AlertDialog
import assistant.CompanionCallback
import compat.ColorResolver
import com.example.relay_apk.R
import com.example.relay_apk.coach.PostRunFeedbackUploadWorker
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.intercom.IntercomActivity
import com.example.relay_apk.sync.PendingRunUploader
import com.example.relay_apk.ui.AiuiBindingActivity
import com.example.relay_apk.ui.BodyProfileWizardActivity
import com.example.relay_apk.ui.CoachPlanActionTask as PlanUiTask
import com.example.relay_apk.ui.CoachPlanBuilderActivity
import com.example.relay_apk.ui.ResultCallback4 as CloudRouteConsumer
import com.example.relay_apk.ui.CloudRouteLibraryActivity
import com.example.relay_apk.ui.IoCallable2 as CloudRouteRequest
import com.example.relay_apk.ui.CompanionCoachActivity
import com.example.relay_apk.ui.AsyncCallback as CompanionResponse
import com.example.relay_apk.ui.EditProfileActivity
import com.example.relay_apk.ui.GrowthActivity
import com.example.relay_apk.ui.IndoorGameResultActivity136
import com.example.relay_apk.ui.InviteActivity
import com.example.relay_apk.ui.LoginActivity
import com.example.relay_apk.ui.MainShellActivity
import com.example.relay_apk.ui.OfflineMapsTask as MapPackActions
import com.example.relay_apk.ui.OfflineMapsActivity
import com.example.relay_apk.ui.ProfileFetchCallback as OnboardingCallback
import com.example.relay_apk.ui.OnboardingSetupActivity
import com.example.relay_apk.ui.PreWorkoutScheduleActivity
import com.example.relay_apk.ui.PublicationState as Publication
import com.example.relay_apk.ui.SessionViewModel2
import com.example.relay_apk.ui.GrowthState as ReferralData
import com.example.relay_apk.ui.RouteDraftSnapshot as ReferralState
import com.example.relay_apk.ui.InviteSummary as ReferralStats
import com.example.relay_apk.ui.SessionViewModel as ReferralViewModel
import com.example.relay_apk.ui.RouteLibraryTask3 as RouteActions
import com.example.relay_apk.ui.RouteLibraryActivity
import com.example.relay_apk.ui.RouteLibraryTask2 as RouteListActions
import com.example.relay_apk.ui.RunActivity
import com.example.relay_apk.ui.RunDetailActivity
import com.example.relay_apk.ui.RunPhotoGalleryActivity
import com.example.relay_apk.ui.SaveRunActivity
import com.example.relay_apk.ui.SettingsActivity
import com.example.relay_apk.ui.UiTask
import com.example.relay_apk.ui.WorkoutLabels
import com.example.relay_apk.ui.widget.RouteMapView
import com.example.relay_apk.ui.RunShareHelper as Ui
import com.example.relay_apk.workouts.TrainingSessionUploadWorker
import common.Formats
import app.ble.DispatchTask as FailureTask
import app.workout.VirtualRunReport as GameResult
import common.PhotoTarget
import common.SportTypes
import common.WorkoutMath
import app.i18n.LanguageText as AppHolder
import app.i18n.LanguageText as Texts
import json.JsonRequests
import app.route.MapFileRef as MapPack
import app.route.RouteSummary
import app.plan.ScheduleJson as ScheduleCheck
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import json.JsonFields as Outcome
import plans.InviteCallback
import app.plan.DispatchingCallback as SaveCallback
import app.intercom.CallbackDispatcher as RemoteCallback
import app.intercom.RouteDraft as RoomInfo
import sharing.ShareLabels
import app.ui4.BindingResult as ShareStatus
import sport.SportEvents
import sport.SportTexts
import storage.PreferenceStore as Prefs
import strings.Builders
import app.journey.ToggleListener as CheckedListener
import views.Mappers
import app.journey.TextJoiner as ViewHelpers
import java.io.File
import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.stream.Collectors

/**
 * Applies a finished background result to the screen that requested it; [kind] selects the screen and step.
 * Every step first checks that the request [token] is still the current one.
 */
class ResultTask : Runnable {
  /**
   * Picks the branch in run(). Values 0 to 28 have their own cases. Any other value reaches the
   * publication-response branch at the end of the switch.
   */
  @JvmField val kind: Int
  /**
   * The object that receives the result. Depending on kind, it is an activity, a view model, a BLE
   * manager, or a callback whose target or activity property holds the screen.
   */
  @JvmField val host: Any?
  @JvmField val payload: Any?
  @JvmField val token: Long
  /**
   * The second result slot. Its runtime type depends on kind: a JSONObject, a Runnable, a view, a
   * record or a client. The casts in run() fail with ClassCastException if a caller pairs the
   * wrong kind with the wrong objects.
   */
  @JvmField val extra: Any?

  constructor(callback: CompanionCallback, session: Session, token: Long, action: Runnable, label: String) {
    // This companion-coach form always yields kind 9. The action runs only while the session and
    // the request sequence still match. The label argument is not stored.
    kind = 9
    host = callback
    payload = session
    this.token = token
    extra = action
  }

  /**
   * This form yields kind 0, a bond-timeout check. The address and the GATT handle are kept so
   * that the check can confirm the client is still bonding that same device over that same
   * connection. The device argument is not stored.
   */
  constructor(client: HeartRateBleManager, token: Long, address: String, gatt: BluetoothGatt?, device: BluetoothDevice?) {
    kind = 0
    host = client
    this.token = token
    payload = address
    extra = gatt
  }

  /**
   * This form yields kind 2, which frees the heart-rate client's scan slot. It puts the manager in
   * extra and the client in host, which is the reverse of how kinds 1 and 3 are built.
   */
  constructor(manager: BleScanManager, token: Long, client: HeartRateBleManager, message: String) {
    kind = 2
    extra = manager
    this.token = token
    host = client
    payload = message
  }

  /**
   * This form yields kind 21, which delivers a pre-workout candidate. The session goes in extra
   * and the candidate string goes in payload.
   */
  constructor(callback: RemoteCallback, session: Session, token: Long, candidate: String) {
    kind = 21
    host = callback
    extra = session
    this.token = token
    payload = candidate
  }

  /**
   * This general form takes the kind from the caller and stores every slot in the order the
   * parameters are named. Kind 7 is built with it, so the consumer ends up in payload and the
   * request result in extra.
   */
  constructor(host: Any?, token: Long, payload: Any?, extra: Any?, kind: Int) {
    this.kind = kind
    this.host = host
    this.token = token
    this.payload = payload
    this.extra = extra
  }

  /**
   * A call whose fourth argument is typed String prefers this overload over the previous one. That
   * argument becomes payload and the third argument becomes extra.
   */
  constructor(host: Any?, token: Long, extra: Any?, payload: String?, kind: Int) {
    this.kind = kind
    this.host = host
    this.token = token
    this.extra = extra
    this.payload = payload
  }

  /**
   * This overload differs only in taking payload before the token. The Long in second or third
   * position decides which constructor a call resolves to.
   */
  constructor(host: Any?, payload: Any?, token: Long, extra: Any?, kind: Int) {
    this.kind = kind
    this.host = host
    this.payload = payload
    this.token = token
    this.extra = extra
  }

  /**
   * Handles kind 22. It parses the JSON candidate plan in extra at the current instant, then
   * checks the plan against the screen's plan, sport type and focus week. A parse error and a
   * mismatch both end in the same catch. That catch clears candidatePlan and shows the
   * "regenerate" status. The screen re-renders either way.
   */
  private fun applyPreWorkoutCandidate() {
    val candidate = extra as JSONObject
    val callback = host as RemoteCallback
    val activity = callback.target as PreWorkoutScheduleActivity
    // The session in payload must still be active, and token must equal candidatesSeq. Otherwise
    // this reply is stale, and even the requesting flag is left alone.
    if (!activity.isSessionActive(payload as Session) || token != activity.candidatesSeq) return
    // The requesting flag is cleared before parsing, so a rejected candidate still ends the
    // request.
    activity.requesting = false
    try {
      activity.candidatePlan = ScheduleCheck.parseCandidatePlan(candidate, Instant.now())
      if (!ScheduleCheck.matchesPlan(activity.candidatePlan, activity.plan, activity.sportType, activity.focusWeek)) {
        // Throwing here sends a well-formed but mismatching plan through the same failure path as
        // malformed JSON.
        throw IllegalArgumentException()
      }
      activity.statusText = "逐课核对以下日期和起止时间，再确认。"
    } catch (_: Exception) {
      activity.candidatePlan = null
      activity.statusText = "候选响应未通过校验，请重新生成"
    }
    activity.render()
  }

  /**
   * Handles kind 23. It rebuilds the local route list from the routes in payload and the
   * unclassified history routes in extra. Rebuilding means a status line, a pruned selection, an
   * optional history button, and one card per route.
   */
  private fun refreshRouteList() {
    val activity = host as RouteLibraryActivity
    val b = token
    val routes = payload as ArrayList<RouteSummary>
    val history = extra as ArrayList<*>
    // The scope must still be valid and the generation current. Otherwise a slower, older load
    // could overwrite a newer list.
    if (!activity.isScopeValid() || b != activity.generation) return

    // Old rows are removed first, so repeated refreshes never stack duplicate cards.
    activity.contentLayout.removeAllViews()
    // The status line has three outcomes. With no routes and no history it shows the empty hint.
    // With 0 routes and 3 history entries it shows the retained-history message with 3. With 5
    // routes it shows "5 条本地路线".
    activity.statusView.text = if (routes.isEmpty()) {
      if (history.isEmpty()) {
        Texts.localize(AppHolder.app, "尚无本地路线，可导入路线文件或在地图上绘制")
      } else {
        val builder = StringBuilder()
        builder.append(Texts.localize(AppHolder.app, "已保留 "))
        builder.append(history.size)
        ViewHelpers.appendLocalized(AppHolder.app, " 条历史路线，选择“待分类历史路线”后归入当前路线运动", builder)
      }
    } else {
      val builder = StringBuilder()
      builder.append(routes.size)
      ViewHelpers.appendLocalized(AppHolder.app, " 条本地路线", builder)
    }
    // Selected ids that the mapper does not produce from the new route list are dropped. A route
    // that has disappeared therefore cannot stay selected and keep batch delete enabled.
    activity.selectedIds.retainAll(routes.stream().map(Mappers(4)).collect(Collectors.toSet()) as Collection<String>)
    activity.batchDeleteButton.isEnabled = !activity.selectedIds.isEmpty()

    // The history entry is added only when history exists. It sits above the route cards and opens
    // RouteListActions with the whole history list.
    if (!history.isEmpty()) {
      val title = StringBuilder()
        .append(Texts.localize(AppHolder.app, "待分类历史路线 · "))
        .append(history.size)
      activity.contentLayout.addView(
        Ui.makeButton(activity, ViewHelpers.appendLocalized(AppHolder.app, " 条", title), RouteListActions(activity, history, 1)))
    }
    for (route in routes) {
      // Each card carries tags built from the route id ("route_check_" and "route_edit_"), so its
      // checkbox and edit button can be found by id.
      val row = Ui.createCard(activity, activity.contentLayout)
      val box = CheckBox(activity)
      box.text = route.name
      box.setTextColor(activity.getColor(R.color.textPrimary))
      box.tag = "route_check_" + route.id
      // The checked state is restored from selectedIds, so a refresh keeps what the user had
      // ticked.
      box.isChecked = activity.selectedIds.contains(route.id)
      box.setOnCheckedChangeListener(CheckedListener(activity, route, 1))
      row.addView(box)
      // Example: a 5234 m route with 812 points renders as "5.23 km · 812 个轨迹点", with one of two
      // prefixes depending on whether the source equals the library's sport.
      row.addView(Ui.makeTextLine(activity, 13,
        String.format(Locale.getDefault(),
          if (route.source == activity.sport) "本机 · %.2f km · %d 个轨迹点"
          else "历史跑步参考 · 未核实越野 · %.2f km · %d 个轨迹点",
          route.length / 1000.0, route.pointCount)))
      // Only this device's routes (the route's source is the library's sport, as RouteLibraryTask3
      // and DiscoveryFragment tell them apart) can be checked or quick-edited; other routes stay
      // visible as history references.
      box.isEnabled = route.source == activity.sport
      // Two equal-weight buttons share one row: width 0, height -2 (wrap content), weight 1.0.
      // Action 0 is view-and-follow and action 1 is manage.
      val actions = LinearLayout(activity)
      ViewHelpers.addWeighted(0, -2, 1.0f, actions,
        Ui.makeButton(activity, Texts.localize(AppHolder.app, "查看与跟随"), RouteActions(activity, route, 0)))
      ViewHelpers.addWeighted(0, -2, 1.0f, actions,
        Ui.makeButton(activity, Texts.localize(AppHolder.app, "管理路线"), RouteActions(activity, route, 1)))
      row.addView(actions)
      // The quick-edit button carries action 2 and is enabled under the same source test as the
      // checkbox.
      val editButton = Ui.makeButton(activity, Texts.localize(AppHolder.app, "快捷编辑"), RouteActions(activity, route, 2))
      editButton.tag = "route_edit_" + route.id
      editButton.isEnabled = route.source == activity.sport
      row.addView(editButton)
    }
  }

  /**
   * Handles kind 24. It decodes the photo file in payload in two passes and then hands the bitmap
   * (or null) to PhotoResultTask kind 10 on the UI thread. No token is checked here; the token is
   * passed on to that task.
   */
  private fun decodeRunPhoto() {
    val file = payload as File
    val activity = host as RunActivity
    val bitmap = try {
      // The first pass reads only the image dimensions, so no pixels are allocated before the size
      // check.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(file.absolutePath, bounds)
      // A zero or negative dimension (the file could not be read as an image), or either side
      // above 20,000 px, yields a null bitmap without a full decode.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 20_000 || bounds.outHeight > 20_000) null else {
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        // Halve the decode size until the longer side fits within 1200 px.
        while (maxOf(bounds.outWidth / options.inSampleSize, bounds.outHeight / options.inSampleSize) > 1_200) {
          // Example for a 4000×3000 photo: at sample 1 the longer side is 4000, so the sample
          // becomes 2; at 2000 it becomes 4; at 1000 (1000×750) the loop stops. The sample size is
          // always a power of two.
          options.inSampleSize *= 2
        }
        BitmapFactory.decodeFile(file.absolutePath, options)
      }
    } catch (_: RuntimeException) { null }
    // The photo target from extra travels with the bitmap, so the follow-up task knows where to
    // place it.
    activity.runOnUiThread(PhotoResultTask(activity, token, file, bitmap, extra as PhotoTarget?, 10))
  }

  /**
   * Handles kind 25. It builds the run's sharing and publication status line from the state in
   * payload and writes it into the TextView in extra.
   */
  private fun updateRunDetailStatus() {
    val callback = host as RemoteCallback
    val activity = callback.target as RunDetailActivity
    // Once the cloud deletion has been acknowledged, later status replies are ignored so they
    // cannot replace the deleted message.
    if (!activity.isSessionAlive() || token != activity.posterSeq || activity.cloudDeleteAcked) return
    val state = payload as ShareStatus
    // Precedence runs in this order: remote deletion, then a non-empty reason code (private-only
    // plus the reason), then "not retained" (discarded), and otherwise draft.
    var status = when {
      state.deleted -> activity.getString(R.string.run_detail_remote_deleted)
      state.reasonCode.isNotEmpty() -> activity.getString(R.string.run_detail_private_only) +
        if (!activity.isNonChineseLocale()) state.reasonText else activity.getString(when (state.reasonCode) {
          "flagged_for_review" -> R.string.run_reason_flagged
          "indoor_session" -> R.string.run_reason_indoor
          "unsupported_sport" -> R.string.run_reason_unsupported_sport
          "demo_record" -> R.string.run_reason_demo
          "distance_too_short" -> R.string.run_reason_distance_too_short
          else -> R.string.run_reason_not_eligible
        })
      !state.retained -> activity.getString(R.string.run_detail_discarded)
      else -> activity.getString(R.string.run_detail_draft)
    }
    // A review, when present, adds the feedback label and the review status. A non-empty note is
    // then appended after " · ". Unknown statuses in non-Chinese locales use the unknown-status
    // string.
    val review = state.review
    if (review != null) {
      val builder = Builders.of(status).append(activity.getString(R.string.run_feedback_status))
      val label = if (!activity.isNonChineseLocale()) ShareLabels.statusLabel(review.status) else activity.getString(when (review.status) {
        "rejected" -> R.string.run_status_rejected
        "submitted" -> R.string.run_status_submitted
        "reviewing" -> R.string.run_status_reviewing
        "approved" -> R.string.run_status_approved
        else -> R.string.run_status_unknown
      })
      status = builder.append(label).toString()
      val note = review.note
      if (note != null && note.isNotEmpty()) {
        status = ViewHelpers.join(status, " · ", note)
      }
    }
    (extra as TextView).text = status
  }

  /**
   * Handles kind 27, which binds a loaded record to the save screen. It rejects stale or
   * mismatching loads, shows an error for a missing record, and stops early for records without an
   * end time. Otherwise it fills the header, laps, summary, hero values and stat tiles, then the
   * map, photos, splits and footer, and finally posts UiTask kind 8 after 1400 ms.
   */
  private fun bindSavedRun() {
    val activity = host as SaveRunActivity
    if (token != activity.loadSequence || activity.isFinishing || activity.isDestroyed) return
    // A screen that is not editable only hides the finish hint, and none of the record is bound.
    if (!activity.isEditable()) {
      activity.findViewById<View>(R.id.finish_hint).visibility = View.GONE
      return
    }
    // The default of 0 means no start time was requested, so only a positive extra triggers the
    // start-time match.
    val expectedStartMs = activity.intent.getLongExtra("expected_run_started_at_ms", 0L)
    val entity = extra as RunEntity?
    if (expectedStartMs > 0L && !activity.isRunMatchingStart(entity, expectedStartMs)) {
      // The run is cleared before finishing, so nothing later treats the mismatching record as
      // loaded.
      activity.run = null
      Toast.makeText(activity, activity.getString(R.string.record_content_mismatch), Toast.LENGTH_SHORT).show()
      activity.finish()
      return
    }
    if (entity == null) {
      activity.summaryText.text = activity.getString(R.string.save_error_load)
      activity.showHint(activity.getString(R.string.offline_hint))
      activity.findViewById<View>(R.id.finish_hint).visibility = View.GONE
      return
    }
    // Later lines of this method read activity.run, including the non-null assertions on it, so
    // this assignment must come before them.
    activity.run = entity
    activity.bindHeader()
    activity.noteEditText.setText(entity.note ?: "")
    activity.refreshTitle()
    val recordName = entity.recordName
    if (recordName != null && recordName.trim().isNotEmpty()) {
      activity.findViewById<TextView>(R.id.run_name_label).text = recordName
    }
    val manualLapsJson = entity.manualLapsJson
    val manualLaps = activity.findViewById<TextView>(R.id.manual_laps_summary)
    // The lap summary stays hidden unless a non-empty array parses completely. A JSONException
    // part-way through leaves both its text and its visibility unset.
    manualLaps.visibility = View.GONE
    if (manualLapsJson != null) {
      try {
        val laps = JSONArray(manualLapsJson)
        if (laps.length() != 0) {
          val builder = StringBuilder(activity.getString(R.string.manual_laps_prefix))
          builder.append(laps.length())
          builder.append(activity.getString(R.string.manual_laps_suffix))
          for (index in 0 until laps.length()) {
            // Each lap needs n, active_seconds and distance_m. Example: n=2, 305 s and 1000 m add
            // a line with 2, the formatted duration and "1.00 km".
            val lap = laps.getJSONObject(index)
            builder.append('\n')
            builder.append(activity.getString(R.string.manual_lap_prefix))
            builder.append(lap.getInt("n"))
            builder.append(activity.getString(R.string.manual_lap_time_prefix))
            builder.append(Formats.duration(lap.getLong("active_seconds")))
            builder.append(" · ")
            builder.append(String.format(Locale.getDefault(), "%.2f km", lap.getDouble("distance_m") / 1000.0))
          }
          manualLaps.text = builder.toString()
          manualLaps.visibility = View.VISIBLE
        }
      } catch (_: JSONException) {
      }
    }
    activity.updateActionButtons()
    val workoutType = entity.workoutType
    if (workoutType != null) {
      activity.workoutLabel = WorkoutLabels.label(activity, workoutType, entity.indoorMode)
    }
    activity.bindSportOptions()
    // A sport that cannot be uploaded, or a history view, clears the uploadable flag and hides the
    // sync hint. The sync hint view may be absent.
    if (!SportTypes.isUploadable(entity.sportType) || activity.intent.getBooleanExtra("history_view", false)) {
      activity.uploadable = false
      val syncHint: View? = activity.findViewById(R.id.sync_hint)
      if (syncHint != null) syncHint.visibility = View.GONE
    }
    // A record with no end time counts as incomplete. Saving is disabled and the method returns
    // before the map, summary and tiles are bound.
    if (entity.endedAtEpochMs == null) {
      activity.findViewById<View>(R.id.resume_run_button).visibility = View.GONE
      activity.setSaveEnabled(false)
      activity.updateActionButtons()
      activity.findViewById<View>(R.id.save_button).isEnabled = false
      activity.summaryText.text = activity.getString(R.string.save_record_incomplete)
      activity.showHint(activity.getString(R.string.save_record_no_save))
      return
    }
    if (activity.showMap) activity.loadRunPoints(entity)
    activity.findViewById<View>(R.id.run_action_button).visibility =
      if (activity.supportsMetrics() && !activity.intent.getBooleanExtra("history_view", false)) View.VISIBLE else View.GONE
    activity.updateActionButtons()
    activity.findViewById<View>(R.id.save_button).isEnabled = true
    if (activity.isEditable()) activity.setSaveEnabled(true)
    "stationary" == entity.source
    // Kilometres are derived once from the stored metres; for example, 7800 m gives 7.8. This
    // value drives the labels, the speed and the distance buckets below.
    val km = entity.distanceMeters / 1000.0
    val label = activity.workoutLabel
    // The headline uses the workout label when it is non-empty, and the sport label otherwise,
    // followed by the duration.
    val headline = Builders.of(if (label != null && label.isNotEmpty()) label else Ui.sportLabel(activity, entity.sportType))
      .append(activity.getString(R.string.run_duration_prefix))
      .append(Formats.duration(entity.durationSeconds))
      .toString()
    val stats = SaveRunActivity.statsOf(entity)
    val summary = activity.summaryText
    val body = Builders.concat(headline, "\n")
    val sportType = entity.sportType
    val details: String
    // There are two text paths. One is SportTexts.summary. The other is built from resources:
    // track and reported distance, then net distance (plus a bearing line for citywalk), then
    // ascent and descent, then the altitude source and the speed-filter mode.
    if (!activity.useResourceStrings()) {
      details = SportTexts.summary(sportType, stats)
    } else {
      val distanceLine = activity.getString(R.string.run_distance_line,
        activity.formatDistance(stats.trackDistance), activity.formatDistance(stats.reportedDistance))
      val filteredDistance = stats.filteredDistance
      val netLine = distanceLine + "\n" + activity.getString(R.string.run_net_metrics, activity.formatDistance(filteredDistance))
      val walkLine = if ("citywalk" == sportType) {
        Builders.concat(netLine, " · ").append(activity.getString(R.string.run_bearing_accuracy, activity.formatDistance(stats.walkDistance()))).toString()
      } else netLine
      val source = stats.altitudeSource
      details = Builders.concat(
        Builders.concat(walkLine, "\n")
          .append(activity.getString(R.string.run_total_metrics, activity.formatMetric(stats.ascent), activity.formatMetric(stats.descent)))
          .toString(), "\n")
        .append(activity.getString(R.string.run_reliability, when {
          "gps_filtered" == source -> activity.getString(R.string.run_reliability_gps_filtered)
          "gps" == source -> "GPS"
          "barometer" == source -> activity.getString(R.string.run_reliability_barometer)
          "device_reported" == source -> activity.getString(R.string.run_reliability_device)
          SportTexts.isDualSource(source) -> activity.getString(R.string.run_reliability_dual_source)
          else -> activity.getString(R.string.run_reliability_manual)
        }))
        .append(" · ")
        .append(activity.getString(R.string.run_speed_filter,
          if (filteredDistance == null) activity.getString(R.string.run_reliability_manual)
          else activity.getString(if ("gps_speed_threshold" == stats.filterMode) R.string.run_filter_gps_speed_threshold else R.string.run_filter_none)))
        .toString()
    }
    val withElevation = body.append(details)
      .append(if (SportTexts.hasElevationNote(entity.sportType)) "\n" + SportTexts.elevationNote(entity.sportType) else "")
    // A non-null payload string is a recovery note, appended after the "interruption recovered"
    // label.
    val recovery = payload as String?
    val withRecovery = withElevation.append(if (recovery == null) "" else activity.getString(R.string.run_interruption_recovered) + recovery)
    // A sync line is appended only for records whose syncState is "server_deleted".
    val syncLine = if ("server_deleted" == entity.syncState) {
      val syncState = entity.syncState
      StringBuilder("\n").append(
        if (!activity.useResourceStrings()) {
          if ("server_deleted" == syncState) "云端已删除 · 保留本机，不再同步"
          else if ("synced" == syncState) "已同步"
          else "本地已保存"
        } else {
          activity.getString(when (syncState) {
            "server_deleted" -> R.string.run_sync_status_server_deleted
            "synced" -> R.string.run_sync_status_synced
            else -> R.string.run_sync_status_local
          })
        }).toString()
    } else ""
    summary.text = withRecovery.append(syncLine).toString()

    val durationSeconds = entity.durationSeconds
    val avgHr = entity.avgHr
    val avgPace = entity.avgPaceSecPerKm
    val activityType: TextView? = activity.findViewById(R.id.detail_activity_type_value)
    // The hero and activity-type block is bound only when the activity-type view exists in this
    // layout.
    if (activityType != null) {
      val current = activity.run
      // A stationary outdoor record shows its duration as the primary value. Otherwise the value
      // is km with two decimals (7.8 gives "7.80"), or "—" when the distance is unknown.
      val durationPrimary = current != null && "stationary" == current.source && !current.indoorMode
      val primary = if (durationPrimary) Formats.duration(durationSeconds)
        else if (activity.isDistanceUnknown()) "—"
        else String.format(Locale.US, "%.2f", km)
      val unit = if (durationPrimary) activity.getString(R.string.run_value_duration) else "km"
      val named = activity.run
      val sportName = if (named != null) Ui.sportLabel(activity, named.sportType) else activity.getString(R.string.run_unknown_activity)
      val unitLine = ViewHelpers.join(unit, " · ", sportName)
      activity.findViewById<TextView>(R.id.run_hero_primary_value).text = primary
      activity.findViewById<TextView>(R.id.run_hero_primary_unit).text = unitLine
      activity.findViewById<TextView>(R.id.run_hero_score_primary).text = primary
      activity.findViewById<TextView>(R.id.run_hero_score_primary_unit).text = unitLine
      // The activity-type text is chosen in order. It is the unsupported-metrics text first, the
      // partial-training text for uploadable runs next, and then a distance bucket. Example:
      // outdoor 6.2 km gives the 5K text; outdoor 0.5 km over 700 s gives the ten-minute text;
      // indoor runs have only three buckets.
      if (!activity.supportsMetrics()) {
        activityType.text = activity.getString(R.string.run_detail_metrics_unsupported, sportName)
      } else if (activity.uploadable) {
        activityType.text = activity.getString(R.string.run_short_training_partial)
      } else {
        val indoorRun = activity.run
        activityType.text = if (indoorRun != null && indoorRun.indoorMode) {
          when {
            km >= 10.0 -> activity.getString(R.string.run_indoor_10k)
            km >= 5.0 -> activity.getString(R.string.run_indoor_5k)
            else -> activity.getString(R.string.run_indoor_short)
          }
        } else when {
          km >= 10.0 -> activity.getString(R.string.run_outdoor_10k)
          km >= 5.0 -> activity.getString(R.string.run_outdoor_5k)
          km >= 1.0 -> activity.getString(R.string.run_outdoor_1k)
          durationSeconds >= 600L -> activity.getString(R.string.run_outdoor_time_10)
          else -> activity.getString(R.string.run_short_outdoor)
        }
      }
    }
    // The non-null assertion depends on the run assigned earlier in this method.
    val startedAtEpochMs = activity.run!!.startedAtEpochMs
    activity.findViewById<TextView>(R.id.detail_activity_time_value).text =
      if (startedAtEpochMs > 0L) SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date(startedAtEpochMs)) else "—"
    activity.findViewById<TextView>(R.id.detail_activity_duration_value).text = Formats.duration(durationSeconds)
    val metricLabel = activity.findViewById<TextView>(R.id.detail_activity_metric_label)
    val metricValue = activity.findViewById<TextView>(R.id.detail_activity_metric_value)
    val shown = activity.run!!
    // The metric is chosen in order. A stationary outdoor record shows the step hint and "—".
    // Rowing shows the split. Outdoor runs, and indoor runs without incline, show average speed
    // for non-workout sports and pace otherwise. Indoor incline workouts show the average incline
    // percent.
    if ("stationary" == shown.source && !shown.indoorMode) {
      metricLabel.text = activity.getString(R.string.run_step_primary_hint)
      metricValue.text = "—"
    } else if (activity.isRowing()) {
      metricLabel.text = activity.getString(R.string.run_avg_split_upper)
      metricValue.text = Ui.rowingPace(km * 1000.0, durationSeconds)
    } else if (!shown.indoorMode || !WorkoutMath.hasIncline(shown.workoutType)) {
      if (!activity.isWorkoutSport()) {
        metricLabel.text = activity.getString(R.string.run_avg_speed_upper)
        // Speed needs both a positive duration and a positive distance, which also avoids dividing
        // by zero.
        metricValue.text = if (durationSeconds > 0L && km > 0.0) {
          String.format(Locale.US, "%.1f km/h", WorkoutMath.speedKmh(km * 1000.0, durationSeconds))
        } else "—"
      } else {
        metricLabel.text = activity.getString(R.string.run_avg_pace_upper)
        metricValue.text = if (avgPace != null && avgPace > 0) Formats.pace(avgPace) + "/km" else "—"
      }
    } else {
      metricLabel.text = activity.getString(R.string.run_avg_incline_upper)
      val incline = shown.avgInclinePct
      metricValue.text = if (incline == null) "—" else String.format(Locale.US, "%.1f%%", incline)
    }
    activity.findViewById<TextView>(R.id.detail_running_heart_rate_value).text =
      if (avgHr != null && avgHr > 0) "$avgHr bpm" else "—"
    activity.refreshCharts()

    val distanceText = if (activity.isDistanceUnknown()) "—" else String.format("%.2f km", km)
    val durationText = Formats.duration(durationSeconds)
    val heartRateText = if (avgHr != null && avgHr > 0) "$avgHr bpm" else "—"
    // A missing pace shows "—:—" on the pace tile, while the pace metric above shows "—".
    val paceText = if (avgPace != null) Formats.pace(avgPace) else "—:—"
    val accent = ColorResolver.resolve(activity, R.color.heart_rate_accent)
    val sourceRun = activity.run
    val stationary = sourceRun != null && "stationary" == sourceRun.source
    val modeRun = activity.run
    val indoor = modeRun != null && modeRun.indoorMode
    // Stationary outdoor records show no distance or speed tiles.
    val compact = stationary && !indoor
    val tileVisibility = if (compact) View.GONE else View.VISIBLE
    activity.findViewById<View>(R.id.stat_tile_distance).visibility = tileVisibility
    activity.findViewById<View>(R.id.stat_tile_speed).visibility = tileVisibility
    // Elevation tiles are hidden for every stationary record, indoor or outdoor, whereas distance
    // and speed are hidden only for stationary outdoor ones.
    val elevationVisibility = if (!stationary) View.VISIBLE else View.GONE
    activity.findViewById<View>(R.id.stat_tile_gain).visibility = elevationVisibility
    activity.findViewById<View>(R.id.stat_tile_loss).visibility = elevationVisibility
    if (!compact) {
      activity.setStatValue(R.id.stat_tile_distance, distanceText, activity.getString(R.string.run_scoreboard_distance), null)
      if (activity.isRowing()) {
        // The speed tile follows the same order as the metric above, except that incline is tested
        // before the workout-sport test.
        activity.setStatValue(R.id.stat_tile_speed, Ui.rowingPace(km * 1000.0, durationSeconds),
          activity.getString(R.string.run_avg_split_upper), null)
      } else if (indoor && WorkoutMath.hasIncline(activity.run!!.workoutType)) {
        val incline = activity.run!!.avgInclinePct
        activity.setStatValue(R.id.stat_tile_speed,
          if (incline != null) String.format(Locale.US, "%.1f%%", incline) else "—",
          activity.getString(R.string.run_avg_incline_upper), null)
      } else if (!activity.isWorkoutSport()) {
        activity.setStatValue(R.id.stat_tile_speed,
          if (durationSeconds > 0L && km > 0.0) String.format(Locale.US, "%.1f km/h", WorkoutMath.speedKmh(km * 1000.0, durationSeconds)) else "—",
          activity.getString(R.string.run_avg_speed_upper), null)
      } else {
        activity.setStatValue(R.id.stat_tile_speed, paceText, activity.getString(R.string.run_avg_pace_upper), null)
      }
    }
    if (!stationary) {
      // The gain and loss tiles receive "—" placeholders here. The step that follows the
      // efficiency section writes the computed ascent and descent into the same tiles.
      activity.setStatValue(R.id.stat_tile_gain, "—", activity.getString(R.string.run_auto_pause), null)
      activity.setStatValue(R.id.stat_tile_loss, "—", activity.getString(R.string.run_step_metric_hint), null)
    }
    activity.setStatValue(R.id.stat_tile_duration, durationText, activity.getString(R.string.run_scoreboard_duration), null)
    activity.setStatValue(R.id.stat_tile_heart_rate, heartRateText, activity.getString(R.string.run_scoreboard_heart_rate), accent)
    // The power tile starts hidden, and only a rowing record with a power value shows it again.
    activity.findViewById<View>(R.id.stat_tile_power).visibility = View.GONE
    val hrRun = activity.run
    val maxHr = if (hrRun != null) hrRun.maxHr else null
    if (maxHr != null && maxHr > 0) {
      activity.setStatValue(R.id.stat_tile_max_hr, "$maxHr bpm", activity.getString(R.string.run_max_hr_metric), accent)
      activity.findViewById<View>(R.id.stat_tile_max_hr).visibility = View.VISIBLE
    } else {
      activity.findViewById<View>(R.id.stat_tile_max_hr).visibility = View.GONE
    }
    // For rowing, the max-HR tile is reused for stroke rate. Its visibility then follows the
    // stroke rate rather than the maximum heart rate set just above.
    if (activity.isRowing()) {
      val strokeRate = activity.run!!.avgRowingStrokeRateSpm
      activity.findViewById<View>(R.id.stat_tile_max_hr).visibility = if (strokeRate == null) View.GONE else View.VISIBLE
      if (strokeRate != null) {
        activity.setStatValue(R.id.stat_tile_max_hr, "$strokeRate spm", activity.getString(R.string.run_avg_stroke_rate_metric), null)
      }
      val power = activity.run!!.avgPowerWatts
      activity.findViewById<View>(R.id.stat_tile_power).visibility = if (power == null) View.GONE else View.VISIBLE
      if (power != null) {
        activity.setStatValue(R.id.stat_tile_power, "$power W", activity.getString(R.string.run_avg_power_metric), null)
      }
    }
    val efficiency: View? = activity.findViewById(R.id.detail_running_efficiency_section)
    if (efficiency != null) {
      // The efficiency section is shown only for records that are not indoor.
      efficiency.visibility = if (indoor) View.GONE else View.VISIBLE
    }
    val statsRun = activity.run
    // Ascent and descent come from statsOf on the current run. When the run is null, formatMetric
    // receives nulls.
    val runStats = if (statsRun == null) null else SaveRunActivity.statsOf(statsRun)
    val gainText = activity.formatMetric(runStats?.ascent)
    val lossText = activity.formatMetric(runStats?.descent)
    activity.setStatValue(R.id.stat_tile_gain, gainText, activity.getString(R.string.run_auto_pause), null)
    activity.setStatValue(R.id.stat_tile_loss, lossText, activity.getString(R.string.run_pause_metric), null)
    // The details are marked as bound before the map page replaces the placeholder.
    activity.detailsBound = true
    activity.findViewById<View>(R.id.detail_route_placeholder).visibility = View.GONE
    activity.findViewById<View>(R.id.detail_route_map_page).visibility = View.VISIBLE
    if (activity.showMap) {
      activity.bindRoutePreview(activity.findViewById<RouteMapView>(R.id.offline_map_view), activity.findViewById<TextView>(R.id.map_status_text))
    }
    activity.bindPhotos()
    activity.bindSplits(entity)
    activity.bindFooter()
    // UiTask kind 8 is posted on summaryText to run 1400 ms after binding finishes.
    activity.summaryText.postDelayed(UiTask(activity, 8), 1400L)
  }

  /**
   * Handles kind 28. It writes the trainer-binding status from extra (which may be null) into the
   * settings screen only when four things hold: the generation matches, the screen is active, it
   * is not finishing or destroyed, and the session in payload is still the stored one.
   */
  private fun updateSettingsText() {
    val activity = host as SettingsActivity
    val expected = activity.generation
    val visible = activity.active
    val alive = !activity.isFinishing && !activity.isDestroyed
    val store = SessionStore(activity)
    val current = (payload as Session).isCurrent(store)
    if (token == expected && visible && alive && current) {
      activity.everMeStatus.text = Ui.describeTrainerStatus(activity, extra as AccountStatus?)
    }
  }

  override fun run() {
    when (kind) {
      // Kind 0 rechecks a pending bond once its timer fires. Every guard must pass before a
      // decision is applied.
      0 -> {
        val client = host as HeartRateBleManager
        val b = token
        // A session clock that has moved past this token means the connection attempt was
        // superseded.
        if (!client.sessionClock.isCurrent(b)) return
        val address = payload as String
        // The bond target must still be this address, and the client's GATT must be the same
        // object, not just an equal one.
        if (client.bondStateMachine.targetId != address || client.gatt !== extra as BluetoothGatt?) return
        val planner = client.bondStateMachine
        // A missing or inactive pairing guard ends the bond attempt: the guard is cleared and the
        // state machine reset. When the guard is null, the assignment does nothing.
        if (client.pairingGuard?.active != true) {
          client.pairingGuard?.active = false
          planner.reset()
          return
        }
        val now = SystemClock.elapsedRealtime()
        // When the state machine still tracks this token and address and has a deadline,
        // checkTimeout supplies the decision, or a WAIT for the remaining time. Example: deadline
        // 30,000 ms and now 27,500 ms gives WAIT with 2,500. Otherwise the decision is IGNORE with
        // 0.
        val decision = if (planner.matches(b, address) && planner.hasDeadline()) {
          planner.checkTimeout(now) ?: Decision(DecisionAction.WAIT, null, planner.deadlineMs!! - now)
        } else {
          Decision(DecisionAction.IGNORE, null, 0L)
        }
        // The decision is passed on together with the token, so the client can apply it to the
        // matching attempt.
        client.applyBondDecision(decision, b)
      }
      // Kinds 1 to 3 free a scan slot for a power, heart-rate or speed-cadence client. Each runs
      // only while the manager's scanGeneration equals the token.
      1 -> {
        val manager = host as BleScanManager
        val b = token
        if (manager.scanGeneration == b) {
          val client = extra as CyclingPowerConnector
          // The listener is detached before the reset, so callbacks raised during the reset find
          // no listener. The slot id in payload is released last.
          client.listener = null
          client.resetOnMain()
          manager.onSlotFreed(b, payload as String)
        }
      }
      2 -> {
        // Kind 2 reads the manager from extra and the client from host, matching its dedicated
        // constructor.
        val manager = extra as BleScanManager
        val b = token
        if (manager.scanGeneration == b) {
          val client = host as HeartRateBleManager
          client.statusListener = null
          client.requestScanStop()
          manager.onSlotFreed(b, payload as String)
        }
      }
      3 -> {
        val manager = host as BleScanManager
        val b = token
        if (manager.scanGeneration == b) {
          val client = extra as CscSensorManager
          client.listener = null
          client.postPendingState()
          manager.onSlotFreed(b, payload as String)
        }
      }
      // Kind 4 shows an intercom room from the reply in extra once the screen is active and
      // requestToken matches.
      4 -> {
        val response = extra as JSONObject
        val roomId = payload as String
        val callback = host as RemoteCallback
        val activity = callback.target as IntercomActivity
        val b = token
        if (!activity.isActive() || b != activity.requestToken) return
        try {
          // The room is parsed for the signed-in user's id; the account is asserted non-null.
          val room = RoomInfo.parseRoom(activity.account!!.userId, response)
          // The parsed room must be the one requested in payload. A mismatch or a parse error
          // shows "invalid room" with this token, and loading is cleared only on success.
          if (roomId != room.roomId as String?) throw IllegalArgumentException()
          activity.loading = false
          activity.room = room
          IntercomActivity.showRoom(activity)
        } catch (_: Exception) {
          IntercomActivity.showError(activity, b, "invalid room")
        }
      }
      // Kind 5 confirms a body-profile save. It trusts the server reply in payload only when that
      // reply matches every field the candidate in extra sent.
      5 -> {
        val callback = host as RemoteCallback
        val activity = callback.target as BodyProfileWizardActivity
        if (!activity.isActive() || token != activity.saveToken) return
        activity.saving = false
        val owner = activity.session.userId
        val root = payload as JSONObject
        val candidate = extra as JSONObject
        var confirmed = false
        // The reply's id must be numeric and equal to the session owner. Otherwise confirmation
        // stays false.
        if (root.opt("id") is Number && root.optLong("id") == owner) {
          val profile = root.optJSONObject("profile")
          confirmed = if (profile != null) {
            // For text fields, a candidate null must come back as an explicit null, and other
            // values must match as strings. Numeric fields must come back as numbers with
            // Double.compare equal: 175 matches 175.0, but "175" does not. Keys the candidate
            // lacks are not checked. Without a profile object, only an empty candidate confirms.
            arrayOf("gender", "birth_date", "training_intent").none { key ->
              candidate.has(key) && if (candidate.isNull(key)) !profile.has(key) || !profile.isNull(key)
                else candidate.optString(key) != profile.optString(key)
            } && arrayOf("height_cm", "weight_kg").none { key ->
              candidate.has(key) && (profile.opt(key) !is Number ||
                java.lang.Double.compare(candidate.optDouble(key), profile.optDouble(key)) != 0)
            }
          } else candidate.length() == 0
        }
        // On confirmation, the result tells the caller whether height or weight was sent. The
        // onboarding preference flag t_profile is also set.
        if (confirmed) {
          activity.saved = true
          activity.confirmed = true
          activity.heightChanged = candidate.has("height_cm")
          activity.weightChanged = candidate.has("weight_kg")
          activity.setResult(Activity.RESULT_OK, Intent()
            .putExtra("body_height_changed", activity.heightChanged)
            .putExtra("body_weight_changed", activity.weightChanged))
          activity.statusText.text = activity.formatStatus("已由当前账号云端回执确认；估算结果只在本机展示。")
          SportEvents.onProfileSaved(activity)
          Prefs.open(activity, "fpsr_newbie").edit().putBoolean("t_profile", true).apply()
        } else {
          // Without confirmation, the status asks for a re-read rather than assuming the save
          // worked. The saving flag was already cleared for both paths.
          activity.statusText.text = activity.formatStatus("云端未确认全部资料；请重新读取后核实，勿重复假定保存成功。")
        }
        activity.render()
      }
      // Kind 6 runs the cloud route request only while the generation is current and the cloud is
      // available, then posts kind 7 with the result. A failure posts FailureTask kind 19 instead.
      // A generation change before the request leaves busy untouched here.
      6 -> {
        val activity = host as CloudRouteLibraryActivity
        val b = token
        val request = payload as CloudRouteRequest
        val consumer = extra as CloudRouteConsumer
        try {
          if (b == activity.generation && activity.isCloudAvailable()) {
            val result: Any? = request.run()
            // The chosen constructor stores the consumer as payload and the result as extra, which
            // is the layout kind 7 reads.
            activity.runOnUiThread(ResultTask(activity, b, consumer, result, 7))
          }
        } catch (error: Exception) {
          activity.runOnUiThread(FailureTask(activity, b, error, 19))
        }
      }
      7 -> {
        val activity = host as CloudRouteLibraryActivity
        // Kind 7 also requires the screen to be resumed. Busy is cleared before the consumer runs,
        // so the button update reflects the result.
        if (activity.resumed && activity.isCloudAvailable() && token == activity.generation) {
          activity.busy = false
          (payload as CloudRouteConsumer).accept(extra)
          activity.updateButtons()
        }
      }
      8 -> {
        val activity = host as CoachPlanBuilderActivity
        // Kind 8 starts a coach-plan refinement. The token and the session are checked, and then
        // the language tag in payload must equal the current one.
        if (token != activity.requestToken) return
        val session = activity.session
        if (session == null || !session.isCurrent(activity.sessionStore)) return
        if ((payload as String) != Formats.languageTag(activity)) return
        val feedback = extra as String?
        if (feedback != null) {
          // The trimmed feedback is saved into refineText even if a later check stops the request.
          activity.refineText = feedback.trim()
        }
        if (activity.isBusy() || !activity.hasAccount() || !activity.canRefine()) return
        val draft = activity.draft
        if (draft == null) {
          activity.showMessage("请先生成训练周期计划")
          return
        }
        val message = feedback?.trim() ?: ""
        // After trimming, the message must be 1 to 300 UTF-16 characters; an empty or longer
        // message only shows a hint.
        if (message.isEmpty() || message.length > 300) {
          activity.showMessage("请写 1–300 字想调整的内容")
          return
        }
        activity.refineText = message
        val body: JSONObject
        try {
          body = JsonRequests.append(activity.pendingRefine, JSONObject().put("revision", draft.version).put("message", message))
          activity.pendingRefine = body
        } catch (_: Exception) {
          activity.showMessage("调整请求无效")
          return
        }
        val history = activity.messages
        val last = history.optJSONObject(history.length() - 1)
        // The user message is appended to the history unless the last entry is already this same
        // user text. This avoids duplicates when the same feedback is resent.
        if (last == null || "user" != last.optString("role") || message != last.optString("text")) {
          try {
            activity.messages.put(JSONObject().put("role", "user").put("text", message))
          } catch (_: Exception) {
            activity.showMessage("反馈文字未能保存，请重试")
            return
          }
        }
        activity.stage = 5
        activity.setBusy(true)
        activity.scrollView!!.post(PlanUiTask(activity, 20))
        // Incrementing the token before posting makes replies to any earlier request fail the
        // requestToken check. The new value travels in the callback.
        activity.requestToken += 1L
        val request = activity.requestToken
        val client = ApiClient.of(activity.sessionStore)
        // The refine path carries the draft's plan id and the screen's domain. The request body
        // holds the draft revision and the message.
        val path = "/coach/plan/drafts/" + draft.planId + "/refine?domain=" + activity.domain
        val current = activity.session!!
        val userId = current.userId
        val callback = RemoteCallback(activity, request, draft, 3)
        client.post(path, body, userId, current.token, callback)
      }
      9 -> {
        val callback = host as CompanionCallback
        val activity = callback.activity as CompanionCoachActivity
        // Kind 9 runs the stored action only while the session in payload is current and
        // requestSeq still matches.
        if (activity.session(payload as Session) && token == activity.requestSeq) {
          (extra as Runnable).run()
        }
      }
      10 -> {
        val response = host as CompanionResponse
        val activity = response.target as CompanionCoachActivity
        if (activity.session(payload as Session) && token == activity.requestSeq) {
          // Kind 10 stores the reply, which may be null, clears the draft text and re-renders.
          activity.reply = extra as JSONObject?
          activity.draftText = ""
          activity.render()
        }
      }
      // Kind 11 fills the edit-profile form from the loaded profile in payload and re-enables the
      // save button in extra.
      11 -> {
        val callback = host as RemoteCallback
        val b = token
        val root = payload as JSONObject
        val button = extra as TextView
        val activity = callback.target as EditProfileActivity
        if (!activity.isActive() || b != activity.requestToken) return
        val userId = root.optLong("id", -1L)
        val owner = activity.session.userId
        // A reply for another user goes to the callback's error path, and nothing is cached or
        // shown.
        if (userId != owner) {
          callback.onError("owner mismatch")
          return
        }
        EditProfileActivity.cacheProfile(activity, owner, root)
        val nickname = root.optString("nickname", "")
        // An explicit JSON null comes back from optString as the text "null", so it is shown as an
        // empty field.
        activity.nicknameInput.setText(if ("null" == nickname) "" else nickname)
        val city = root.optString("city", "")
        activity.cityInput.setText(if ("null" == city) "" else city)
        activity.shareLocationSwitch.isChecked = root.optBoolean("share_location", false)
        val profile = root.optJSONObject("profile")
        val gender = if (profile == null) "NA" else profile.optString("gender", "NA")
        // Any gender other than "M" or "F", including a missing profile, selects "NA".
        activity.selectGender(if ("M" == gender || "F" == gender) gender else "NA")
        val height = profile?.optDouble("height_cm", 0.0) ?: 0.0
        activity.heightInput.setText(if (height > 0.0 && height.isFinite()) {
          // Trailing zeros are stripped and plain notation is kept: 175.0 shows as "175" and 72.50
          // as "72.5". Values that are not positive or not finite leave the field empty.
          val value = BigDecimal.valueOf(height)
          (if (value.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.stripTrailingZeros()).toPlainString()
        } else "")
        val weight = profile?.optDouble("weight_kg", 0.0) ?: 0.0
        activity.weightInput.setText(if (weight > 0.0 && weight.isFinite()) {
          val value = BigDecimal.valueOf(weight)
          (if (value.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.stripTrailingZeros()).toPlainString()
        } else "")
        val restingHr = profile?.optInt("resting_hr", 0) ?: 0
        // A heart rate that is zero or missing leaves its field empty.
        activity.restingHrInput.setText(if (restingHr > 0) restingHr.toString() else "")
        val maxHr = profile?.optInt("max_hr", 0) ?: 0
        activity.maxHrInput.setText(if (maxHr > 0) maxHr.toString() else "")
        activity.loading = false
        activity.loaded = true
        // Loading ends with the form marked loaded and not dirty, so the freshly filled values do
        // not count as user edits.
        activity.dirty = false
        activity.setFormEnabled(true)
        button.isEnabled = true
        button.text = Texts.localize(AppHolder.app, "保存")
      }
      12 -> {
        val callback = host as SaveCallback
        val b = token
        val button = extra as TextView
        val message = payload as String?
        val activity = callback.context as EditProfileActivity
        // Kind 12 reports a failed profile save only while the screen is active and the token
        // matches. The form and the button are restored before the toast.
        if (activity.isActive() && b == activity.requestToken) {
          activity.saving = false
          activity.setFormEnabled(true)
          button.isEnabled = true
          button.text = Texts.localize(AppHolder.app, "保存")
          Toast.makeText(activity, Texts.localize(AppHolder.app, "保存失败: ") + message, Toast.LENGTH_LONG).show()
        }
      }
      13 -> {
        val callback = host as RemoteCallback
        val activity = callback.target as GrowthActivity
        val b = token
        val session = payload as Session
        // Kind 13 stops when stale invites were handled or the invite request is no longer current
        // for this token and session.
        if (activity.handleStaleInvites(b, session) || !activity.isCurrentInvite(b, session)) return
        val stats = extra as ReferralStats
        // The invite code and the counts from the server are shown. The share views become visible
        // and the retry button is hidden.
        activity.inviteSummary = stats
        activity.setTextById(R.id.invite_title, stats.code)
        activity.setTextById(R.id.invite_numbers, String.format(Locale.getDefault(), "已邀请 %d 人", stats.inviteesCount))
        activity.setTextById(R.id.invite_reward, String.format(Locale.getDefault(), "已发放奖励 %d 次", stats.rewardsGranted))
        activity.setTextById(R.id.invite_rule, "当前账号 · 服务端数据")
        activity.findViewById<View>(R.id.growth_invite_sharekit).visibility = View.VISIBLE
        activity.findViewById<View>(R.id.growth_invite_share).visibility = View.VISIBLE
        activity.findViewById<View>(R.id.invite_retry).visibility = View.GONE
      }
      14 -> {
        val model = host as ReferralViewModel
        // Kind 14 publishes a referral state only if no mutation has happened since this token was
        // issued.
        if (token != model.mutationCount) return
        val application = model.getApplication<android.app.Application>()
        val store = SessionStore(application)
        val session = payload as Session
        val current = session.isCurrent(store)
        val state = model.stateLiveData
        // When the session is no longer current, mutationCount is bumped so other pending results
        // also drop. A state of kind 5 with no session is then emitted.
        if (!current) {
          model.mutationCount += 1L
          model.stateCounter += 1L
          state.setValue(ReferralState(5, null, null, null, model.stateCounter))
        } else {
          val outcome = extra as Outcome?
          val stateKind = if (outcome == null) 4 else 3
          val data = if (outcome != null) outcome.growthState as ReferralData? else null
          model.stateCounter += 1L
          state.setValue(ReferralState(stateKind, session, data, outcome, model.stateCounter))
        }
      }
      15 -> {
        val activity = host as IndoorGameResultActivity136
        // The screen must be alive; saving is cleared even when the screen is
        // inactive, and a null result or an inactive screen ends in showSaveFailed.
        if (token != activity.saveToken || activity.isDestroyed) return
        activity.saving = false
        if (activity.isActive()) {
          val result = payload as GameResult?
          if (result != null) {
            // On success the result is shown and shared, the listener is notified, and then the
            // Runnable in extra runs. The return skips the failure path.
            activity.gameResult = result
            activity.resultCard.setResult(result)
            activity.resultCard.visibility = View.VISIBLE
            activity.shareButton.isEnabled = true
            activity.retryButton.isEnabled = true
            activity.statusText.text = activity.pick("已保存在本机 · 游戏成绩与真实运动数据分开显示。",
              "Saved on this phone · simulated rewards and recorded exercise shown separately.")
            val listener = activity.listener
            listener?.onSaved(result)
            (extra as Runnable).run()
            return
          }
        }
        activity.showSaveFailed()
      }
      16 -> {
        val callback = host as InviteCallback
        // Kind 16 runs the stored action only when the invite screen reports this token and
        // session as current.
        if ((callback.activity as InviteActivity).isCurrent(token, payload as Session)) {
          (extra as Runnable).run()
        }
      }
      17 -> {
        val callback = host as RemoteCallback
        val activity = callback.target as LoginActivity
        // Kind 17 finishes a login once the screen is active and loginToken matches.
        if (!activity.isActive() || token != activity.loginToken) return
        val terms: CompoundButton? = activity.findViewById<CheckBox>(2131231280)
        // If the checkbox exists and is unchecked, login fails with the terms message. If the view
        // is absent, this check is skipped.
        if (terms != null && !terms.isChecked) {
          callback.onError(activity.getString(R.string.account_terms_required))
          return
        }
        val login = extra as JSONObject
        val sessionToken: String? = login.optString("token", null)
        val userId = login.optLong("user_id", 0L)
        val isNew = login.optBoolean("is_new", false)
        // The reply must carry a token and a positive user id before anything is stored.
        if (sessionToken == null || userId <= 0L) {
          callback.onError(activity.getString(R.string.login_token_missing))
          return
        }
        // Consent must already be accepted and must be recorded for this account.
        val consentFailed = if (userId > 0L &&
          activity.applicationContext.getSharedPreferences("fpsr_consent", 0).getInt("accepted_version", 0) >= 7 &&
          activity.applicationContext.getSharedPreferences("fpsr_consent", 0).getInt("terms_accepted_version", 0) >= 5) {
          !activity.applicationContext.getSharedPreferences("fpsr_consent", 0).edit()
            .putInt("accepted_owner_$userId", 7)
            .putInt("terms_accepted_owner_$userId", 5)
            .commit()
        } else true
        if (consentFailed) {
          callback.onError(activity.getString(R.string.account_policy_save_failed))
          return
        }
        val store = activity.sessionStore
        val method = payload as String?
        synchronized(SessionStore.LOCK) {
          store.saveAccount(sessionToken, userId, method)
        }
        // The upload workers are queued only after the new account is stored.
        TrainingSessionUploadWorker.enqueue(activity.applicationContext)
        PostRunFeedbackUploadWorker.enqueue(activity.applicationContext)
        PendingRunUploader.enqueueOnce(activity.applicationContext)
        Toast.makeText(activity, if (isNew) R.string.welcome_new_user else R.string.welcome_back, Toast.LENGTH_SHORT).show()
        // The extra decides whether login continues to binding or to the main shell. This screen
        // finishes either way.
        val target = if (activity.intent.getBooleanExtra("open_aiui_binding_after_login", false))
          AiuiBindingActivity::class.java else MainShellActivity::class.java
        activity.startActivity(Intent(activity, target))
        activity.finish()
      }
      18 -> {
        val activity = host as OfflineMapsActivity
        val b = token
        val packs = payload as ArrayList<MapPack>
        val active = extra as MapPack?
        if (!activity.isAccountActive() || b != activity.loadGeneration) return
        activity.mapListContainer.removeAllViews()
        activity.statusView.text = if (packs.isEmpty()) {
          Texts.localize(AppHolder.app, "暂无离线地图包")
        } else {
          val builder = StringBuilder().append(Texts.localize(AppHolder.app, "已导入 ")).append(packs.size)
          ViewHelpers.appendLocalized(AppHolder.app, " 个地图包", builder)
        }
        for (pack in packs) {
          // A pack is marked in use when its id equals the active pack's id; a null active pack
          // marks none.
          val inUse = active != null && active.id == pack.id
          val row = Ui.createCard(activity, activity.mapListContainer)
          row.addView(Ui.makeTextLine(activity, 18, StringBuilder().append(pack.name)
            .append(if (inUse) Texts.localize(AppHolder.app, " · 使用中") else "").toString()))
          // Example line: "缩放 10–16 · WGS84 / Web Mercator", or GCJ-02 when the pack uses that
          // coordinate system.
          row.addView(Ui.makeTextLine(activity, 13, StringBuilder().append(Texts.localize(AppHolder.app, "缩放 ")).append(pack.minZoom)
            .append("–").append(pack.maxZoom).append(" · ")
            .append(if (pack.gcj02) "GCJ-02" else "WGS84 / Web Mercator").toString()))
          // An empty attribution shows a reminder to keep the original licence notes.
          row.addView(Ui.makeTextLine(activity, 13,
            if (pack.attribution.isEmpty()) Texts.localize(AppHolder.app, "文件未附来源署名，请保留原授权说明") else pack.attribution))
          // Action 1 uses the pack and action 0 deletes its copy.
          row.addView(Ui.makeButton(activity, Texts.localize(AppHolder.app, "使用此地图"), MapPackActions(activity, pack, 1)))
          row.addView(Ui.makeButton(activity, Texts.localize(AppHolder.app, "删除地图副本"), MapPackActions(activity, pack, 0)))
        }
      }
      19 -> {
        val callback = host as OnboardingCallback
        val activity: OnboardingSetupActivity = callback.activity
        // Kind 19 checks an onboarding save. Only height and weight are compared, and the message
        // stays the mismatch text unless the owner and both values match.
        if (!activity.isActive() || token != activity.saveToken) return
        activity.saving = false
        val status = activity.statusText
        val owner = activity.session.userId
        val root = payload as JSONObject
        var message = R.string.server_profile_mismatch
        if (root.opt("id") is Number && root.optLong("id") == owner) {
          val profile = root.optJSONObject("profile")
          val candidate = extra as JSONObject
          // The same numeric rule as kind 5 applies, but a missing profile counts as a mismatch
          // for any sent key. An empty candidate passes.
          if (arrayOf("height_cm", "weight_kg").none { key ->
              candidate.has(key) && (profile == null || profile.opt(key) !is Number ||
                java.lang.Double.compare(candidate.optDouble(key), profile.optDouble(key)) != 0)
            }) {
            message = R.string.saved_ready
          }
        }
        status.text = activity.getString(message)
        activity.render()
      }
      20 -> {
        val activity = host as PreWorkoutScheduleActivity
        if (activity.isSessionActive(activity.account) && token == activity.candidatesSeq &&
          activity.pendingBody === extra as JSONObject? && (payload as String) == activity.pendingPath) {
          activity.sendPendingRequest()
        }
      }
      21 -> {
        val callback = host as RemoteCallback
        val activity = callback.target as PreWorkoutScheduleActivity
        if (!activity.isSessionActive(extra as Session) || token != activity.candidatesSeq) return
        activity.requesting = false
        // Kind 21 applies the candidate string. Both outcomes end the request and re-render with a
        // ready or retry status.
        if (Ui.applyCandidate(activity, payload as String)) {
          activity.statusText = activity.getString(R.string.workout_preparation_ready)
          activity.render()
        } else {
          activity.statusText = "候选生成未完成，请刷新课程后重试"
          activity.render()
        }
      }
      // Kinds 22 to 28 delegate to the private methods above. Each method casts the slots itself.
      22 -> applyPreWorkoutCandidate()
      23 -> refreshRouteList()
      24 -> decodeRunPhoto()
      25 -> updateRunDetailStatus()
      26 -> {
        val activity = host as RunPhotoGalleryActivity
        val dialog = payload as AlertDialog
        val message = extra as TextView
        // Kind 26 marks a photo unreadable only while the viewer generation, the session and this
        // very dialog are still current and the dialog is showing.
        if (token == activity.viewerGeneration && activity.isSessionValid() && activity.photoDialog === dialog && dialog.isShowing) {
          message.text = Texts.localize(AppHolder.app, "照片不可读取")
          // -1 is the dialog's positive button, which is disabled so the unreadable photo cannot
          // be confirmed.
          dialog.getButton(-1).isEnabled = false
        }
      }
      27 -> bindSavedRun()
      28 -> updateSettingsText()
      else -> {
        val method = payload as String?
        val state = (host as RemoteCallback).target as SessionViewModel2
        // The default branch handles a publication reply, where payload is the HTTP method. A
        // ready session and a matching shareSeq are required.
        if (!state.isSessionReady() || token != state.shareSeq) return
        state.shareInFlight = false
        val response = extra as JSONObject?
        try {
          // A null reply fails. A DELETE fails unless ok is exactly true. Other methods store the
          // parsed share token, and a DELETE clears it. Success sets resetNeeded, failure sets
          // shareDone, and publishState runs in both cases.
          if (response == null) throw IllegalArgumentException("publication request failed")
          if ("DELETE" == method && response.opt("ok") != true) throw IllegalArgumentException("unconfirmed revocation")
          state.shareTarget = if ("DELETE" != method) Publication.parseToken(response) else null
          state.resetNeeded = true
        } catch (_: IllegalArgumentException) {
          state.shareDone = true
        }
        state.publishState()
      }
    }
  }
}
