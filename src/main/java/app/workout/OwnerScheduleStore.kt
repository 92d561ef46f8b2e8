/*
 * Persists per-owner threshold and schedule JSON in one SharedPreferences store, or reads and
 * drives a recording service, depending on the wrapped object. A method meant for the other
 * wrapped type throws ClassCastException. Threshold saves refuse older stamps. Schedule records
 * are strictly checked by loadRecord and written by saveRecord. saveEntries rebuilds a record from
 * workout slots on top of the stored one. Every write commits synchronously and succeeds only if
 * the stored text reads back identical.
 */
package app.workout

import android.content.Context
import android.content.ContextWrapper
import com.example.relay_apk.run.RunRecordingService
import org.json.JSONArray
import org.json.JSONObject
import app.plan.JourneyStep
import app.plan.RequestCallback as ThresholdsRecord
import app.plan.WorkoutSlot
import java.time.Instant

// Holds either a RunRecordingService or a PolicyPrefs; each method casts to the one it works on.
class OwnerScheduleStore(val store: Any) {
  constructor(wrapper: ContextWrapper) : this(PolicyPrefs(wrapper.applicationContext.getSharedPreferences("fpsr_training_thresholds_v1", Context.MODE_PRIVATE)))
  companion object {
    val lock = Any()
    fun ownerKey(ownerId: Long): String = "owner:" + ownerId
    // Schedule records use this underscore key and thresholds use ownerKey, so both can sit in one
    // preferences file for the same owner.
    @JvmStatic fun legacyOwnerKey(ownerId: Long): String = "owner_" + ownerId
  }

  /**
   * An unreadable previous value, or one stored under another owner id, counts as absent and is
   * overwritten. Example: with stored stamp 5, new stamp 4 returns false, while stamp 5 or 6 is
   * written.
   */
  fun saveThresholds(ownerId: Long, thresholds: ThresholdsRecord): Boolean {
    synchronized(lock) {
      if (ownerId <= 0) return false
      val previous = try {
        val raw = (store as PolicyPrefs).preferences.getString(ownerKey(ownerId), null)
        if (raw == null) {
          null
        } else {
          val json = JSONObject(raw)
          if (json.getLong("owner_id") != ownerId) null else ThresholdsRecord.fromJson(json.getJSONObject("thresholds"))
        }
      } catch (e: Exception) {
        null
      }
      if (previous != null && thresholds.stamp < previous.stamp) return false
      return try {
        val encoded = JSONObject().put("owner_id", ownerId).put("thresholds", thresholds.toJson()).toString()
        if (!(store as PolicyPrefs).preferences.edit().putString(ownerKey(ownerId), encoded).commit()) return false
        (store as PolicyPrefs).preferences.getString(ownerKey(ownerId), null) == encoded
      } catch (e: Exception) {
        false
      }
    }
  }

  fun canFinalize(): Boolean {
    val service = store as RunRecordingService
    return service.active && service.hasPermission && service.elapsedMs > 0L && !service.autoPaused2 && service.runState in setOf("running", "paused") && (service.startPending || service.boundDeviceId == null)
  }
  /** A new recording can start: the service is neither stopping nor already recording. */
  fun isRecordingAvailable(): Boolean = (store as RunRecordingService).let { !it.stopping && !it.isSessionBusy() }
  fun isRecordingLive(): Boolean = (store as RunRecordingService).active && (store as RunRecordingService).isRecording()
  fun currentDistance(): Double = (store as RunRecordingService).stageTracker?.lastMeters ?: (store as RunRecordingService).distanceMeters
  /**
   * Rejects unknown actions, and every action while stopping or when neither active nor paused.
   * The result says whether the target state was reached, not whether a call was made. Pausing an
   * already paused run calls nothing and returns true.
   */
  fun applyControlAction(action: String): Boolean {
    val service = store as RunRecordingService
    if (service.stopping || !service.isActiveOrPaused()) return false
    when (action) {
      "pause" -> if (service.runState == "running") service.pauseRecording(false)
      "resume" -> if (service.runState == "paused") service.resumeWorkout(false)
      "stop" -> service.finishRun(null)
      else -> return false
    }
    return if (action == "pause") service.runState == "paused" else if (action == "resume") service.runState == "running" else service.stopping || service.runState == "stopping" || service.runState == "stopped"
  }
  fun defaultRecord(ownerId: Long): JourneyStep = JourneyStep(ownerId, "", false, ArrayList<StepRecord>(), ArrayList<String>())
  private fun invalidStoreError(): IllegalArgumentException = IllegalArgumentException("invalid appointment store")
  fun forUser(ownerId: Long): JourneyStep = loadRecordOrDefault(ownerId)

  /**
   * Validation failures, JSON errors, bad timestamps and a null result for a non-positive id all
   * yield the default record.
   */
  fun loadRecordOrDefault(ownerId: Long): JourneyStep = try { loadRecord(ownerId) ?: defaultRecord(ownerId) } catch (e: Exception) { defaultRecord(ownerId) }

