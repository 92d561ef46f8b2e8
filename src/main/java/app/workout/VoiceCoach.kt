/*
 * Coaches one recorded workout by turning workout events and offered messages into short texts
 * that go to the HUD and, where allowed, to text-to-speech. Almost every path first calls isReady,
 * which checks that the coach's user, session and activity still match the running
 * RunRecordingService and the stored session values. The generation counter is read before any
 * slow step and compared afterwards, so a reset in between makes the older work stop.
 * onWorkoutEvent either sends a JSON fact set to recordWorkoutEvent with a ReportCallback, or
 * builds local advice and speaks it at once. A message offered before the speech engine is ready
 * is held in pendingMessage until speechListener or a later speak releases it.
 */
package app.workout

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.widget.Toast
import app.achievements.AppSupport
import app.backup.OwnerPreferences
import app.device.HudSessionManager
import app.entitlement.AiEntitlements
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.i18n.LocalizedText
import app.intercom.AudioStateRegistry
import app.intercom.RouteDraft
import app.journey.TextJoiner
import app.relay.support.RelayHelpers
import app.session.Account
import app.session.SessionManager
import com.example.relay_apk.run.RunRecordingService
import com.example.relay_apk.ui.CallbackAdapter
import com.example.relay_apk.ui.ReportCallback
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject

/** Coaching assistant that watches the current workout, posts short hints to the HUD and speaks them. */
class VoiceCoach(val context: Context) {
  /**
   * Uses a SupervisorJob, so one failed child coroutine does not cancel the others in this scope.
   */
  @JvmField val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Increments once for each AI fact set that gets built, including sets that are dropped before
   * sending, and supplies tick_index.
   */
  @JvmField val tickCounter = AtomicInteger(0)
  /**
   * Gets invoked for the current workout state, and its result is cast to RunMetrics; a null
   * provider or a null result makes onWorkoutEvent return.
   */
  @JvmField @Volatile var stateProvider: RunServiceProvider? = null
  @JvmField @Volatile var active = false
  /**
   * reset bumps this value, so any work that captured an older value sees the mismatch and stops.
   */
  @JvmField @Volatile var generation = 0L
  @JvmField var userId: String? = null
  @JvmField var sessionId: String? = null
  @JvmField var activityType: String? = null
  @JvmField var sessionHandle: Account? = null
  /**
   * Uses wall-clock time; onWorkoutEvent throttles on it, and canSpeak also refuses speech within
   * 30 s of it.
   */
  @JvmField @Volatile var lastEventMillis = 0L
  @JvmField @Volatile var lastCoachMillis = 0L
  /**
   * Starts at -30000 so the first offer clears the 12 s or 3 s gap, because elapsedRealtime is
   * never negative.
   */
  @JvmField var lastOfferMillis = -30_000L
  /**
   * Starts at -1, so any game event with fencedAt >= 0 passes the ordering check the first time.
   */
  @JvmField var lastMilestoneIndex = -1L
  @JvmField var lastMilestoneValue = 0L
  /**
   * speakText sets this to its interrupt flag, and cancelPending stops speech only while it is
   * true.
   */
  @JvmField @Volatile var interruptible = false
  /**
   * Counts speak attempts that got past the language setup; a delayed stop compares it with the
   * count it captured earlier.
   */
  @JvmField var speechCount = 0L
  @JvmField val cancelGeneration = AtomicLong(0L)
  /** Message held back until the speech engine is ready, with the elapsed-realtime it was offered at. */
  @JvmField @Volatile var pendingMessage: Pair<String, Long>? = null
  /**
   * The language tag for pendingMessage; it must be set together with pendingMessage, or the held
   * message is not spoken.
   */
  @JvmField @Volatile var pendingLabel: String? = null
  @JvmField val mainHandler = Handler(Looper.getMainLooper())
  @JvmField var pendingCall: Job? = null
  @JvmField val callStateListener: ResultListener = SpeechReadyListener(this)
  @JvmField var tts: TextToSpeech? = null
  @JvmField @Volatile var ttsReady = false
  @JvmField @Volatile var lastVoiceError: String? = null
  /** Drops held speech while audio is busy, otherwise speaks the held message once speaking is allowed. */
  @JvmField val speechListener = ResultListener lambda@ { active ->
    if (!isReady()) return@lambda
    // Speech only gets flushed when the listener reports that audio is no longer active.
    if (active) {
      cancelPending()
      return@lambda
    }
    val pending = pendingMessage
    val label = pendingLabel
    if (pending == null || label == null || !ttsReady || !canSpeak()) return@lambda
    pendingLabel = null
    pendingMessage = null
    // Because interrupt is true, speakText runs canSpeak again before it speaks.
    speakText(pending.first, label, interrupt = true, queueMode = TextToSpeech.QUEUE_ADD)
  }
  /**
   * isReady requires deviceLocale to equal the session manager's clientEpoch and deviceRegion to
   * equal its token.
   */
  @JvmField var deviceLocale: String? = null
  @JvmField var deviceRegion: String? = null
  @JvmField var deviceTimezone: String? = null
  /**
   * Long.MIN_VALUE marks that no check has happened yet; ensureAiCoachFeature tests it directly
   * because now minus Long.MIN_VALUE would overflow.
   */
  @JvmField var lastFeatureCheckMillis = Long.MIN_VALUE

