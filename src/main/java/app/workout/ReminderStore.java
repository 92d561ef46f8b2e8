/*
 * Keeps one reminder record per owner id as JSON in SharedPreferences. load parses and validates a
 * stored record and returns a DialogBuilder whose kind gives the outcome, and loadState maps that
 * to a record, a fresh default or null. Each mutator loads the current state, rebuilds it with one
 * field changed and passes it to save, which commits and then reads the record back.
 */
package app.workout;

import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.relay.Utils;
import app.ui.dialog.DialogBuilder;

public final class ReminderStore {
  /**
   * Plan ids are ps_ followed by exactly 24 lowercase hex digits.
   */
  public static final Pattern PLAN_ID_PATTERN = Pattern.compile("^ps_[0-9a-f]{24}$");
  public static final HashSet STATUSES = new HashSet(Arrays.asList(new String[] { "planned", "accepted", "skipped", "completed", "partial" }));
  public static final HashSet TYPES = new HashSet(Arrays.asList(new String[] { "free", "easy", "slow_jog", "recovery", "steady", "tempo", "interval", "long", "rest" }));

  public final PolicyPrefs prefs;

  public ReminderStore(PolicyPrefs prefs) { this.prefs = prefs; }

  /**
   * Field-by-field equality that save applies to the read-back record. Two null plans match, but a
   * null plan never matches a non-null one. lastKey and the plan's strings must be non-null.
   */
  public static boolean sameState(ReminderSchedule a, ReminderSchedule b) {
    if (a.id != b.id || a.enabled != b.enabled || a.hour != b.hour
        || a.minute != b.minute || a.quiet != b.quiet
        || a.lastSentAt != b.lastSentAt || !a.lastKey.equals(b.lastKey)) return false;
    RecordDraft x = a.pending, y = b.pending;
    return x == null || y == null ? x == y : x.id == y.id && x.tag.equals(y.tag) && x.round == y.round && x.date.equals(y.date) && x.note.equals(y.note) && x.target.equals(y.target);
  }

  /**
   * Revision must be within 1..1000000000, and status and type must come from the fixed sets.
   */
  public static boolean isValid(long id, String planId, long revision, LocalDate date, String status, String type) {
    return id > 0 && planId != null && PLAN_ID_PATTERN.matcher(planId).matches() && revision >= 1 && revision <= 1000000000L && date != null && STATUSES.contains(status) && TYPES.contains(type);
  }

  public static String key(long id) { return Utils.concatLongString(id, "owner_plan_reminder_"); }

  public static JSONObject toJson(ReminderSchedule item) throws JSONException {
    JSONObject root = new JSONObject()
        .put("record_version", 1)
        .put("owner_user_id", item.id)
        .put("enabled", item.enabled)
        .put("hour", item.hour)
        .put("minute", item.minute)
        .put("prompted", item.quiet)
        .put("last_checkin_ms", item.lastSentAt)
        .put("last_notified_fingerprint", item.lastKey);
    RecordDraft plan = item.pending;
    // A missing plan is written as JSON null, which load reads back as no plan.
    if (plan == null) { root.put("plan", JSONObject.NULL); return root; }
    return root.put("plan", new JSONObject()
        .put("plan_session_id", plan.tag)
        .put("revision", plan.round)
        .put("scheduled_date", plan.date.toString())
        .put("status", plan.note)
        .put("type", plan.target));
  }

  /**
   * A missing field, a bad date or values that isValid rejects all throw here, and load turns each
   * of these into kind 4.
   */
  public static RecordDraft fromJson(long id, JSONObject root) throws JSONException {
    String tag = root.getString("plan_session_id");
    long round = root.getLong("revision");
    LocalDate date = LocalDate.parse(root.getString("scheduled_date"));
    String note = root.getString("status"), target = root.getString("type");
    if (!isValid(id, tag, round, date, note, target)) throw new IllegalArgumentException("invalid plan reminder state");
    return new RecordDraft(id, tag, round, date, note, target);
  }