  /**
   * Returns null only for a non-positive owner id, and the default record when nothing is stored.
   * Any failed check throws, so a record is never partly loaded.
   */
  fun loadRecord(ownerId: Long): JourneyStep? {
    if (ownerId <= 0) return null
    val raw = (store as PolicyPrefs).preferences.getString(legacyOwnerKey(ownerId), null) ?: return defaultRecord(ownerId)
    val root = JSONObject(raw)
    if (root.getInt("version") != 1 || root.getLong("owner") != ownerId || root.get("enabled") !is Boolean) throw invalidStoreError()
    val authority = root.getString("authority")
    if (authority.isNotEmpty() && !authority.matches(Regex("^[0-9a-f]{64}$"))) throw invalidStoreError()
    val entryArray = root.getJSONArray("entries"); val notifiedArray = root.getJSONArray("notified")
    if (entryArray.length() > 252 || notifiedArray.length() > 252) throw invalidStoreError()
    val entries = ArrayList<StepRecord>(); val fingerprints = mutableListOf<String>()
    for (index in 0 until entryArray.length()) {
      val item = entryArray.getJSONObject(index)
      val id = item.getString("id"); val timezone = item.getString("timezone")
      val sessionRevision = item.getLong("session_revision"); val scheduleRevision = item.getLong("schedule_revision")
      val start = Instant.parse(item.getString("start")); val finish = Instant.parse(item.getString("end"))
      // Each entry needs ps_ plus 24 lowercase hex digits, both revisions from 1 to 1,000,000,000,
      // start strictly before end, and one of three zone ids.
      if (!id.matches(Regex("^ps_[0-9a-f]{24}$")) || sessionRevision < 1L || scheduleRevision < 1L || sessionRevision > 1_000_000_000L || scheduleRevision > 1_000_000_000L || !start.isBefore(finish) || timezone !in listOf("Asia/Singapore", "Asia/Shanghai", "Asia/Hong_Kong")) throw invalidStoreError()
      // Rebuilt from the parsed fields with the Instants in ISO text. A stored fingerprint that
      // differs from this, or repeats an earlier entry, rejects the whole record.
      val fingerprint = "$id:$sessionRevision:$scheduleRevision:$start:$finish:$timezone"
      if (fingerprint != item.getString("fingerprint") || fingerprint in fingerprints) throw invalidStoreError()
      fingerprints += fingerprint
      val title = item.getString("title")
      if (title.length > 160) throw invalidStoreError()
      entries += Appointment(id, title, timezone, sessionRevision, scheduleRevision, start, finish, fingerprint)
    }
    val notified = ArrayList<String>()
    for (index in 0 until notifiedArray.length()) {
      val fingerprint = notifiedArray.getString(index)
      if (fingerprint.length > 240) throw invalidStoreError()
      notified += fingerprint
    }
    return JourneyStep(ownerId, authority, root.getBoolean("enabled"), entries, notified)
  }

  /**
   * Writes without checks, so the record must already pass loadRecord. Otherwise later loads throw
   * and loadRecordOrDefault falls back to the default record.
   */
  fun saveRecord(record: JourneyStep): Boolean {
    val entries = JSONArray(); val notified = JSONArray()
    for (entry in record.steps as List<StepRecord>) entries.put(JSONObject().put("id", entry.id).put("title", entry.title).put("timezone", entry.timezone).put("session_revision", entry.sessionRevision).put("schedule_revision", entry.scheduleRevision).put("start", entry.start.toString()).put("end", entry.end.toString()).put("fingerprint", entry.fingerprint))
    for (fingerprint in record.entries as List<*>) notified.put(fingerprint)
    val json = JSONObject().put("version", 1).put("owner", record.id).put("authority", record.name).put("enabled", record.enabled).put("entries", entries).put("notified", notified).toString()
    val preferences = (store as PolicyPrefs).preferences
    return preferences.edit().putString(legacyOwnerKey(record.id), json).commit() && preferences.getString(legacyOwnerKey(record.id), null) == json
  }

  /**
   * The authority must be 64 lowercase hex digits and the list non-null with at most 252 slots.
   * Unconfirmed slots are dropped and the stored enabled flag is kept. A corrupt stored record or
   * a wrongly typed detail field returns false.
   */
  fun saveEntries(ownerId: Long, authority: String?, entries: List<WorkoutSlot>?): Boolean {
    if (ownerId <= 0 || authority?.matches(Regex("^[0-9a-f]{64}$")) != true || entries == null || entries.size > 252) return false
    return try {
      val previous = loadRecord(ownerId) ?: return false
      val stored = ArrayList<StepRecord>()
      val notified = ArrayList<String>()
      for (slot in entries) {
        if (!slot.isPlannedConfirmed()) continue
        val schedule = slot.detail
        val fingerprint = slot.cacheKey()
        // Sequence becomes the session revision and delayMillis the schedule revision. cacheKey
        // must equal the fingerprint loadRecord recomputes, or the next load rejects the record.
        stored.add(Appointment(slot.key, slot.label, schedule.extra as String, slot.sequence, schedule.delayMillis, schedule.host as Instant, schedule.payload as Instant, fingerprint))
        // Notifications only carry over while the authority stays the same.
        if (previous.name == authority && fingerprint in previous.entries as List<*>) notified.add(fingerprint)
      }
      saveRecord(JourneyStep(ownerId, authority, previous.enabled, stored, notified))
    } catch (e: Exception) {
      false
    }
  }
}