  /**
   * Clearing activityType, the ids and active makes isReady false at once, and bumping generation
   * makes callbacks already in flight give up.
   */
  fun reset() {
    AudioStateRegistry.listeners.remove(callStateListener)
    SessionRegistry.listeners.remove(speechListener)
    active = false; generation += 1L; userId = null; sessionId = null; activityType = null; deviceLocale = null; deviceRegion = null; deviceTimezone = null; sessionHandle = null; pendingCall?.cancel(); pendingCall = null; stateProvider = null
    // Errors from stopping or shutting down the engine are ignored so the remaining state is still
    // cleared.
    try { tts?.stop(); tts?.shutdown() } catch (e: Exception) {}
    // Restores the same start values as the field declarations, so the next session's first offer
    // and first game event pass their gates.
    tts = null; ttsReady = false; lastVoiceError = null; pendingMessage = null; pendingLabel = null; lastOfferMillis = -30_000L; lastMilestoneIndex = -1; lastMilestoneValue = 0; interruptible = false
  }

  fun offerEvent(
      message: String,
      eventKey: String,
      distanceMeters: Long,
      fencedAt: Long,
  ): Boolean {
    // Always requires voice and uses the device's current locale tag.
    return offerCoachMessage(
        distanceMeters = distanceMeters,
        fencedAt = fencedAt,
        message = message,
        eventKey = eventKey,
        localeTag = LanguageText.getLocaleTag(context),
        requireVoice = true,
    )
  }

  fun offerCoachMessage(
      distanceMeters: Long,
      fencedAt: Long,
      message: String,
      eventKey: String,
      localeTag: String,
      requireVoice: Boolean,
  ): Boolean {
    // A tag that cannot be normalised rejects the offer before any state is changed.
    val language = try {
      CoachHelpers.normalizeLanguageTag(localeTag)
    } catch (e: IllegalArgumentException) {
      return false
    }
    if (!canSpeak() || message.isBlank() || message.length > 240) return false
    // A text-only offer is refused while the engine is still starting (not ready and no error
    // yet); once an error is recorded, offers are shown as text only.
    if (!requireVoice && !ttsReady && lastVoiceError == null) return false
    // Game events carry an ordered position; stale or repeated positions are dropped.
    val gameEvent = setOf("game_pickup", "game_completed", "game_near", "game_caught", "game_retry").contains(eventKey) &&
      distanceMeters > 0L && fencedAt >= 0L
    if (gameEvent) {
      val lastIndex = lastMilestoneIndex
      // With lastIndex 2 and value 500, (2, 500) and (1, 900) are dropped and (2, 600) is
      // accepted.
      if (fencedAt < lastIndex || fencedAt == lastIndex && distanceMeters <= lastMilestoneValue) return false
    }
    val now = SystemClock.elapsedRealtime()
    // The gap is measured from the last accepted offer of either kind: after one is accepted at
    // 10000 ms, a plain offer at 15000 is refused (5000 < 12000) while a game event at 13500
    // passes (3500 >= 3000).
    if (now - lastOfferMillis < (if (gameEvent) 3_000L else 12_000L)) return false
    // This is set only after every check has passed, so rejected offers do not restart the gap.
    lastOfferMillis = now
    if (gameEvent) {
      lastMilestoneIndex = fencedAt
      lastMilestoneValue = distanceMeters
    }
    val localized = CoachHelpers.localizeCoachText(message, language)!!
    // Posts to the HUD before speaking, so the text shows even when speech is held or fails.
    postCoachText(localized, "coach")
    if (!ttsReady) {
      if (requireVoice && lastVoiceError == null) {
        // A single slot holds the message, so a newer held message replaces the older one.
        pendingMessage = Pair(localized, now)
        pendingLabel = language
      }
    } else {
      speakText(localized, language, interrupt = true, queueMode = TextToSpeech.QUEUE_ADD)
    }
    // Returns true once the message is accepted and posted, whether or not it is spoken.
    return true
  }