  /** 校验并返回属于该所有者的本地状态：1 有效，2 无记录，3 读取失败，4 记录非法。 */
  public DialogBuilder load(long id) {
    SharedPreferences p = prefs.preferences;
    // Non-positive ids never touch storage and read as no record.
    if (id <= 0) return new DialogBuilder(2, null, 9);
    boolean present;
    String raw;
    // Any exception while reading preferences is reported as a read failure, kind 3.
    try {
      present = p.contains(key(id));
      raw = p.getString(key(id), null);
    } catch (Throwable e) { return new DialogBuilder(3, null, 9); }
    // An absent key paired with a non-null string means the two reads disagreed, so it counts as a
    // read failure rather than as a missing record.
    if (!present) return raw == null ? new DialogBuilder(2, null, 9) : new DialogBuilder(3, null, 9);
    if (raw == null || raw.trim().isEmpty()) return new DialogBuilder(4, null, 9);
    try {
      JSONObject root = new JSONObject(raw);
      // A record is rejected if its version is not 1 or its owner id differs from the requested
      // id.
      if (root.getInt("record_version") != 1 || root.getLong("owner_user_id") != id) return new DialogBuilder(4, null, 9);
      int hour = root.getInt("hour"); int minute = root.getInt("minute");
      // Hour and minute are required and range-checked, while the other scalar fields fall back to
      // defaults when absent.
      long sent = root.optLong("last_checkin_ms", 0); if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || sent < 0) return new DialogBuilder(4, null, 9);
      RecordDraft pending = root.isNull("plan") ? null : fromJson(id, root.getJSONObject("plan"));
      return new DialogBuilder(1, new ReminderSchedule(id, root.optBoolean("enabled", false), hour, minute, root.optBoolean("prompted", false), sent, root.optString("last_notified_fingerprint", ""), pending), 9);
    } catch (Throwable e) { return new DialogBuilder(4, null, 9); }
  }

  public ReminderSchedule loadState(long id) {
    DialogBuilder state = load(id);
    if (state.kind == 1) return (ReminderSchedule) state.target;
    // Kind 2 yields a default record from forId. Read failures and invalid records give null, so
    // the mutators refuse to overwrite them.
    return state.kind == 2 ? ReminderSchedule.forId(id) : null;
  }

  /**
   * Returns true only if serialization, the commit and the read-back comparison all succeed. Any
   * exception gives false.
   */
  public boolean save(ReminderSchedule item) {
    final JSONObject root;
    try { root = toJson(item); } catch (Throwable e) { return false; }
    final long id = item.id;
    try {
      if (!prefs.preferences.edit().putString(key(id), root.toString()).commit()) return false;
      // 写入后回读，确认存储内容与待写状态一致
      DialogBuilder stored = load(id);
      if (stored.kind == 1) {
        ReminderSchedule saved = (ReminderSchedule) stored.target;
        if (saved != null && sameState(item, saved)) return true;
      }
    } catch (Throwable e) { return false; }
    return false;
  }

  public boolean setSchedule(long id, int hour, int minute, boolean enabled) {
    // Invalid ids or times are rejected before any read, and every field other than the schedule
    // is carried over unchanged.
    if (id <= 0 || hour < 0 || hour > 23 || minute < 0 || minute > 59) return false;
    ReminderSchedule old = loadState(id); if (old == null) return false;
    return save(new ReminderSchedule(id, enabled, hour, minute, old.quiet, old.lastSentAt, old.lastKey, old.pending));
  }

  public boolean updateFingerprint(long id, String planId, long round, LocalDate date) {
    if (id <= 0) return false;
    ReminderSchedule old = loadState(id); if (old == null) return false;
    // Updates only when the stored plan matches planId, round and date. The new fingerprint is
    // taken from the plan's key().
    if (old.pending == null || !old.pending.tag.equals(planId) || old.pending.round != round || !old.pending.date.equals(date)) return false;
    return save(new ReminderSchedule(id, old.enabled, old.hour, old.minute, old.quiet, old.lastSentAt, old.pending.key(), old.pending));
  }

  public void markPrompted(long id) {
    if (id <= 0) return;
    ReminderSchedule old = loadState(id); if (old == null) return;
    save(new ReminderSchedule(id, old.enabled, old.hour, old.minute, true, old.lastSentAt, old.lastKey, old.pending));
  }

  public boolean setLastCheckinMs(long id, long value) {
    if (id <= 0 || value <= 0) return false;
    ReminderSchedule old = loadState(id); if (old == null) return false;
    return save(new ReminderSchedule(id, old.enabled, old.hour, old.minute, old.quiet, value, old.lastKey, old.pending));
  }

  public boolean clearPlan(long id) {
    if (id <= 0) return false;
    ReminderSchedule old = loadState(id); if (old == null) return false;
    // The fingerprint is emptied along with the plan, because updateFingerprint takes it from that
    // plan.
    return save(new ReminderSchedule(id, old.enabled, old.hour, old.minute, old.quiet, old.lastSentAt, "", null));
  }

}