  /**
   * Takes the Chinese source text as the lookup key; the first translation entry, or the key
   * itself when none exists, is passed as the fallback.
   */
  fun labelFor(zh: String): String {
    val tag = LanguageText.resolveLanguage(context)
    val entry = LocalizedText.translations[zh] as Array<String>?
    return LocalizedText.label(tag, zh, if (entry == null) zh else entry[0])
  }

  fun cyclingCoachText(metrics: RunMetrics): String {
    val elapsedMillis = metrics.elapsedMs
    val runService = metrics.service
    // A negative elapsedMs skips both feeling branches.
    if (runService.companionFeeling == "discomfort" && elapsedMillis >= 0) {
      return labelFor("先在安全位置停稳并停止骑行；持续或明显不适时及时求助，不继续追赶目标。")
    }
    // talk_short counts only during the first 120000 ms; at 150000 ms the default text is
    // returned.
    if (runService.companionFeeling == "talk_short" && elapsedMillis >= 0 && elapsedMillis <= 120_000) {
      return labelFor("先减小踩踏负荷，观察路况并在安全位置放慢或停稳；呼吸平稳后再决定继续，不追速度或功率。")
    }
    return labelFor("保持当前骑行安排，观察路况，停稳后操作手机；不根据体感自动提高速度、功率或强度。")
  }

  fun onWorkoutEvent(event: FilterClickListener, extra: Map<String, Any?>) {
    if (!isReady()) return
    val startGeneration = generation
    val now = System.currentTimeMillis()
    // The 30 s throttle is checked before the state is fetched, and lastEventMillis is updated
    // even if the method later returns early.
    if (now - lastEventMillis < 30_000L) {
      "throttled: $event"
      return
    }
    lastEventMillis = now
    val state = try {
      stateProvider?.invoke() as RunMetrics?
    } catch (e: Exception) {
      e.message
      null
    } ?: return
    val runService = state.service
    // Checks again after the provider call, and also requires that the state's run name still
    // matches the coach's activity type.
    if (generation != startGeneration || !isReady() || state.getRunName() != activityType) return
    val message = if (ActivityTypes.isGpsType(state.getRunName()) && isSessionActive(sessionHandle) && ensureAiCoachFeature()) {
      val heartRateSource = runService.accuracyConfig.source
      // An untrusted heart-rate source gets an immediate local safety text; the fact set is still
      // built and sent afterwards.
      if (!HeartRatePolicy.isTrustedSource(heartRateSource)) {
        val custom = CoachHelpers.localForUntrusted(event.eventType, extra["reason"]?.toString(), (extra["km"] as? Number)?.toInt(), LanguageText.getLocaleTag(context))
        postCoachText(custom, "safety")
        translateAndSpeak(custom, LanguageText.getLocaleTag(context))
      }
      val facts = runService.toJson()
        .put("mode", runService.activityType)
        .put("activity_type", state.getRunName())
      // Forces these keys to be present, as JSON null when the service did not supply them.
      if (!facts.has("distance_m")) facts.put("distance_m", JSONObject.NULL)
      if (!facts.has("duration_s")) facts.put("duration_s", JSONObject.NULL)
      // Pace is left out for ride activities and for stationary workouts that are not indoor.
      val avgPace = if (!ActivityCatalog.isRideActivity(runService.activityCode) && (runService.activityType != "stationary" || runService.indoor)) {
        CoachHelpers.computeEtaSeconds(runService.distanceMeters, RunRecordingService.elapsedNow(runService))
      } else null
      avgPace?.let { facts.put("avg_pace_s", it.toInt()) }
      val hr = runService.heartRateAt(System.currentTimeMillis())
      hr?.let { facts.put("current_hr", it.toInt()) }
      val zoneHeartRate = runService.heartRateAt(System.currentTimeMillis())
      // Keeps only a positive adjusted zone value.
      val zone = zoneHeartRate?.let { runService.accuracyConfig.adjustedValue(it.toInt()).takeIf { z -> z > 0 } }
      zone?.let { facts.put("hr_zone", it) }
      val stationaryZone = if (runService.activityType == "stationary" && HeartRatePolicy.isTrustedSource(runService.accuracyConfig.source)) runService.hrMonitor.inZonePercent() else null
      stationaryZone?.let { facts.put("in_zone_pct", it.toInt()) }
      runService.workoutName?.let { facts.put("workout_name", it) }
      if (runService.indoor) {
        facts.put("indoor", true)
        // For rides the speed comes from distance over elapsed time; otherwise the stored
        // treadmill speed is used.
        facts.put("treadmill_speed_kmh", if (ActivityCatalog.isRideActivity(runService.activityCode)) ActivityCatalog.speedKmh(runService.distanceMeters, RunRecordingService.elapsedNow(runService)) else runService.treadmillSpeedKmh)
        facts.put("incline_pct", runService.inclinePct)
      }
      facts.put("physiological_max_hr_bpm", runService.accuracyConfig.maxHrBpm)
      facts.put("heart_rate_policy_source", heartRateSource)
      facts.put("allow_intensity_progression", false)
      facts.put("feeling", runService.companionFeeling ?: JSONObject.NULL)
      // Uses integer division: an elapsedMs of 95400 gives 95, and a negative value gives JSON
      // null.
      facts.put("feeling_age_s", state.elapsedMs.takeIf { it >= 0 }?.let { it / 1_000 } ?: JSONObject.NULL)
      facts.put("return_estimate_s", state.snapshot ?: JSONObject.NULL)
      // Adds each optional metric only when it is positive; stress is also kept when it is 0.
      if (runService.restHr > 0) facts.put("garmin_rest_hr", runService.restHr)
      if (runService.weightKg > 0) facts.put("garmin_weight_kg", runService.weightKg)
      if (runService.spo2 > 0) facts.put("garmin_spo2", runService.spo2)
      if (runService.stress >= 0) facts.put("garmin_stress", runService.stress)
      if (runService.bodyBattery > 0) facts.put("garmin_body_battery", runService.bodyBattery)
      if (runService.coachScore > 0) facts.put("ai_coach_score", runService.coachScore)
      facts.put("tick_index", tickCounter.incrementAndGet())
      facts.put("event_type", event.eventType)
      facts.put("observed_at", Instant.now().toString())
      facts.put("activity_session_id", sessionId)
      // Extra entries are written last, so they overwrite any fact with the same key.
      extra.forEach { (key, value) -> facts.put(key, value) }
      // Stable id per session, event type and tick, so retries are recognised as the same event.
      val eventId = (sessionId + ":" + event.eventType + ":" + facts.optInt("tick_index")).toByteArray(Charsets.UTF_8).let { UUID.nameUUIDFromBytes(it).toString() }
      facts.put("client_event_id", eventId)
      val tick = facts.optInt("tick_index")
      val handle = sessionHandle ?: return
      // Checks generation and the session again just before the hand-off, since the steps above
      // can take time.
      if (generation != startGeneration || !isSessionActive(handle)) return
      val recordingService = RunRecordingService.instance ?: return
      recordingService.recordWorkoutEvent(
        handle,
        state.getRunName(),
        facts.optString("activity_session_id"),
        "workout.observe",
        "during",
        facts,
        JSONObject(facts.toString()).put("fact_source", "device_recording").put("outdoor_reminder_bucket", facts.opt("reminder_bucket")),
        ReportCallback(this, startGeneration, tick, heartRateSource, event, extra),
      )
      // The AI path does not speak here, so the final post and speak below apply only to local
      // advice.
      return
    } else {
      // Takes km only if it is positive and the recorded finite distance reaches it: km 5 with
      // 4980 m gives null.
      val km = (extra["km"] as? Number)?.toInt()?.takeIf { it > 0 && !runService.distanceMeters.isNaN() && !runService.distanceMeters.isInfinite() && runService.distanceMeters >= it * 1_000.0 }
      val progress = if (event == FilterClickListener.KILOMETER && km != null)
        LocalizedText.formatHudTemplate(LanguageText.resolveLanguage(context), "milestone", km) else ""
      // A heart rate outside 30 to 240 counts as unavailable.
      val hr = runService.heartRateAt(System.currentTimeMillis())?.takeIf { it.toInt() in 30..240 }
      // Cadence hints reuse HR_HIGH, so the reason check keeps them out of the
      // heart-rate-unavailable text.
      if (event == FilterClickListener.HR_HIGH && hr == null && extra["reason"] != "cadence_low") {
        labelFor("心率信息暂不可用，") + ActivityTypes.coachingAdvice(state.getRunName(), LanguageText.resolveLanguage(context))
      } else if (RelayHelpers.isOutdoorActivity(state.getRunName())) {
        TextJoiner.join(progress, RelayHelpers.buildSafetyAdvice(state.getRunName(), runService.companionFeeling, state.elapsedMs, false, event.eventType, runService.buildSnapshot(), state.snapshot, LanguageText.resolveLanguage(context)))
      } else when (event.ordinal) {
        0 -> progress + ActivityTypes.coachingAdvice(state.getRunName(), LanguageText.resolveLanguage(context))
        1 -> CoachHelpers.localForUntrusted(event.eventType, extra["reason"]?.toString(), null, LanguageText.getLocaleTag(context))
        2 -> ActivityTypes.coachingAdvice(state.getRunName(), LanguageText.resolveLanguage(context))
        3 -> if (state.getRunName() == "cycling") cyclingCoachText(state) else ActivityTypes.coachingAdvice(state.getRunName(), LanguageText.resolveLanguage(context))
        else -> throw NoWhenBranchMatchedException()
      }
    }
    // The defaults speak in the device locale with QUEUE_FLUSH and no interrupt, so canSpeak is
    // not checked and queued speech is replaced.
    if (generation == startGeneration && isReady()) { postCoachText(message, "safety"); speakText(message) }
  }

  fun canSpeak(): Boolean {
    if (!isReady()) return false
    val recordingService = RunRecordingService.instance ?: return false
    if (!recordingService.isResumeWindowOpen(userId, sessionId)) return false
    if (!OwnerPreferences.getScopedPreferences(context, "fpsr_settings").getBoolean("voice", true)) return false
    // The voice setting is treated as on when it is missing.
    return System.currentTimeMillis() - lastEventMillis >= 30_000L && !AudioStateRegistry.isActive() && !SessionRegistry.hasActiveSessions() && tts?.isSpeaking != true
  }

  /**
   * Synchronized with speakText, so the speech count and the interruptible flag are captured as a
   * matching pair.
   */
  @Synchronized
  fun cancelPending() {
    pendingMessage = null
    pendingLabel = null
    cancelGeneration.incrementAndGet()
    val startGeneration = generation
    val speech = tts
    val spokenCount = speechCount
    // Stops the current utterance only if nothing was spoken or reset since the cancel was requested.
    val stopTask = Runnable {
      if (generation == startGeneration && speechCount == spokenCount && interruptible) {
        try {
          speech?.stop()
        } catch (e: Exception) {
          e.message
        }
      }
    }
    // TextToSpeech.stop runs on the main thread: directly if the caller is already there,
    // otherwise posted through mainHandler.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      stopTask.run()
    } else {
      mainHandler.post(stopTask)
    }
  }

  /**
   * Marks the engine unusable and drops held speech; a later offer will then no longer hold
   * messages while lastVoiceError is set.
   */
  fun showVoiceUnavailable(reason: String) {
    ttsReady = false
    pendingMessage = null
    pendingLabel = null
    interruptible = false
    // A toast appears only when the reason changes, so repeated failures for the same reason stay
    // silent.
    val unchanged = lastVoiceError == reason
    lastVoiceError = reason
    if (!unchanged && isReady() && OwnerPreferences.getScopedPreferences(context, "fpsr_settings").getBoolean("voice", true) &&
      !AudioStateRegistry.isActive() && !SessionRegistry.hasActiveSessions()) {
      val text = LanguageStrings.pick("语音提示暂不可用，请查看屏幕上的教练文字。",
        "Voice guidance is unavailable. Please read the coach text on screen.")
      Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Applies only to running and goes through onWorkoutEvent, so it shares the 30 s event throttle.
   */
  fun maybeSendCadenceHint() {
    if ((stateProvider?.invoke() as RunMetrics?)?.getRunName() != "running") return
    onWorkoutEvent(FilterClickListener.HR_HIGH, mapOf(
      "reason" to "cadence_low",
      "target_cadence" to 180
    ))
  }

  fun ensureAiCoachFeature(): Boolean {
    val preferences = SessionManager(context)
    val now = SystemClock.elapsedRealtime()
    // Asks for a fresh entitlement at most once every 30 s of elapsed time; the return value is
    // whatever isAllowed reports at the moment of the call.
    if (lastFeatureCheckMillis == Long.MIN_VALUE || now - lastFeatureCheckMillis >= 30_000L) { lastFeatureCheckMillis = now; AiEntitlements.requestEntitlement(preferences, "ai_coach", CallbackAdapter(16)) }
    return AiEntitlements.isAllowed(preferences, "ai_coach")
  }

  fun postCoachText(message: String, mode: String) {
    if (!isReady()) return
    // Updated before the HUD check, so it moves even when no HUD is ready.
    lastCoachMillis = System.currentTimeMillis()
    // Safety text drops any held message and may stop interruptible speech.
    if (mode == "safety") cancelPending()
    try {
      val hud = HudSessionManager.instance.forContext(context)
      if (!hud.isReady()) return
      // Sent only when the HUD reports ready; an exception from the HUD is swallowed.
      hud.onCoachText(userId!!, sessionId!!, JSONObject().put("coachText", message).put("coachStyle", mode).toString())
    } catch (e: Exception) {
      e.message
    }
  }

  /**
   * Needs a session handle plus a known activity type and session id, and the recording service
   * must confirm the session is active for that activity and run.
   */
  fun isSessionActive(session: Account?): Boolean {
    if (session == null) return false
    val recordingService = RunRecordingService.instance ?: return false
    val activityType = this.activityType ?: return false
    val runId = sessionId ?: return false
    return isReady() && session.belongsTo(userId) && session.isValidFor(SessionManager(context)) && recordingService.isActiveSessionFor(session, activityType, runId) && session.isValidFor(SessionManager(context))
  }

  /**
   * All conditions must hold: active flag, ids, a supported activity type, the current user,
   * matching stored session values, and matching ids on the recording service.
   */
  fun isReady(): Boolean {
    val preferences = SessionManager(context)
    val runService = RunRecordingService.instance ?: return false
    val activityType = this.activityType
    return active && userId != null && sessionId != null &&
      activityType in ActivityTypes.supportedTypes && AppSupport.isCurrentUser(preferences, userId) &&
      deviceLocale == preferences.clientEpoch && deviceRegion == preferences.token &&
      runService.runId == userId && runService.activityKey() == sessionId && runService.sessionKey == activityType &&
      CoachHelpers.getSessionOwner(userId) == "running"
  }

  fun translateAndSpeak(message: String, label: String?) {
    // Skipped while audio is active; the draft carries the current generation and the registry
    // counter.
    if (!isSessionActive(sessionHandle) || AudioStateRegistry.isActive()) return
    val draft = RouteDraft(3, generation, AudioStateRegistry.counter, this, message, label)
    // For a null tag or zh-CN the request passes no language label.
    if (label == null || label == "zh-CN") CoachSpeech.requestSpeech(context, message, null, draft, CoachSpeech.httpClient) else CoachSpeech.requestSpeech(context, message, label, draft, CoachSpeech.httpClient)
  }

  @Synchronized
  fun speakText(
      text: String,
      label: String? = LanguageText.getLocaleTag(context),
      interrupt: Boolean = false,
      queueMode: Int = TextToSpeech.QUEUE_FLUSH,
  ) {
    if (!isReady() || !ttsReady || AudioStateRegistry.isActive()) return
    if (!OwnerPreferences.getScopedPreferences(context, "fpsr_settings").getBoolean("voice", true)) return
    // Interrupting speech must also pass canSpeak, which refuses while the engine is already
    // speaking.
    if (interrupt && !canSpeak()) return
    try {
      val speech = tts ?: return
      if (!configureLanguage(speech, label)) { showVoiceUnavailable("tts_language_unavailable"); return }
      // Set before speak, so a cancel started after this point sees a different count and skips
      // its stop.
      speechCount += 1L
      interruptible = interrupt
      speech.setPitch(0.78f)
      speech.setSpeechRate(1.08f)
      // A failed speak records an error, which also sets ttsReady to false until it is set true
      // again.
      if (speech.speak(text, queueMode, null, "coach-${System.currentTimeMillis()}") != TextToSpeech.SUCCESS) showVoiceUnavailable("tts_speak_failed")
      else lastCoachMillis = System.currentTimeMillis()
    } catch (e: Exception) {
      showVoiceUnavailable("tts_speak_failed")
    }
  }

  companion object {
    /** Sets the speech language; for Simplified Chinese it also prefers a male voice, then a known standard voice. */
    @JvmStatic
    fun configureLanguage(speech: TextToSpeech, languageTag: String?): Boolean {
      val normalized = CoachHelpers.normalizeLanguageTag(languageTag)
      // ja-JP and fr-FR are handed to applySpeechLanguage instead.
      if (normalized != "ja-JP" && normalized != "fr-FR") {
        // setLanguage returns a negative code for missing data or an unsupported language, and
        // that makes the method return false.
        if (speech.setLanguage(Locale.forLanguageTag(CoachHelpers.normalizeLanguageTag(normalized))) < 0) return false
        if (normalized == "zh-CN") {
          try {
            val voices: Set<Voice>? = speech.voices
            if (voices != null) {
              val chineseVoices = voices.filter { it.locale.language == "zh" || it.locale.language == "cmn" }
              chineseVoices.map { it.name }.joinToString(",")
              var voice = chineseVoices.firstOrNull {
                val name = (it.name ?: "").lowercase(Locale.US)
                // The female check is needed because "female" contains "male", so a name like
                // zh-cn-x-female would otherwise match.
                name.contains("male") && !name.contains("female")
              }
              if (voice == null) {
                voice = chineseVoices.firstOrNull {
                  val name = (it.name ?: "").lowercase(Locale.US)
                  name.endsWith("ccc-local") || name.endsWith("ccc-network") ||
                    name.contains("-ccc-") || name.contains("standard-b") || name.contains("standard-c")
                }
              }
              // If no voice matches, the engine keeps its default voice for the locale and the
              // method still returns true.
              if (voice != null) {
                speech.voice = voice
                voice.name
              }
              return true
            }
          } catch (e: Exception) {
            // Errors while choosing a voice are ignored, and the method falls through to return
            // true.
            e.message
          }
        }
        return true
      }
      return CoachHelpers.applySpeechLanguage(speech, normalized)
    }
  }
}
